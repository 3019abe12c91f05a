/*
 * Round-trips ticket barcodes through CodigoBarrasUtil. A code is the three-letter venue, twelve
 * Base64 characters and one hex digit. validaCodigoBarras gives back the venue, session date, sale
 * id, sequence and entry flag, or null for each altered code tried here.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import es.caldevel.datos.DatosCodigoBarras;
import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.Recinto;
import es.caldevel.datos.Sesion;

/** J15: ticket barcodes. */
class CodigoBarrasUtilTest {

	/**
	 * The standard Base64 alphabet, used to flip one bit of a character through its index.
	 */
	private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	@Test
	void generatesAndValidatesACodeAndRejectsAChangedCharacter() {
		DetalleVenta dv = new DetalleVenta();
		dv.setIdVenta(123456789);
		dv.setnSeq(300);
		dv.setEsEntrada(true);
		Recinto recinto = new Recinto();
		recinto.setAcronimoRecinto("MAD");
		Sesion sesion = new Sesion();
		DateTime fecha = new DateTime(2025, 6, 14, 21, 30);
		sesion.setFechaCelebracion(fecha);

		String codigo = CodigoBarrasUtil.generaCodigoBarras(dv, recinto, sesion);
		assertTrue(codigo.matches("MAD[A-Za-z0-9+/]{12}[0-9A-F]"), codigo);
		DatosCodigoBarras datos = CodigoBarrasUtil.validaCodigoBarras(codigo);
		assertEquals("MAD", datos.getAcronimoRecinto());
		assertEquals(fecha, datos.getFechaSesion());
		assertEquals(123456789, datos.getIdVenta());
		assertEquals(300, datos.getnSeq());
		assertTrue(datos.getEsEntrada());

		// one bit changed in the sale id
		char c = codigo.charAt(8);
		// XOR 1 swaps a character with its neighbour in the alphabet; for example, A at index 0
		// becomes B at index 1. Position 8 lies inside the twelve-character body.
		String cambiado = codigo.substring(0, 8) + B64.charAt(B64.indexOf(c) ^ 1) + codigo.substring(9);
		assertNull(CodigoBarrasUtil.validaCodigoBarras(cambiado));
		// Only the venue changes here, and validation still fails.
		assertNull(CodigoBarrasUtil.validaCodigoBarras("MAE" + codigo.substring(3)));
		assertNull(CodigoBarrasUtil.validaCodigoBarras(codigo.substring(1)));
	}

	@Test
	void keepsAnExitRecordAndNeedsAThreeLetterVenue() {
		DateTime fecha = new DateTime(2024, 1, 2, 18, 0);
		String codigo = CodigoBarrasUtil.generaCodigoBarras(new DatosCodigoBarras("BCN", fecha, 7, 1, false));
		DatosCodigoBarras datos = CodigoBarrasUtil.validaCodigoBarras(codigo);
		assertEquals(Boolean.FALSE, datos.getEsEntrada());
		assertEquals(7, datos.getIdVenta());
		// A two-letter venue yields no code at all.
		assertNull(CodigoBarrasUtil.generaCodigoBarras(new DatosCodigoBarras("BC", fecha, 7, 1, false)));
	}
}
