package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import es.caldevel.TestSettings;
import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.IdentityCardType;
import es.caldevel.util.identitycard.IdentityCard;
import stubs.GatewayStandIn;

/** J13: identity numbers per country, and ValidatorUtil. */
class IdentityCardTest {

	/**
	 * Builds the card for the given type constant and runs its validation; exceptions from
	 * creation propagate to the test.
	 */
	private static boolean valid(int type, String id) throws Exception {
		return IdentityCard.createIdentityCard(type, id).validate();
	}

	@Test
	void validatesNumbersPerCountryAndNormalisesARut() throws Exception {
		assertTrue(valid(IdentityCard.CL_RUT, "12.345.678-5"));
		// A lower-case k check digit is accepted.
		assertTrue(valid(IdentityCard.CL_RUT, "7.000.013-k"));
		assertFalse(valid(IdentityCard.CL_RUT, "12.345.678-4"));
		assertTrue(valid(IdentityCard.BR_CPF, "529.982.247-25"));
		assertFalse(valid(IdentityCard.BR_CPF, "529.982.247-52"));
		assertTrue(valid(IdentityCard.BR_CNPJ, "11.222.333/0001-81"));
		assertFalse(valid(IdentityCard.BR_CNPJ, "11.222.333/0001-80"));
		// a number typed with a space is wrong, not an error
		assertFalse(valid(IdentityCard.CL_RUT, "12.345 678-5"));
		assertFalse(valid(IdentityCard.BR_CPF, "529.982 247-25"));
		assertFalse(valid(IdentityCard.BR_CNPJ, "11 222.333/0001-81"));
		assertTrue(valid(IdentityCard.PE_DNI, "12345678"));
		assertFalse(valid(IdentityCard.PE_DNI, "1234567A"));
		assertTrue(valid(IdentityCard.AR_DNI, "1234567"));
		assertFalse(valid(IdentityCard.AR_DNI, "123456"));
		assertTrue(valid(IdentityCard.AR_CUIT, "20123456786"));
		assertFalse(valid(IdentityCard.AR_CUIL, "2012345678"));
		// These types accept any text, so no format or check digit is enforced for them.
		for (int type : new int[] { IdentityCard.ES_NIF, IdentityCard.ES_NIE, IdentityCard.ES_CIF,
				IdentityCard.PASSPORT, IdentityCard.PL_PESEL, IdentityCard.MX_RFC }) {
			assertTrue(valid(type, "anything"));
		}

		// normalize drops the leading zero and inserts the dot groups and the dash before the
		// check digit.
		assertEquals("12.345.678-5", IdentityCard.createIdentityCard(IdentityCard.CL_RUT, "0123456785").normalize());
		DetalleVenta dv = new DetalleVenta();
		dv.setTitularNif("7000013-K");
		dv.setTitularIdCardType(IdentityCardType.RUT);
		// Normalises the holder number in place because the type is RUT, keeping the upper-case K.
		ValidatorUtil.normalizaIdentificadoresPersonales(dv);
		assertEquals("7.000.013-K", dv.getTitularNif());
	}

	@Test
	void checksARucLocallyAndThenWithTheRegistry() throws Exception {
		Set<String> registered = Set.of("20100070970");
		try (GatewayStandIn registry = new GatewayStandIn().handle("/idcards", (request, approved) -> {
			boolean ok = request.query().contains("card_type=9")
					&& registered.contains(request.query().replaceAll(".*card_id=([^&]*).*", "$1"));
			return GatewayStandIn.Reply.json(200, "{\"valid\":" + ok + "}");
		})) {
			TestSettings.set("idcards_validation_service_url", registry.url() + "/idcards");
			assertTrue(valid(IdentityCard.PE_RUC, "20100070970"));
			// 10467793549 passes the local checks but is not registered, so it is the second
			// request the registry receives.
			assertFalse(valid(IdentityCard.PE_RUC, "10467793549"));
			assertEquals(2, registry.received().size());
			// These two are rejected before any request, because the count stays at 2.
			assertFalse(valid(IdentityCard.PE_RUC, "20100070971"));
			assertFalse(valid(IdentityCard.PE_RUC, "30100070970"));
			assertEquals(2, registry.received().size());
		} finally {
			TestSettings.remove("idcards_validation_service_url");
		}
		// With the URL setting removed, even the registered number is reported invalid, so a
		// positive RUC result depends on the service.
		assertFalse(valid(IdentityCard.PE_RUC, "20100070970"));
	}

	@Test
	void validatorUtilChecksTheSameDigitsAndTheSpanishDniLetter() throws Exception {
		assertTrue(ValidatorUtil.rutValidator("12.345.678-5"));
		assertTrue(ValidatorUtil.cpfValidator("529.982.247-25"));
		assertTrue(ValidatorUtil.cnpjValidator("11.222.333/0001-81"));
		assertFalse(ValidatorUtil.cnpjValidator("11.222.333/0001-18"));
		assertFalse(ValidatorUtil.rutValidator("12.345 678-5") || ValidatorUtil.cpfValidator("529.982 247-25")
				|| ValidatorUtil.cnpjValidator("11 222.333/0001-81"));
		// The control letter is accepted in lower case; A is the wrong letter for these digits,
		// and seven digits are refused.
		assertTrue(ValidatorUtil.dniValidator("12345678z"));
		assertFalse(ValidatorUtil.dniValidator("12345678A"));
		assertFalse(ValidatorUtil.dniValidator("1234567Z"));
		// formatearRUT strips leading zeros before grouping.
		assertEquals("1.234.567-8", ValidatorUtil.formatearRUT("001234567-8"));
	}
}
