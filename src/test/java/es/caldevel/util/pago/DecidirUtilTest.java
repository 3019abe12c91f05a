package es.caldevel.util.pago;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.pago.decidir.RespuestaEjecucionPago;
import es.caldevel.datos.pago.decidir.RespuestaToken;
import es.caldevel.util.payment.PaymentFixtures;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;

/** Decidir (Prisma) REST: card token, payment and refund, through RestServiceClient's header-pairs call. */
class DecidirUtilTest {

	/**
	 * Every answer takes a new id from here, starting at 7001.
	 */
	private static final AtomicLong IDS = new AtomicLong(7000);

	@AfterAll
	static void restoreSettings() {
		TestSettings.restore();
	}

	/** Decidir's /tokens, /payments and /payments/{id}/refunds; a rejected payment is answered with 402. */
	private static Reply decidir(GatewayStandIn.Request request, boolean approved) {
		JsonObject body = PaymentFixtures.json(request.body());
		JsonObject answer = new JsonObject();
		answer.addProperty("id", IDS.incrementAndGet());
		if (request.path().endsWith("/tokens")) {
			// A token answer replaces the numeric id with "tok-" plus that number and echoes the
			// first six card digits as bin.
			answer.addProperty("id", "tok-" + answer.get("id").getAsString());
			answer.addProperty("status", "active");
			answer.addProperty("bin", body.get("card_number").getAsString().substring(0, 6));
			return Reply.json(201, answer.toString());
		}
		answer.add("amount", body.get("amount"));
		answer.addProperty("status", approved ? "approved" : "rejected");
		// Refunds always get 201 whatever their status, while a rejected payment gets 402.
		if (request.path().endsWith("/refunds")) {
			return Reply.json(201, answer.toString());
		}
		answer.add("site_transaction_id", body.get("site_transaction_id"));
		return Reply.json(approved ? 201 : 402, answer.toString());
	}

	@Test
	void tokenThenPaymentDeclinedAndApprovedThenRefund() throws Exception {
		try (GatewayStandIn standIn = new GatewayStandIn().handle("/decidir/", DecidirUtilTest::decidir)) {
			TestSettings.change("decidir_url", standIn.url() + "/decidir/");
			FormaPagoEmpresa fpe = PaymentFixtures.companyPaymentMethod(null, "{\"idFormaPago\":30,\"clave1\":\"public-key\",\"clave2\":\"private-key\"}");
			DecidirUtil decidir = new DecidirUtil();
			// Sale 42, sequence 1, 19.99 with payment method 9.
			PagoVenta payment = decidir.crearNuevoPago(42, 1, new BigDecimal("19.99"), fpe, 9);
			payment.setTarjeta("4507990000004905");
			// The expiry 8/2030 is sent as month 08 and year 30.
			payment.setCaducidadTarjeta("8/2030");
			payment.setTitularTarjeta("Ana Ruiz");

			RespuestaToken token = DecidirUtil.solicitaToken(payment, "123", "25123456", fpe);
			assertEquals("450799", token.getBin());
			// The token call uses the public key clave1 as apikey, while the payment call uses the
			// private key clave2.
			assertEquals("public-key", standIn.last().header("apikey"));
			JsonObject tokenRequest = PaymentFixtures.json(standIn.last().body());
			assertEquals("08", tokenRequest.get("card_expiration_month").getAsString());
			assertEquals("30", tokenRequest.get("card_expiration_year").getAsString());

			// The 402 body is still read, so the rejection shows up as status rejected.
			assertEquals("rejected", DecidirUtil.ejecutaPago(payment, PaymentFixtures.buyer(), token, fpe).getStatus());
			standIn.approve(true);
			RespuestaEjecucionPago paid = DecidirUtil.ejecutaPago(payment, PaymentFixtures.buyer(), token, fpe);
			assertEquals("approved", paid.getStatus());
			JsonObject paymentRequest = PaymentFixtures.json(standIn.last().body());
			assertEquals("private-key", standIn.last().header("apikey"));
			// site_transaction_id pads sale 42 to nine digits, then n and the two-digit sequence:
			// 000000042n01.
			assertEquals("000000042n01", paymentRequest.get("site_transaction_id").getAsString());
			assertEquals(token.getId(), paymentRequest.get("token").getAsString());
			// 19.99 is sent as the integer 1999.
			assertEquals(1999, paymentRequest.get("amount").getAsInt());
			assertEquals(1, paymentRequest.get("payment_method_id").getAsInt());

			PagoVenta refund = decidir.crearNuevoPago(42, 2, new BigDecimal("-19.99"), fpe, 9);
			// The refund targets the paid payment through the id kept in refPagoTarjeta2.
			refund.setRefPagoTarjeta2(String.valueOf(paid.getId()));
			DecidirUtil.devolucionPago(refund, fpe);
			assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), refund.getIdEstadoPago());
			assertEquals("/decidir/payments/" + paid.getId() + "/refunds", standIn.last().path());
			// The refund body is this exact text, with a positive amount for the -19.99 refund.
			assertEquals("{\"amount\": 1999}", standIn.last().body());
			standIn.approve(false);
			// This refund again gets 201, but with status rejected, so the status field, not the
			// HTTP code, gives ANULACION_KO.
			DecidirUtil.devolucionPago(refund, fpe);
			assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), refund.getIdEstadoPago());
		}
	}

	@Test
	void cardBrandGivesDecidirsPaymentMethod() {
		// Each accepted prefix maps to its own id; an unknown prefix and null both give -1.
		assertEquals(15, DecidirUtil.getTipoTarjeta("5105105105105100"));
		assertEquals(65, DecidirUtil.getTipoTarjeta("371449635398431"));
		assertEquals(8, DecidirUtil.getTipoTarjeta("30569309025904"));
		assertEquals(-1, DecidirUtil.getTipoTarjeta("6011111111111117"));
		assertEquals(-1, DecidirUtil.getTipoTarjeta(null));
	}
}
