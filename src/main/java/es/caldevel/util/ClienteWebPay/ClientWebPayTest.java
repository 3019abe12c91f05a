/*
 * Runs a manual check against the WSWebpay SOAP service. `main` builds the service stub with
 * WS-Security signing, then asks for the result of one fixed token and prints its buy order.
 * `ClienteWsWebPayTest` fills the shared static `service` and `port` fields, and the other service
 * calls go through `port`, so it has to run first or those calls fail with a NullPointerException.
 * `initTransaction` sends a fixed test sale and prints the URL and token it gets back. `webpay`
 * builds a CXF bus from wssec.xml, shuts it down and ends the JVM.
 */
package es.caldevel.util.ClienteWebPay;

import com.transbank.webpay.wswebpay.service.TransactionResultOutput;
import com.transbank.webpay.wswebpay.service.WSWebpayService;
import com.transbank.webpay.wswebpay.service.WSWebpayServiceImplService;
import com.transbank.webpay.wswebpay.service.WsInitTransactionInput;
import com.transbank.webpay.wswebpay.service.WsInitTransactionOutput;
import com.transbank.webpay.wswebpay.service.WsTransactionDetail;
import com.transbank.webpay.wswebpay.service.WsTransactionType;

import es.caldevel.util.LogTicketing;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.bus.spring.SpringBusFactory;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.logging.log4j.Level;

/**
 * Servicio WebPay para clientes.
 * 
 */
public final class ClientWebPayTest {

    /**
     * Must match the namespace and service name declared in the WSDL, or the generated service
     * class cannot locate the service.
     */
    private final static QName SERVICE_NAME = new QName("http://service.wswebpay.webpay.transbank.com/", "WSWebpayServiceImplService"); //$NON-NLS-1$ //$NON-NLS-2$

    private static String urlWsWebPay = "https://webpay3gint.transbank.cl/WSWebpayTransaction/cxf/WSWebpayService?wsdl";
    /**
     * Set by ClienteWsWebPayTest and then reused by the other methods; being static, one stub is
     * shared by the whole process.
     */
    private static WSWebpayServiceImplService service;
    private static WSWebpayService port;

    /**
     * Only static members, so instances are never created.
     */
    private ClientWebPayTest() {}

    /**
     * @param args
     * @throws Exception
     *             exc
     */
    public static void main(final String[] args) throws Exception {
        // Must run before getResult, which dereferences port.
        ClienteWsWebPayTest();
        getResult("e151b5072a9df70f02db0f08ad6e1dfbfc63e2f91ddd3b32aab1d0b69e5b77cd");
    }

    /*
     * Añade las claves para firmar el servicio.
     */
    public static void ClienteWsWebPayTest() throws MalformedURLException {

        // The JAX-WS service reads the WSDL from this URL when it is built, so a network or WSDL
        // error surfaces here.
        service = new WSWebpayServiceImplService(new URL(urlWsWebPay), SERVICE_NAME);

        Map<String, Object> outProps = new HashMap<String, Object>();
        // Outgoing requests get an XML signature over the SOAP Body only, made with the key alias
        // given in user from the keystore described by signatureOut.properties, with the password
        // supplied by the callback class.
        outProps.put("signaturePropFile", "signatureOut.properties");
        outProps.put("user", "webpay_client");
        outProps.put("action", "Signature");
        outProps.put("passwordCallbackClass", "es.caldevel.util.ClienteWebPay.ClientKeystorePasswordCallback");
        outProps.put("signatureParts", "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");
        Map<String, Object> inProps = new HashMap<String, Object>();
        // Incoming responses must carry a Body signature that verifies against the keystore in
        // signatureIn.properties, otherwise WSS4J rejects them.
        inProps.put("signaturePropFile", "signatureIn.properties");
        inProps.put("action", "Signature");
        inProps.put("passwordCallbackClass", "es.caldevel.util.ClienteWebPay.ClientKeystorePasswordCallback");
        inProps.put("signatureParts", "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");

        port = service.getWSWebpayServiceImplPort();

        // The interceptors are added to this port's own CXF endpoint, so signing applies only to
        // calls made through port.
        Client client = ClientProxy.getClient(port);
        Endpoint cxfEndpoint = client.getEndpoint();
        WSS4JInInterceptor wssIn = new WSS4JInInterceptor(inProps);
        cxfEndpoint.getInInterceptors().add(wssIn);

        WSS4JOutInterceptor wssOut = new WSS4JOutInterceptor(outProps);
        cxfEndpoint.getOutInterceptors().add(wssOut);

    }

    /*
     * apunta al servicio de WebPay y devuelve un token.
     */
    private static String initTransaction() {

        List<WsTransactionDetail> transactionDetails = new ArrayList<WsTransactionDetail>();
        WsTransactionDetail transactionDetail = new WsTransactionDetail();

        WsInitTransactionInput transactionInput = new WsInitTransactionInput();
        transactionInput.setSessionId("12312423");
        transactionInput.setReturnURL("http://203.0.113.10/webPayRecibetoken.do");
        transactionInput.setFinalURL("http://203.0.113.10/webPayVueltaPago.do");
        transactionDetail.setAmount(BigDecimal.valueOf(1000L));
        transactionDetail.setCommerceCode("597020000541");
        transactionDetail.setBuyOrder("123456789");
        transactionDetails.add(transactionDetail);
        transactionInput.setWSTransactionType(WsTransactionType.TR_NORMAL_WS);
        // The detail is added to the list the input object itself returns, which is what gets
        // sent.
        transactionInput.getTransactionDetails().add(transactionDetail);

        // Prints the URL, then the token; only the token is returned to the caller.
        WsInitTransactionOutput transactionOutput = port.initTransaction(transactionInput);
        String url = transactionOutput.getUrl();
        String token = transactionOutput.getToken();
        System.out.println(url);
        System.out.println(token);
        return token;
    }

    /*
     * obtiene el resultado del proceso de pago.
     */
    private static void getResult(String token) {
        TransactionResultOutput transactionResultOutput = port.getTransactionResult(token);
        // A null result prints nothing.
        if (transactionResultOutput != null) {
            System.out.println(transactionResultOutput.getBuyOrder());
        }
    }

    /**
     * crea un bus de CXF a partir de wssec.xml, lo cierra y termina el proceso.
     */
    private static void webpay() {
        try {
            SpringBusFactory bf = new SpringBusFactory();
            URL busFile = ClientWebPayTest.class.getResource("wssec.xml");
            // If wssec.xml is not found beside this class, getResource returns null and toString
            // throws NullPointerException, which the generic catch below logs.
            Bus bus = bf.createBus(busFile.toString());
            BusFactory.setDefaultBus(bus);

            bus.shutdown(true);
        } catch (UndeclaredThrowableException ex) {
            LogTicketing.log(Level.ERROR, "ClientWebPayTest", "webpay", "Error", LogTicketing.ActivityLog.GENERIC, null, null, null,
                    null, null, null, ex, null);

        } catch (Exception ex) {
            LogTicketing.log(Level.ERROR, "ClientWebPayTest", "webpay", "Error", LogTicketing.ActivityLog.GENERIC, null, null, null,
                    null, null, null, ex, null);

        } finally {
            // Runs on every path, so the JVM exits with status 0 even after a logged error.
            System.exit(0);
        }
    }

}
