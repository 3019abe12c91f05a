/*
 * Runs an APLAZO payment through a local server acting as the lender's API. The gateway
 * authenticates, creates a loan for the cart and leaves the payment redirected to the loan's
 * checkout URL, then confirms the loan's status and asks for refunds. The server's approve switch
 * chooses between paid and cancelled loans and between requested and rejected refunds. LOANS
 * records each created loan so the test can check what the gateway sent. Settings are restored
 * after the class.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import es.caldevel.TestSettings;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/**
 * APLAZO live mode: aplazo_url and aplazo_merchant_url pointed at the stand-in. The sandbox hosts are fixed in the code
 * (https://api.aplazo.dev, https://merchant.aplazo.dev), so isTest is not covered.
 */
class AplazoPaymentTest {

	/**
	 * Merchant 1180 with api-token, the only pair that /api/auth accepts.
	 */
	private static final FormaPagoEmpresa FPE = companyPaymentMethod(FormaPago.APLAZO,
			"{numComercio:'1180',password:'api-token',isTest:false}");
	/**
	 * Maps each loan id to the cart's total price and cart id joined by a space, for example 7000
	 * to 20.5 followed by the cart id.
	 */
	private static final Map<String, String> LOANS = new ConcurrentHashMap<>();
	private static GatewayStandIn aplazo;

	@BeforeAll
	static void start() throws Exception {
		aplazo = new GatewayStandIn().handle("/api/", AplazoPaymentTest::answer);
		TestSettings.change("aplazo_url", aplazo.url());
		TestSettings.change("aplazo_merchant_url", aplazo.url());
	}

	@AfterAll
	static void stop() {
		aplazo.close();
		TestSettings.restore();
	}

	/** Aplazo: a token for the merchant's credentials; with it, a loan for the cart, its status (paid if approved) and its refund */
	private static Reply answer(Request request, boolean approved) {
		// Auth hands out a bearer token only for merchant 1180 with api-token; any other pair gets
		// 401.
		if (request.path().equals("/api/auth")) {
			JSONObject credentials = (JSONObject) JSONValue.parse(request.body());
			return "api-token".equals(credentials.get("apiToken")) && "1180".equals(credentials.get("merchantId"))
					? Reply.json(200, "{\"Authorization\":\"Bearer m1180\"}") : Reply.json(401, "{\"message\":\"Unauthorized\"}");
		}
		// Every other path needs that token in the Authorization header.
		if (!"Bearer m1180".equals(request.header("Authorization"))) {
			return Reply.json(401, "{\"message\":\"Unauthorized\"}");
		}
		if (request.path().equals("/api/loan")) {
			JSONObject cart = (JSONObject) JSONValue.parse(request.body());
			// Ids start at 7000 and grow with the number of loans: the first is 7000, the second
			// 7001.
			String loanId = String.valueOf(7000 + LOANS.size());
			LOANS.put(loanId, cart.get("totalPrice") + " " + cart.get("cartId"));
			return Reply.json(200, "{\"url\":\"" + aplazo.url() + "/checkout/" + loanId + "\",\"loanId\":" + loanId
					+ ",\"loanToken\":\"lt-" + loanId + "\"}");
		}
		if (request.path().equals("/api/v1/loan/status")) {
			// The loan id is read by cutting the loan_id= prefix off the query. Approved gives
			// Activo, otherwise Cancelado.
			return Reply.json(200, "{\"loanId\":" + request.query().substring("loan_id=".length()) + ",\"status\":\""
					+ (approved ? "Activo" : "Cancelado") + "\"}");
		}
		// Any other authorised path is taken as the refund. refundId is 90 plus the requests
		// received so far, and the status is Requested or Rejected.
		return Reply.json(200, "{\"refundId\":" + (90 + aplazo.received().size()) + ",\"refundStatus\":\""
				+ (approved ? "Requested" : "Rejected") + "\"}");
	}

	@Test
	void redirectsToTheLoanConfirmsItAndRefundsIt() throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.APLAZO.getIdFormaPago());
		gateway.setPaymentProperties(Map.of("urlBase", "https://tickets.example/"));
		Venta sale = sale("20.5");
		Comprador buyer = buyer();
		// Sequence 1 and user 5, for the sale total of 20.5.
		PagoVenta payment = gateway.createNewPayment(sale.getIdVenta(), 1, sale.getImporteTotal(), FPE, 5);

		gateway.authentication(FPE, payment, buyer, null, sale);
		gateway.pay(FPE, payment, buyer, null, sale);
		assertEquals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals("redirectAplazoPayment", gateway.getActionAditionalData(payment.getIdEstadoPago()));
		// The cart id sent to the lender is the payment's refPagoTarjeta, as the loan record pairs
		// it with the total 20.5.
		assertEquals("20.5 " + payment.getRefPagoTarjeta(), LOANS.get(payment.getExtra("loanId")));
		assertEquals(aplazo.url() + "/checkout/" + payment.getExtra("loanId"), payment.getExtra("url"));

		// the buyer comes back: Aplazo tells whether the loan was paid
		gateway.checkPaymentConfirmation(FPE, payment, buyer, null);
		// approve is still false, so the loan is Cancelado and the payment goes to PAYMENT_KO;
		// once it is Activo, it goes to PAYMENT_OK.
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), payment.getIdEstadoPago());
		aplazo.approve(true);
		gateway.checkPaymentConfirmation(FPE, payment, buyer, null);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());

		// Negating the same payment's amount makes it the refund.
		payment.setImporte(payment.getImporte().negate());
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), gateway.refund(FPE, payment).getIdEstadoPago());
		// The body still carries the positive amount, which json-simple parses as a Double, hence
		// 20.5.
		assertEquals(20.5, ((JSONObject) JSONValue.parse(aplazo.last().body())).get("totalAmount"));
		aplazo.approve(false);
		// A Rejected refund status leaves ANULACION_KO.
		assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), gateway.refund(FPE, payment).getIdEstadoPago());
	}
}
