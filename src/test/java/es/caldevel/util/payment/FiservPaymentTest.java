/*
 * Prepares the Fiserv gateway form and reads its results. No call is made to Fiserv. The test
 * checks the redirect action, the form URL, the oid and the currency placed in the payment's
 * extras. It then checks the state each approval_code gives, whether brought back by the buyer or
 * sent in a notification: an "N:" code gives PAYMENT_KO, "Y:" gives PAYMENT_OK and "?:" gives
 * PAYMENT_PENDING. The fiserv_url setting is changed for the class and restored after it.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import es.caldevel.TestSettings;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;

/**
 * FISERV live mode: the browser posts the form to fiserv_url (here a local address; the server never calls Fiserv, and
 * the sandbox URL https://test.ipg-online.com/... is fixed in the code). The result comes back with the buyer and in
 * Fiserv's notification.
 */
class FiservPaymentTest {

	/**
	 * isTest false makes the gateway use the fiserv_url setting for the form.
	 */
	private static final FormaPagoEmpresa FPE = companyPaymentMethod(FormaPago.FISERV, "{usuario:'3300000',password:'s3cret',isTest:false}");
	private static final Integer FISERV = FormaPago.FISERV.getIdFormaPago();

	@BeforeAll
	static void start() {
		// Only copied into the payment's fiservPaymentUrl extra; nothing connects to it.
		TestSettings.change("fiserv_url", "http://127.0.0.1:9/connect/gateway/processing");
	}

	@AfterAll
	static void stop() {
		TestSettings.restore();
	}

	private static PagoVenta pay(Venta sale) throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FISERV);
		gateway.setPaymentProperties(Map.of("urlBase", "https://tickets.example/"));
		Comprador buyer = buyer();
		PagoVenta payment = gateway.fetchPaymentPropertiesFromRequest(gateway.createNewPayment(sale.getIdVenta(), 1,
				sale.getImporteTotal(), FPE, 5), request("fiservCurrencyCode", "484"));
		payment.setnSeq(1);
		return gateway.pay(FPE, gateway.authentication(FPE, payment, buyer, null, sale), buyer, null, sale);
	}

	@Test
	void preparesTheGatewayFormAndTakesTheResult() throws Exception {
		Venta sale = sale("20.5");
		PagoVenta payment = pay(sale);
		assertEquals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals("redirectFiservPayment", PaymentMethodFactory.getPaymentMethod(FISERV).getActionAditionalData(payment.getIdEstadoPago()));
		assertEquals("http://127.0.0.1:9/connect/gateway/processing", payment.getExtra("fiservPaymentUrl"));
		// The order id sent to Fiserv is the payment's own reference, and the results are matched
		// on it.
		assertEquals(payment.getRefPagoTarjeta(), payment.getExtra("oid"));
		assertEquals("484", payment.getExtra("currency"));

		// the buyer comes back declined
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FISERV);
		// The code starting "N:" is taken as a decline.
		gateway.fetchPaymentPropertiesFromRespose(FPE, payment, request("oid", payment.getRefPagoTarjeta(),
				"approval_code", "N:-5003:The order already exists in the database"));
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), gateway.checkPaymentConfirmation(FPE, payment, null, null).getIdEstadoPago());

		// Fiserv notifies another payment approved, and one still waiting
		PagoVenta approved = pay(sale);
		// Notifications come as a field map rather than a request, together with the payment they
		// are matched to.
		PaymentMethodFactory.getPaymentMethod(FISERV).checkNotification(approved, null,
				Map.of("oid", approved.getRefPagoTarjeta(), "approval_code", "Y:012345:4512345678:PPXM:0001"), FPE);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), approved.getIdEstadoPago());
		PagoVenta waiting = pay(sale);
		PaymentMethodFactory.getPaymentMethod(FISERV).checkNotification(waiting, null,
				Map.of("oid", waiting.getRefPagoTarjeta(), "approval_code", "?:waiting 3dsecure"), FPE);
		assertEquals(EstadoPago.PAYMENT_PENDING.getIdEstadoPago(), waiting.getIdEstadoPago());
	}
}
