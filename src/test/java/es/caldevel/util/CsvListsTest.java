/*
 * Reads identity-number lists and external barcodes from CSV resources under /csv and checks the
 * parsed fields and each row's validity check.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.supercsv.exception.SuperCsvException;

import es.caldevel.datos.AccessControlExternalBarcode;
import es.caldevel.datos.IdCardRestrictionList;

/** J14: black/white lists of identity numbers and external barcodes from CSV files. */
class CsvListsTest {

	private static File csv(String name) throws Exception {
		// Turns the resource URL into a File, which works only while the resources sit on the file
		// system rather than inside a jar.
		return new File(CsvListsTest.class.getResource("/csv/" + name).toURI());
	}

	@Test
	void readsABlackWhiteListWithAndWithoutZones() throws Exception {
		IdCardRestrictionList[] lista = IdCardRestrictionListUtil.readBlackWhiteListWithCsvBeanReader(csv("idcards.csv"));
		assertEquals(3, lista.length);
		assertEquals("12345678Z", lista[0].getIdCard());
		// The first row carries zone 3, while the second has none and reads as null yet still
		// passes the check.
		assertEquals(3, lista[0].getIdZona());
		assertEquals("X1234567L", lista[1].getIdCard());
		assertNull(lista[1].getIdZona());
		assertTrue(IdCardRestrictionListUtil.checkBlackWhiteCsvIsValid(lista[1]));
		assertFalse(IdCardRestrictionListUtil.checkBlackWhiteCsvIsValid(lista[2]));
	}

	@Test
	void readsExternalBarcodesAndRejectsACommaSeparatedFile() throws Exception {
		AccessControlExternalBarcode[] codigos = BarcodeCsvUtil.readExternalBarcodesWithCsvDozerBeanReader(csv("barcodes.csv"));
		assertEquals(2, codigos.length);
		AccessControlExternalBarcode primero = codigos[0];
		assertEquals("EXT0001", primero.getBarcode());
		assertEquals("ABC123", primero.getLocator());
		assertEquals(5, primero.getZoneId());
		assertEquals(Boolean.TRUE, primero.getIsWhiteList());
		assertEquals("ana@example.com", primero.getBuyerEmail());
		assertEquals(1, primero.getQty());
		assertTrue(BarcodeCsvUtil.checkBarcodeCsvIsValid(primero, true));
		assertEquals(Boolean.TRUE, codigos[1].getIsBlackList());
		// The second argument changes the verdict: the blacklist row passes with false and fails
		// with true.
		assertTrue(BarcodeCsvUtil.checkBarcodeCsvIsValid(codigos[1], false));
		assertFalse(BarcodeCsvUtil.checkBarcodeCsvIsValid(codigos[1], true));

		// A file separated by commas fails to parse, so the barcode reader does not take the comma
		// as its separator.
		assertThrows(SuperCsvException.class,
				() -> BarcodeCsvUtil.readExternalBarcodesWithCsvDozerBeanReader(csv("barcodes_commas.csv")));
	}
}
