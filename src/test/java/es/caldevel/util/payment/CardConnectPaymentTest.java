package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static es.caldevel.util.payment.PaymentFixtures.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import stubs.GatewayStandIn;

/**
 * CARD_CONNECT: CardConnectRestClient only calls https://&lt;clave1&gt;.cardconnect.com/cardconnect/rest/, so no stand-in
 * can answer it. The test stops at the call: clave1 points the site at a plain-HTTP stand-in on 127.0.0.1, the TLS
 * handshake fails and the gateway goes on as with no answer from CardConnect.
 */
class CardConnectPaymentTest {

	@Test
	void withoutAnAnswerFromCardConnectNothingIsPaidOrRefunded() throws Exception {
		try (GatewayStandIn notTls = new GatewayStandIn()) {
			FormaPagoEmpresa fpe = companyPaymentMethod(FormaPago.CARD_CONNECT, "{clave1:'" + notTls.url().substring(7)
					+ "/fts',usuario:'testing',password:'testing123',numComercio:'496160873888'}");
			PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.CARD_CONNECT.getIdFormaPago());
			Venta sale = sale("20.5");
			Comprador buyer = buyer();
			PagoVenta payment = gateway.createNewPayment(sale.getIdVenta(), 1, sale.getImporteTotal(), fpe, 5);
			gateway.setPaymentProperties(Map.of("currency", "USD"));
			gateway.fetchPaymentPropertiesFromRequest(payment, request("token", "9418594164541111", "expiry", "1230"));
			gateway.authentication(fpe, payment, buyer, null, sale);

			// The failed handshake ends in PAYMENT_KO, not an exception.
			assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), gateway.pay(fpe, payment, buyer, null, sale).getIdEstadoPago());
			// The payment was never paid, so the refund leaves it PAYMENT_KO.
			assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), gateway.refund(fpe, payment).getIdEstadoPago(), "no refund done");
		}
	}
}
