/*
 * Runs the three MercadoPago v2 gateways (online card, convenience-store voucher and PSE bank
 * transfer) against one local server. The server is started for the class and reached by swapping
 * the SDK's HTTP client for one that rewrites each request's host. The MercadoPagoHandler's
 * answers follow the server's approve flag, and each test switches it before the steps that depend
 * on it. The tests check the JSON each gateway sends, the state and extras it keeps from the
 * answer, and how notifications and pending payments are read back. The default HTTP client is put
 * back after the class.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.LOCATOR;
import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.json;
import static es.caldevel.util.payment.PaymentFixtures.newPayment;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.http.impl.client.HttpClients;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.mercadopago.MercadoPagoConfig;
import com.mercadopago.net.MPDefaultHttpClient;
import com.mercadopago.net.MPRequest;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import stubs.GatewayStandIn;
import stubs.mercadopago.MercadoPagoHandler;

/**
 * MercadoPago v2 (online card, convenience store, PSE). The SDK's host is a constant; its own HTTP client setting
 * (MercadoPagoConfig.setHttpClient) gets a client that sends each request to the stand-in instead.
 */
class MercadoPagoV2PaymentTest {

	private static GatewayStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new GatewayStandIn().handle("/v1/payments", new MercadoPagoHandler());
		// Wraps Apache's default client. The empty braces make an anonymous subclass of
		// MPDefaultHttpClient.
		MPDefaultHttpClient http = new MPDefaultHttpClient(HttpClients.createDefault()) {
		};
		// Each SDK request is rebuilt with the SDK's base URL in its URI replaced by the local
		// server's URL, and every other part is copied unchanged. For example, BASE_URL +
		// "/v1/payments" becomes standIn.url() + "/v1/payments".
		MercadoPagoConfig.setHttpClient(request -> http.send(MPRequest.builder()
				.uri(request.getUri().replace(MercadoPagoConfig.BASE_URL, standIn.url())).method(request.getMethod())
				.headers(request.getHeaders()).payload(request.getPayload()).queryParams(request.getQueryParams())
				.accessToken(request.getAccessToken()).connectionTimeout(request.getConnectionTimeout())
				.connectionRequestTimeout(request.getConnectionRequestTimeout()).socketTimeout(request.getSocketTimeout())
				.build()));
	}

	@AfterAll
	static void stop() {
		// MercadoPagoConfig is static, so the replacing client would otherwise remain for any
		// later code.
		MercadoPagoConfig.setHttpClient(new MPDefaultHttpClient());
		standIn.close();
	}

	private static FormaPagoEmpresa fpe(FormaPago formaPago, String currency) {
		// clave1 and clave2 are the public key and access token. The currency decides the
		// convenience store: COP sends "efecty" and MXN sends "oxxo".
		return companyPaymentMethod(formaPago, "{\"clave1\":\"TEST-public\",\"clave2\":\"TEST-token\",\"currencyCode\":\"" + currency + "\"}");
	}

	@Test
	void onlineCardPaymentIsApprovedAndRefundedOrDeclined() throws Exception {
		FormaPagoEmpresa fpe = fpe(FormaPago.MERCADO_PAGO_V2_ONLINE, "MXN");
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(fpe.getIdFormaPago());
		assertInstanceOf(MercadoPagoV2OnlinePayment.class, gateway);
		PagoVenta payment = newPayment(gateway, fpe, "40.00");
		gateway.fetchPaymentPropertiesFromRequest(payment, request("token", "card-tok", "paymentMethodIdMercadoPagoV2", "visa"));
		gateway.authentication(fpe, payment, buyer(), null, null);
		standIn.approve(true);
		gateway.pay(fpe, payment, buyer(), null, null);
		// The sent payment carries the card token, the fixture LOCATOR as external_reference and
		// the amount 40.
		JsonObject sent = json(standIn.last().body());
		assertEquals("card-tok", sent.get("token").getAsString());
		assertEquals(LOCATOR, sent.get("external_reference").getAsString());
		assertEquals(40, sent.get("transaction_amount").getAsInt());
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());

		// a payment left pending is read again, not captured
		payment.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), gateway.checkPaymentConfirmation(fpe, payment, buyer(), null).getIdEstadoPago());

		gateway.refund(fpe, payment);
		// The refund is posted under the payment's reference, and on success the amount becomes
		// -40.
		assertEquals("/v1/payments/" + payment.getRefPagoTarjeta() + "/refunds", standIn.last().path());
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals(0, new BigDecimal("-40").compareTo(payment.getImporte()));
		standIn.approve(false);
		// A failed refund throws ERR_PAY_COMMUNICATION instead of changing the state.
		assertEquals(ErrorCode.ERR_PAY_COMMUNICATION,
				assertThrows(PaymentException.class, () -> gateway.refund(fpe, payment)).getErrorCode());

		PagoVenta declined = newPayment(gateway, fpe, "40.00");
		gateway.fetchPaymentPropertiesFromRequest(declined, request("token", "card-tok", "paymentMethodIdMercadoPagoV2", "visa"));
		// With approve off, pay ends in PAYMENT_KO and keeps the answer's status "rejected" as an
		// extra.
		gateway.pay(fpe, declined, buyer(), null, null);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());
		assertEquals("rejected", declined.getExtra("status"));
	}

	@Test
	void convenienceVoucherIsPaidOnItsNotificationOnlyForItsOwnPayment() throws Exception {
		FormaPagoEmpresa fpe = fpe(FormaPago.MERCADO_PAGO_V2_CONVENIENCE, "COP");
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(fpe.getIdFormaPago());
		assertInstanceOf(MercadoPagoV2ConveniencePayment.class, gateway);
		Venta order = sale("15000");
		// The reservation's release time, 20:00 in Bogota (UTC-5), is sent as the voucher's expiry
		// "2030-05-01T20:00:00.000-05:00".
		order.getDetalle()[0].setFechaLiberacionReserva(new DateTime(2030, 5, 1, 20, 0, DateTimeZone.forID("America/Bogota")));

		PagoVenta payment = newPayment(gateway, fpe, "15000");
		gateway.pay(fpe, payment, buyer(), null, order);
		JsonObject sent = json(standIn.last().body());
		assertEquals("efecty", sent.get("payment_method_id").getAsString());
		assertEquals("2030-05-01T20:00:00.000-05:00", sent.get("date_of_expiration").getAsString());
		assertEquals(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago(), payment.getIdEstadoPago());
		// The receipt URL comes from the answer and is kept in the url_recibo extra.
		assertEquals("https://payments.example/efecty/" + payment.getRefPagoTarjeta(), payment.getExtra("url_recibo"));

		PagoVenta other = newPayment(gateway, fpe, "15000");
		other.addExtra("locator", "LOC9999");
		// A notification for this payment's id is refused for a payment with another locator.
		assertThrows(PaymentException.class, () -> gateway.checkNotification(other, null, payment.getRefPagoTarjeta(), fpe));

		standIn.approve(true);
		gateway.checkNotification(payment, null, payment.getRefPagoTarjeta(), fpe);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());

		FormaPagoEmpresa pesos = fpe(FormaPago.MERCADO_PAGO_V2_CONVENIENCE, "MXN");
		PagoVenta expired = newPayment(gateway, pesos, "300");
		gateway.pay(pesos, expired, buyer(), null, order);
		assertEquals("oxxo", json(standIn.last().body()).get("payment_method_id").getAsString());
		standIn.approve(false);
		// With approve off, the notification ends the MXN voucher in PAYMENT_KO.
		gateway.checkNotification(expired, null, expired.getRefPagoTarjeta(), pesos);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), expired.getIdEstadoPago());
	}

	@Test
	void pseRedirectsToTheBankAndIsSettledByItsNotification() throws Exception {
		FormaPagoEmpresa fpe = fpe(FormaPago.MERCADO_PAGO_V2_PSE, "COP");
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(fpe.getIdFormaPago());
		assertInstanceOf(MercadoPagoV2PSEPayment.class, gateway);
		gateway.setPaymentProperties(Map.of("urlBase", "https://shop.example/"));
		PagoVenta payment = newPayment(gateway, fpe, "52000");
		gateway.fetchPaymentPropertiesFromRequest(payment, request("financialInstitutionMCv2PSE", "1007",
				"identificationTypeMCv2PSE", "CC", "identificationNumberMCv2PSE", "1020304050"));
		// The browser info taken from the request supplies the IP sent as
		// additional_info.ip_address.
		gateway.pay(fpe, payment, buyer(), gateway.processBrowserInfo(request(), payment), sale("52000"));
		JsonObject sent = json(standIn.last().body());
		assertEquals("https://shop.example/payCompleted", sent.get("callback_url").getAsString());
		assertEquals("1007", sent.getAsJsonObject("transaction_details").get("financial_institution").getAsString());
		assertEquals("1020304050", sent.getAsJsonObject("payer").getAsJsonObject("identification").get("number").getAsString());
		assertEquals("192.0.2.7", sent.getAsJsonObject("additional_info").get("ip_address").getAsString());
		assertEquals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago(), payment.getIdEstadoPago());
		// The bank's URL from the answer becomes the shopper's redirect, and the payment stays
		// PAYMENT_REDIRECTED.
		assertEquals("https://payments.example/pse/" + payment.getRefPagoTarjeta(), payment.getUrlRedirectShopper());

		standIn.approve(true);
		PagoVenta pending = newPayment(gateway, fpe, "52000");
		// This second payment shares the first one's reference and is pending, so
		// checkPaymentConfirmation reads that payment back.
		pending.setRefPagoTarjeta(payment.getRefPagoTarjeta());
		pending.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), gateway.checkPaymentConfirmation(fpe, pending, buyer(), null).getIdEstadoPago());
		gateway.checkNotification(payment, null, payment.getRefPagoTarjeta(), fpe);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
	}
}
