package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.REFERENCE;
import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.json;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.payment.serfinsa.Notification;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/** SERFINSA live mode, serfinsa_payment_url pointed at the stand-in; the result arrives as Serfinsa's notification. */
class SerfinsaPaymentTest {

	private static final Map<String, Boolean> APPROVED = new ConcurrentHashMap<>();
	/**
	 * isTest false selects live mode, which is the mode that uses serfinsa_payment_url.
	 */
	private static final FormaPagoEmpresa FPE = PaymentFixtures.companyPaymentMethod(FormaPago.SERFINSA, "{numComercio:'tokey-1',isTest:false}");
	private static GatewayStandIn serfinsa;

	@BeforeAll
	static void start() throws Exception {
		serfinsa = new GatewayStandIn().handle("/serfinsa/", SerfinsaPaymentTest::answer);
		TestSettings.change("serfinsa_payment_url", serfinsa.url() + "/serfinsa/api/pago");
	}

	@AfterAll
	static void stop() {
		TestSettings.restore();
		serfinsa.close();
	}

	/** Serfinsa: a merchant token for a valid request; its payment page then approves or declines the card. */
	private static Reply answer(Request request, boolean approved) {
		JsonObject body = json(request.body());
		// Another merchant token or a monto of zero or less gets 400; the 0.00 payment below
		// relies on this.
		if (!"tokey-1".equals(body.get("tokeyComercio").getAsString()) || body.get("monto").getAsDouble() <= 0) {
			return Reply.json(400, "{\"mensaje\":\"Solicitud no valida\"}");
		}
		String reference = body.get("idTransaccionCliente").getAsString();
		APPROVED.put(reference, approved);
		// Example: reference 000001234n01 for 25.50 gives "jwt-000001234n01-25.5".
		return Reply.json(200, "{\"jwtMerchantToken\":\"jwt-" + reference + "-" + body.get("monto").getAsString() + "\"}");
	}

	/** The notification Serfinsa sends once its page has charged (code 00) or declined (05) the card. */
	private static Notification notification(String reference) {
		boolean approved = APPROVED.get(reference);
		return new Gson().fromJson("{referencia:'" + reference + "',numeroAutorizacion:'" + (approved ? "A77" : "") + "',codigo:'"
				+ (approved ? "00" : "05") + "',transaccionId:'T1'}", Notification.class);
	}

	private static PagoVenta pay(boolean approve) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.SERFINSA.getIdFormaPago());
		assertInstanceOf(SerfinsaPayment.class, gateway);
		PagoVenta payment = PaymentFixtures.newPayment(gateway, FPE, "25.50");
		gateway.authentication(FPE, payment, buyer(), null, sale("25.50"));
		serfinsa.approve(approve);
		gateway.pay(FPE, payment, buyer(), null, sale("25.50"));
		// Pay only hands the buyer over to Serfinsa's page; the result comes with the
		// notification.
		assertEquals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals("jwt-" + REFERENCE + "-25.5", payment.getExtra("jwtMerchanToken"));
		return gateway.checkNotification(payment, null, notification(payment.getRefPagoTarjeta()), FPE);
	}

	@Test
	void redirectsToSerfinsaAndTakesTheNotifiedResult() throws Exception {
		PagoVenta paid = pay(true);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago());
		assertEquals("A77", paid.getAutorizacion());
		PaymentMethodFactory.getPaymentMethod(FormaPago.SERFINSA.getIdFormaPago()).refund(FPE, paid);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago(), "no refund through Serfinsa");

		PagoVenta declined = pay(false);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());

		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.SERFINSA.getIdFormaPago());
		// No authentication step here, yet the reference is set even though Serfinsa refuses the
		// zero amount.
		PagoVenta refused = PaymentFixtures.newPayment(gateway, FPE, "0.00");
		gateway.pay(FPE, refused, buyer(), null, sale("0.00"));
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), refused.getIdEstadoPago());
		assertEquals(REFERENCE, refused.getRefPagoTarjeta());
	}
}
