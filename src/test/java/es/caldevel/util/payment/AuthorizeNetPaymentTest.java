/*
 * Follows an Authorize.net payment whose calls cannot reach the network. Card data comes from the
 * request, and authentication reaches PAYMENT_BUYER_AUTHENTICATIONFINISHED despite the blocked
 * network, while pay and refund end in their KO states. The proxy system properties are JVM-wide,
 * so they are set only around this test and cleared in finally; otherwise later HTTPS clients
 * would be sent to a port that no longer listens.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.newPayment;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import stubs.GatewayStandIn;

/**
 * Authorize.net: the code sets the SDK's fixed environment (SANDBOX / PRODUCTION from isTest) before every call. The
 * SDK's own proxy setting (https.proxyUse / https.proxyHost / https.proxyPort) is the stand-in, which refuses the
 * tunnel to the fixed host: the test stops at the call.
 */
class AuthorizeNetPaymentTest {

	@Test
	void paymentAndRefundEndRejectedWhenTheCallFails() throws Exception {
		try (GatewayStandIn standIn = new GatewayStandIn()) {
			System.setProperty("https.proxyUse", "true");
			System.setProperty("https.proxyHost", "127.0.0.1");
			// The port is the text after the last colon of the server URL.
			System.setProperty("https.proxyPort", standIn.url().substring(standIn.url().lastIndexOf(':') + 1));
			try {
				FormaPagoEmpresa fpe = companyPaymentMethod(FormaPago.AUTHORIZED_NET,
						"{\"numComercio\":\"api-login\",\"clave1\":\"transaction-key\",\"isTest\":true}");
				PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(fpe.getIdFormaPago());
				assertInstanceOf(AuthorizeNetPayment.class, gateway);
				PagoVenta payment = newPayment(gateway, fpe, "19.99");
				gateway.fetchPaymentPropertiesFromRequest(payment,
						request("dataValue", "opaque-card", "dataDescriptor", "COMMON.ACCEPT.INAPP.PAYMENT", "cardBin", "411111"));
				// The cardBin from the request is stored as the card, here 411111.
				assertEquals("411111", payment.getTarjeta());
				// The sale is passed as null, and the test shows these states are reached without
				// it.
				gateway.authentication(fpe, payment, buyer(), null, null);
				assertEquals(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago(), payment.getIdEstadoPago());

				gateway.pay(fpe, payment, buyer(), null, null);
				assertEquals(EstadoPago.PAYMENT_KO.getIdEstadoPago(), payment.getIdEstadoPago());
				gateway.refund(fpe, payment);
				assertEquals(EstadoPago.ANULACION_KO.getIdEstadoPago(), payment.getIdEstadoPago());
			} finally {
				System.clearProperty("https.proxyUse");
				System.clearProperty("https.proxyHost");
				System.clearProperty("https.proxyPort");
			}
		}
	}
}
