/*
 * Pins down small conversions of UtilTicketing and nearby helpers as the tests expect them:
 * #-delimited database arrays, SQL IN placeholder lists, accent stripping, random codes, localized
 * event names, bundle messages, mandatory buyer fields, JAXB bean XML and request query strings.
 * Each test builds its own input, using JDK proxies for servlet requests and an inline
 * ListResourceBundle for messages.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.Test;

import es.caldevel.datos.EventoBase;
import es.caldevel.datos.TextoMultiidioma;

/** J6: texts, #-separated arrays, random strings, SQL IN lists, messages, buyer fields, XML beans, query strings. */
class UtilTicketingTest {

	@Test
	void keepsArraysTextsAndQueryListsAsTheDatabaseStoresThem() {
		// Stored with # before, between and after the items, keeping the given order.
		assertEquals("#b#a#", UtilTicketing.convertStringArrayToDb(new String[] { "b", "a" }));
		// Reading back sorts, so #b#a# gives a then b, whereas the integer reader keeps the order
		// 3, 1 and skips x.
		assertArrayEquals(new String[] { "a", "b" }, UtilTicketing.getStringArrayFromDb("#b#a#"));
		assertArrayEquals(new Integer[] { 3, 1 }, UtilTicketing.getIntegerArrayFromDb("#3#x#1#"));
		assertEquals("(?,?,?)", UtilTicketing.getCadenaParametrosQueryIn(3));
		assertEquals("(?,?,?,?,?,?,?,?)", UtilTicketing.getCadenaParametrosQueryIn(8));
		// Diacritics are dropped and the base letters stay: Ñ to N, ú to u, Ç to C, õ to o.
		assertEquals("Nandu Cao", UtilTicketing.getTextWithoutSpecialCharacters("Ñandú Çaõ"));
		// With true, all 8 characters are capital letters and none is a digit.
		assertTrue(UtilTicketing.getRandomAlphanumericString(8, true).matches("[A-Z]{8}"));
		// The prefix counts toward the length: PT plus 6 capitals or digits makes 8.
		assertTrue(UtilTicketing.getCadenaAlfanumAleatoria("PT", 8).matches("PT[0-9A-Z]{6}"));

		EventoBase evento = new EventoBase();
		evento.setLitEvento("Concierto");
		// With no multilingual text the plain literal serves any language; once texts are set, the
		// one at the index of en is returned.
		assertEquals("Concierto", UtilTicketing.getEventName(evento, "en"));
		TextoMultiidioma textos = new TextoMultiidioma();
		textos.setIdiomas(new String[] { "es", "en" });
		textos.setTextos(new String[] { "Concierto", "Concert" });
		evento.setLitEventoMultiidioma(textos);
		assertEquals("Concert", UtilTicketing.getEventName(evento, "en"));
	}

	@Test
	void formatsMessagesFromTheBundleTheCallerHandsIn() {
		MsgUtil msg = new MsgUtilResourceBundle(new ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[][] { { "hola", "Hola {0}: {1,number} entradas" }, { "b", "<b>{0}</b>" } };
			}
		}, new Locale("es", "ES"));
		// {1,number} formats with the es_ES locale, so 1234 becomes 1.234.
		assertEquals("Hola Ana: 1.234 entradas", msg.msg("hola", new Object[] { "Ana", 1234 }));
		// msgHtml escapes the whole formatted result, the template's tags as well as the argument.
		assertEquals("&lt;b&gt;R&amp;B&lt;/b&gt;", msg.msgHtml("b", new Object[] { "R&B" }));
		// A missing key returns the key itself rather than failing.
		assertEquals("no.existe", msg.msg("no.existe"));
	}

	@Test
	void mergesMandatoryBuyerFieldsKeepingTheStricterOne() {
		String[] evento = MandatoryBuyerFieldsUtil.fromString("#email#phone+#");
		assertArrayEquals(new String[] { "email", "phone+" }, evento);
		// Worked merge: email with email+ and phone+ with phone both come out without the + mark,
		// and dni is appended after them.
		String[] merged = MandatoryBuyerFieldsUtil.mergeMandatoryFields(evento, new String[] { "phone", "email+", "dni" });
		// toString joins with # and adds no outer delimiters, unlike the input of fromString.
		assertEquals("email#phone#dni", MandatoryBuyerFieldsUtil.toString(merged));
	}

	/**
	 * JAXB root element; the expected XML lists the public fields in declaration order.
	 */
	@XmlRootElement(name = "entrada")
	public static class Entrada {
		public String localizador;
		public int cantidad;
	}

	@Test
	void convertsABeanToXmlAndBackButNoExternalEntities() throws Exception {
		Entrada entrada = new Entrada();
		entrada.localizador = "ABC";
		entrada.cantidad = 2;
		// With both flags false the output has no XML declaration and no line breaks.
		String xml = Conversores.convertBeanToXml(entrada, false, false);
		assertEquals("<entrada><localizador>ABC</localizador><cantidad>2</cantidad></entrada>", xml);
		Entrada leida = (Entrada) Conversores.convertFromXMLToObject(xml, Entrada.class);
		assertEquals("ABC", leida.localizador);
		assertEquals(2, leida.cantidad);
		// A document that declares an external entity yields null instead of the entity's content.
		assertNull(Conversores.convertFromXMLToObject("<!DOCTYPE e [<!ENTITY x SYSTEM \"file:///etc/passwd\">]>"
				+ "<entrada><localizador>&x;</localizador></entrada>", Entrada.class));
	}

	@Test
	void rebuildsTheQueryStringOfARequestEncoded() {
		// TreeMap gives the parameter names in sorted order, and the proxy's getParameter answers
		// from the same map.
		Map<String, String> params = new TreeMap<>(Map.of("q", "R&B rock", "página", "2"));
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getParameterNames"
						.equals(method.getName()) ? Collections.enumeration(params.keySet()) : params.get(args[0]));
		// Names and values are form-encoded as UTF-8: á becomes %C3%A1, & becomes %26, and a space
		// becomes +.
		assertEquals("p%C3%A1gina=2&q=R%26B+rock", UrlUtil.getQueryStringParametersFromRequest(request));
	}
}
