/*
 * Drives PaypalUtil through a whole PayPal cycle against the PaypalHandler server. It creates a
 * payment, reads its approval link, executes it while the server refuses and then accepts, and
 * refunds the sale while accepted and then refused. Each step checks the JSON the code sent
 * through standIn.last(). The server's approve switch is shared state that the test flips between
 * calls, so the order of the steps matters.
 */
package es.caldevel.util.pago;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.paypal.api.payments.Payment;
import com.paypal.base.ConfigManager;

import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.util.payment.PaymentFixtures;
import stubs.GatewayStandIn;
import stubs.paypal.PaypalHandler;

/**
 * PayPal REST SDK, pointed at the stand-in through its own configuration ("service.EndPoint", "oauth.EndPoint"). The
 * SDK keeps the first view it takes of that configuration for the whole JVM, so the view is dropped before and after
 * this class, for this class and other PayPal tests each to read their own stand-in.
 */
class PaypalUtilTest {

	private static GatewayStandIn standIn;

	/**
	 * Clears ConfigManager's private mapView by reflection, so the SDK rebuilds its configuration
	 * view on next use. This depends on that field name and throws NoSuchFieldException if it is
	 * absent.
	 */
	private static void dropSdkConfigurationView() throws ReflectiveOperationException {
		Field view = ConfigManager.class.getDeclaredField("mapView");
		view.setAccessible(true);
		view.set(ConfigManager.getInstance(), null);
	}

	@BeforeAll
	static void start() throws Exception {
		standIn = PaypalHandler.standIn();
		dropSdkConfigurationView();
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.close();
		dropSdkConfigurationView();
	}

	@Test
	void paymentIsCreatedThenFailedOrApprovedAndRefunded() throws Exception {
		FormaPagoEmpresa fpe = PaymentFixtures.companyPaymentMethod(null, "{\"idFormaPago\":6,\"numComercio\":\"legacy-client\",\"clave1\":\"legacy-secret\","
				+ "\"currencyCode\":\"EUR\"}");
		// The same call with credit_card yields null, while paypal below creates a payment.
		assertNull(PaypalUtil.crearPagoPaypal("LOC42", 42, 1, new BigDecimal("1234.5"), "credit_card", "Entradas", fpe, "https://tickets.example/"));
		Payment created = PaypalUtil.crearPagoPaypal("LOC42", 42, 1, new BigDecimal("1234.5"), "paypal", "Entradas", fpe, "https://tickets.example/");
		JsonObject request = PaymentFixtures.json(standIn.last().body());
		JsonObject amount = request.getAsJsonArray("transactions").get(0).getAsJsonObject().getAsJsonObject("amount");
		// 1234.5 is sent with two decimals, 1234.50, both as total and as subtotal.
		assertEquals("1234.50", amount.get("total").getAsString());
		assertEquals("1234.50", amount.getAsJsonObject("details").get("subtotal").getAsString());
		assertEquals("EUR", amount.get("currency").getAsString());
		assertEquals("https://tickets.example/paypalPagoOk?localizador=LOC42&nSeq=1&idEmpresaFormaPago=77",
				request.getAsJsonObject("redirect_urls").get("return_url").getAsString());
		// The approval URL is the server's checkout path with token EC- followed by the payment
		// id.
		assertEquals(standIn.url() + "/cgi-bin/webscr?cmd=_express-checkout&token=EC-" + created.getId(), PaypalUtil.getApprovalURL(created));

		// With approve still off, execution comes back failed; after approve(true) the same id
		// comes back approved.
		assertEquals("failed", PaypalUtil.confirmarPagoPaypal(created.getId(), "PAYER7", fpe).getState());
		standIn.approve(true);
		Payment paid = PaypalUtil.confirmarPagoPaypal(created.getId(), "PAYER7", fpe);
		assertEquals("approved", paid.getState());
		String sale = paid.getTransactions().get(0).getRelatedResources().get(0).getSale().getId();

		// The refund amount is passed negative, -1234.5, but is sent as a positive 1234.50 in EUR.
		assertNotNull(PaypalUtil.devolverPago(fpe, new BigDecimal("-1234.5"), sale));
		assertEquals("{\"currency\":\"EUR\",\"total\":\"1234.50\"}", PaymentFixtures.json(standIn.last().body()).get("amount").toString());
		standIn.approve(false);
		// With the server refusing, devolverPago returns null instead of throwing.
		assertNull(PaypalUtil.devolverPago(fpe, new BigDecimal("-1234.5"), sale));
	}
}
