/*
 * Tests the YAPPY gateway against a local GatewayStandIn reached through yappy_payment_url, which
 * answers only the merchant-validation call. The API key and the notification secret both come
 * from one Base64 setting in FPE: the handler checks the key, and notification signs with the
 * secret. pay runs properties, authentication and pay, leaving the payment redirected rather than
 * settled. The test then feeds checkNotification a notification with a mismatched signature, a
 * valid approval and a valid cancellation, and checks that a refused validation makes pay throw.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.REFERENCE;
import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.json;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.exceptions.PaymentException;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/** YAPPY: yappy_payment_url pointed at the stand-in; the result arrives as Yappy's signed notification. */
class YappyPaymentTest {

	/**
	 * SECRET keys the notification HMAC, and API_KEY is the x-api-key value the handler demands.
	 */
	private static final String SECRET = "yappy-secret";
	private static final String API_KEY = "api-key-1";
	/**
	 * clave1 is the Base64 of "yappy-secret.api-key-1", so the gateway must recover the key and
	 * the secret from this single value.
	 */
	private static final FormaPagoEmpresa FPE = PaymentFixtures.companyPaymentMethod(FormaPago.YAPPY, "{numComercio:'BG-55',clave1:'"
			+ Base64.getEncoder().encodeToString((SECRET + "." + API_KEY).getBytes(StandardCharsets.UTF_8)) + "'}");
	private static GatewayStandIn yappy;

	@BeforeAll
	static void start() throws Exception {
		// The handler prefix fixes the path the gateway must call below the configured base URL.
		yappy = new GatewayStandIn().handle("/yappy/validateapikeymerchand/", YappyPaymentTest::answer);
		TestSettings.change("yappy_payment_url", yappy.url() + "/yappy");
	}

	@AfterAll
	static void stop() {
		TestSettings.restore();
		yappy.close();
	}

	/** Yappy: an access token for the merchant's API key, unless the merchant is refused. */
	private static Reply answer(Request request, boolean approved) {
		JsonObject body = json(request.body());
		if (!approved || !API_KEY.equals(request.header("x-api-key")) || !body.get("urlDomain").getAsString().startsWith("https://")) {
			return Reply.json(200, "{\"success\":false}");
		}
		// The token is "tok-" plus merchantId, so numComercio BG-55 gives "tok-BG-55".
		return Reply.json(200, "{\"success\":true,\"accessToken\":\"tok-" + body.get("merchantId").getAsString() + "\",\"unixTimestamp\":1700000000}");
	}

	/** Yappy's notification: orderId, status and domain signed with HMAC-SHA256 under the merchant's secret. */
	private static Map<String, String> notification(String orderId, String status, String domain) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// The hash is lower-case hex of an HMAC over orderId, status and domain joined with no
		// separator.
		String hash = HexFormat.of().formatHex(mac.doFinal((orderId + status + domain).getBytes(StandardCharsets.UTF_8)));
		return Map.of("orderId", orderId, "status", status, "domain", domain, "hash", hash);
	}

	private static PagoVenta pay(boolean approve) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.YAPPY.getIdFormaPago());
		assertInstanceOf(YappyPayment.class, gateway);
		gateway.setPaymentProperties(Map.of("urlBase", "http://tickets.example/"));
		PagoVenta payment = PaymentFixtures.newPayment(gateway, FPE, "25.50");
		gateway.authentication(FPE, payment, buyer(), null, sale("25.50"));
		yappy.approve(approve);
		return gateway.pay(FPE, payment, buyer(), null, sale("25.50"));
	}

	@Test
	void redirectsToYappyAndTrustsOnlySignedNotifications() throws Exception {
		PagoVenta payment = pay(true);
		// pay only redirects; the final state comes from the notification.
		assertEquals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals("tok-BG-55", payment.getExtra("jwtMerchantToken"));
		assertEquals("https://tickets.example", json(yappy.last().body()).get("urlDomain").getAsString());
		assertEquals(REFERENCE, payment.getRefPagoTarjeta());

		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.YAPPY.getIdFormaPago());
		// The hash was computed for status "C" but is sent with "E", so a rejection proves the
		// status is covered by the signature.
		String cancelledHash = notification(REFERENCE, "C", "tickets.example").get("hash");
		assertThrows(PaymentException.class, () -> gateway.checkNotification(payment, null,
				Map.of("orderId", REFERENCE, "status", "E", "domain", "tickets.example", "hash", cancelledHash), FPE));
		gateway.checkNotification(payment, null, notification(REFERENCE, "E", "tickets.example"), FPE);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		gateway.refund(FPE, payment);
		// A refund leaves the state as PAYMENT_OK.
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago(), "no refund through Yappy");

		// A refused merchant validation makes pay throw instead of returning a payment.
		assertThrows(PaymentException.class, () -> pay(false));
		// The fixtures give this new payment the same REFERENCE, so a cancellation signed for it
		// moves it to PAYMENT_KO.
		PagoVenta cancelled = pay(true);
		gateway.checkNotification(cancelled, null, notification(REFERENCE, "C", "tickets.example"), FPE);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), cancelled.getIdEstadoPago());
	}
}
