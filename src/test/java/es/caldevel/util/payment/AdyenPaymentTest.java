/*
 * Tests AdyenPayment with its network call failing: the client is routed through an HTTP proxy
 * that will not connect, so authentication throws ERR_PAY_COMMUNICATION. After that, the payment
 * state moves only through notifications built in the test. The payment method and server are set
 * up once and shared by both tests. The second test turns browser info off through a setting and
 * puts it back in a finally block.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.newPayment;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.api.adyen.NotificationRequestItem;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import stubs.GatewayStandIn;

/**
 * Adyen: the SDK fixes its hosts (Environment.TEST / LIVE) and the code builds the client itself. Its one network
 * setting, the HTTP proxy adyen_proxy_network / adyen_proxy_port, is the stand-in, which refuses the tunnel to the
 * fixed host: the test stops at the call. Results then come in Adyen's notifications.
 */
class AdyenPaymentTest {

	private static GatewayStandIn standIn;
	private static FormaPagoEmpresa fpe;

	@BeforeAll
	static void start() throws Exception {
		standIn = new GatewayStandIn();
		TestSettings.set("adyen_proxy_network", "127.0.0.1");
		// Only the port is needed: for a URL ending in :5123, the text after the last colon, 5123,
		// becomes adyen_proxy_port.
		TestSettings.set("adyen_proxy_port", standIn.url().substring(standIn.url().lastIndexOf(':') + 1));
		fpe = companyPaymentMethod(FormaPago.ADYEN_NEW_PROCESS_V49,
				"{\"numComercio\":\"ShopECOM\",\"terminal\":\"scheme\",\"clave3\":\"api-key\",\"isTest\":true}");
	}

	@AfterAll
	static void stop() {
		// Removed before the server closes, so no later code reads a proxy port that no longer
		// listens.
		TestSettings.remove("adyen_proxy_network");
		TestSettings.remove("adyen_proxy_port");
		standIn.close();
	}

	/**
	 * Builds a notification from JSON text through Gson. The reason is the event code plus :ok or
	 * :refused, for example AUTHORISATION:refused, which the redirected case below finds stored as
	 * the answer.
	 */
	private static NotificationRequestItem notification(String eventCode, boolean success, String pspReference) {
		return new Gson().fromJson("{\"eventCode\":\"" + eventCode + "\",\"success\":\"" + success + "\",\"pspReference\":\""
				+ pspReference + "\",\"merchantReference\":\"LOC1234\",\"merchantAccountCode\":\"ShopECOM\","
				+ "\"amount\":{\"currency\":\"EUR\",\"value\":3000},\"paymentMethod\":\"visa\",\"reason\":\"" + eventCode
				+ (success ? ":ok" : ":refused") + "\"}", NotificationRequestItem.class);
	}

	/**
	 * Shared path of both tests: currency EUR, a 30.00 payment, card data and shopper IP read from
	 * the request, browser info, then authentication, which must throw a communication error. The
	 * payment is returned for the caller to inspect.
	 */
	private static PagoVenta authenticate(PaymentMethodInterface gateway) throws Exception {
		gateway.setPaymentProperties(Map.of("currency", "EUR"));
		PagoVenta payment = newPayment(gateway, fpe, "30.00");
		gateway.fetchPaymentPropertiesFromRequest(payment, request("adyen-payment-object",
				"{\"type\":\"scheme\",\"encryptedCardNumber\":\"enc-4111\"}", "shopperIP", "192.0.2.7"));
		// Null when adyen_send_brouse_info is false; it is passed on to authentication either way.
		JSONObject browserInfo = gateway.processBrowserInfo(request(), payment);
		assertEquals(ErrorCode.ERR_PAY_COMMUNICATION, assertThrows(PaymentException.class,
				() -> gateway.authentication(fpe, payment, buyer(), browserInfo, sale("30.00"))).getErrorCode());
		return payment;
	}

	@Test
	void paymentStopsAtTheCallAndIsSettledAndRefundedThroughNotifications() throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(fpe.getIdFormaPago());
		assertInstanceOf(AdyenPayment.class, gateway);
		PagoVenta payment = authenticate(gateway);
		// The failed call alone leaves the payment in PAYMENT_KO before any notification arrives.
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), payment.getIdEstadoPago());

		// an authorisation arriving after the failed call still completes the payment; a later failure does not undo it
		gateway.checkNotification(payment, null, notification("AUTHORISATION", true, "PSP-1"), fpe);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		// The failed PSP-2 notice does not replace the stored reference either.
		gateway.checkNotification(payment, null, notification("AUTHORISATION", false, "PSP-2"), fpe);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals("PSP-1", payment.getRefPagoTarjeta());

		// A payment still in PAYMENT_REDIRECTED, by contrast, is moved to PAYMENT_KO by a failed
		// authorisation, and its answer becomes the notification's reason.
		PagoVenta redirected = newPayment(gateway, fpe, "30.00");
		redirected.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
		gateway.checkNotification(redirected, null, notification("AUTHORISATION", false, "PSP-3"), fpe);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), redirected.getIdEstadoPago());
		assertEquals("AUTHORISATION:refused", redirected.getRespuesta());

		// The refund gets the currency through the payment's extras.
		payment.addExtra("currency", "EUR");
		// The refund call fails like the payment did and leaves ANULACION_KO, while
		// refPagoTarjeta2 now holds PSP-1, the reference of the authorisation being refunded.
		gateway.refund(fpe, payment);
		assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals("PSP-1", payment.getRefPagoTarjeta2());
		// Refund notices then decide the state, and unlike authorisations a later failure does
		// overturn an earlier success: OK, then KO.
		gateway.checkRefundNotification(payment, null, notification("REFUND", true, "PSP-4"), fpe);
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		gateway.checkRefundNotification(payment, null, notification("REFUND", false, "PSP-5"), fpe);
		assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), payment.getIdEstadoPago());
	}

	@Test
	void withoutBrowserInfoThePaymentStillGoesToTheGateway() throws Exception {
		// Removed in finally so the other test, whichever runs first, still sends browser info.
		TestSettings.set("adyen_send_brouse_info", "false");
		try {
			PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(fpe.getIdFormaPago());
			assertNull(gateway.processBrowserInfo(request(), newPayment(gateway, fpe, "30.00")));
			authenticate(gateway);
			// the buyer back from 3-D Secure: the confirmation goes to the gateway (and stops at the call)
			PagoVenta redirected = newPayment(gateway, fpe, "30.00");
			redirected.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
			// checkPaymentConfirmation also reaches the failing call and returns the payment in
			// PAYMENT_KO.
			assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), gateway.checkPaymentConfirmation(fpe, redirected, buyer(), null).getIdEstadoPago());
		} finally {
			TestSettings.remove("adyen_send_brouse_info");
		}
	}
}
