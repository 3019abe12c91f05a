package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.built;
import static es.caldevel.util.payment.PaymentFixtures.json;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static es.caldevel.util.payment.PaymentFixtures.toJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;

/** PAYPHONE and PAYPHONE_EXPRESS: Payphone's hosts are fixed in the code, so the tests stop before the call. */
class PayphonePaymentTest {

	/**
	 * Built once at class load and shared by both tests.
	 */
	private static final FormaPagoEmpresa FPE = PaymentFixtures.companyPaymentMethod(FormaPago.PAYPHONE,
			"{clave3:'ph-token',numComercio:'store-9',currencyCode:'USD'}");

	@Test
	void payphoneSendsTheCardTokenAndTheAmountInCents() throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.PAYPHONE.getIdFormaPago());
		assertInstanceOf(PayphonePayment.class, gateway);
		PagoVenta payment = PaymentFixtures.newPayment(gateway, FPE, "10.10");
		// The "token" parameter is what goes to Payphone as "data".
		gateway.fetchPaymentPropertiesFromRequest(payment, request("token", "enc-card"));
		gateway.authentication(FPE, payment, buyer(), null, sale("10.10"));
		assertEquals(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago(), payment.getIdEstadoPago());

		// This calls the private builder, so nothing is sent.
		JsonObject sent = json(toJson(built(gateway, "buildPaymentRequest", FPE, payment, buyer(), sale("10.10"))));
		// Example: 10.10 becomes 1010 cents, and amountWithoutTax carries the same value.
		assertEquals(1010, sent.get("amount").getAsInt());
		assertEquals(1010, sent.get("amountWithoutTax").getAsInt());
		assertEquals("enc-card", sent.get("data").getAsString());
		// The id is the locator plus the event 11 and session 22 of the sale's ticket line.
		assertEquals("LOC1234_11_22", sent.get("clientTransactionId").getAsString());
		assertEquals("store-9", sent.get("storeId").getAsString());
	}

	@Test
	void expressConfirmsOnlyWhatPayphoneSentBack() throws Exception {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.PAYPHONE_EXPRESS.getIdFormaPago());
		assertInstanceOf(PayphoneExpressPayment.class, gateway);
		PagoVenta payment = PaymentFixtures.newPayment(gateway, FPE, "10.10");
		// No parameters here, so the gateway has no Payphone ids.
		gateway.fetchPaymentPropertiesFromRequest(payment, request());
		gateway.authentication(FPE, payment, buyer(), null, sale("10.10"));
		gateway.pay(FPE, payment, buyer(), null, sale("10.10"));
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), payment.getIdEstadoPago(), "no Payphone ids: declined without a call");

		// A fresh gateway, so the request built below holds only what was read from Payphone's
		// response.
		gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.PAYPHONE_EXPRESS.getIdFormaPago());
		gateway.fetchPaymentPropertiesFromRespose(FPE, payment, request("id", "8123", "clientTransactionId", "LOC1234"));
		// The zero-argument builder copies id and clientTransactionId, the latter as clientTxId.
		assertEquals("{\"id\":\"8123\",\"clientTxId\":\"LOC1234\"}", toJson(built(gateway, "buildPaymentRequest")));
	}
}
