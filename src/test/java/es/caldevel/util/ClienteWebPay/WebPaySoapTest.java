package es.caldevel.util.ClienteWebPay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.pago.webpay.WebPaySalida;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.VentaUtil;
import es.caldevel.util.pago.WebPayUtil;
import stubs.GatewayStandIn;
import stubs.webpay.WebPaySoap;

/** J10: WebPay's SOAP payment (ClientWebPayAutorizacion) and its refund (VentaUtil.anulaPagoWebPay), signed with WS-Security. */
class WebPaySoapTest {

	/**
	 * Serves as the commerce number in the payment method, the alias of its key pair and the name
	 * of the keystore folder.
	 */
	private static final String COMMERCE = "597099990001";
	private static final String SERVICES = "/WSWebpayTransaction/cxf/";


	private static GatewayStandIn transbank;
	private static KeyStore.PrivateKeyEntry commerceKey;
	private static Path keys;

	@BeforeAll
	static void start() throws Exception {
		commerceKey = WebPaySoap.keyPair(COMMERCE);
		KeyStore.PrivateKeyEntry transbankKey = WebPaySoap.keyPair("transbank");
		keys = Paths.get(ConfiguracionTicketing.getInstance().getEnvironmentDirectory(), COMMERCE);
		// The keystore pairs the commerce private key with the Transbank certificate used to check
		// the answers.
		WebPaySoap.writeCommerceKeystore(keys, commerceKey, transbankKey.getCertificate(), "commerce-secret");
		transbank = new GatewayStandIn().handle(SERVICES, new WebPaySoap(transbankKey, commerceKey.getCertificate()));
		TestSettings.change("webpay_url_ws_trans_normal", transbank.url() + SERVICES + "WSWebpayService?wsdl");
		TestSettings.change("webpay_url_ws_anulacion", transbank.url() + SERVICES + "WSCommerceIntegrationService?wsdl");
		// A relative path: the return URL sent on initialization is the site base plus this, plus
		// the idFormaPagoEmpresa of the payment method, as asserted below.
		TestSettings.change("webpay_url_token", "webPayRecibetoken.do");
		TestSettings.change("webpay_url_vuelta", "webPayVueltaPago.do");
	}

	@AfterAll
	static void stop() throws Exception {
		transbank.close();
		TestSettings.restore();
		try (Stream<Path> files = Files.walk(keys)) {
			// Reverse order visits the deepest paths first, so files are deleted before the
			// folders holding them.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	private static FormaPagoEmpresa webpay() {
		// Gson reads this lenient JSON with unquoted names, and idEmpresaFormaPago 7 is the value
		// that shows up in the return URL.
		return new Gson().fromJson("{idEmpresaFormaPago:7,idEmpresa:3,idFormaPago:4,numComercio:'" + COMMERCE + "'}", FormaPagoEmpresa.class);
	}

	@Test
	void paysAndRefundsThroughTheSignedSoapServices() throws Exception {
		FormaPagoEmpresa fpe = webpay();
		BigDecimal amount = new BigDecimal("15000");
		for (boolean approved : new boolean[] { true, false }) {
			transbank.approve(approved);
			// The sequence is 1 on the approved pass and 2 on the refused one, which the nSeq
			// check below expects back.
			PagoVenta pago = new WebPayUtil().crearNuevoPago(1234, approved ? 1 : 2, amount, fpe, 5);
			ClientWebPayAutorizacion cliente = new ClientWebPayAutorizacion(fpe);
			WebPaySalida salida = cliente.inicializaTransaccion(pago, "session-1", "https://shop.example/");
			assertTrue(salida.getUrl().startsWith(transbank.url()));
			assertTrue(transbank.last().body().contains("<returnURL>https://shop.example/webPayRecibetoken.do?idFormaPagoEmpresa=7</returnURL>"));

			PagoVenta resultado = cliente.getResultadoTransaccion(salida.getToken());
			assertEquals(approved ? EstadoPago.PAYMENT_OK.getIdEstadoPago() : EstadoPago.PAYMENT_KO.getIdEstadoPago(), resultado.getIdEstadoPago());
			assertEquals(1234, resultado.getIdVenta());
			assertEquals(approved ? 1 : 2, resultado.getnSeq());
			// compareTo ignores scale, where BigDecimal.equals would not.
			assertEquals(0, amount.compareTo(resultado.getImporte()));
			cliente.comunicarOK(salida.getToken());
			assertTrue(transbank.last().body().contains("acknowledgeTransaction"));

			// the refund of the whole payment: refused unless the stand-in approves
			pago.setAutorizacion(resultado.getAutorizacion());
			pago.setImporte(amount.negate());
			assertEquals(approved, VentaUtil.anulaPagoWebPay(pago, amount));
			// The 15000 to refund is sent as 15000.0.
			assertTrue(transbank.last().body().contains("<nullifyAmount>15000.0</nullifyAmount>"));
		}
	}

	@Test
	void refusesAnAnswerThatTransbankDidNotSign() throws Exception {
		try (GatewayStandIn impostor = new GatewayStandIn()) {
			impostor.handle(SERVICES, new WebPaySoap(WebPaySoap.keyPair("impostor"), commerceKey.getCertificate())).approve(true);
			TestSettings.change("webpay_url_ws_anulacion", impostor.url() + SERVICES + "WSCommerceIntegrationService?wsdl");
			PagoVenta pago = new WebPayUtil().crearNuevoPago(1234, 3, BigDecimal.TEN, webpay(), 5);
			pago.setAutorizacion("123456");
			// The impostor approves, yet the refund comes back false because its answers are not
			// signed with the Transbank key.
			assertFalse(VentaUtil.anulaPagoWebPay(pago, BigDecimal.TEN));
			assertTrue(impostor.last().body().contains("nullify"));
		} finally {
			// Resets only the URL. change keeps the value it first remembered, so restore still
			// puts back the row as it was before the class ran.
			TestSettings.change("webpay_url_ws_anulacion", transbank.url() + SERVICES + "WSCommerceIntegrationService?wsdl");
		}
	}
}
