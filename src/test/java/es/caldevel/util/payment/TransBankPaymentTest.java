package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import cl.transbank.util.HttpUtil;
import cl.transbank.util.HttpUtilImpl;
import cl.transbank.util.WebpayApiResource;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/**
 * TRANSBANK through transbank-sdk-java 5: the host is fixed by IntegrationType (TEST/LIVE); the SDK's own HTTP layer
 * (WebpayApiResource.setHttpUtil) sends its requests to the stand-in instead, and records the host it aimed at.
 */
class TransBankPaymentTest {

	private static final String API = "/rswebpaytransaction/api/webpay/v1.2/transactions";
	private static final Map<String, JsonObject> TRANSACTIONS = new ConcurrentHashMap<>();
	/**
	 * Every host the SDK aimed at, kept across both tests; with isTest true it must hold only the
	 * integration host.
	 */
	private static final Set<String> HOSTS = ConcurrentHashMap.newKeySet();
	private static GatewayStandIn webpay;
	private static HttpUtil sdkHttp;

	@BeforeAll
	static void start() throws Exception {
		webpay = new GatewayStandIn().handle(API, TransBankPaymentTest::answer);
		URL standIn = new URL(webpay.url());
		// The SDK's current HttpUtil, put back in stop.
		sdkHttp = WebpayApiResource.getHttpUtil();
		HttpUtil real = HttpUtilImpl.getInstance();
		// The proxy handles any HttpUtil method and takes its first argument to be the target URL.
		WebpayApiResource.setHttpUtil((HttpUtil) Proxy.newProxyInstance(HttpUtil.class.getClassLoader(), new Class<?>[] { HttpUtil.class },
				(proxy, method, args) -> {
					HOSTS.add(((URL) args[0]).getHost());
					args[0] = new URL(standIn, ((URL) args[0]).getFile());
					try {
						return method.invoke(real, args);
					} catch (InvocationTargetException e) {
						// Rethrows the real implementation's own exception, not the reflection
						// wrapper.
						throw e.getCause();
					}
				}));
	}

	@AfterAll
	static void stop() {
		WebpayApiResource.setHttpUtil(sdkHttp);
		webpay.close();
	}

	/** Webpay Plus REST: create gives a token, commit authorizes only if approved, a refund up to the amount paid. */
	private static Reply answer(Request request, boolean approved) {
		// The remainder after API splits as "" for create (length 1), ["", token] for commit and
		// ["", token, ...] for a refund.
		String[] path = request.path().substring(API.length()).split("/");
		if (path.length < 2) {
			// Tokens run 01ab1, 01ab2, ..., so "01ab999" is never created in these tests.
			String token = "01ab" + (TRANSACTIONS.size() + 1);
			TRANSACTIONS.put(token, json(request.body()));
			return Reply.json(200, "{\"token\":\"" + token + "\",\"url\":\"" + webpay.url() + "/webpayserver/initTransaction\"}");
		}
		JsonObject transaction = TRANSACTIONS.get(path[1]);
		// A PUT on a known token is the commit; the approval flag is read at commit time.
		if (transaction != null && "PUT".equals(request.method())) {
			transaction.addProperty("status", approved ? "AUTHORIZED" : "FAILED");
			transaction.addProperty("response_code", approved ? 0 : -1);
			transaction.addProperty("authorization_code", approved ? "1213" : "000000");
			return Reply.json(200, transaction.toString());
		}
		// Anything else is taken as a refund: an amount above 0 and up to the created amount,
		// otherwise 422.
		double amount = json(request.body()).get("amount").getAsDouble();
		if (transaction != null && amount > 0 && amount <= transaction.get("amount").getAsDouble()) {
			return Reply.json(200, "{\"type\":\"NULLIFIED\",\"authorization_code\":\"123456\",\"nullified_amount\":" + amount + ",\"response_code\":0}");
		}
		return Reply.json(422, "{\"error_message\":\"Invalid value for parameter: amount\"}");
	}

	/** Starts the payment (redirect to Webpay) and the buyer comes back with the given token, or with the transaction's own. */
	private static PagoVenta payAndReturn(FormaPagoEmpresa companyPaymentMethod, boolean approve, String returnedToken) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.TRANSBANK.getIdFormaPago());
		PagoVenta payment = PaymentFixtures.newPayment(gateway, companyPaymentMethod, "10.50");
		gateway.setPaymentProperties(Map.of("urlBase", "https://tickets.example/"));
		gateway.authentication(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.50"));
		gateway.pay(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.50"));
		assertEquals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago(), payment.getIdEstadoPago());
		// The return URL is urlBase plus payCompleted with the locator and the company payment
		// method id.
		assertEquals("https://tickets.example/payCompleted?localizador=LOC1234&idEmpresaFormaPago=77", json(webpay.last().body()).get("return_url").getAsString());

		webpay.approve(approve);
		// With returnedToken null, the buyer comes back with the token stored at redirect time.
		String token = returnedToken != null ? returnedToken : payment.getExtra("token_ws");
		gateway.fetchPaymentPropertiesFromRespose(companyPaymentMethod, payment, PaymentFixtures.request("token_ws", token));
		return gateway.checkPaymentConfirmation(companyPaymentMethod, payment, PaymentFixtures.buyer(), null);
	}

	@Test
	void redirectsCommitsTheReturnedTokenAndRefunds() throws Exception {
		FormaPagoEmpresa companyPaymentMethod = PaymentFixtures.companyPaymentMethod(FormaPago.TRANSBANK, "{isTest:true}");
		PagoVenta paid = payAndReturn(companyPaymentMethod, true, null);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago());
		assertEquals(Set.of("webpay3gint.transbank.cl"), HOSTS);

		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), payAndReturn(companyPaymentMethod, false, null).getIdEstadoPago());

		PagoVenta refund = PaymentMethodFactory.getPaymentMethod(FormaPago.TRANSBANK.getIdFormaPago())
				.refund(companyPaymentMethod, PaymentFixtures.refundOf(paid));
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), refund.getIdEstadoPago());
		// The refund asks for the full 10.50 paid.
		assertEquals(10.5, json(webpay.last().body()).get("amount").getAsDouble());
	}

	@Test
	void aReturnedTokenOfAnotherTransactionIsNotCommitted() throws Exception {
		FormaPagoEmpresa companyPaymentMethod = PaymentFixtures.companyPaymentMethod(FormaPago.TRANSBANK, "{isTest:true}");
		int before = webpay.received().size();
		PagoVenta payment = payAndReturn(companyPaymentMethod, true, "01ab999");
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), payment.getIdEstadoPago());
		// The create is the only request; the foreign token must not reach a commit.
		assertEquals(before + 1, webpay.received().size(), "only the create, no commit");
	}
}
