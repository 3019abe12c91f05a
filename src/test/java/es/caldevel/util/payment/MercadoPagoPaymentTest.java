/*
 * Checks the MercadoPago v1 gateway up to its SDK call. The SDK's base URL is set to a local
 * plain-HTTP server, so the assertions show which state changes and error codes the gateway
 * produces without any request getting through. The factory is checked to give MercadoPagoPayment
 * for both MercadoPago payment forms. Authentication is checked to move a new payment forward but
 * keep an in-store pending one. Each failed operation is checked to report its own error code. The
 * SDK's static configuration is cleared after the class.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.payment.PaymentFixtures.buyer;
import static es.caldevel.util.payment.PaymentFixtures.companyPaymentMethod;
import static es.caldevel.util.payment.PaymentFixtures.newPayment;
import static es.caldevel.util.payment.PaymentFixtures.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.mercadopago.MercadoPago;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import stubs.GatewayStandIn;
import stubs.mercadopago.MercadoPagoHandler;

/**
 * MercadoPago through the v1 SDK. Every request the SDK sends is also reported to its own fixed insight host
 * (events.mercadopago.com, a client of its own that no setting reaches), so the test stops at the call: the SDK's base
 * URL is the stand-in, which it refuses before sending anything because it takes https URLs only.
 */
class MercadoPagoPaymentTest {

	@AfterAll
	static void restore() {
		// The SDK keeps its configuration statically, so the base URL set below would otherwise
		// reach later tests.
		MercadoPago.SDK.cleanConfiguration();
	}

	@Test
	void paymentKeepsPendingStatesAndStopsAtTheSdkCallWithTheGatewayErrors() throws Exception {
		try (GatewayStandIn standIn = new GatewayStandIn().handle("/v1/payments", new MercadoPagoHandler())) {
			MercadoPago.SDK.setBaseUrl(standIn.url());
			// clave2 is the access token given to the SDK.
			FormaPagoEmpresa fpe = companyPaymentMethod(FormaPago.TIENDA_MERCADOPAGO, "{\"clave2\":\"TEST-token\"}");
			PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(fpe.getIdFormaPago());
			assertInstanceOf(MercadoPagoPayment.class, gateway);
			assertInstanceOf(MercadoPagoPayment.class,
					PaymentMethodFactory.getPaymentMethod(FormaPago.TARJETA_CREDITO_MERCADOPAGO.getIdFormaPago()));
			PagoVenta payment = newPayment(gateway, fpe, "25.50");
			gateway.fetchPaymentPropertiesFromRequest(payment, request("paymentMethodId", "oxxo", "token", "tok"));
			// The requested payment method id is kept as the card type.
			assertEquals("oxxo", payment.getTipoTarjeta());

			gateway.authentication(fpe, payment, buyer(), null, null);
			assertEquals(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago(), payment.getIdEstadoPago());
			payment.setIdEstadoPago(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago());
			// A payment already in PAYMENT_INSTORE_PENDING keeps that state through
			// authentication.
			gateway.authentication(fpe, payment, buyer(), null, null);
			assertEquals(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago(), payment.getIdEstadoPago());

			// The same refused SDK call is reported per operation: pay as ERR_PAY_DENIED, refund
			// as ERR_PAY_REFUND and the notification check as ERR_PAY_COMMUNICATION.
			assertEquals(ErrorCode.ERR_PAY_DENIED, assertThrows(PaymentException.class,
					() -> gateway.pay(fpe, payment, buyer(), null, null)).getErrorCode());
			assertEquals(ErrorCode.ERR_PAY_REFUND,
					assertThrows(PaymentException.class, () -> gateway.refund(fpe, payment)).getErrorCode());
			assertEquals(ErrorCode.ERR_PAY_COMMUNICATION, assertThrows(PaymentException.class,
					() -> gateway.checkNotification(payment, null, "5000001", fpe)).getErrorCode());
			// An empty list proves that none of the calls reached the server.
			assertTrue(standIn.received().isEmpty());
		}
	}
}
