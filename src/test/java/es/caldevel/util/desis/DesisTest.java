package es.caldevel.util.desis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import es.caldevel.TestSettings;
import es.caldevel.datos.api.desis.BoletaElectronica;
import es.caldevel.util.Conversores;
import stubs.desis.WsplanoStandIn;

class DesisTest {

	private static WsplanoStandIn desis;

	@BeforeAll
	static void start() throws Exception {
		desis = new WsplanoStandIn("caldevel", "secreto");
		TestSettings.set("desis_url_wsdl", desis.wsdlUrl());
		TestSettings.set("desis_user", "caldevel");
		TestSettings.set("desis_rut", "76.123.456-7");
		TestSettings.set("desis_password", "secreto");
		TestSettings.set("desis_port", "9803");
		TestSettings.set("desis_link_included", "1");
	}

	@AfterAll
	static void stop() {
		TestSettings.remove("desis_url_wsdl");
		desis.close();
	}

	@Test
	void sendsADocumentAndReadsItsLink() {
		DesisClient client = new DesisClient();
		assertTrue(client.testServer());

		BoletaElectronica boleta = new BoletaElectronica();
		String resultado = client.procesar(boleta);
		// The regex keeps only the digits inside the first <Folio> element of the raw answer.
		String folio = resultado.replaceAll(".*<Folio>(\\d+)</Folio>.*", "$1");
		String link = client.obtenerLink(DesisClient.TPOMOV_BOLETA, folio, "39", false);
		// the link comes with the answer only when desis_link_included reaches Desis
		assertTrue(resultado.contains("<Link>" + link.replace("&", "&amp;") + "</Link>"), resultado);
		assertEquals(Conversores.convertBeanToXml(boleta), client.getXmlDate(DesisClient.TPOMOV_BOLETA, folio, "39"));

		assertEquals("OK", client.eliminarDoc(DesisClient.TPOMOV_BOLETA, folio, "39"));
		// Once the document is deleted, a link request for the same folio answers with a text
		// starting with "Error".
		assertTrue(client.obtenerLink(DesisClient.TPOMOV_BOLETA, folio, "39", true).startsWith("Error"));
	}
}
