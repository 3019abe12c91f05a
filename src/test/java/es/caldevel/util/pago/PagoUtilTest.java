/*
 * Checks that PagoUtil, once handed a WebPayUtil through inicializa, builds through it a payment
 * in INICIANDO_PAGO carrying the sale, sequence, merchant and user.
 */
package es.caldevel.util.pago;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.PagoVenta;
import es.caldevel.util.payment.PaymentFixtures;

class PagoUtilTest {

	@Test
	void theHelperHandedInBuildsTheNewPayment() throws Exception {
		PagoUtil.inicializa(new WebPayUtil());
		PagoVenta payment = PagoUtil.crearNuevoPago(42, 3, new BigDecimal("10.00"),
				PaymentFixtures.companyPaymentMethod(null, "{\"idFormaPago\":8,\"numComercio\":\"597020000541\",\"terminal\":\"T1\"}"), 9);

		// Traced: sale 42 padded to nine digits, then n, then sequence 3 padded to two digits,
		// giving 000000042n03.
		assertEquals("000000042n03", payment.getRefPagoTarjeta2());
		assertNull(payment.getRefPagoTarjeta());
		assertEquals(EstadoPago.INICIANDO_PAGO.getIdEstadoPago(), payment.getIdEstadoPago());
		// The JSON holds no 77, so this id comes from PaymentFixtures.companyPaymentMethod.
		assertEquals(77, payment.getIdEmpresaFormaPago());
		assertEquals("597020000541", payment.getNumComercio());
		assertEquals(3, payment.getnSeq());
		assertEquals(9, payment.getIdUsuario());
	}
}
