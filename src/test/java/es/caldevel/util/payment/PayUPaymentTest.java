/*
 * Runs the PAY_U gateway in live mode against a local GatewayStandIn server that stores each
 * created order in ORDERS. pay posts the order, which must use whole minor units, for example
 * 10.10 as 1010. The answer is a 302 carrying the redirect URI and order id.
 * checkPaymentConfirmation then asks for that order's status, which the shared approved flag sets
 * to COMPLETED or CANCELED. The refund request is not sent; PaymentFixtures.built calls the
 * private buildRefundRequest by reflection so its JSON can be checked.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.json;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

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
import es.caldevel.datos.Venta;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/**
 * PAY_U live mode, pay_u_url pointed at the stand-in. The OAuth token (authentication, and the start of refund) comes
 * from the host fixed in the code, so the test pays without it and checks the refund request the gateway builds.
 */
class PayUPaymentTest {

	/**
	 * Keyed ORD1, ORD2 and so on by size. It is shared by both tests, so ids keep growing across
	 * them.
	 */
	private static final Map<String, JsonObject> ORDERS = new ConcurrentHashMap<>();
	/**
	 * usuario becomes the order's merchantPosId. isTest false selects the live URL that start
	 * sets.
	 */
	private static final FormaPagoEmpresa FPE = PaymentFixtures.companyPaymentMethod(FormaPago.PAY_U,
			"{usuario:'300746',password:'secret',currencyCode:'PLN',isTest:false}");
	private static GatewayStandIn payu;

	@BeforeAll
	static void start() throws Exception {
		payu = new GatewayStandIn().handle("/api/v2_1/orders", PayUPaymentTest::answer);
		TestSettings.change("pay_u_url", payu.url() + "/api/v2_1");
	}

	@AfterAll
	static void stop() {
		TestSettings.restore();
		payu.close();
	}

	/** PayU's REST API: a new order redirects to PayU's page (302); its status is COMPLETED only if the buyer's payment is approved. */
	private static Reply answer(Request request, boolean approved) {
		// "/api/v2_1/orders" splits into 4 parts and creates an order; "/api/v2_1/orders/ORD1"
		// gives 5, with the order id in path[4].
		String[] path = request.path().split("/");
		if (path.length == 4) {
			JsonObject order = json(request.body());
			boolean productsValid = order.has("products");
			// The loop stops at the first product with no name, a unitPrice that is not all
			// digits, or a quantity below 1.
			for (int i = 0; productsValid && i < order.getAsJsonArray("products").size(); i++) {
				JsonObject product = order.getAsJsonArray("products").get(i).getAsJsonObject();
				productsValid = product.has("name") && product.get("unitPrice").getAsString().matches("[0-9]+")
						&& product.get("quantity").getAsString().matches("[1-9][0-9]*");
			}
			// totalAmount must be a positive integer with no leading zero: "1010" passes, while
			// "10.10" or "0" gets a 400.
			if (!productsValid || !order.has("currencyCode") || !order.get("totalAmount").getAsString().matches("[1-9][0-9]*")) {
				return Reply.json(400, "{\"status\":{\"statusCode\":\"ERROR_VALUE_INVALID\"}}");
			}
			String orderId = "ORD" + (ORDERS.size() + 1);
			ORDERS.put(orderId, order);
			return Reply.json(302, "{\"status\":{\"statusCode\":\"SUCCESS\"},\"redirectUri\":\"" + payu.url() + "/pay/?orderId=" + orderId
					+ "\",\"orderId\":\"" + orderId + "\"}");
		}
		JsonObject order = ORDERS.get(path[4]);
		// The status echoes the stored totalAmount; only the approved flag chooses COMPLETED or
		// CANCELED.
		return Reply.json(200, "{\"orders\":[{\"orderId\":\"" + path[4] + "\",\"totalAmount\":\"" + order.get("totalAmount").getAsString()
				+ "\",\"status\":\"" + (approved ? "COMPLETED" : "CANCELED") + "\"}],\"status\":{\"statusCode\":\"SUCCESS\"}}");
	}

	private static PagoVenta pay(boolean approve) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.PAY_U.getIdFormaPago());
		assertInstanceOf(PayUPayment.class, gateway);
		gateway.setPaymentProperties(Map.of("urlBase", "http://tickets.example/", "companyBusinessName", "Teatro"));
		PagoVenta payment = PaymentFixtures.newPayment(gateway, FPE, "10.10");
		gateway.pay(FPE, payment, buyer(), null, sale("10.10"));
		assertEquals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago(), payment.getIdEstadoPago());
		// The order id is kept in refPagoTarjeta, and the gateway appends lang=es to the redirect
		// URI it got.
		assertEquals(payu.url() + "/pay/?orderId=" + payment.getRefPagoTarjeta() + "&lang=es", payment.getUrlRedirectShopper());
		// Only the status query reads the flag, so setting it after the redirect is enough.
		payu.approve(approve);
		return gateway.checkPaymentConfirmation(FPE, payment, null, null);
	}

	@Test
	void redirectsToPayUConfirmsTheOrderAndRefundsInCents() throws Exception {
		PagoVenta paid = pay(true);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago());
		JsonObject order = ORDERS.get(paid.getRefPagoTarjeta());
		// 10.10 in minor units is 1010.
		assertEquals("1010", order.get("totalAmount").getAsString());
		assertEquals("300746", order.get("merchantPosId").getAsString());
		assertEquals("1010", order.getAsJsonArray("products").get(0).getAsJsonObject().get("unitPrice").getAsString());
		assertEquals("es", order.getAsJsonObject("buyer").get("language").getAsString());
		// Built from urlBase, the sale's locator and the company payment method id 77.
		assertEquals("http://tickets.example/payCompleted?localizador=LOC1234&idEmpresaFormaPago=77", order.get("continueUrl").getAsString());

		// The second order, ORD2, comes back CANCELED, which maps to PAYMENT_KO.
		PagoVenta declined = pay(false);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());

		paid.setImporte(new BigDecimal("-10.10"));
		String refund = (String) PaymentFixtures.built(new PayUPayment(), "buildRefundRequest", paid);
		// The negative amount -10.10 is sent as a positive 1010 in minor units.
		assertEquals("1010", json(refund).getAsJsonObject("refund").get("amount").getAsString());
	}

	@Test
	void aLineOfTwoTicketsGoesAtItsUnitPrice() throws Exception {
		Venta sale = sale("20.20");
		sale.getDetalle()[0].setCantidad(new BigDecimal(2));
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.PAY_U.getIdFormaPago());
		gateway.setPaymentProperties(Map.of("urlBase", "http://tickets.example/", "companyBusinessName", "Teatro"));
		PagoVenta payment = PaymentFixtures.newPayment(gateway, FPE, "20.20");
		gateway.pay(FPE, payment, buyer(), null, sale);
		JsonObject product = ORDERS.get(payment.getRefPagoTarjeta()).getAsJsonArray("products").get(0).getAsJsonObject();
		// A line of 20.20 with quantity 2 goes as unit price 2020 / 2 = 1010, with quantity 2.
		assertEquals("1010", product.get("unitPrice").getAsString());
		assertEquals("2", product.get("quantity").getAsString());
	}
}
