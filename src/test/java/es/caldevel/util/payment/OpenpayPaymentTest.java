package es.caldevel.util.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import es.caldevel.TestSettings;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.datos.api.openpay.Notification;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import stubs.GatewayStandIn;

/**
 * OPENPAY_CARD and OPENPAY_SHOP through openpay-api-client. The API location comes from openpay_url_sandbox, but the
 * SDK always calls it over https (it rewrites "http:" to "https:"), so the plain-HTTP stand-in cannot answer: the
 * tests stop at the call, which fails there on the TLS handshake.
 */
class OpenpayPaymentTest {

	private static GatewayStandIn openpay;

	@BeforeAll
	static void start() throws Exception {
		openpay = new GatewayStandIn();
		TestSettings.set("openpay_url_sandbox", openpay.url());
	}

	@AfterAll
	static void stop() {
		TestSettings.remove("openpay_url_sandbox");
		openpay.close();
	}

	private static FormaPagoEmpresa companyPaymentMethod(FormaPago formaPago) {
		return PaymentFixtures.companyPaymentMethod(formaPago, "{clave1:'sk_1',numComercio:'m456',isTest:true}");
	}

	private static PagoVenta payByCard(Venta sale) throws Exception {
		FormaPagoEmpresa companyPaymentMethod = companyPaymentMethod(FormaPago.OPENPAY_CARD);
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.OPENPAY_CARD.getIdFormaPago());
		PagoVenta payment = PaymentFixtures.newPayment(gateway, companyPaymentMethod, "10.5");
		gateway.setPaymentProperties(Map.of("paymentNSeq", "1", "urlBase", "https://tickets.example/"));
		gateway.fetchPaymentPropertiesFromRequest(payment, PaymentFixtures.request("token", "kqgykn96i7bcs1wwhvgw", "deviceDataId", "dev1",
				"openpayCardBin", "424242"));
		gateway.authentication(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, sale);
		return gateway.pay(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, sale);
	}

	@Test
	void theCardPaymentAndItsRefundCallTheConfiguredHostOverHttps() {
		PaymentException payment = assertThrows(PaymentException.class, () -> payByCard(PaymentFixtures.sale("10.5")));
		assertSame(ErrorCode.ERR_PAY_COMMUNICATION, payment.getErrorCode());
		assertInstanceOf(SSLException.class, payment.getCause().getCause(), "https to the stand-in's plain-HTTP port");

		PagoVenta paid = PaymentFixtures.newPayment(new OpenpayWebPayment(), companyPaymentMethod(FormaPago.OPENPAY_CARD), "10.5");
		paid.setRefPagoTarjeta2("trc1");
		PaymentException refund = assertThrows(PaymentException.class, () -> PaymentMethodFactory
				.getPaymentMethod(FormaPago.OPENPAY_CARD.getIdFormaPago()).refund(companyPaymentMethod(FormaPago.OPENPAY_CARD), PaymentFixtures.refundOf(paid)));
		assertSame(ErrorCode.ERR_PAY_COMMUNICATION, refund.getErrorCode());
	}

	@Test
	void aCardBinOutsideTheCompanysListIsRefusedBeforeAnyCall() throws Exception {
		TestSettings.set("openpay_bines_config", "[{\"idCompanyPaymentMethod\":\"77\",\"bines\":\"411111#520000\"}]");
		try {
			Venta sale = new Gson().fromJson("{idVenta:1234,localizador:'LOC1234',importeTotal:10.5,numTarjetaFidelizacion:'400000'}", Venta.class);
			PaymentException refused = assertThrows(PaymentException.class, () -> payByCard(sale));
			assertSame(ErrorCode.ERR_PAY_CARD_BIN_RESTRICTED, refused.getErrorCode());
		} finally {
			TestSettings.remove("openpay_bines_config");
		}
	}

	@Test
	void aStorePaymentIsPaidByTheNotificationOfItsOwnReference() throws Exception {
		FormaPagoEmpresa companyPaymentMethod = companyPaymentMethod(FormaPago.OPENPAY_SHOP);
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.OPENPAY_SHOP.getIdFormaPago());
		PagoVenta payment = PaymentFixtures.newPayment(gateway, companyPaymentMethod, "10.5");
		gateway.setPaymentProperties(Map.of("paymentNSeq", "1", "bookingExpiryDateMillis", "1893456000000"));
		PaymentException call = assertThrows(PaymentException.class,
				() -> gateway.pay(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.5")));
		assertSame(ErrorCode.ERR_PAY_COMMUNICATION, call.getErrorCode());

		// the store charge as Openpay creates it: pending under its store reference
		payment.setIdEstadoPago(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago());
		payment.setRefPagoTarjeta("1010101234567890");
		String webhook = "{type:'charge.succeeded',event_date:'2026-12-10T10:00:00-06:00',transaction:{id:'trc1',status:'completed',"
				+ "authorization:'801585',amount:10.5,payment_method:{type:'store',reference:'%s'}}}";
		gateway.checkNotification(payment, null, new Gson().fromJson(String.format(webhook, "1010109999999999"), Notification.class), companyPaymentMethod);
		assertEquals(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago(), payment.getIdEstadoPago());

		gateway.checkNotification(payment, null, new Gson().fromJson(String.format(webhook, "1010101234567890"), Notification.class), companyPaymentMethod);
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		assertEquals(new BigDecimal("10.5"), payment.getImporte());
		assertEquals("trc1", payment.getRefPagoTarjeta());
		assertEquals("801585", payment.getAutorizacion());
	}
}
