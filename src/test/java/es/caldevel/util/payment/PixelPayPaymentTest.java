package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.pixel.sdk.models.Settings;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/**
 * PIXEL_PAY through the PixelPay SDK stand-in (stubs/main/java/com/pixel/sdk) in live mode, its endpoint (clave1) on
 * the stand-in; test mode is fixed by the SDK on https://pixelpay.dev.
 */
class PixelPayPaymentTest {

	private static final String KEY = "2212294583";
	private static final String SECRET = "merchant-secret";
	private static GatewayStandIn pixelPay;

	@BeforeAll
	static void start() throws Exception {
		// One handler under this prefix answers both sales and voids.
		pixelPay = new GatewayStandIn().handle("/api/v2/transaction/", PixelPayPaymentTest::answer);
	}

	@AfterAll
	static void stop() {
		pixelPay.close();
	}

	/**
	 * PixelPay's API for this merchant (key KEY, secret SECRET, sent as x-auth-key and md5 in x-auth-hash): 200 for an
	 * approved sale or void, 402 for a declined one, with the transaction data and payment_hash = md5(order_id|key|secret).
	 */
	private static Reply answer(Request request, boolean approved) {
		// A wrong key or a hash of another secret gets 401, which is why a company with another
		// secret ends as PAYMENT_KO.
		if (!KEY.equals(request.header("x-auth-key")) || !Settings.md5(SECRET).equals(request.header("x-auth-hash"))) {
			return Reply.json(401, "{\"success\":false,\"message\":\"Credenciales incorrectas\"}");
		}
		JsonObject body = json(request.body());
		boolean sale = request.path().endsWith("/sale");
		// A sale gets uuid "P-" plus its order_id. A void sends that uuid back, and stripping the
		// two-character prefix recovers the order id, for example "P-LOC1234n1" to "LOC1234n1", so
		// the void's hash matches the sale's.
		String uuid = sale ? "P-" + body.get("order_id").getAsString() : body.get("payment_uuid").getAsString();
		String orderId = sale ? body.get("order_id").getAsString() : uuid.substring(2);
		// transaction_amount echoes the request's order_amount element as it was sent.
		return Reply.json(approved ? 200 : 402, "{\"success\":" + approved + ",\"message\":\"" + (approved ? "Aprobada" : "Declinada")
				+ "\",\"data\":{\"transaction_type\":\"" + (sale ? "sale" : "void") + "\",\"transaction_amount\":" + body.get("order_amount")
				+ ",\"transaction_auth\":\"" + (approved ? "123456" : "") + "\",\"transaction_id\":\"T-1\",\"response_approved\":" + approved
				+ ",\"response_code\":\"" + (approved ? "00" : "05") + "\",\"response_reason\":\"" + (approved ? "Aprobada" : "No honrar")
				+ "\",\"payment_uuid\":\"" + uuid + "\",\"payment_hash\":\"" + Settings.md5(orderId + "|" + KEY + "|" + SECRET) + "\"}}");
	}

	private static FormaPagoEmpresa companyPaymentMethod(String secret) {
		return PaymentFixtures.companyPaymentMethod(FormaPago.PIXEL_PAY,
				"{clave1:'" + pixelPay.url() + "',clave2:'" + secret + "',numComercio:'" + KEY + "',currencyCode:'HNL'}");
	}

	private static PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, boolean approve) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.PIXEL_PAY.getIdFormaPago());
		PagoVenta payment = PaymentFixtures.newPayment(gateway, companyPaymentMethod, "10.50");
		gateway.fetchPaymentPropertiesFromRequest(payment, PaymentFixtures.request("pixelPayCardToken", "T-card-1", "pixelPayCustomerFingerprint", "fp1"));
		gateway.authentication(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.50"));
		// Set after authentication, so only the sale call sees this answer.
		pixelPay.approve(approve);
		return gateway.pay(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.50"));
	}

	@Test
	void paysWithTheCardTokenChecksTheAnswersHashAndVoids() throws Exception {
		FormaPagoEmpresa companyPaymentMethod = companyPaymentMethod(SECRET);
		PagoVenta paid = pay(companyPaymentMethod, true);
		JsonObject sale = json(pixelPay.last().body());
		// Example: "10.50" is sent as the number 10.5.
		assertEquals(10.5, sale.get("order_amount").getAsDouble());
		assertEquals("LOC1234n1", sale.get("order_id").getAsString());
		// This is the direccionIp of the sale fixture.
		assertEquals("192.0.2.10", sale.get("billing_ip").getAsString());
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago());
		assertEquals("P-LOC1234n1", paid.getRefPagoTarjeta());
		assertEquals("123456", paid.getAutorizacion());

		PagoVenta declined = pay(companyPaymentMethod, false);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());
		assertEquals("05", declined.getExtra("responseCode"));
		// a company whose secret PixelPay does not know is refused
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), pay(companyPaymentMethod("another-secret"), true).getIdEstadoPago());

		// refundOf negates paid itself; the void is addressed by the uuid that the sale answer
		// gave.
		PagoVenta refund = PaymentMethodFactory.getPaymentMethod(FormaPago.PIXEL_PAY.getIdFormaPago())
				.refund(companyPaymentMethod, PaymentFixtures.refundOf(paid));
		assertEquals("P-LOC1234n1", json(pixelPay.last().body()).get("payment_uuid").getAsString());
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), refund.getIdEstadoPago());
	}
}
