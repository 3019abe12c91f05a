package es.caldevel.util.pago;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.util.payment.PaymentFixtures;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;

/** Adyen's REST payment API (authorise, refund) as AdyenUtil calls it, on a payment that AdyenUtil starts itself. */
class AdyenUtilTest {

	/**
	 * Each answer takes the next value, so references are unique and start just above
	 * 8815000000000000.
	 */
	private static final AtomicLong PSP = new AtomicLong(8815000000000000L);

	@AfterAll
	static void restoreSettings() {
		TestSettings.restore();
	}

	/** Adyen's /authorise (Authorised or Refused) and /refund ([refund-received], or a 422 validation error). */
	private static Reply adyen(GatewayStandIn.Request request, boolean approved) {
		JsonObject body = PaymentFixtures.json(request.body());
		JsonObject answer = new JsonObject();
		if (request.path().endsWith("/refund")) {
			if (!approved || !body.has("originalReference")) {
				return Reply.json(422, "{\"status\":422,\"errorCode\":\"167\",\"message\":\"Original pspReference required for this operation\",\"errorType\":\"validation\"}");
			}
			answer.addProperty("pspReference", String.valueOf(PSP.incrementAndGet()));
			answer.addProperty("response", "[refund-received]");
			return Reply.json(200, answer.toString());
		}
		answer.addProperty("pspReference", String.valueOf(PSP.incrementAndGet()));
		answer.addProperty("resultCode", approved ? "Authorised" : "Refused");
		// An authorised answer carries authCode 083264, a refused one carries refusalReason.
		answer.addProperty(approved ? "authCode" : "refusalReason", approved ? "083264" : "Refused");
		return Reply.json(200, answer.toString());
	}

	@Test
	void newPaymentDeclinedThenAuthorisedThenRefunded() throws Exception {
		try (GatewayStandIn standIn = new GatewayStandIn().handle("/adyen/", AdyenUtilTest::adyen)) {
			TestSettings.change("adyen_rest_url_service", standIn.url() + "/adyen/");
			FormaPagoEmpresa fpe = PaymentFixtures.companyPaymentMethod(null, "{\"idFormaPago\":12,\"numComercio\":\"CaldevelECOM\","
					+ "\"usuario\":\"ws@Company.Caldevel\",\"password\":\"pw\",\"currencyCode\":\"EUR\"}");
			Venta sale = PaymentFixtures.sale("19.99");

			AdyenUtil.iniciaNuevoPago(sale, fpe, new BigDecimal("19.99"));
			PagoVenta declined = sale.getPago()[0];
			// The first payment's reference is 000001234n plus five characters other than n; it
			// has no sequence number yet and user id -3.
			assertTrue(declined.getRefPagoTarjeta().matches("000001234n[^n]{5}"), declined.getRefPagoTarjeta());
			assertNull(declined.getnSeq());
			assertEquals(-3, declined.getIdUsuario());
			AdyenUtil.create3dSecurePayment(sale, declined, fpe, null, null, "adyenjs_0_1_25$encrypted", null, null); // no session: allowed
			assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());
			assertEquals("Refused", declined.getExtra("refusalReason"));

			// The second payment is added at index 1 of the sale's payments.
			declined.setnSeq(1); // numbered when the app saves it
			standIn.approve(true);
			AdyenUtil.iniciaNuevoPago(sale, fpe, new BigDecimal("19.99"));
			PagoVenta paid = sale.getPago()[1];
			AdyenUtil.create3dSecurePayment(sale, paid, fpe, null, null, "adyenjs_0_1_25$encrypted", "session-1", null);
			assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), paid.getIdEstadoPago());
			assertEquals("083264", paid.getAutorizacion());
			JsonObject authorise = PaymentFixtures.json(standIn.last().body());
			assertEquals("/adyen/authorise", standIn.last().path());
			// 19.99 EUR is sent as the string "1999" in minor units.
			assertEquals("{\"currency\":\"EUR\",\"value\":\"1999\"}", authorise.get("amount").toString());
			assertEquals("adyenjs_0_1_25$encrypted", authorise.getAsJsonObject("additionalData").get("card.encrypted.json").getAsString());

			// The authorise's pspReference is kept in refPagoTarjeta2 and must come back as the
			// refund's originalReference.
			String payReference = paid.getRefPagoTarjeta2();
			paid.addExtra("lastNseq", "3");
			AdyenUtil.devolverPago(paid, fpe, new BigDecimal("-19.99"));
			assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(), paid.getIdEstadoPago());
			// The lastNseq extra "3" shows as the two-digit ending 03 of the refund reference.
			assertEquals("000001234n03", paid.getRefPagoTarjeta());
			JsonObject refund = PaymentFixtures.json(standIn.last().body());
			assertEquals(payReference, refund.get("originalReference").getAsString());
			// The refund amount -19.99 is sent as the positive 1999.
			assertEquals("{\"currency\":\"EUR\",\"value\":\"1999\"}", refund.get("modificationAmount").toString());

			standIn.approve(false);
			AdyenUtil.devolverPago(paid, fpe, new BigDecimal("-19.99"));
			assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), paid.getIdEstadoPago());
		}
	}
}
