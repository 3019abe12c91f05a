/*
 * Runs a Datafast payment through a local server that answers the OPPWA-style API. A checkout is
 * created for the widget and recorded in CHECKOUTS. The buyer's return with a resource path is
 * then looked up, and the answer is approved or declined according to the server's approve flag.
 * The server and the live endpoint setting are set once per class and restored after it. The test
 * also checks that a checkout id of another payment is refused and that a refund sends nothing.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.form;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
import es.caldevel.exceptions.PaymentException;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/** DATAFAST live mode, datafast.endpoint.live pointed at the stand-in: a checkout for the widget, then its payment's result. */
class DatafastPaymentTest {

	/**
	 * isTest false selects datafast.endpoint.live, which start() points at the local server.
	 * clave1 is the bearer token that answer() checks.
	 */
	private static final FormaPagoEmpresa FPE = companyPaymentMethod(FormaPago.DATAFAST, "{numComercio:'8a829418',"
			+ "clave1:'df-token',clave2:'1000000505',clave3:'PD100406',usuario:'0103910',terminal:'17913101',currencyCode:'USD',isTest:false}");
	/**
	 * Maps a checkout id to "amount currency merchantTransactionId". It is concurrent because
	 * server threads write it while the test reads it.
	 */
	private static final Map<String, String> CHECKOUTS = new ConcurrentHashMap<>();
	private static GatewayStandIn datafast;

	@BeforeAll
	static void start() throws Exception {
		datafast = new GatewayStandIn().handle("/v1/", DatafastPaymentTest::answer);
		TestSettings.change("datafast.endpoint.live", datafast.url());
	}

	@AfterAll
	static void stop() {
		datafast.close();
		TestSettings.restore();
	}

	/** Datafast (OPPWA): a checkout for the entity's amount; the payment made in its widget succeeded if approved */
	private static Reply answer(Request request, boolean approved) {
		// Any other token gets a 401, so a request reaching the checkout branch proves the gateway
		// sent clave1 as a bearer token.
		if (!"Bearer df-token".equals(request.header("Authorization"))) {
			return Reply.json(401, "{\"result\":{\"code\":\"800.900.300\",\"description\":\"invalid authentication information\"}}");
		}
		if (request.path().equals("/v1/checkouts")) {
			Map<String, String> checkout = form(request.body());
			// Ids follow the count of checkouts so far: the first is "CHK1.uat01", the second
			// "CHK2.uat01".
			String id = "CHK" + (CHECKOUTS.size() + 1) + ".uat01";
			CHECKOUTS.put(id, checkout.get("amount") + " " + checkout.get("currency") + " " + checkout.get("merchantTransactionId"));
			return Reply.json(200, "{\"result\":{\"code\":\"000.200.100\",\"description\":\"successfully created checkout\"},\"id\":\"" + id + "\"}");
		}
		// For "/v1/checkouts/CHK1.uat01/payment", splitting on "/" gives "", "v1", "checkouts",
		// "CHK1.uat01" and "payment", so index 3 is the checkout id.
		String id = request.path().split("/")[3];
		// An approved answer repeats the amount recorded for that checkout and adds an AuthCode
		// and ids derived from the checkout id.
		return Reply.json(200, approved ? "{\"id\":\"PAY-" + id + "\",\"paymentType\":\"DB\",\"amount\":\"" + CHECKOUTS.get(id).split(" ")[0]
				+ "\",\"result\":{\"code\":\"000.000.000\",\"description\":\"Transaction succeeded\"},\"resultDetails\":"
				+ "{\"AuthCode\":\"123456\",\"OrderId\":\"O-" + id + "\",\"RequestId\":\"R-" + id + "\",\"ConnectorTxID1\":\"C-" + id + "\"}}"
				: "{\"id\":\"PAY-" + id + "\",\"result\":{\"code\":\"800.100.151\",\"description\":\"transaction declined (invalid card)\"}}");
	}

	private static PagoVenta checkout(Venta sale) throws PaymentException {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.DATAFAST.getIdFormaPago());
		Comprador buyer = buyer();
		PagoVenta payment = gateway.createNewPayment(sale.getIdVenta(), 1, sale.getImporteTotal(), FPE, 5);
		// Authentication's result is passed straight to pay, which creates the checkout.
		return gateway.pay(FPE, gateway.authentication(FPE, payment, buyer, null, sale), buyer, null, sale);
	}

	/** The widget sends the buyer back with the checkout's resource path */
	private static PagoVenta confirm(PagoVenta payment, String checkoutId) throws PaymentException {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.DATAFAST.getIdFormaPago());
		// The id and resource path given here name a checkout, and may belong to a payment other
		// than this one.
		gateway.fetchPaymentPropertiesFromRespose(FPE, payment, request("id", checkoutId, "resourcePath", "/v1/checkouts/" + checkoutId + "/payment"));
		return gateway.checkPaymentConfirmation(FPE, payment, null, null);
	}

	@Test
	void createsTheCheckoutAndTakesItsPaymentResult() throws Exception {
		Venta sale = sale("20.5");
		// The server has not been approved yet, so this checkout's payment is later reported as
		// declined.
		PagoVenta declined = checkout(sale);
		assertEquals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago(), declined.getIdEstadoPago());
		// The payment's RefPagoTarjeta holds the checkout id, and the amount was sent with two
		// decimals: "20.5" becomes "20.50".
		assertEquals("20.50 USD " + declined.getExtra("merchantTransactionId"), CHECKOUTS.get(declined.getRefPagoTarjeta()));
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), confirm(declined, declined.getRefPagoTarjeta()).getIdEstadoPago());

		datafast.approve(true);
		PagoVenta payment = checkout(sale);
		// a resource path of another checkout is not taken for this payment
		assertThrows(PaymentException.class, () -> confirm(payment, declined.getRefPagoTarjeta()));
		confirm(payment, payment.getRefPagoTarjeta());
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals("123456", payment.getAutorizacion());
		// The second reference is the payment id from the answer, "PAY-" plus the checkout id.
		assertEquals("PAY-" + payment.getRefPagoTarjeta(), payment.getRefPagoTarjeta2());

		// An unchanged request count and state show that the refund makes no call to Datafast.
		int calls = datafast.received().size();
		PaymentMethodFactory.getPaymentMethod(FormaPago.DATAFAST.getIdFormaPago()).refund(FPE, payment);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago(), "no refund through Datafast");
		assertEquals(calls, datafast.received().size());
	}
}
