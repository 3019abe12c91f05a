/*
 * Runs the refund calls of VentaUtil against local gateway handlers, one per test, pointing the
 * gateway settings at them with TestSettings.change and restoring all settings after each test.
 * Each test builds a company payment method from lenient JSON and creates a payment with a
 * negative amount. It checks one approved refund, including the fields sent, then one declined
 * refund of the same payment.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import es.caldevel.TestSettings;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.util.pago.BanorteUtil;
import stubs.GatewayStandIn;
import stubs.banorte.PayworksStandIn;
import stubs.redsys.RedsysHostToHost;

/** J10/J26: the refunds of VentaUtil against the gateways' stand-ins (WebPay's in ClienteWebPay.WebPaySoapTest). */
class VentaUtilRefundsTest {

	@AfterEach
	void restoreSettings() {
		TestSettings.restore();
	}

	private static FormaPagoEmpresa companyPaymentMethod(String json) {
		return new Gson().fromJson(json, FormaPagoEmpresa.class);
	}

	@Test
	void refundsARedsysOrderForItsWholeAmount() throws Exception {
		// A 24-byte ASCII key, Base64-encoded, serves as the merchant key and is also handed to
		// RedsysHostToHost.
		String key = Base64.getEncoder().encodeToString("terminal-key-of-24-bytes".getBytes(StandardCharsets.US_ASCII));
		try (GatewayStandIn redsys = new GatewayStandIn()) {
			redsys.handle("/sis/operaciones", new RedsysHostToHost(key));
			TestSettings.change("redsys_url_operacion", redsys.url() + "/sis/operaciones");
			TestSettings.change("redsys_moneda", "978");
			TestSettings.change("redsys_lenguaje", "001");
			TestSettings.change("redsys_version", "0.0");
			TestSettings.change("redsys_version_firma", "HMAC_SHA256_V1");
			// Gson's lenient reading accepts the unquoted names and single-quoted values.
			FormaPagoEmpresa fpe = companyPaymentMethod("{idEmpresaFormaPago:7,idFormaPago:2,numComercio:'999008881',terminal:'1',clave1:'" + key + "'}");
			// The payment amount is negative, yet the request carries it positive in cents: -19.99
			// goes out as 1999.
			PagoVenta pago = RedsysUtil.crearNuevoPagoRedsys(1234, 1, new BigDecimal("-19.99"), fpe, 5);

			redsys.approve(true);
			assertTrue(VentaUtil.anulaPagoRedsys(pago, fpe, null));
			String body = redsys.last().body();
			// The form body holds the request as a single URL-encoded value, cut after the first
			// '=' and decoded so its tags can be read.
			String sent = URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8);
			assertEquals("1999", RedsysHostToHost.tag(sent, "DS_MERCHANT_AMOUNT"));
			assertEquals("3", RedsysHostToHost.tag(sent, "DS_MERCHANT_TRANSACTIONTYPE"));
			assertEquals("000001234n01", RedsysHostToHost.tag(sent, "DS_MERCHANT_ORDER"));

			// Same payment again with approval off, for which anulaPagoRedsys reports false.
			redsys.approve(false);
			assertFalse(VentaUtil.anulaPagoRedsys(pago, fpe, null));
		}
	}

	@Test
	void refundsABanortePaymentUnderANewReference() throws Exception {
		try (PayworksStandIn payworks = new PayworksStandIn("merchant-user", "merchant-password")) {
			TestSettings.change("banorte_url_operacion", payworks.url());
			TestSettings.change("banorte_modo_operacion", "PRD");
			FormaPagoEmpresa fpe = companyPaymentMethod("{idEmpresaFormaPago:8,idFormaPago:3,numComercio:'7654321',terminal:'76543211',"
					+ "clave1:'merchant-user',clave2:'merchant-password'}");
			PagoVenta pago = new BanorteUtil().crearNuevoPago(1234, 1, new BigDecimal("-250.50"), fpe, 5);
			// The card reference that the refund must cite as REFERENCE.
			pago.setRefPagoTarjeta("700000123");

			payworks.approve(true);
			assertTrue(VentaUtil.anulaPagoBanorte(pago, fpe, null));
			Map<String, String> sent = payworks.last();
			assertEquals("REFUND", sent.get("CMD_TRANS"));
			assertEquals("700000123", sent.get("REFERENCE"));
			// Compared as a number, so 250.50 and 250.5 both pass; the minus sign of -250.50 is
			// dropped.
			assertEquals(250.5, Double.parseDouble(sent.get("AMOUNT")));
			assertEquals("76543211", sent.get("TERMINAL_ID"));
			assertEquals("PRD", sent.get("MODE"));
			// After an approved refund the old reference moves to the refOriginal extra and the
			// payment carries a new one.
			assertEquals("700000123", pago.getExtra("refOriginal"));
			assertFalse("700000123".equals(pago.getRefPagoTarjeta()));

			payworks.approve(false);
			String refunded = pago.getRefPagoTarjeta();
			assertFalse(VentaUtil.anulaPagoBanorte(pago, fpe, null));
			assertEquals(refunded, pago.getRefPagoTarjeta(), "a declined cancellation keeps the reference");
		}
	}
}
