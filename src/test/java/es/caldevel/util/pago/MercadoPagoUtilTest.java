package es.caldevel.util.pago;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.mercadopago.MercadoPago;

import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.util.payment.PaymentFixtures;
import stubs.GatewayStandIn;
import stubs.mercadopago.MercadoPagoHandler;

/**
 * MercadoPago SDK v1. Its base URL is set to the stand-in, but the SDK takes https URLs only (and reports every call to
 * its own fixed insight host), so the test stops at the call.
 */
class MercadoPagoUtilTest {

	@AfterAll
	static void restore() {
		MercadoPago.SDK.cleanConfiguration();
	}

	@Test
	void paymentAndRefundStopAtTheSdkCallWithTheGatewayErrors() throws Exception {
		try (GatewayStandIn standIn = new GatewayStandIn().handle("/v1/payments", new MercadoPagoHandler())) {
			MercadoPago.SDK.setBaseUrl(standIn.url());
			FormaPagoEmpresa fpe = PaymentFixtures.companyPaymentMethod(null, "{\"idFormaPago\":20,\"clave2\":\"TEST-token\"}");
			PagoVenta payment = new MercadoPagoUtil().crearNuevoPago(1234, 1, new BigDecimal("19.99"), fpe, 9);
			payment.setRefPagoTarjeta2("card-token");
			payment.setTipoTarjeta("visa");

			assertEquals(ErrorCode.ERR_PAY_DENIED, assertThrows(PagoException.class,
					() -> MercadoPagoUtil.realizarPago(PaymentFixtures.sale("19.99"), payment, PaymentFixtures.buyer(), fpe)).getErrorCode());
			assertEquals(ErrorCode.ERR_PAY_REFUND, assertThrows(PagoException.class,
					() -> MercadoPagoUtil.devolverPago(fpe, new BigDecimal("19.99"), "5000001")).getErrorCode());
			assertTrue(standIn.received().isEmpty());
		}
	}
}
