/*
 * Runs BANCOMER 3-D Secure payments against a local server that imitates BBVA's charges API. Each
 * payment is created pending with a redirect URL and confirmed after the buyer returns, and a
 * completed one is refunded. CHARGED keeps every charge made, keyed by id, so the handler can
 * update it on later calls and the test can read what the gateway sent. The sandbox URL setting is
 * set for the class and removed after it.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/** BANCOMER through the BBVA client stand-in (stubs/main/java/mx/bbva/client), bancomer_payment_url_sandbox on the stand-in. */
class BancomerPaymentTest {

	/**
	 * Merchant m123, the payment method's numComercio, sits in the path, and every request under
	 * it goes to answer.
	 */
	private static final String CHARGES = "/v1/m123/charges";
	private static final Map<String, JsonObject> CHARGED = new ConcurrentHashMap<>();
	private static GatewayStandIn bbva;

	@BeforeAll
	static void start() throws Exception {
		bbva = new GatewayStandIn().handle(CHARGES, BancomerPaymentTest::answer);
		TestSettings.set("bancomer_payment_url_sandbox", bbva.url());
	}

	@AfterAll
	static void stop() {
		TestSettings.remove("bancomer_payment_url_sandbox");
		bbva.close();
	}

	/**
	 * BBVA's charges API: a 3-D Secure charge is created pending with a redirect, the charge is completed once approved
	 * (failed if not), and a refund up to the charge's amount comes back inside the charge; errors are 4xx JSON.
	 */
	private static Reply answer(Request request, boolean approved) {
		// Splitting the rest of the path: an empty rest gives one part and is a new charge; /tr1
		// gives an empty part and tr1, which reads and settles that charge; anything longer is a
		// refund.
		String[] path = request.path().substring(CHARGES.length()).split("/");
		if (path.length < 2) {
			JsonObject charge = json(request.body());
			// Ids run tr1, tr2 and so on, by the number of charges so far.
			String id = "tr" + (CHARGED.size() + 1);
			charge.addProperty("id", id);
			// Stored as a BigDecimal so refund amounts can be compared, with its scale kept, so
			// 10.50 stays 10.50.
			charge.addProperty("amount", new BigDecimal(charge.get("amount").getAsString()));
			charge.addProperty("status", "charge_pending");
			charge.add("payment_method", json("{\"type\":\"redirect\",\"url\":\"" + bbva.url() + "/3ds/" + id + "\"}"));
			CHARGED.put(id, charge);
			return Reply.json(200, charge.toString());
		}
		JsonObject charge = CHARGED.get(path[1]);
		// Reading the charge settles it by the approve switch; a failed charge gets a null
		// authorization.
		if (charge != null && path.length == 2) {
			charge.addProperty("status", approved ? "completed" : "failed");
			charge.addProperty("authorization", approved ? "801585" : null);
			return Reply.json(200, charge.toString());
		}
		// A refund is accepted only for a completed charge and an amount no larger than it: 10.50
		// on a 10.50 charge passes, 10.51 would not.
		if (charge != null && "completed".equals(charge.get("status").getAsString())
				&& json(request.body()).get("amount").getAsBigDecimal().compareTo(charge.get("amount").getAsBigDecimal()) <= 0) {
			charge.add("refund", json("{\"id\":\"trr1\",\"amount\":" + json(request.body()).get("amount") + ",\"status\":\"completed\"}"));
			return Reply.json(200, charge.toString());
		}
		// An unknown charge, a failed charge or a too-large amount all get this 409 error.
		return Reply.json(409, "{\"category\":\"request\",\"description\":\"The charge cannot be refunded\",\"http_code\":409,\"error_code\":1003}");
	}

	private static PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, boolean approve) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.BANCOMER.getIdFormaPago());
		PagoVenta payment = PaymentFixtures.newPayment(gateway, companyPaymentMethod, "10.5");
		gateway.setPaymentProperties(Map.of("currency", "MXN"));
		gateway.authentication(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.5"));
		gateway.pay(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.5"));
		assertEquals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago(), payment.getIdEstadoPago());
		// The redirect URL holds the charge id, which shows that refPagoTarjeta2 is the charge id.
		assertEquals(bbva.url() + "/3ds/" + payment.getRefPagoTarjeta2(), payment.getUrlRedirectShopper());
		// The switch matters only from here on, for the status read on confirmation.
		bbva.approve(approve);
		// the buyer is back from 3-D Secure
		return gateway.checkPaymentConfirmation(companyPaymentMethod, payment, PaymentFixtures.buyer(), null);
	}

	@Test
	void chargesWithThreeDSecureConfirmsAndRefunds() throws Exception {
		FormaPagoEmpresa companyPaymentMethod = PaymentFixtures.companyPaymentMethod(FormaPago.BANCOMER,
				"{clave1:'sk_1',numComercio:'m123',terminal:'781500',isTest:true}");
		PagoVenta paid = pay(companyPaymentMethod, true);
		JsonObject sent = CHARGED.get(paid.getRefPagoTarjeta2());
		// The amount 10.5 was sent as 10.50, and the terminal 781500 as affiliation_bbva.
		assertEquals("10.50", sent.get("amount").getAsString());
		assertEquals("781500", sent.get("affiliation_bbva").getAsString());
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago());
		// BigDecimal.equals compares scale, so this checks that the amount now has two decimals,
		// 10.50, not the 10.5 the payment was created with.
		assertEquals(new BigDecimal("10.50"), paid.getImporte());
		assertEquals("801585", paid.getAutorizacion());

		// A second payment, refused: its charge fails and the payment ends PAYMENT_KO.
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), pay(companyPaymentMethod, false).getIdEstadoPago());

		// refundOf(paid) builds the refund from the first, completed charge, the only one the
		// server will refund.
		PagoVenta refund = PaymentMethodFactory.getPaymentMethod(FormaPago.BANCOMER.getIdFormaPago())
				.refund(companyPaymentMethod, PaymentFixtures.refundOf(paid));
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), refund.getIdEstadoPago());
		assertEquals("10.50", json(bbva.last().body()).get("amount").getAsString());
	}
}
