package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.json;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import es.caldevel.TestSettings;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/** TICKETPAGO_TUENLACE live mode, ticketpago_tuenlace_payment_url pointed at the stand-in: an order paid later in a store. */
class TicketPagoTuEnlacePaymentTest {

	private static final Map<String, String> ORDERS = new ConcurrentHashMap<>();
	private static final FormaPagoEmpresa FPE = PaymentFixtures.companyPaymentMethod(FormaPago.TICKETPAGO_TUENLACE,
			"{usuario:'shop',password:'pw',numComercio:'77',isTest:false,pagoTiendaMargenInformado:30}");
	private static GatewayStandIn tuEnlace;

	@BeforeAll
	static void start() throws Exception {
		// The handler answers every path under /tuenlace/, and the setting points the gateway at
		// that same prefix.
		tuEnlace = new GatewayStandIn().handle("/tuenlace/", TicketPagoTuEnlacePaymentTest::answer);
		TestSettings.change("ticketpago_tuenlace_payment_url", tuEnlace.url() + "/tuenlace/");
	}

	@AfterAll
	static void stop() {
		TestSettings.restore();
		tuEnlace.close();
	}

	/** TuEnlace: a token for the user, an order code for a payment order, the order "Pagado" once the buyer paid in a store (approved). */
	private static Reply answer(Request request, boolean approved) {
		String path = request.path();
		if (path.endsWith("/Security/Authenticate")) {
			// The token is "tk-" plus the username in the query, so the configured usuario 'shop'
			// gives "tk-shop", which the next two branches require.
			return ok("{\"token\":\"tk-" + request.query().replaceAll(".*username=([^&]*).*", "$1") + "\"}");
		} else if (path.endsWith("/PaymentOrderRecord") && "tk-shop".equals(request.header("Bearer"))) {
			String orderCode = "TE" + (ORDERS.size() + 1);
			ORDERS.put(orderCode, json(request.body()).get("amount").getAsString());
			return ok("{\"orderCode\":\"" + orderCode + "\"}");
		} else if (path.endsWith("/GetOrder") && "tk-shop".equals(request.header("Bearer"))) {
			String orderCode = request.query().substring("orderCode=".length());
			return ok("{\"orderCode\":\"" + orderCode + "\",\"orderStatus\":\"" + (approved ? "Pagado" : "Activo") + "\",\"amount\":"
					+ ORDERS.get(orderCode) + "}");
		}
		// A wrong token or an unknown path still answers HTTP 200, with success false and code 401
		// in the body.
		return Reply.json(200, "{\"success\":false,\"message\":{\"code\":\"401\",\"description\":\"No autorizado\"}}");
	}

	private static Reply ok(String result) {
		return Reply.json(200, "{\"success\":true,\"message\":{\"code\":\"000\",\"description\":\"OK\"},\"result\":" + result + "}");
	}

	private static PagoVenta pay(Comprador buyer) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.TICKETPAGO_TUENLACE.getIdFormaPago());
		assertInstanceOf(TicketPagoTuEnlacePayment.class, gateway);
		PagoVenta payment = PaymentFixtures.newPayment(gateway, FPE, "25.50");
		gateway.authentication(FPE, payment, buyer, null, sale("25.50"));
		assertEquals("tk-shop", payment.getExtra("token"));
		return gateway.pay(FPE, payment, buyer, null, sale("25.50"));
	}

	@Test
	void registersTheStoreOrderAndConfirmsItOncePaid() throws Exception {
		PagoVenta payment = pay(buyer());
		assertEquals(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals("TE1", payment.getRefPagoTarjeta());
		assertTrue(payment.getRefPagoTarjeta2().startsWith("000001234n"), "the payment reference is kept");
		assertEquals("25.50", ORDERS.get("TE1"));
		DateTime expiry = DateTime.parse(payment.getExtra("expirationDate"));
		// The order's expiry must come before the booking is released.
		assertTrue(expiry.isBefore(DateTime.parse(payment.getExtra("bookingReleaseDate"))), "the store's margin ends before the booking");

		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.TICKETPAGO_TUENLACE.getIdFormaPago());
		gateway.refreshPayment(payment, FPE);
		assertEquals(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago(), payment.getIdEstadoPago(), "not paid in the store yet");
		// Only GetOrder reads the approval, so this turns the same order into "Pagado" on the next
		// refresh.
		tuEnlace.approve(true);
		gateway.refreshPayment(payment, FPE);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		gateway.refund(FPE, payment);
		assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), payment.getIdEstadoPago(), "no refund through TuEnlace");

		Comprador passport = buyer();
		passport.setNif("X1234567");
		// A NIF that is not a 10-digit cedula must stop the payment after the token request, with
		// no PaymentOrderRecord call.
		int calls = tuEnlace.received().size();
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), pay(passport).getIdEstadoPago());
		assertEquals(calls + 1, tuEnlace.received().size(), "only the token is asked: no order without a 10-digit cedula");
	}
}
