package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
import stubs.redsys.RedsysHostToHost;

/** TARJETA_CREDITO_REDSYS host-to-host: redsys_url_operacion pointed at the stand-in, which shares the terminal key (clave1). */
class RedsysPaymentTest {

	private static final String KEY = Base64.getEncoder().encodeToString("terminal-key-of-24-bytes".getBytes(StandardCharsets.US_ASCII));
	private static final Integer REDSYS = FormaPago.TARJETA_CREDITO_REDSYS.getIdFormaPago();

	private static GatewayStandIn redsys;

	@BeforeAll
	static void start() throws Exception {
		redsys = new GatewayStandIn().handle("/sis/operaciones", new RedsysHostToHost(KEY));
		// Changed for the whole class and restored in stop().
		TestSettings.change("redsys_url_operacion", redsys.url() + "/sis/operaciones");
		TestSettings.change("redsys_moneda", "978");
		TestSettings.change("redsys_lenguaje", "001");
		TestSettings.change("redsys_version", "0.0");
		TestSettings.change("redsys_version_firma", "HMAC_SHA256_V1");
	}

	@AfterAll
	static void stop() {
		redsys.close();
		TestSettings.restore();
	}

	private static PagoVenta pay(FormaPagoEmpresa fpe, Venta sale) throws PaymentException {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(REDSYS);
		Comprador buyer = buyer();
		PagoVenta payment = gateway.createNewPayment(sale.getIdVenta(), 1, sale.getImporteTotal(), fpe, 5);
		// The payment returned by authentication is the one that is paid.
		return gateway.pay(fpe, gateway.authentication(fpe, payment, buyer, null, sale), buyer, null, sale);
	}

	private static String sent(String element) {
		String body = redsys.last().body();
		// The body is a single name=value form field: everything after the first '=' is
		// URL-decoded before the element is read.
		return RedsysHostToHost.tag(URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8), element);
	}

	@Test
	void authorisesAndRefundsTheOrderHostToHost() throws Exception {
		FormaPagoEmpresa fpe = companyPaymentMethod(FormaPago.TARJETA_CREDITO_REDSYS, "{clave1:'" + KEY + "'}");
		Venta sale = sale("19.99");

		// The decline comes first, with response 0190, and without a thrown exception.
		redsys.approve(false);
		PagoVenta declined = pay(fpe, sale);
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), declined.getIdEstadoPago());
		assertEquals("0190", declined.getRespuesta());

		redsys.approve(true);
		PagoVenta payment = pay(fpe, sale);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals("0000", payment.getRespuesta());
		// Example: 19.99 is sent as 1999 cents, with transaction type 0 for the authorisation and
		// 3 for the refund below.
		assertEquals("1999", sent("DS_MERCHANT_AMOUNT"));
		assertEquals("0", sent("DS_MERCHANT_TRANSACTIONTYPE"));
		assertEquals(payment.getRefPagoTarjeta(), sent("DS_MERCHANT_ORDER"));

		// the refund of the order, for the whole amount (VentaUtil.anulaPagoRedsys truncates 19.99 to 1998)
		payment.setImporte(payment.getImporte().negate());
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(),
				PaymentMethodFactory.getPaymentMethod(REDSYS).refund(fpe, payment).getIdEstadoPago());
		assertEquals("1999", sent("DS_MERCHANT_AMOUNT"));
		assertEquals("3", sent("DS_MERCHANT_TRANSACTIONTYPE"));
		assertEquals(payment.getRefPagoTarjeta(), sent("DS_MERCHANT_ORDER"));

		redsys.approve(false);
		// Unlike PayPal's, a declined refund here returns ANULACION_KO instead of throwing.
		assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(),
				PaymentMethodFactory.getPaymentMethod(REDSYS).refund(fpe, payment).getIdEstadoPago());
	}

	@Test
	void refusedOrUnansweredOperationsDoNotPay() throws Exception {
		redsys.approve(true);
		// signed with another key: Redsys refuses the request (SIS0042) and nothing is authorised
		String otherKey = Base64.getEncoder().encodeToString("another-terminal-key-24b".getBytes(StandardCharsets.US_ASCII));
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), pay(companyPaymentMethod(FormaPago.TARJETA_CREDITO_REDSYS,
				"{clave1:'" + otherKey + "'}"), sale("10")).getIdEstadoPago());

		// No handler answers this path, so the call fails and pay throws.
		TestSettings.change("redsys_url_operacion", redsys.url() + "/sis/unknown");
		try {
			assertThrows(PaymentException.class, () -> pay(companyPaymentMethod(FormaPago.TARJETA_CREDITO_REDSYS,
					"{clave1:'" + KEY + "'}"), sale("10")));
		} finally {
			// Restored in finally so the other test keeps the working URL whichever order the
			// tests run in.
			TestSettings.change("redsys_url_operacion", redsys.url() + "/sis/operaciones");
		}
	}
}
