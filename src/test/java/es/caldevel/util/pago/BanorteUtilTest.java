package es.caldevel.util.pago;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import es.caldevel.TestSettings;
import es.caldevel.datos.pago.BanorteRespuesta;
import es.caldevel.util.pago.BanorteUtil.BanorteResultado;
import es.caldevel.util.pago.BanorteUtil.BanorteTarjeta;
import es.caldevel.util.pago.BanorteUtil.BanorteTipoOperacion;
import stubs.banorte.PayworksStandIn;

/** Banorte's Payworks (banorte_url_operacion), which answers in headers: the stand-in of its own in stubs/banorte. */
class BanorteUtilTest {

	@AfterAll
	static void restoreSettings() {
		TestSettings.restore();
	}

	@Test
	void theBankReturnIsChargedThroughPayworksDeclinedThenApproved() throws Exception {
		try (PayworksStandIn payworks = new PayworksStandIn("api7412", "pw7412")) {
			TestSettings.change("banorte_url_operacion", payworks.url());
			// bankReturn has the shape of a request parameter map, each name with a one-element
			// value array.
			Map<String, String[]> bankReturn = new LinkedHashMap<>();
			String[][] fields = { { "Total", "19.99" }, { "Number", "4111111111111111" }, { "Expires", "07/30" },
					{ "CardType", "VISA" }, { "Status", "200" }, { "MerchantId", "7412580" }, { "MerchantName", "Teatro" },
					{ "MerchantCity", "Guadalajara" }, { "Reference3D", "R3D-1" }, { "idVenta", "42" }, { "localizador", "LOC42" },
					{ "ECI", "05" } };
			for (String[] field : fields) {
				bankReturn.put(field[0], new String[] { field[1] });
			}
			List<String[]> params = BanorteUtil.preparaParametrosEntradaPayworks(bankReturn);
			// Credentials and the command go after the prepared fields; VENTA's value travels as
			// CMD_TRANS AUTH.
			Collections.addAll(params, new String[] { "USER", "api7412" }, new String[] { "PASSWORD", "pw7412" },
					new String[] { "CMD_TRANS", BanorteTipoOperacion.VENTA.getValue() });

			BanorteRespuesta declined = BanorteUtil.llamadaPayWorks(params.toArray(new String[0][]));
			assertEquals(BanorteResultado.Declinada.getValue(), declined.getResultadoPayw());
			assertNull(declined.getCodigoAut());
			// Only six of the twelve return fields go on, renamed, such as Total to AMOUNT and
			// Status to STATUS_3D; CardType, merchant name and city, Reference3D, idVenta and
			// localizador are left out.
			assertEquals(Map.of("AMOUNT", "19.99", "CARD_NUMBER", "4111111111111111", "CARD_EXP", "07/30", "STATUS_3D", "200",
					"MERCHANT_ID", "7412580", "ECI", "05", "USER", "api7412", "PASSWORD", "pw7412", "CMD_TRANS", "AUTH"), payworks.last());

			payworks.approve(true);
			BanorteRespuesta approved = BanorteUtil.llamadaPayWorks(params.toArray(new String[0][]));
			assertEquals(BanorteResultado.Aprobada.getValue(), approved.getResultadoPayw());
			// The approved answer's affiliation equals the MERCHANT_ID sent, and its authorisation
			// code has six digits.
			assertEquals("7412580", approved.getIdAfiliacion());
			assertTrue(approved.getCodigoAut().matches("\\d{6}"));
		}
	}

	@Test
	void onlyVisaAndMastercardNumbersAreTakenForPayworks() {
		assertEquals(BanorteTarjeta.VISA, BanorteUtil.getTipoTarjeta("4111111111111111"));
		assertEquals(BanorteTarjeta.MASTERCARD, BanorteUtil.getTipoTarjeta("5555555555554444"));
		// A 15-digit number starting 37 and the four-digit number 4111 are both NO_VALIDA.
		assertEquals(BanorteTarjeta.NO_VALIDA, BanorteUtil.getTipoTarjeta("378282246310005"));
		assertEquals(BanorteTarjeta.NO_VALIDA, BanorteUtil.getTipoTarjeta("4111"));
	}
}
