/*
 * Runs the PAGANDO_CHECK gateway against a local GatewayStandIn server that keeps each charged
 * order in ORDERS. A payment goes through two requests. The first carries the web tokens and PIN;
 * authentication and pay then leave it redirected with the order in its requestBody extra. The
 * second brings that order back Base64-encoded as bodyToken, and fetchPaymentPropertiesFromRequest
 * charges it. A refund is accepted only for a known order, the same card id and no more than the
 * charged amount. The server's approved flag, shared with the refund steps, is set only inside
 * pay, after the redirect.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.json;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import es.caldevel.TestSettings;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/** PAGANDO_CHECK over REST, pagando_check_payment_url pointed at the stand-in. */
class PagandoCheckPaymentTest {

	/**
	 * Keyed by order number. Only an approved create-order that carries a cardId adds an entry,
	 * and the numbers follow the map's size: the first is 1000, the next 1001.
	 */
	private static final Map<String, JsonObject> ORDERS = new ConcurrentHashMap<>();
	/**
	 * usuario shop makes get-token answer tk-shop, which the refund later sends as its bearer
	 * token.
	 */
	private static final FormaPagoEmpresa FPE = PaymentFixtures.companyPaymentMethod(FormaPago.PAGANDO_CHECK, "{usuario:'shop',password:'pw'}");
	private static GatewayStandIn pagando;

	@BeforeAll
	static void start() throws Exception {
		pagando = new GatewayStandIn().handle("/pagando/", PagandoCheckPaymentTest::answer);
		TestSettings.change("pagando_check_payment_url", pagando.url() + "/pagando/");
	}

	@AfterAll
	static void stop() {
		TestSettings.restore();
		pagando.close();
	}

	/**
	 * Pagando's API: a card id per card token, an order charged (code 66) only if approved, a refund (code 69) of a
	 * charged order up to its amount. The order arrives "encrypted" by the browser: the stand-in's cipher is Base64.
	 */
	private static Reply answer(Request request, boolean approved) {
		JsonObject body = json(request.body());
		// Dispatches on the path after the /pagando/ prefix; any other path gets a 404.
		switch (request.path().substring("/pagando/".length())) {
		case "get-token":
			return ok("0", "{\"token\":\"tk-" + body.get("user").getAsString() + "\"}");
		case "payment_methods/add_card":
			// The card id is the card token prefixed, so the token enc4242 becomes card-enc4242 in
			// the stored order.
			return ok("33", "{\"cardId\":\"card-" + body.get("data").getAsString() + "\"}");
		case "orders/create-order":
			// The order arrives as Base64 of its JSON, the same encoding pay uses to build
			// bodyToken.
			JsonObject order = json(new String(Base64.getDecoder().decode(body.get("data").getAsString()), StandardCharsets.UTF_8));
			// A decline is HTTP 200 with code 62 in the body, so the gateway must read the code,
			// not the status.
			if (!approved || !order.has("cardId")) {
				return Reply.json(200, "{\"code\":\"62\",\"message\":\"Tarjeta declinada\"}");
			}
			// With no order stored yet this yields 1000, which gives the reference REF1000.
			String number = String.valueOf(1000 + ORDERS.size());
			ORDERS.put(number, order);
			return ok("66", "{\"data\":{\"orderNumber\":" + number + ",\"reference\":\"REF" + number + "\"}}");
		case "orders/refund-order":
			JsonObject paid = ORDERS.get(body.get("orderNumber").getAsString());
			// For example a refund of 25.5 against an order of 25.5 passes; 25.6, an unknown order
			// number or another cardId gets code 68.
			if (approved && paid != null && paid.get("cardId").equals(body.get("cardId"))
					&& body.get("amount").getAsDouble() <= paid.get("amount").getAsDouble()) {
				return ok("69", "{\"reference\":\"DEV" + body.get("orderNumber").getAsString() + "\"}");
			}
			return Reply.json(200, "{\"code\":\"68\",\"message\":\"Devolucion rechazada\"}");
		default:
			return Reply.json(404, "{}");
		}
	}

	/**
	 * Wraps data in the envelope the success codes use: code, message and data.
	 */
	private static Reply ok(String code, String data) {
		return Reply.json(200, "{\"code\":\"" + code + "\",\"message\":\"OK\",\"data\":" + data + "}");
	}

	/** Card registered and order built in one request; the browser's encrypted order comes back in a later one. */
	private static PagoVenta pay(Comprador buyer, boolean approve) throws Exception {
		PagoVenta payment = redirected(buyer);
		pagando.approve(approve);
		// Re-encodes the order the gateway left in requestBody, which the browser would return.
		String bodyToken = Base64.getEncoder().encodeToString(payment.getExtra("requestBody").getBytes(StandardCharsets.UTF_8));
		return PaymentMethodFactory.getPaymentMethod(FormaPago.PAGANDO_CHECK.getIdFormaPago())
				.fetchPaymentPropertiesFromRequest(payment, request("bodyToken", bodyToken));
	}

	private static PagoVenta redirected(Comprador buyer) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.PAGANDO_CHECK.getIdFormaPago());
		assertInstanceOf(PagandoCheckPayment.class, gateway);
		PagoVenta payment = PaymentFixtures.newPayment(gateway, FPE, "25.50");
		// Web tokens, user id, card token and PIN as the page sends them in the first request.
		gateway.fetchPaymentPropertiesFromRequest(payment, request("pagandoCheckAFToken", "aft1", "pagandoCheckBearerToken",
				"Bearer tk-web", "pagandoCheckUserId", "u77", "pagandoCheckCardToken", "enc4242", "pagandoCheckPin", "1234"));
		gateway.authentication(FPE, payment, buyer, null, sale("25.50"));
		assertEquals(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago(), payment.getIdEstadoPago());
		gateway.pay(FPE, payment, buyer, null, sale("25.50"));
		assertEquals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago(), payment.getIdEstadoPago());
		return payment;
	}

	@Test
	void chargesTheTokenizedOrderDeclinesItAndRefundsIt() throws Exception {
		Comprador buyer = buyer();
		PagoVenta paid = pay(buyer, true);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago());
		assertEquals("REF1000", paid.getExtra("reference"));
		assertEquals(25.5, ORDERS.get("1000").get("amount").getAsDouble());
		assertEquals("card-enc4242", ORDERS.get("1000").get("cardId").getAsString());
		assertNull(paid.getExtra("requestBody"), "the order with the card PIN is not kept");
		// The user id from the request is saved on the buyer as its external id.
		assertEquals("{\"PagandoCheckUserId\":\"u77\"}", buyer.getExternalIdJson());

		// Negated in place, as the app does for a refund.
		paid.setImporte(paid.getImporte().negate());
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.PAGANDO_CHECK.getIdFormaPago());
		gateway.refund(FPE, paid);
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), paid.getIdEstadoPago());
		assertEquals("DEV1000", paid.getRefPagoTarjeta());
		assertEquals("Bearer tk-shop", pagando.last().header("Authorization"));
		// Sent as the positive 25.5 even though the payment now holds -25.50.
		assertEquals("25.5", json(pagando.last().body()).get("amount").getAsString());

		pagando.approve(false);
		gateway.refund(FPE, paid);
		// A refused refund updates the state to ANULACION_KO rather than throwing.
		assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), paid.getIdEstadoPago());

		PagoVenta declined = pay(buyer(), false);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());
		// The stored order is dropped on a decline too.
		assertNull(declined.getExtra("requestBody"));
	}

	@Test
	void aPaymentReturningWhilePagandoIsUnreachableIsDeclined() throws Exception {
		PagoVenta payment = redirected(buyer());
		// Only the return request goes to the unreachable address; the redirect already went
		// through the server, and finally points the setting back.
		TestSettings.change("pagando_check_payment_url", "http://127.0.0.1:1/pagando/");
		try {
			PaymentMethodFactory.getPaymentMethod(FormaPago.PAGANDO_CHECK.getIdFormaPago())
					.fetchPaymentPropertiesFromRequest(payment, request("bodyToken", "b3JkZXI="));
		} finally {
			TestSettings.change("pagando_check_payment_url", pagando.url() + "/pagando/");
		}
		// The failed call leaves the payment declined instead of throwing.
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), payment.getIdEstadoPago());
	}
}
