package es.caldevel.util.pago;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.util.payment.PaymentFixtures;
import es.caldevel.util.payment.TlsFront;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;

/**
 * El Corte Inglés' payment platform: OAuth login (client_credentials), basket and refund. The login always opens an
 * HttpsURLConnection, so the stand-in's OAuth path is reached through a TLS front of the test's own.
 */
class EciUtilTest {

	/**
	 * Tokens and order ids share this counter, so each is unique.
	 */
	private static final AtomicInteger IDS = new AtomicInteger(500);

	@AfterAll
	static void restoreSettings() {
		TestSettings.restore();
	}

	/** ECI's OAuth token (for the client ECI-CLIENT / s3cret only), basket and refund (status OK or KO). */
	private static Reply eci(GatewayStandIn.Request request, boolean approved) {
		if (request.path().endsWith("/oauth")) {
			Map<String, String> form = new HashMap<>();
			// The form body is split at each & and at the first =, and each value is URL-decoded.
			for (String field : request.body().split("&")) {
				String[] pair = field.split("=", 2);
				form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
			// Only the client_credentials grant for ECI-CLIENT with s3cret gets a token; anything
			// else gets 401.
			if (!"client_credentials".equals(form.get("grant_type")) || !"ECI-CLIENT".equals(form.get("client_id"))
					|| !"s3cret".equals(form.get("client_secret"))) {
				return Reply.json(401, "{\"error\":\"invalid_client\"}");
			}
			return Reply.json(200, "{\"access_token\":\"at-" + IDS.incrementAndGet() + "\",\"token_type\":\"Bearer\",\"expires_in\":3599}");
		}
		// Basket and refund calls need a Bearer at- token, so each of them must log in first.
		if (request.header("Authorization") == null || !request.header("Authorization").startsWith("Bearer at-")) {
			return Reply.json(401, "{\"error\":\"invalid_token\"}");
		}
		JsonObject body = PaymentFixtures.json(request.body());
		JsonObject answer = new JsonObject();
		answer.add("externalOrderId", body.get("externalOrderId"));
		if (request.path().endsWith("/basket")) {
			// An order ORD-N gets uuid-ORD-N and a redirect URL that ends in that uuid.
			answer.addProperty("orderId", "ORD-" + IDS.incrementAndGet());
			answer.addProperty("uuid", "uuid-" + answer.get("orderId").getAsString());
			answer.addProperty("redirectUrl", "https://pay.example/" + answer.get("uuid").getAsString());
			return Reply.json(200, answer.toString());
		}
		answer.addProperty("status", approved ? "OK" : "KO");
		answer.addProperty("Code", approved ? "0" : "E42");
		answer.addProperty("description", approved ? "Refund done" : "Refund rejected");
		for (String field : new String[] { "orderId", "saleTransactionId", "currencyCode" }) {
			answer.add(field, body.get(field));
		}
		// An approved refund adds refundSaleTransactionId as R plus saleTransactionId and one
		// payment for the requested totalAmount.
		if (approved) {
			answer.addProperty("refundSaleTransactionId", "R" + body.get("saleTransactionId").getAsString());
			JsonObject payment = new JsonObject();
			payment.add("amount", body.get("totalAmount"));
			JsonArray payments = new JsonArray();
			payments.add(payment);
			answer.add("payments", payments);
		}
		return Reply.json(200, answer.toString());
	}

	/**
	 * Each refund is a new sequence-2 payment of -19.99 that carries the basket's orderId and the
	 * sale transaction TX-1.
	 */
	private static PagoVenta refund(FormaPagoEmpresa fpe, String orderId, Venta sale) {
		PagoVenta refund = new EciUtil().crearNuevoPago(1234, 2, new BigDecimal("-19.99"), fpe, 9);
		refund.setRefPagoTarjeta(orderId);
		refund.setRefPagoTarjeta2("TX-1");
		return EciUtil.refund(sale, refund, fpe);
	}

	@Test
	void basketThenRefundOfTheCancelledLineDeclinedAndApproved() throws Exception {
		try (GatewayStandIn standIn = new GatewayStandIn().handle("/eci/", EciUtilTest::eci); TlsFront tls = new TlsFront(standIn.url())) {
			TestSettings.change("eci_url_oauth", tls.url() + "/eci/oauth");
			TestSettings.change("eci_url_basket", standIn.url() + "/eci/basket");
			TestSettings.change("eci_url_refund", standIn.url() + "/eci/refund");
			TestSettings.change("eci_mkp_tpv_channel_id", "99");
			FormaPagoEmpresa fpe = PaymentFixtures.companyPaymentMethod(null, "{\"idFormaPago\":40,\"numComercio\":\"ECI-CLIENT\","
					+ "\"clave1\":\"s3cret\",\"clave2\":\"REF-NO-FEE\",\"clave3\":\"REF-FEE\",\"currencyCode\":\"EUR\"}");
			Venta sale = PaymentFixtures.sale("19.99");

			PagoVenta payment = new EciUtil().crearNuevoPago(1234, 1, new BigDecimal("19.99"), fpe, 9);
			// setBasket is given the token that EciUtil.login obtains from the configured client.
			EciUtil.setBasket(sale, payment, PaymentFixtures.buyer(), "https://tickets.example/", EciUtil.login(fpe), null, fpe);
			JsonObject basket = PaymentFixtures.json(standIn.last().body());
			assertEquals(1999, basket.get("totalAmount").getAsInt());
			assertEquals("REF-NO-FEE", basket.getAsJsonArray("items").get(0).getAsJsonObject().get("reference").getAsString());
			// okUrl is the return base plus eciReturnPayment with the sale's localizador.
			assertEquals("https://tickets.example/eciReturnPayment?localizador=LOC1234", basket.get("okUrl").getAsString());
			assertEquals("LOC1234", payment.getRefPagoTarjeta2());
			// The payment keeps the orderId in refPagoTarjeta, as the uuid-ORD-N redirect shows.
			assertEquals("https://pay.example/uuid-" + payment.getRefPagoTarjeta(), payment.getExtra("redirectUrl"));

			assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), refund(fpe, payment.getRefPagoTarjeta(), sale).getIdEstadoPago());
			standIn.approve(true);
			// refund gets no token here, so its approval shows it logs in on its own.
			PagoVenta refunded = refund(fpe, payment.getRefPagoTarjeta(), sale);
			assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), refunded.getIdEstadoPago());
			// RTX-1 is R plus the sale transaction TX-1.
			assertEquals("RTX-1", refunded.getRefPagoTarjeta2());
			JsonObject request = PaymentFixtures.json(standIn.last().body());
			// The -19.99 refund is sent as a positive 1999 in both totals and the item.
			assertEquals(1999, request.get("totalAmount").getAsInt());
			assertEquals(1999, request.get("totalAmountWithTax").getAsInt());
			assertEquals(1999, request.getAsJsonArray("items").get(0).getAsJsonObject().get("amount").getAsInt());
		}
	}
}
