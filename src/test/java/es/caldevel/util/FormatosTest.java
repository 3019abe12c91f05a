/*
 * Checks formatting helpers against fixed values: dates and amounts rendered per country
 * environment, fee and VAT arithmetic, string padding, XML escaping, tracked-link building, and
 * the compact date strings of FormatosFechaISO. Each test passes literal inputs and compares exact
 * output strings or numbers, so a changed format in an environment or in Formatos shows up here
 * directly.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

import es.caldevel.datos.Sesion;
import es.caldevel.util.entorno.Entorno;
import es.caldevel.util.entorno.EntornoCL;
import es.caldevel.util.entorno.EntornoCO;

/** J6: dates and money per environment, fees, VAT breakdown, padding and texts for XML or links. */
class FormatosTest {

	/**
	 * Fixed evening instant with non-zero seconds, so the expected strings show that seconds are
	 * dropped and the 24-hour formats keep the hour as 20.
	 */
	private static final LocalDateTime FUNCION = new LocalDateTime(2024, 3, 1, 20, 30, 5);

	@Test
	void formatsADateAndAnAmountPerEnvironment() {
		Entorno cl = Entorno.getEntornoFromId("cl");
		Entorno co = Entorno.getEntornoFromId("co");
		assertEquals("01/03/2024 20:30", Formatos.formatDateTime(FUNCION, cl));
		// Passes the ISO text of the same instant, so formatDateTime must parse a string and give
		// the same result as for the LocalDateTime.
		assertEquals("01/03/2024 20:30", Formatos.formatDateTime(FUNCION.toString(), co));
		// Amounts use dot thousands separators; CL keeps two decimals for a BigDecimal with cents
		// but none for the double 1234.0, while CO rounds 1234.7 up to 1235 with no decimals.
		assertEquals("$1.234,50", ((EntornoCL) cl).pintarMoneda(new BigDecimal("1234.50")));
		assertEquals("$1.234", ((EntornoCL) cl).pintarMoneda(1234.0));
		assertEquals("$1.235", ((EntornoCO) co).pintarMoneda(new BigDecimal("1234.7")));
		// the long date takes "de"/"del" from msg_global
		assertEquals(EntornoCL.FORMATO_DIA_SEMANA_LARGO.print(FUNCION) + ", 01 de "
				+ EntornoCL.FORMATO_MES_TEXTO_LARGO.print(FUNCION) + " del 2024", ((EntornoCL) cl).formateaFechaDiaHoraMes(FUNCION));

		// the configured environment (entorno=es) and Mexico's 12-hour clock
		Sesion sesion = new Sesion();
		sesion.setFechaCelebracion(FUNCION.toDateTime());
		// getSessionName formats the session's celebration date, and the expected text matches the
		// 24-hour format above.
		assertEquals("01/03/2024 20:30", UtilTicketing.getSessionName(sesion, "es"));
		// Only the prefix is checked: 20:30 becomes 8:30 on the 12-hour clock, and the marker
		// after the space is left open.
		assertTrue(Formatos.formatTime(FUNCION, Entorno.getEntornoFromId("mx")).startsWith("8:30 "));
		assertEquals("viernes, 01/03/2024 20:30",
				Formatos.formatLongWeekdayDateTime(FUNCION, new Locale("es"), Entorno.getEntornoFromId("es")));
	}

	@Test
	void takesAFeeWithinItsBoundsAndBreaksDownVat() {
		// 10 % of 100 plus 1.50 fixed
		assertEquals(new BigDecimal("11.500000"), Formatos.feeEvaluation(new BigDecimal("100"), BigDecimal.TEN,
				new BigDecimal("1.5"), BigDecimal.ONE, new BigDecimal("20")));
		// Argument order is amount, percent, fixed, minimum, maximum: a minimum of 12 above the
		// computed 11.5 raises the fee to 12, and a null maximum sets no upper bound.
		assertEquals(new BigDecimal("12"), Formatos.feeEvaluation(new BigDecimal("100"), BigDecimal.TEN,
				new BigDecimal("1.5"), new BigDecimal("12"), null));
		// A maximum of 5 caps the computed 11.5, and a null minimum is skipped.
		assertEquals(new BigDecimal("5"), Formatos.feeEvaluation(new BigDecimal("100"), BigDecimal.TEN,
				new BigDecimal("1.5"), null, new BigDecimal("5")));
		// applyFee works in doubles and adds the fee onto the amount, 100 + 10 + 1.5 = 111.5,
		// whereas feeEvaluation returns the fee alone.
		assertEquals(111.5, Formatos.applyFee(100, 10, 1.5), 1e-9);

		// 121 with 21 % VAT: base 100, VAT 21
		assertEquals(new BigDecimal("100.000000"), Formatos.calculaBaseImponible(121, 21));
		// The BigDecimal form above carries six decimals, while these double forms are compared
		// with a tolerance.
		assertEquals(100, Formatos.desgloseBaseIva(121, 21), 1e-9);
		assertEquals(21, Formatos.desgloseIva(121, 21), 1e-9);
	}

	@Test
	void padsEscapesAndBuildsTrackedLinks() {
		assertEquals("0042", Formatos.lpad(new StringBuilder("42"), 4, '0').toString());
		assertEquals("42--", Formatos.rpad(new StringBuilder("42"), 4, '-').toString());
		// Padding never grows a longer text; it is cut to the width, keeping its first characters,
		// so 12345 at width 3 gives 123.
		assertEquals("123", Formatos.lpad(new StringBuilder("12345"), 3, '0').toString());
		// The ampersand in R&B becomes &amp;, while the ampersands of the entities written for the
		// other characters are not escaped again; the apostrophe uses a numeric entity.
		assertEquals("&lt;a href=&quot;x&quot;&gt;R&amp;B&#039;s", Formatos.forXML("<a href=\"x\">R&B's"));
		// The link is the tracking base, an email_cl segment and the token, followed by a segment
		// derived from the target URL.
		assertEquals("https://t.example/email_cl/tok/aHR0cHM6Ly93ZWIuZXhhbXBsZS8_YT0x",
				Formatos.buildTrackedLink("https://web.example/?a=1", "https://t.example/", "tok"));
	}

	@Test
	void printsBasicIsoDatesOnA24HourClock() {
		DateTime tarde = new DateTime(2024, 3, 1, 13, 5, 9);
		// The 13 o'clock instant shows the pattern uses a 24-hour field; fechaBasicaCorta drops
		// the century digits.
		assertEquals("20240301130509", FormatosFechaISO.fechaBasica.print(tarde));
		assertEquals("240301130509", FormatosFechaISO.fechaBasicaCorta.print(tarde));
		// Parsed from ISO text with an offset, the short form keeps hours and minutes and drops
		// seconds; getFechaVisual gives day/month/year.
		assertEquals("2403011305", FormatosFechaISO.getFechaHoraCorta("2024-03-01T13:05:09.000+01:00"));
		assertEquals("01/03/2024", FormatosFechaISO.getFechaVisual("2024-03-01T13:05:09.000+01:00"));
		// A date with no time part yields midnight rather than failing.
		assertEquals("00:00", FormatosFechaISO.getHora("2024-03-01"));
	}
}
