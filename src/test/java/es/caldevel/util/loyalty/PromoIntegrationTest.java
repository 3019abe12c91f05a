package es.caldevel.util.loyalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import es.caldevel.TestSettings;
import es.caldevel.datos.Venta;
import es.caldevel.datos.fidelizacion.FidePromoIntegration;
import es.caldevel.util.loyalty.eyca.PromoIntegrationEyca;
import es.caldevel.util.loyalty.puntoticket.PuntoTicketCovidPassportIntegration;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;

class PromoIntegrationTest {

	private static final Gson GSON = new Gson();
	/** Palco4: valid codes of promotion P4-77 for token tk-1. */
	private static final Set<String> PALCO4_CODES = Set.of("VERANO-24");
	/** PuntoTicket: card BINs of each bank (Tipo) and mobility passes (event, RUT, birthdate dd-MM-yyyy). */
	private static final Map<String, Set<String>> BINS = Map.of("BancoSur", Set.of("456789"));
	/**
	 * Keys are EventoID|RUT|FechaNacimiento, as the handler joins them; attendees give dato1 as
	 * yyyy-MM-dd, so a match needs 1990-01-31 to arrive as 31-01-1990.
	 */
	private static final Set<String> PASSES = Set.of("7|12.345.678-5|31-01-1990", "7|9.876.543-3|05-11-2001");

	private static GatewayStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new GatewayStandIn()
				.handle("/palco4/validate", (request, approved) -> {
					Map<String, String> q = new java.util.HashMap<>();
					// The query string is split at each & and then at the first =, and each value
					// is URL-decoded into the map.
					for (String pair : request.query().split("&")) {
						String[] kv = pair.split("=", 2);
						q.put(kv[0], java.net.URLDecoder.decode(kv[1], "UTF-8"));
					}
					// Any token other than tk-1 gets a 401, and the wrong-token case below expects
					// validate to turn that into false.
					if (!"tk-1".equals(q.get("token"))) {
						return new Reply(401, "text/plain", "invalid token");
					}
					// The body is the text true only when promoId is P4-77 and promoCode is one of
					// the known codes.
					return new Reply(200, "text/plain", String.valueOf("P4-77".equals(q.get("promoId")) && PALCO4_CODES.contains(q.get("promoCode"))));
				})
				.handle("/pt/Promocion/v1/SolicitarMembresia", (request, approved) -> {
					Map<?, ?> body = GSON.fromJson(request.body(), Map.class);
					Map<?, ?> p = (Map<?, ?>) body.get("Parametros");
					boolean ok = switch (String.valueOf(body.get("Servicio"))) {
						// The Bin needs at least six characters, and its first six must be listed
						// under the bank named by Tipo; an unknown Tipo falls back to an empty
						// set.
						case "BinesServicio" -> String.valueOf(p.get("Bin")).length() >= 6
								&& BINS.getOrDefault(p.get("Tipo"), Set.of()).contains(String.valueOf(p.get("Bin")).substring(0, 6));
						case "PaseMovilidadServicio" -> PASSES.contains(p.get("EventoID") + "|" + p.get("RUT") + "|" + p.get("FechaNacimiento"));
						default -> false;
					};
					// Codigo "0" marks a valid request; any other case answers Codigo "1" with a
					// message.
					return Reply.json(200, ok ? "{\"Codigo\":\"0\"}" : "{\"Codigo\":\"1\",\"Mensaje\":\"No valido\"}");
				});
		// The base URL ends in /pt, so the integration's calls reach the SolicitarMembresia
		// handler registered under /pt.
		TestSettings.set("pt.promos.microservice", standIn.url() + "/pt");
	}

	@AfterAll
	static void stop() {
		TestSettings.remove("pt.promos.microservice");
		standIn.close();
	}

	private static FidePromoIntegration integration(int id, int idIntegration, String configuration) {
		FidePromoIntegration fpi = new FidePromoIntegration();
		fpi.setIdPromoIntegration(id);
		fpi.setIdIntegration(idIntegration);
		fpi.setConfiguration(configuration);
		return fpi;
	}

	@Test
	void validatesPromoCodesAtPalco4AndPuntoTicket() {
		PromoIntegrationImplInterface palco4 = PromoIntegrationImplFactory.getPromoIntegrationImplementation(integration(9102,
				PromoIntegrationImplFactory.ID_INTEGRATION_P4,
				"{\"token\":\"tk-1\",\"api_url\":\"" + standIn.url() + "/palco4\",\"external_promo_id\":\"P4-77\"}"));
		assertTrue(palco4.validate("VERANO-24"));
		assertFalse(palco4.validate("INVIERNO-24"));
		PromoIntegrationImplInterface wrongToken = PromoIntegrationImplFactory.getPromoIntegrationImplementation(integration(9104,
				PromoIntegrationImplFactory.ID_INTEGRATION_P4, "{\"token\":\"tk-0\",\"api_url\":\"" + standIn.url() + "/palco4\"}"));
		assertFalse(wrongToken.validate("VERANO-24"));

		// service_name, code_type and integration_type become Servicio, the parameter key Bin and
		// Tipo, so BIN 456789 is looked up under BancoSur.
		PromoIntegrationImplInterface bines = PromoIntegrationImplFactory.getPromoIntegrationImplementation(integration(9103,
				PromoIntegrationImplFactory.ID_INTEGRATION_PT_MICROSERVICE,
				"{\"service_name\":\"BinesServicio\",\"code_type\":\"Bin\",\"integration_type\":\"BancoSur\"}"));
		assertTrue(bines.validate("4567891234567890"));
		assertFalse(bines.validate("5500001234567890"));
		// The mask keeps the first six and the last four digits: 456789 + six asterisks + 7890.
		assertEquals("456789******7890", bines.manipulatePromoCode("4567891234567890"));
	}

	@Test
	void eycaIsSetUpFromItsConfigurationUpToTheCallToItsFixedHost() {
		FidePromoIntegration eyca = integration(9101, PromoIntegrationImplFactory.ID_INTEGRATION_EYCA, "{\"user\":\"u\",\"passwd\":\"p\"}");
		PromoIntegrationImplInterface impl = PromoIntegrationImplFactory.getPromoIntegrationImplementation(eyca);
		assertTrue(impl instanceof PromoIntegrationEyca);
		// The same configuration returns the very same instance, so the factory keeps built
		// implementations.
		assertSame(impl, PromoIntegrationImplFactory.getPromoIntegrationImplementation(eyca));
		assertEquals("C12-345", impl.manipulatePromoCode("C12-345"));
		// A configuration without passwd gives null, and so does the unknown integration id 9.
		assertNull(PromoIntegrationImplFactory.getPromoIntegrationImplementation(
				integration(9105, PromoIntegrationImplFactory.ID_INTEGRATION_EYCA, "{\"user\":\"u\"}")));
		assertNull(PromoIntegrationImplFactory.getPromoIntegrationImplementation(integration(9106, 9, "{}")));
	}

	@Test
	void checksTheCovidPassportOfEveryAttendee() {
		String a = "{\"idEvento\":7,\"titularNif\":\"12.345.678-5\",\"dato1\":\"1990-01-31\"}";
		String b = "{\"idEvento\":7,\"titularNif\":\"9.876.543-3\",\"dato1\":\"2001-11-05\"}";
		String c = "{\"idEvento\":7,\"titularNif\":\"11.111.111-1\",\"dato1\":\"1985-06-15\"}";
		// a and b both hold passes, so the sale passes; adding c, who has none, fails it, and so
		// does an empty birthdate.
		assertTrue(PuntoTicketCovidPassportIntegration.validateTransaction(sale(a, b)));
		assertFalse(PuntoTicketCovidPassportIntegration.validateTransaction(sale(a, c)));
		assertFalse(PuntoTicketCovidPassportIntegration.validateTransaction(sale(a.replace("1990-01-31", ""))));
	}

	private static Venta sale(String... attendees) {
		// Builds a sale whose detalle array holds the given attendee objects.
		return GSON.fromJson("{\"detalle\":[" + String.join(",", attendees) + "]}", Venta.class);
	}
}
