package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.json;
import static es.caldevel.util.payment.PaymentFixtures.newPayment;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.paypal.base.ConfigManager;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import stubs.GatewayStandIn;
import stubs.paypal.PaypalHandler;

/** PayPal through the REST SDK, whose own configuration ("service.EndPoint", "oauth.EndPoint") points it at the stand-in. */
class PaypalPaymentTest {

	private static GatewayStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = PaypalHandler.standIn();
		// the SDK keeps the first configuration it reads: make sure no call can go to PayPal itself
		Map<String, String> config = ConfigManager.getInstance().getConfigurationMap();
		assertEquals(standIn.url(), config.get("service.EndPoint"));
		assertEquals(standIn.url(), config.get("oauth.EndPoint"));
	}

	@AfterAll
	static void stop() {
		standIn.close();
	}

	/**
	 * This is the order of the redirect flow: create, send the buyer to PayPal, then read the
	 * PayerID that PayPal's return carries.
	 */
	private static PagoVenta redirect(PaymentMethodInterface gateway, FormaPagoEmpresa fpe) throws Exception {
		PagoVenta payment = newPayment(gateway, fpe, "1234.5");
		gateway.authentication(fpe, payment, buyer(), null, null);
		gateway.pay(fpe, payment, buyer(), null, null);
		gateway.fetchPaymentPropertiesFromRespose(fpe, payment, request("PayerID", "PAYER7"));
		return payment;
	}

	@Test
	void paymentIsRedirectedThenApprovedAndRefundedOrDeclined() throws Exception {
		FormaPagoEmpresa fpe = companyPaymentMethod(FormaPago.PAYPAL,
				"{\"numComercio\":\"client-id\",\"clave1\":\"secret\",\"currencyCode\":\"EUR\",\"isTest\":true}");
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(fpe.getIdFormaPago());
		assertInstanceOf(PaypalPayment.class, gateway);
		gateway.setPaymentProperties(Map.of("urlBase", "https://shop.example/"));

		PagoVenta payment = redirect(gateway, fpe);
		JsonObject created = json(standIn.received().get(1).body());
		JsonObject amount = created.getAsJsonArray("transactions").get(0).getAsJsonObject().getAsJsonObject("amount");
		// The amount 1234.5 is sent with two decimals.
		assertEquals("1234.50", amount.get("total").getAsString());
		assertEquals("EUR", amount.get("currency").getAsString());
		// The 77 is the idEmpresaFormaPago from the fixture defaults, and LOC1234 is the booking
		// locator.
		assertEquals("https://shop.example/payCompleted?localizador=LOC1234&idEmpresaFormaPago=77",
				created.getAsJsonObject("redirect_urls").get("return_url").getAsString());
		assertEquals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals(standIn.url() + "/cgi-bin/webscr?cmd=_express-checkout&token=EC-" + payment.getRefPagoTarjeta(),
				payment.getUrlRedirectShopper());

		standIn.approve(true);
		gateway.checkPaymentConfirmation(fpe, payment, buyer(), null);
		assertEquals("PAYER7", json(standIn.last().body()).get("payer_id").getAsString());
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		// The gateway stores the sale id as the authorisation, and the refund below is addressed
		// by it.
		assertEquals("SALE-" + payment.getRefPagoTarjeta(), payment.getAutorizacion());
		// The holder name is the buyer's nombre and apellidos.
		assertEquals("Ana Ruiz", payment.getTitularTarjeta());

		gateway.refund(fpe, payment);
		assertEquals("/v1/payments/sale/" + payment.getAutorizacion() + "/refund", standIn.last().path());
		assertEquals("1234.50", json(standIn.last().body()).getAsJsonObject("amount").get("total").getAsString());
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		// A declined refund throws here rather than only setting a state.
		standIn.approve(false);
		assertEquals(ErrorCode.ERR_PAY_REFUND,
				assertThrows(PaymentException.class, () -> gateway.refund(fpe, payment)).getErrorCode());

		PagoVenta declined = redirect(gateway, fpe);
		gateway.checkPaymentConfirmation(fpe, declined, buyer(), null);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());
		assertEquals("PAYER_CANNOT_PAY", declined.getExtra("deniedReason"));
	}
}
