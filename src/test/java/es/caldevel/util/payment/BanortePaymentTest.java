/*
 * Drives the TARJETA_CREDITO_BANORTE payment method from PaymentMethodFactory through card entry,
 * the 3-D Secure redirect, confirmation and refund, with PayworksStandIn answering the charge and
 * refund calls. pay() posts the card form and runs authentication and then pay, which leaves the
 * payment redirected. confirm() feeds back the 3-D Secure result and runs
 * checkPaymentConfirmation, which makes the charge. Three pieces of state carry across steps:
 * PayworksStandIn, whose approve flag decides its answers; the Redis cache that holds the CVV; and
 * the settings, changed before all tests and restored after them.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.LOCATOR;
import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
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
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.JedisFactory;
import es.caldevel.util.VentaUtil;
import stubs.banorte.PayworksStandIn;

/**
 * TARJETA_CREDITO_BANORTE with 3-D Secure Plus (clave3 "true"): the card goes to Banorte's 3DS page (banorte_url_pago_3ds_2,
 * only a URL for the browser), the CVV waits in Redis and the charge and refund go to Payworks (banorte_url_operacion, a
 * stand-in of its own because Payworks answers in headers).
 */
class BanortePaymentTest {

	/**
	 * The usuario and password match those PayworksStandIn is built with. isTest false is why the
	 * charge is expected in PRD mode.
	 */
	private static final FormaPagoEmpresa FPE = companyPaymentMethod(FormaPago.TARJETA_CREDITO_BANORTE,
			"{numComercio:'7412580',terminal:'74125801',usuario:'api7412',password:'pw7412',clave3:'true',isTest:false}");
	private static final Integer BANORTE = FormaPago.TARJETA_CREDITO_BANORTE.getIdFormaPago();
	private static PayworksStandIn payworks;

	@BeforeAll
	static void start() throws Exception {
		payworks = new PayworksStandIn("api7412", "pw7412");
		TestSettings.change("banorte_url_operacion", payworks.url());
		// This URL is never contacted; the test only compares it with the banortePaymentUrl extra.
		TestSettings.change("banorte_url_pago_3ds_2", "http://127.0.0.1:9/mpi/3ds2");
		TestSettings.change("card_details_key", "c2VjcmV0by1kZS1wcnVlYmE=");
	}

	@AfterAll
	static void stop() throws Exception {
		payworks.close();
		TestSettings.restore();
	}

	/** The card form posted by the buyer: the payment is redirected to Banorte's 3-D Secure page */
	private static PagoVenta pay(Venta sale, String card) throws PaymentException {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(BANORTE);
		gateway.setPaymentProperties(Map.of("urlBase", "https://tickets.example/", "paymentNSeq", "1",
				"companyBusinessName", "Teatro Prueba", "companyProvince", "Jalisco"));
		Comprador buyer = buyer();
		// The payment is created first and then filled from the card form: number, year 2030,
		// month 7, CVV 123 and card type.
		PagoVenta payment = gateway.fetchPaymentPropertiesFromRequest(gateway.createNewPayment(sale.getIdVenta(), 1,
				sale.getImporteTotal(), FPE, 5), request("banorteTarjeta", card, "banorteTarjetaAno", "2030",
						"banorteTarjetaMes", "7", "banorteCvv", "123", "banorteCardType", "CREDIT"));
		// The locator is added as an extra before authentication runs.
		payment.addExtra("locator", LOCATOR);
		return gateway.pay(FPE, gateway.authentication(FPE, payment, buyer, null, sale), buyer, null, sale);
	}

	/** Banorte's 3-D Secure page posts its result back: the charge is made through Payworks */
	private static PagoVenta confirm(PagoVenta payment, String status) throws PaymentException {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(BANORTE);
		// The post from the 3-D Secure page refers to the payment through its Reference3D extra.
		gateway.fetchPaymentPropertiesFromRespose(FPE, payment, request("REFERENCE3D", payment.getExtra("Reference3D"),
				"Status", status, "ECI", "05", "CAVV", "AAABBJg0VhI0VniQEjRWAAAAAAA="));
		return gateway.checkPaymentConfirmation(FPE, payment, buyer(), null);
	}

	@Test
	void chargesTheCardAfter3DSecureAndRefundsIt() throws Exception {
		Venta sale = sale("20.5");
		PagoVenta payment = pay(sale, "4111111111111111");
		assertEquals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals("redirectBanorte3DSPlusPayment", PaymentMethodFactory.getPaymentMethod(BANORTE).getActionAditionalData(
				payment.getIdEstadoPago()));
		assertEquals("http://127.0.0.1:9/mpi/3ds2", payment.getExtra("banortePaymentUrl"));
		// Encrypting the same number again gives different text, so each stored detail has its own
		// IV.
		assertNotEquals("4111111111111111", payment.getExtra("Card"), "the card is kept encrypted");
		assertNotEquals(payment.getExtra("Card"), VentaUtil.encryptCardDetails(payment, "4111111111111111"), "each detail has an IV of its own");
		// The CVV waits in Redis under "ban_cvv" plus the Reference3D until the charge is made.
		assertEquals("123", JedisFactory.getFromCache("ban_cvv" + payment.getExtra("Reference3D")));

		// Until approve(true) is called, PayworksStandIn declines, so a 3-D Secure status of 200
		// still ends in PAYMENT_KO.
		confirm(payment, "200");
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), payment.getIdEstadoPago());
		assertNull(JedisFactory.getFromCache("ban_cvv" + payment.getExtra("Reference3D")), "the security code is used once");

		payworks.approve(true);
		// A fresh payment is needed because the first payment's CVV has already been removed from
		// the cache.
		payment = pay(sale, "4111111111111111");
		String reference3D = payment.getExtra("Reference3D");
		confirm(payment, "200");
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		Map<String, String> charge = payworks.last();
		assertEquals("AUTH", charge.get("CMD_TRANS"));
		assertEquals("4111111111111111", charge.get("CARD_NUMBER"));
		// Month 7 and year 2030 become "07/30", the sale's 20.5 is sent as "20.50", and the
		// control number is the 3-D Secure reference.
		assertEquals("07/30", charge.get("CARD_EXP"));
		assertEquals("123", charge.get("SECURITY_CODE"));
		assertEquals("20.50", charge.get("AMOUNT"));
		assertEquals(reference3D, charge.get("CONTROL_NUMBER"));
		assertEquals("PRD", charge.get("MODE"));
		assertEquals("000002", payment.getAutorizacion());
		String reference = payment.getRefPagoTarjeta();

		// a failed 3-D Secure is not charged; cards other than Visa and Mastercard are not taken
		int calls = payworks.received().size();
		PagoVenta failed = pay(sale, "4111111111111111");
		// A 3-D Secure status of 500 gives PAYMENT_KO and still clears the CVV.
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), confirm(failed, "500").getIdEstadoPago());
		assertEquals(calls, payworks.received().size());
		assertNull(JedisFactory.getFromCache("ban_cvv" + failed.getExtra("Reference3D")));
		// The exception comes out of pay() itself.
		assertThrows(PaymentException.class, () -> pay(sale, "378282246310005"));

		// The refund reuses the charged payment with its amount negated.
		payment.setImporte(payment.getImporte().negate());
		assertEquals(EstadoPago.ANULACION_OK.getIdEstadoPago(),
				PaymentMethodFactory.getPaymentMethod(BANORTE).refund(FPE, payment).getIdEstadoPago());
		assertEquals("REFUND", payworks.last().get("CMD_TRANS"));
		assertEquals(reference, payworks.last().get("REFERENCE"));
		// The refund sends the amount as "20.5", without padding it to two decimals as the charge
		// does.
		assertEquals("20.5", payworks.last().get("AMOUNT"));
		payworks.approve(false);
		String refunded = payment.getRefPagoTarjeta();
		assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(),
				PaymentMethodFactory.getPaymentMethod(BANORTE).refund(FPE, payment).getIdEstadoPago());
		assertEquals(refunded, payment.getRefPagoTarjeta(), "a declined cancellation keeps the reference");
	}

	@Test
	void without3DSecurePlusTheCardFromBanortesPageIsChargedForThePaymentsAmount() throws Exception {
		FormaPagoEmpresa fpe = companyPaymentMethod(FormaPago.TARJETA_CREDITO_BANORTE,
				"{numComercio:'7412580',terminal:'74125801',usuario:'api7412',password:'pw7412',isTest:false}");
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(BANORTE);
		PagoVenta payment = gateway.createNewPayment(1234, 1, new BigDecimal("20.50"), fpe, 5);
		payment.addExtra("locator", LOCATOR);
		// Approval is set here as well, because the first test ends with approve(false) and the
		// order of tests is not fixed.
		payworks.approve(true);
		gateway.fetchPaymentPropertiesFromRespose(fpe, payment, request("Reference3D", "1234n1", "Status", "200",
				"Number", "4111111111111111", "Expires", "07/30", "Total", "20.50", "MerchantId", "7412580"));
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), gateway.checkPaymentConfirmation(fpe, payment, buyer(), null).getIdEstadoPago());
		// The control number is the Reference3D from the post, and the amount is the payment's
		// 20.50.
		assertEquals("1234n1", payworks.last().get("CONTROL_NUMBER"));
		assertEquals("20.50", payworks.last().get("AMOUNT"));
	}
}
