/*
 * Tests the VISANET_WEB gateway against a local GatewayStandIn that answers Niubiz's security,
 * session-key, authorization and void calls, with visanet_payment_url redirected to it for the
 * class's lifetime. The handler answer hands out a fixed JWT for the merchant's Basic credentials
 * and requires that exact token on every later call. Whether an authorization is approved is set
 * per payment through niubiz.approve. pay drives a payment through properties, card token,
 * authentication and pay, asserting the authentication state in between. The main test runs the
 * session key, an approved payment, its void and a declined payment in that order, reading
 * niubiz.last() for the body the gateway sent.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.json;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/** VISANET_WEB (Niubiz) live mode, visanet_payment_url pointed at the stand-in; and the factory's protocol-less skeletons. */
class VisaNetWebPaymentTest {

	/**
	 * Every Niubiz path matched in answer ends with this number, and FPE carries it as
	 * numComercio, so the gateway must build its paths from that setting.
	 */
	private static final String MERCHANT = "522591303";
	/**
	 * usuario and password must match the Basic credential checked in answer, or the security call
	 * gets 401 and nothing after it succeeds.
	 */
	private static final FormaPagoEmpresa FPE = PaymentFixtures.companyPaymentMethod(FormaPago.VISANET_WEB,
			"{usuario:'niubiz@shop.example',password:'pw',numComercio:'" + MERCHANT + "',isTest:false}");
	/**
	 * JWT segments use URL-safe Base64 without padding.
	 */
	private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
	private static GatewayStandIn niubiz;

	@BeforeAll
	static void start() throws Exception {
		niubiz = new GatewayStandIn().handle("/niubiz/", VisaNetWebPaymentTest::answer);
		// The trailing slash keeps the gateway's request paths under the "/niubiz/" prefix the
		// handler is registered for.
		TestSettings.change("visanet_payment_url", niubiz.url() + "/niubiz/");
	}

	@AfterAll
	static void stop() {
		// Settings are restored before the server is closed.
		TestSettings.restore();
		niubiz.close();
	}

	/**
	 * The signature segment is fixed and nothing here verifies it. answer compares the whole token
	 * string, so only this exact token is accepted.
	 */
	private static String jwt(String user) {
		return B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ B64.encodeToString(("{\"sub\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8)) + ".c2ln";
	}

	/**
	 * Niubiz: a JWT for the merchant's Basic credentials; with it a session key, an authorization (action code 000) only
	 * if approved, else 400 with the decline in "data"; a void (action code 400) of an authorized signature.
	 */
	private static Reply answer(Request request, boolean approved) {
		String token = jwt("niubiz@shop.example");
		String path = request.path();
		if (path.endsWith("/api.security/v1/security")) {
			String basic = "Basic " + Base64.getEncoder().encodeToString("niubiz@shop.example:pw".getBytes(StandardCharsets.UTF_8));
			// Success is a 201 whose plain-text body is the token itself.
			return basic.equals(request.header("Authorization")) ? new Reply(201, "text/plain", token) : new Reply(401, "text/plain", "Unauthorized");
		} else if (!token.equals(request.header("Authorization"))) {
			return Reply.json(401, "{\"errorCode\":401,\"errorMessage\":\"Unauthorized\"}");
		} else if (path.endsWith("/token/session/" + MERCHANT)) {
			// The session key echoes the amount as the gateway serialized it. 25.50 sent as a JSON
			// number reads back as "25.5", giving the "sk-25.5" the test asserts; sent as the
			// string "25.50", it would give "sk-25.50".
			return Reply.json(200, "{\"sessionKey\":\"sk-" + json(request.body()).get("amount").getAsString() + "\",\"expirationTime\":1700000000}");
		} else if (path.endsWith("/authorization/ecommerce/" + MERCHANT)) {
			JsonObject order = json(request.body()).getAsJsonObject("order");
			String number = order.get("purchaseNumber").getAsString();
			// The approval flag affects only this endpoint; the security, session and void calls
			// ignore it.
			if (!approved) {
				return Reply.json(400, "{\"errorCode\":400,\"errorMessage\":\"NOT AUTHORIZED\",\"data\":{\"ACTION_CODE\":\"190\","
						+ "\"STATUS\":\"Not Authorized\",\"ACTION_DESCRIPTION\":\"Denegado\",\"TRANSACTION_DATE\":\"240101120000\"}}");
			}
			// The authorization code is "A" plus the purchase number and the signature is "sig-"
			// plus it, so purchase number 1234 yields "A1234" and the signature "sig-1234", which
			// the void path must later end with.
			return Reply.json(200, "{\"order\":{\"purchaseNumber\":\"" + number + "\",\"amount\":" + order.get("amount") + ",\"currency\":"
					+ order.get("currency") + "},\"dataMap\":{\"ACTION_CODE\":\"000\",\"AUTHORIZATION_CODE\":\"A" + number + "\","
					+ "\"CARD\":\"455170******8059\",\"BRAND\":\"visa\",\"STATUS\":\"Authorized\",\"TRANSACTION_DATE\":\"240101120000\"},"
					+ "\"fulfillment\":{\"signature\":\"sig-" + number + "\"}}");
		} else if (path.contains("/void/ecommerce/" + MERCHANT + "/sig-")) {
			// The void signature is "void-" plus the last path segment: ".../sig-1234" gives
			// "void-sig-1234".
			return Reply.json(200, "{\"dataMap\":{\"ACTION_CODE\":\"400\",\"STATUS\":\"Voided\"},\"fulfillment\":{\"signature\":\"void-"
					+ path.substring(path.lastIndexOf('/') + 1) + "\"}}");
		}
		// Any other path, including a void whose last segment does not start with "sig-", gets
		// this decline.
		return Reply.json(400, "{\"errorCode\":400,\"errorMessage\":\"NOT VOIDED\"}");
	}

	private static PagoVenta pay(boolean approve) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.VISANET_WEB.getIdFormaPago());
		assertInstanceOf(VisaNetWebPayment.class, gateway);
		gateway.setPaymentProperties(Map.of("currency", "PEN"));
		PagoVenta payment = PaymentFixtures.newPayment(gateway, FPE, "25.50");
		// This token must reach the authorization body as order.tokenId, as the main test checks.
		gateway.fetchPaymentPropertiesFromRequest(payment, request("token", "card-token-1"));
		gateway.authentication(FPE, payment, buyer(), null, sale("25.50"));
		// pay is only reached once authentication has moved the payment to the
		// finished-authentication state.
		assertEquals(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago(), payment.getIdEstadoPago());
		// The flag is set just before pay because only the authorization call reads it.
		niubiz.approve(approve);
		return gateway.pay(FPE, payment, buyer(), null, sale("25.50"));
	}

	@Test
	void authorizesDeclinesAndVoidsWithNiubiz() throws Exception {
		Sesion session = new Sesion();
		// Ten days plus one minute is just over 240 hours, so the "240" asserted for MDD6 holds
		// even if a little time passes before the gateway measures it.
		session.setFechaCelebracion(DateTime.now().plusDays(10).plusMinutes(1));
		String sessionKey = PaymentMethodFactory.getPaymentMethod(FormaPago.VISANET_WEB.getIdFormaPago())
				.preparePaymentForInitialization(FPE, sale("25.50"), buyer(), new Evento(), session, null);
		assertEquals("sk-25.5", json(sessionKey).get("sessionKey").getAsString());
		// The session-key call is the last request preparePaymentForInitialization makes, so its
		// body carries the antifraud data.
		JsonObject mdds = json(niubiz.last().body()).getAsJsonObject("antifraud").getAsJsonObject("merchantDefineData");
		assertEquals("240", mdds.get("MDD6").getAsString());
		assertEquals("30", mdds.get("MDD77").getAsString());

		PagoVenta paid = pay(true);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago());
		assertEquals("A1234", paid.getAutorizacion());
		// The amount is checked as a number, so "25.50" must be sent as 25.5 and not as a string.
		assertEquals(25.5, json(niubiz.last().body()).getAsJsonObject("order").get("amount").getAsDouble());
		assertEquals("card-token-1", json(niubiz.last().body()).getAsJsonObject("order").get("tokenId").getAsString());

		// The refund gets only FPE and the payment, so the void path's "sig-1234" must come from
		// data the authorization stored on paid, which the refund updates in place.
		PaymentMethodFactory.getPaymentMethod(FormaPago.VISANET_WEB.getIdFormaPago()).refund(FPE, paid);
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), paid.getIdEstadoPago());
		assertEquals("void-sig-1234", paid.getRefPagoTarjeta2());

		PagoVenta declined = pay(false);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());
		// The decline reason comes from ACTION_CODE in the 400 answer's "data" object.
		assertEquals("190", declined.getExtra("paymentDeniedCode"));
	}

	@Test
	void factoryGivesTheProtocolLessSkeletons() {
		// Only the classes the factory returns are checked here; no calls are made on them.
		assertInstanceOf(VisaNetButtonPayment.class, PaymentMethodFactory.getPaymentMethod(FormaPago.VISANET_BUTTON.getIdFormaPago()));
		assertInstanceOf(PuntoPagoPayment.class, PaymentMethodFactory.getPaymentMethod(FormaPago.PUNTO_PAGO.getIdFormaPago()));
		assertInstanceOf(TuCompraPayment.class, PaymentMethodFactory.getPaymentMethod(FormaPago.TU_COMPRA.getIdFormaPago()));
	}
}
