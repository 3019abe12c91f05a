/*
 * Sends the Cybersource gateway's authentication call through a JVM-wide proxy selector to a local
 * socket. The socket records the first request line and hangs up. The test expects authentication
 * to throw ERR_PAY_COMMUNICATION, and checks which host the call was aimed at and that the
 * payment's second reference was still set. The default selector is restored in finally, because
 * the setting affects every connection in the JVM.
 */
package es.caldevel.util.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;

/**
 * CYBERSOURCE through cybersource-rest-client-java: the gateway fixes the host (runEnvironment apitest.cybersource.com
 * or api.cybersource.com) and the SDK builds https:// URLs, so no stand-in can answer and the test stops at the call.
 * The JVM's proxy selector points the call at a local socket that records where it was going and hangs up.
 */
class CybersourceGlobalPaymentTest {

	@Test
	void setsUpPayerAuthenticationOnTheFixedTestHostAndReportsTheFailedCall() throws Exception {
		ProxySelector jvmProxies = ProxySelector.getDefault();
		// Port 0 takes any free port. Binding to loopback keeps the socket local, and 50 is the
		// connection backlog.
		try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Copy-on-write because the recorder thread adds while the test thread reads.
			List<String> calls = new CopyOnWriteArrayList<>();
			// Each accepted connection gives up its first line and is then closed by
			// try-with-resources. That hang-up makes the SDK's TLS tunnel fail. The catch also
			// absorbs the accept failure when the server socket closes.
			Thread recorder = new Thread(() -> {
				while (!proxy.isClosed()) {
					try (Socket call = proxy.accept()) {
						calls.add(new BufferedReader(new InputStreamReader(call.getInputStream())).readLine());
					} catch (Exception e) {
						// closed
					}
				}
			});
			// A daemon thread, so a blocked accept never keeps the JVM alive.
			recorder.setDaemon(true);
			recorder.start();
			// An HTTPS request through an HTTP proxy starts with a CONNECT line naming the target
			// host and port, which is what gets recorded.
			ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort())));

			FormaPagoEmpresa companyPaymentMethod = PaymentFixtures.companyPaymentMethod(FormaPago.CYBERSOURCE,
					"{numComercio:'caldevel_test',clave1:'08c94330-f618-42a3-b09d-e1e43be5efda',clave2:'yBJxy6LjM2TmcPGu+GaJrHtkke25fPpUX+UY6/L/1tE=',"
							+ "currencyCode:'USD',isTest:true}");
			PaymentMethodInterface gateway = PaymentMethodFactory.getPaymentMethod(FormaPago.CYBERSOURCE.getIdFormaPago());
			PagoVenta payment = PaymentFixtures.newPayment(gateway, companyPaymentMethod, "10.50");
			gateway.fetchPaymentPropertiesFromRequest(payment, PaymentFixtures.request("token", "7030000000012345", "cybersourceCardType", "001"));

			PaymentException failed = assertThrows(PaymentException.class,
					() -> gateway.authentication(companyPaymentMethod, payment, PaymentFixtures.buyer(), null, PaymentFixtures.sale("10.50")));
			assertSame(ErrorCode.ERR_PAY_COMMUNICATION, failed.getErrorCode());
			// isTest true is expected to pick the apitest host on port 443.
			assertEquals("CONNECT apitest.cybersource.com:443 HTTP/1.1", calls.get(0));
			// The reference is set during authentication even though the call failed.
			assertEquals("000001234n01", payment.getRefPagoTarjeta2());
		} finally {
			ProxySelector.setDefault(jvmProxies);
		}
	}
}
