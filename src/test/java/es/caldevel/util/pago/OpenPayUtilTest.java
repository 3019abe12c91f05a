/*
 * Checks OpenPayUtil against local GatewayStandIn servers in three cases. A customer is created
 * through the Openpay client. A refund ends in ANULACION_KO when its call fails. A Paynet receipt
 * is fetched once into a local folder and then served by URL. Settings changed here are restored
 * after all tests.
 */
package es.caldevel.util.pago;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.payment.PaymentFixtures;
import es.caldevel.util.payment.TlsFront;
import mx.openpay.client.core.OpenpayAPI;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;

/**
 * Openpay: openpay-api-client rewrites the "http:" of openpay_url to "https:", so the plain-HTTP stand-in cannot answer
 * the refund and the test stops at the call; a customer is created through a TLS front that the JVM trusts; the Paynet
 * receipt is a plain download from openpay_url_recibo.
 */
class OpenPayUtilTest {

	/**
	 * Used in the customer path, in the payment method JSON and in the receipt file name.
	 */
	private static final String MERCHANT = "mzdtln0bmtms6o3kck8f";

	@AfterAll
	static void restoreSettings() {
		TestSettings.restore();
	}

	@Test
	void aCustomerGetsTheIdentifierThatOpenpayIssues() throws Exception {
		// The handler inserts an "id" as the first property of the posted JSON, so the reply is
		// the customer that was sent plus the identifier.
		try (GatewayStandIn standIn = new GatewayStandIn().handle("/v1/" + MERCHANT + "/customers",
				(request, approved) -> Reply.json(200, request.body().replaceFirst("\\{", "{\"id\":\"ag4nktpdzebjiye1tlze\",")));
				TlsFront tls = new TlsFront(standIn.url()).trustByDefault()) {
			OpenPayUtil openPay = new OpenPayUtil(new OpenpayAPI(tls.url(), "sk_1", MERCHANT));
			assertEquals("ag4nktpdzebjiye1tlze", openPay.creaIdentificadorCliente(PaymentFixtures.buyer()));
		}
	}

	@Test
	void refundStopsAtTheSdkCallAndTheReceiptIsDownloadedOnce() throws Exception {
		try (GatewayStandIn standIn = new GatewayStandIn().handle("/paynet-pdf/",
				(request, approved) -> new Reply(200, "application/pdf", "%PDF-1.4 receipt " + request.path()))) {
			TestSettings.change("openpay_url", standIn.url());
			TestSettings.change("openpay_url_recibo", standIn.url());
			FormaPagoEmpresa fpe = PaymentFixtures.companyPaymentMethod(null, "{\"idFormaPago\":25,\"numComercio\":\"" + MERCHANT + "\","
					+ "\"clave1\":\"sk_e568c42a6c384b7ab02cd47d2e407cab\"}");
			// The negative amount makes this the refund payment; the reference set below is the
			// charge being refunded.
			PagoVenta refund = new OpenPayUtil().crearNuevoPago(1234, 2, new BigDecimal("-19.99"), fpe, 9);
			refund.setRefPagoTarjeta2("tr6cxbcefzatd10guvvw");
			OpenPayUtil.refundOpenPayPayment(PaymentFixtures.sale("19.99"), refund, fpe);
			assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), refund.getIdEstadoPago());
			// The empty request log shows that ANULACION_KO comes from the failed call, not from
			// any reply.
			assertTrue(standIn.received().isEmpty());

			ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();
			File folder = new File(config.getDirectorioReciboOpenpayPaynet(), "990009");
			try {
				// Both calls return the same URL: the static base, plus the web base, plus
				// "openpay/990009/", plus "<merchant>_1010101.pdf".
				for (int i = 0; i < 2; i++) {
					assertEquals(config.getUrlEstaticos() + config.getUrlBaseWeb() + "openpay/990009/" + MERCHANT + "_1010101.pdf",
							OpenPayUtil.getUrlRecibo("1010101", MERCHANT, 990009));
				}
				// The saved file holds what the server returned for
				// "/paynet-pdf/<merchant>/1010101", which is the path the download used.
				assertEquals("%PDF-1.4 receipt /paynet-pdf/" + MERCHANT + "/1010101",
						Files.readString(new File(folder, MERCHANT + "_1010101.pdf").toPath()));
				// There is one request for two calls, so the second call did not fetch the receipt
				// again.
				assertEquals(1, standIn.received().size());
			} finally {
				// Removing the folder lets the next run download the receipt again.
				FileUtils.deleteDirectory(folder);
			}
		}
	}
}
