/*
 * Pays with a gift card through the platform's own gift card service, played by a local server
 * under /api2/v2/giftCard/. The server answers an operation record when approved and a 409 funds
 * error otherwise. The pay helper posts the card form and runs authentication and pay. sent()
 * reads back the last request body, so each check follows a pay or refund call. A card holding
 * less than the sale pays only its funds, and a refund reverses that amount.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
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
import stubs.GatewayStandIn;

/** GIFT_CARD: the platform's own gift card service under url.base, here the stand-in. */
class GiftCardPaymentTest {

	private static GatewayStandIn platform;

	/** The platform's gift card service: moves the funds and answers the loyalty operation it recorded */
	@BeforeAll
	static void start() throws Exception {
		// The answer's idFideOperacion is the number of requests received so far. The promotion id
		// and operation type are echoed from the request body.
		platform = new GatewayStandIn().handle("/api2/v2/giftCard/", (request, approved) -> {
			JSONObject operation = (JSONObject) JSONValue.parse(request.body());
			if (!approved) {
				// With approve off, both pay and refund get this error and throw PaymentException.
				return GatewayStandIn.Reply.json(409, "{\"error\":\"ERR_GIFT_CARD_FUNDS\"}");
			}
			return GatewayStandIn.Reply.json(200, "{\"idFideOperacion\":" + platform.received().size() + ",\"idPromocion\":"
					+ operation.get("giftCardPromotionId") + ",\"tipoOperacion\":\"" + operation.get("operationType") + "\"}");
		});
		// url.base is a setting like any other: changed after the gateway class is loaded, it is the one called
		PaymentMethodFactory.getPaymentMethod(FormaPago.GIFT_CARD.getIdFormaPago());
		TestSettings.change("url.base", platform.url());
	}

	@AfterAll
	static void stop() {
		platform.close();
		TestSettings.restore();
	}

	/**
	 * The funds argument is the balance the card is said to hold, sent as giftCardFunds.
	 */
	private static PagoVenta pay(FormaPagoEmpresa fpe, Venta sale, String funds) throws PaymentException {
		PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.GIFT_CARD.getIdFormaPago());
		Comprador buyer = buyer();
		PagoVenta payment = gateway.fetchPaymentPropertiesFromRequest(gateway.createNewPayment(sale.getIdVenta(), 1,
				sale.getImporteTotal(), fpe, 5), request("giftCardNumber", "GC-0001", "giftCardPromotionId", "31",
				"giftCardLoyaltyCategoryId", "2", "giftCardExpirationDate", "2030-12-31", "giftCardFunds", funds,
				"giftCardExpirationDays", "365"));
		return gateway.pay(fpe, gateway.authentication(fpe, payment, buyer, null, sale), buyer, null, sale);
	}

	private static JSONObject sent() {
		// json-simple parses a number with a decimal point as a Double, so amounts are compared as
		// -15.0 and 15.0.
		return (JSONObject) JSONValue.parse(platform.last().body());
	}

	@Test
	void paysWhatTheCardHoldsAndRefundsIt() throws Exception {
		FormaPagoEmpresa fpe = companyPaymentMethod(FormaPago.GIFT_CARD, "{}");
		Venta sale = sale("20.00");

		platform.approve(false);
		assertThrows(PaymentException.class, () -> pay(fpe, sale, "50"));

		platform.approve(true);
		// the card holds less than the sale: it pays its funds and the rest is left to pay
		PagoVenta payment = pay(fpe, sale, "15");
		assertEquals(EstadoPago.PAYMENT_OK.getIdEstadoPago(), payment.getIdEstadoPago());
		// compareTo is used so that 15 and 15.00 count as equal regardless of scale.
		assertEquals(0, new BigDecimal("15").compareTo(payment.getImporte()));
		assertEquals("/api2/v2/giftCard/pay", platform.last().path());
		// The pay call sends the funds as a negative amount with operationType "R". The refund
		// below sends them positive.
		assertEquals(-15.0, sent().get("amount"));
		assertEquals("R", sent().get("operationType"));
		assertEquals(Integer.valueOf(31), payment.getIdPromocion());
		assertEquals("GC-0001", payment.getRefPagoTarjeta2());

		// As in the other gateways, the refund is given the negated amount: 15 becomes -15.
		payment.setImporte(payment.getImporte().negate());
		PaymentMethodFactory.getPaymentMethod(FormaPago.GIFT_CARD.getIdFormaPago()).refund(fpe, payment);
		assertEquals("/api2/v2/giftCard/refund", platform.last().path());
		assertEquals(15.0, sent().get("amount"));
		assertEquals("GC-0001", sent().get("cardNumber"));
		assertEquals("F", payment.getTipoOperacion());

		platform.approve(false);
		// A declined refund both throws and leaves the payment in PAYMENT_KO.
		assertThrows(PaymentException.class, () -> PaymentMethodFactory.getPaymentMethod(FormaPago.GIFT_CARD.getIdFormaPago()).refund(fpe, payment));
		assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), payment.getIdEstadoPago());
	}
}
