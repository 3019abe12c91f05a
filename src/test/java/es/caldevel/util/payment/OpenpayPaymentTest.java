/*
 * Drives the OPENPAY_CARD and OPENPAY_SHOP gateways against a local GatewayStandIn server that
 * answers Openpay's REST paths for merchant m456. Each card payment goes through payByCard's fixed
 * order of calls: new payment, properties, request fields, authentication, then pay. The server's
 * shared approved flag decides whether a charge or refund succeeds, so the test that flips it
 * turns it off again in finally. The openpay_url_sandbox setting is also shared: start points it
 * at the server, the card test points it at a TLS front for its own run, and stop removes it. A
 * store payment is settled only when checkNotification finds the webhook's store reference equal
 * to the one stored on the payment.
 */
package es.caldevel.util.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Map;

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
import es.caldevel.datos.Venta;
import es.caldevel.datos.api.openpay.Notification;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/**
 * OPENPAY_CARD and OPENPAY_SHOP through openpay-api-client. The API location comes from openpay_url_sandbox, but the
 * SDK always calls it over https (it rewrites "http:" to "https:"): the card test reaches the stand-in through a TLS
 * front that the JVM trusts; the store test calls the plain-HTTP stand-in and stops at the call (TLS handshake).
 * Openpay's error answers need the start option --add-opens java.base/java.lang=ALL-UNNAMED (surefire's argLine).
 */
class OpenpayPaymentTest {

	/**
	 * Shared by every test in the class, so its approved flag and last request carry over from one
	 * test to the next.
	 */
	private static GatewayStandIn openpay;

	@BeforeAll
	static void start() throws Exception {
		// The m456 prefix is the numComercio that companyPaymentMethod puts in the company's JSON,
		// so only calls for that merchant reach answer.
		openpay = new GatewayStandIn().handle("/v1/m456/", OpenpayPaymentTest::answer);
		TestSettings.set("openpay_url_sandbox", openpay.url());
	}

	@AfterAll
	static void stop() {
		// Removed so that later test classes do not inherit a URL to a server that is closed on
		// the next line.
		TestSettings.remove("openpay_url_sandbox");
		openpay.close();
	}

	/** Openpay's API: a customer is created as sent; a charge or refund completes only if approved, else 402 with Openpay's error. */
	private static Reply answer(Request request, boolean approved) {
		// Customers are created whatever the approved flag says, so a declined charge still gets a
		// customer first. The id is spliced in after the first brace, for example {"name":"Ana"}
		// becomes {"id":"cus1","name":"Ana"}.
		if (request.path().endsWith("/customers")) {
			return Reply.json(200, request.body().replaceFirst("\\{", "{\"id\":\"cus1\","));
		}
		// The decline is an HTTP 402 whose error_code 3001 the card test reads back as the
		// payment's errorCode extra.
		if (!approved) {
			return Reply.json(402, "{\"category\":\"gateway\",\"description\":\"The card was declined\",\"http_code\":402,"
					+ "\"error_code\":3001,\"request_id\":\"req1\"}");
		}
		// Amount and order_id are echoed from the request; the id is trr1 on a /refund path and
		// trc1 otherwise, and the card test asserts both.
		JsonObject sent = PaymentFixtures.json(request.body());
		return Reply.json(200, "{\"id\":\"" + (request.path().endsWith("/refund") ? "trr1" : "trc1") + "\",\"status\":\"completed\","
				+ "\"authorization\":\"801585\",\"amount\":" + sent.get("amount") + ",\"order_id\":" + sent.get("order_id") + "}");
	}

	private static FormaPagoEmpresa companyPaymentMethod(FormaPago formaPago) {
		return PaymentFixtures.companyPaymentMethod(formaPago, "{clave1:'sk_1',numComercio:'m456',isTest:true}");
	}

	private static PagoVenta payByCard(Venta sale) throws Exception {
		FormaPagoEmpresa companyPaymentMethod = companyPaymentMethod(FormaPago.OPENPAY_CARD);
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.OPENPAY_CARD.getIdFormaPago());
		PagoVenta payment = PaymentFixtures.newPayment(gateway, companyPaymentMethod, "10.5");
		// paymentNSeq 1 matches the sequence that PaymentFixtures.newPayment sets on the payment.
		gateway.setPaymentProperties(Map.of("paymentNSeq", "1", "urlBase", "https://tickets.example/"));
		gateway.fetchPaymentPropertiesFromRequest(payment, PaymentFixtures.request("token", "kqgykn96i7bcs1wwhvgw", "deviceDataId", "dev1",
				"openpayCardBin", "424242"));
		// Authentication must run before pay on the same payment and sale objects.
		gateway.authentication(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, sale);
		return gateway.pay(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, sale);
	}

	@Test
	void aCardPaymentIsDeclinedOrPaidAndRefundedOverHttps() throws Exception {
		// try-with-resources closes the TLS front even when an assertion fails.
		try (TlsFront tls = new TlsFront(openpay.url()).trustByDefault()) {
			TestSettings.set("openpay_url_sandbox", tls.url());
			// The flag has not been switched on yet, so this first charge is expected to come back
			// declined.
			PagoVenta declined = payByCard(PaymentFixtures.sale("10.5"));
			assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());
			assertEquals("3001", declined.getExtra("errorCode"));

			openpay.approve(true);
			PagoVenta paid = payByCard(PaymentFixtures.sale("10.5"));
			assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago());
			assertEquals("trc1", paid.getRefPagoTarjeta2());
			// compareTo ignores scale, so an amount stored as 10.50 still matches 10.5, where
			// equals would fail.
			assertEquals(0, new BigDecimal("10.5").compareTo(paid.getImporte()));

			PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.OPENPAY_CARD.getIdFormaPago());
			// refundOf negates paid's amount in place and returns the same object, so paid holds
			// -10.5 from here on.
			PagoVenta refund = gateway.refund(companyPaymentMethod(FormaPago.OPENPAY_CARD), PaymentFixtures.refundOf(paid));
			assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), refund.getIdEstadoPago());
			// The refund is posted under the charge id that the approved charge returned.
			assertEquals("/v1/m456/charges/trc1/refund", openpay.last().path());

			// a refused refund leaves no refund charge: the gateway reports it as a communication error
			openpay.approve(false);
			PaymentException refused = assertThrows(PaymentException.class, () -> gateway.refund(companyPaymentMethod(FormaPago.OPENPAY_CARD), paid));
			assertSame(ErrorCode.ERR_PAY_COMMUNICATION, refused.getErrorCode());
		} finally {
			// Restores the declining flag and the plain-HTTP URL even on failure, so the other
			// tests start from the same state.
			openpay.approve(false);
			TestSettings.set("openpay_url_sandbox", openpay.url());
		}
	}

	@Test
	void aCardBinOutsideTheCompanysListIsRefusedBeforeAnyCall() throws Exception {
		// 77 is the idEmpresaFormaPago of the fixture's default company payment method; the
		// allowed BINs are separated by '#'. Neither BIN this test supplies is on the list.
		TestSettings.set("openpay_bines_config", "[{\"idCompanyPaymentMethod\":\"77\",\"bines\":\"411111#520000\"}]");
		try {
			// Built without a buyer or detail lines, with 400000 as the loyalty card number.
			Venta sale = new Gson().fromJson("{idVenta:1234,localizador:'LOC1234',importeTotal:10.5,numTarjetaFidelizacion:'400000'}", Venta.class);
			PaymentException refused = assertThrows(PaymentException.class, () -> payByCard(sale));
			assertSame(ErrorCode.ERR_PAY_CARD_BIN_RESTRICTED, refused.getErrorCode());
		} finally {
			// Cleared in finally so the other tests are not limited to these BINs.
			TestSettings.remove("openpay_bines_config");
		}
	}

	@Test
	void aStorePaymentIsPaidByTheNotificationOfItsOwnReference() throws Exception {
		FormaPagoEmpresa companyPaymentMethod = companyPaymentMethod(FormaPago.OPENPAY_SHOP);
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.OPENPAY_SHOP.getIdFormaPago());
		PagoVenta payment = PaymentFixtures.newPayment(gateway, companyPaymentMethod, "10.5");
		gateway.setPaymentProperties(Map.of("paymentNSeq", "1", "bookingExpiryDateMillis", "1893456000000"));
		PaymentException call = assertThrows(PaymentException.class,
				() -> gateway.pay(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.5")));
		// Over plain HTTP the store charge never gets an answer, so pay fails with a communication
		// error and the payment is prepared by hand below.
		assertSame(ErrorCode.ERR_PAY_COMMUNICATION, call.getErrorCode());

		// the store charge as Openpay creates it: pending under its store reference
		payment.setIdEstadoPago(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago());
		payment.setRefPagoTarjeta("1010101234567890");
		// The %s slot receives the store reference, so the two notifications below differ only in
		// that reference.
		String webhook = "{type:'charge.succeeded',event_date:'2026-12-10T10:00:00-06:00',transaction:{id:'trc1',status:'completed',"
				+ "authorization:'801585',amount:10.5,payment_method:{type:'store',reference:'%s'}}}";
		gateway.checkNotification(payment, null, new Gson().fromJson(String.format(webhook, "1010109999999999"), Notification.class), companyPaymentMethod);
		// A reference that differs from the stored one leaves the payment pending and unchanged.
		assertEquals(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago(), payment.getIdEstadoPago());

		gateway.checkNotification(payment, null, new Gson().fromJson(String.format(webhook, "1010101234567890"), Notification.class), companyPaymentMethod);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		// BigDecimal equals also compares scale, so the amount taken from the notification must
		// come out with scale 1.
		assertEquals(new BigDecimal("10.5"), payment.getImporte());
		assertEquals("trc1", payment.getRefPagoTarjeta());
		assertEquals("801585", payment.getAutorizacion());
	}
}
