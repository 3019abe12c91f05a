/*
 * Checks the ATH Movil button flow. The page's payment object is read from the request, and the
 * gateway looks the transaction up by reference on a local server, marking the payment OK when it
 * is completed. A refund is then asked for and either accepted or refused. The server's approve
 * switch picks completed or cancelled transactions and successful or refused refunds, and the test
 * flips it between calls, so their order matters. Settings are restored after the class.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** ATHMOVIL_BUTTON live mode, athmovil_payment_url pointed at the stand-in: the button's payment checked and refunded. */
class AthMovilPaymentTest {

	private static final FormaPagoEmpresa FPE = companyPaymentMethod(FormaPago.ATHMOVIL_BUTTON,
			"{clave1:'public-token',clave2:'private-token',isTest:false}");
	private static GatewayStandIn athMovil;

	@BeforeAll
	static void start() throws Exception {
		athMovil = new GatewayStandIn().handle("/rs/", AthMovilPaymentTest::answer);
		// The URL ends in /rs/, so the gateway's calls land under the prefix the handler serves.
		TestSettings.change("athmovil_payment_url", athMovil.url() + "/rs/");
	}

	@AfterAll
	static void stop() {
		athMovil.close();
		TestSettings.restore();
	}

	/** ATH Movil: the merchant's transaction searched by reference (completed if approved), or refunded */
	private static Reply answer(Request request, boolean approved) {
		JSONObject call = (JSONObject) JSONValue.parse(request.body());
		// A wrong token is still answered with status 200, so the failure shows only as an
		// errorCode in the body.
		if (!"public-token".equals(call.get("publicToken")) || !"private-token".equals(call.get("privateToken"))) {
			return Reply.json(200, "{\"errorCode\":\"BTRA_0401\",\"description\":\"Invalid token\"}");
		}
		String reference = (String) call.get("referenceNumber");
		if (request.path().endsWith("/searchTransaction")) {
			// The reply's total is the total that was asked about.
			return Reply.json(200, "[{\"referenceNumber\":\"" + reference + "\",\"transactionType\":\"ECOMMERCE\",\"status\":\""
					+ (approved ? "COMPLETED" : "CANCELLED") + "\",\"total\":" + call.get("total") + "}]");
		}
		// Any path other than the search is the refund. A refused refund is also a 200 carrying an
		// errorCode.
		return Reply.json(200, approved ? "{\"refund\":{\"referenceNumber\":\"R-" + reference + "\",\"transactionType\":\"REFUND\","
				+ "\"status\":\"COMPLETED\",\"amount\":" + call.get("amount") + "}}"
				: "{\"errorCode\":\"BTRA_0039\",\"description\":\"Refund not allowed\"}");
	}

	/** The button's payment object as the page posts it after the buyer paid in the app */
	private static PagoVenta pay(Venta sale, String paid) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.ATHMOVIL_BUTTON.getIdFormaPago());
		Comprador buyer = buyer();
		// Builds a payment for the sale total with user 5, then loads the posted button object.
		// Its total is the paid argument, so an underpaid button can be tried.
		PagoVenta payment = gateway.fetchPaymentPropertiesFromRequest(gateway.createNewPayment(sale.getIdVenta(), 1,
				sale.getImporteTotal(), FPE, 5), request("athmovil-payment-object", "{\"referenceNumber\":\"402-abc\","
						+ "\"status\":\"completed\",\"total\":" + paid + ",\"dailyTransactionID\":\"0007\",\"email\":\"ana@example.com\"}"));
		// Authentication, then pay, each returning the payment handed on to the next.
		return gateway.pay(FPE, gateway.authentication(FPE, payment, buyer, null, sale), buyer, null, sale);
	}

	@Test
	void checksTheButtonPaymentWithAthMovilAndRefundsIt() throws Exception {
		Venta sale = sale("20.50");
		athMovil.approve(false);
		// Refused: the transaction comes back CANCELLED, so the payment ends PAYMENT_KO.
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), pay(sale, "20.5").getIdEstadoPago());

		athMovil.approve(true);
		PagoVenta payment = pay(sale, "20.5");
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		// The total is sent as the string 20.50, with two decimals, although the button posted
		// 20.5.
		assertEquals("20.50", ((JSONObject) JSONValue.parse(athMovil.last().body())).get("total"));
		assertEquals("402-abc", payment.getRefPagoTarjeta2());

		// a button that paid less than the sale is not accepted, and ATH Movil is not asked
		int calls = athMovil.received().size();
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), pay(sale, "20").getIdEstadoPago());
		// Compared with the count taken before, no new request appears.
		assertEquals(calls, athMovil.received().size());

		// Negating the paid amount turns the same payment into the refund.
		payment.setImporte(payment.getImporte().negate());
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.ATHMOVIL_BUTTON.getIdFormaPago());
		athMovil.approve(false);
		assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), gateway.refund(FPE, payment).getIdEstadoPago());
		athMovil.approve(true);
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), gateway.refund(FPE, payment).getIdEstadoPago());
		assertEquals("20.50", ((JSONObject) JSONValue.parse(athMovil.last().body())).get("amount"));
		// On success the payment's second reference becomes the refund's R-402-abc, replacing
		// 402-abc.
		assertEquals("R-402-abc", payment.getRefPagoTarjeta2());
	}
}
