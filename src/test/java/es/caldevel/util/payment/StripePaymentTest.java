package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.form;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.stripe.Stripe;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/** STRIPE through the Stripe SDK, pointed at the stand-in with Stripe.overrideApiBase. */
class StripePaymentTest {

	/**
	 * Intent id mapped to its amount in cents. Ids are numbered by count since the class started:
	 * pi_1 is the prepared intent, pi_2 the paid one, pi_3 the declined one.
	 */
	private static final Map<String, Long> INTENTS = new ConcurrentHashMap<>();
	private static GatewayStandIn stripe;

	@BeforeAll
	static void start() throws Exception {
		stripe = new GatewayStandIn().handle("/v1/", StripePaymentTest::answer);
		Stripe.overrideApiBase(stripe.url());
	}

	@AfterAll
	static void stop() {
		// overrideApiBase is a static, SDK-wide setting, so it is reset for whatever runs after
		// this class.
		Stripe.overrideApiBase(Stripe.LIVE_API_BASE);
		stripe.close();
	}

	/** Stripe's API: intents as asked, a confirmation succeeds only if approved, a refund up to the intent's amount. */
	private static Reply answer(Request request, boolean approved) {
		Map<String, String> fields = form(request.body());
		String path = request.path();
		if (path.equals("/v1/payment_methods")) {
			return Reply.json(200, "{\"id\":\"pm_" + fields.get("card[token]") + "\",\"object\":\"payment_method\",\"type\":\"card\"}");
		} else if (path.equals("/v1/payment_intents") && fields.get("currency") != null) {
			String id = "pi_" + (INTENTS.size() + 1);
			INTENTS.put(id, Long.valueOf(fields.get("amount")));
			// An intent created without a card, as preparePaymentForInitialization asks, still
			// needs a payment method.
			return intent(id, fields.containsKey("payment_method") ? "requires_confirmation" : "requires_payment_method");
		} else if (path.endsWith("/confirm")) {
			// Example: "/v1/payment_intents/pi_2/confirm" splits into "", "v1", "payment_intents",
			// "pi_2", "confirm", so index 3 is the id.
			return approved ? intent(path.split("/")[3], "succeeded")
					: Reply.json(402, "{\"error\":{\"type\":\"card_error\",\"code\":\"card_declined\",\"message\":\"Your card was declined.\"}}");
		} else if (path.equals("/v1/refunds")) {
			Long paid = INTENTS.get(fields.get("payment_intent"));
			long amount = Long.parseLong(fields.get("amount"));
			// A refund needs a known intent and a positive amount no larger than what the intent
			// charged; anything else gets the 400 below.
			if (paid != null && amount > 0 && amount <= paid) {
				return Reply.json(200, "{\"id\":\"re_1\",\"object\":\"refund\",\"amount\":" + amount + ",\"status\":\"succeeded\"}");
			}
		}
		return Reply.json(400, "{\"error\":{\"type\":\"invalid_request_error\",\"message\":\"Invalid request\"}}");
	}

	private static Reply intent(String id, String status) {
		// An unknown id gives "amount":null.
		return Reply.json(200, "{\"id\":\"" + id + "\",\"object\":\"payment_intent\",\"amount\":" + INTENTS.get(id) + ",\"status\":\"" + status
				+ "\",\"confirmation_method\":\"automatic\",\"client_secret\":\"" + id + "_secret_x\"}");
	}

	private static PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, boolean approve) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.STRIPE.getIdFormaPago());
		PagoVenta payment = PaymentFixtures.newPayment(gateway, companyPaymentMethod, "10.50");
		gateway.setPaymentProperties(Map.of("currency", "eur"));
		// The empty paymentIntentId makes the gateway create a new intent.
		gateway.fetchPaymentPropertiesFromRequest(payment, PaymentFixtures.request("token", "tok_visa", "paymentIntentId", ""));
		gateway.authentication(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.50"));
		stripe.approve(approve);
		return gateway.pay(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.50"));
	}

	@Test
	void chargesTheCardDeclinesItAndRefundsTheCharge() throws Exception {
		FormaPagoEmpresa companyPaymentMethod = PaymentFixtures.companyPaymentMethod(FormaPago.STRIPE, "{clave2:'sk_test_1',currencyCode:'eur'}");
		String clientSecret = PaymentMethodFactory.getPaymentMethod(FormaPago.STRIPE.getIdFormaPago())
				.preparePaymentForInitialization(companyPaymentMethod, PaymentFixtures.sale("10.50"), PaymentFixtures.buyer(), null, null, null);
		assertEquals("pi_1_secret_x", clientSecret);
		// Example: 10.50 is sent as 1050 cents.
		assertEquals("1050", form(stripe.last().body()).get("amount"));

		PagoVenta paid = pay(companyPaymentMethod, true);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago());
		assertEquals("pi_2", paid.getRefPagoTarjeta());

		PagoVenta declined = pay(companyPaymentMethod, false);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());
		assertEquals("card_declined", declined.getExtra("paymentDeniedCode"));

		PagoVenta refund = PaymentMethodFactory.getPaymentMethod(FormaPago.STRIPE.getIdFormaPago())
				.refund(companyPaymentMethod, PaymentFixtures.refundOf(paid));
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), refund.getIdEstadoPago());
		assertEquals("re_1", refund.getRefPagoTarjeta2());
		// The refund is sent as the positive 1050 even though refundOf negated the payment's
		// amount.
		assertEquals("1050", form(stripe.last().body()).get("amount"));
	}
}
