/*
 * Builds a signed SOAP client for the WebPay normal-transaction service and uses it for the three
 * steps of a card payment. The constructor reads the endpoint URL from configuration, creates the
 * service and calls estableceInterceptores. That method obtains the port and attaches WSS4J
 * interceptors, which sign each outgoing SOAP Body and verify the signature on each response,
 * using properties files from a folder per merchant. inicializaTransaccion sends the sale and
 * returns the token and redirect URL. getResultadoTransaccion and comunicarOK take a token, fetch
 * the result as a PagoVenta, and acknowledge it, all through the same port.
 */
package es.caldevel.util.ClienteWebPay;

import com.transbank.webpay.wswebpay.service.CardDetail;
import com.transbank.webpay.wswebpay.service.TransactionResultOutput;
import com.transbank.webpay.wswebpay.service.WSWebpayService;
import com.transbank.webpay.wswebpay.service.WSWebpayServiceImplService;
import com.transbank.webpay.wswebpay.service.WsInitTransactionInput;
import com.transbank.webpay.wswebpay.service.WsInitTransactionOutput;
import com.transbank.webpay.wswebpay.service.WsTransactionDetail;
import com.transbank.webpay.wswebpay.service.WsTransactionDetailOutput;
import com.transbank.webpay.wswebpay.service.WsTransactionType;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.pago.webpay.WebPaySalida;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.InterceptorProvider;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.logging.log4j.Level;

public class ClientWebPayAutorizacion {
	
	/**
	 * Class name passed to every LogTicketing call.
	 */
	private static final String LOG_CLASS_NAME = "ClientWebPayAutorizacion";		
	/**
	 * Qualified name used to select the service from the WSDL found at the configured URL.
	 */
	private static final QName SERVICE_NAME = new QName("http://service.wswebpay.webpay.transbank.com/", "WSWebpayServiceImplService");
	/**
	 * Static, so each construction overwrites it and all instances share the last value read.
	 */
	private static String urlWsWebPay;
	
	private WSWebpayServiceImplService service;
	/**
	 * Assigned only in estableceInterceptores; any instance whose constructor returns normally has
	 * it set.
	 */
	private WSWebpayService port;
	
	/**
	 * Throws MalformedURLException if the configured URL is invalid, and also when
	 * formaPagoEmpresa is null.
	 */
	public ClientWebPayAutorizacion(FormaPagoEmpresa formaPagoEmpresa) throws MalformedURLException {
		urlWsWebPay = ConfiguracionTicketing.getParametroConfig("webpay_url_ws_trans_normal");
        service = new WSWebpayServiceImplService(new URL(urlWsWebPay), SERVICE_NAME);
        estableceInterceptores(formaPagoEmpresa);		
	}	
	
	/**
	 * Both properties files are read from a folder named after the merchant number. For example,
	 * numComercio 123 gives <environmentDirectory>/123/signatureOut.properties for signing and
	 * signatureIn.properties for verifying.
	 */
	private void estableceInterceptores(FormaPagoEmpresa formaPagoEmpresa) throws MalformedURLException 
	{
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "estableceInterceptores", "Enter to establish the interceptors.", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
		if (formaPagoEmpresa != null)
		{
	        String pathCompany = ConfiguracionTicketing.getInstance().getEnvironmentDirectory() + "/" + formaPagoEmpresa.getNumComercio() + "/"; 
	
	        Map<String, Object> outProps = new HashMap<String, Object>();
	        outProps.put("signaturePropFile", pathCompany + "signatureOut.properties");
	        // For the Signature action WSS4J uses user as the keystore alias of the signing key;
	        // the key password comes from the callback class loaded by the name below.
	        outProps.put("user","webpay_client");
	        outProps.put("action","Signature");
	        outProps.put("passwordCallbackClass", "es.caldevel.util.ClienteWebPay.ClientKeystorePasswordCallback");   
	        // Only the SOAP Body element is signed and, on the way in, required to be signed.
	        outProps.put("signatureParts", "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");
	        
	        Map<String, Object> inProps = new HashMap<String, Object>();
	        inProps.put("signaturePropFile", pathCompany + "signatureIn.properties");
	        inProps.put("action","Signature");
	        inProps.put("passwordCallbackClass", "es.caldevel.util.ClienteWebPay.ClientKeystorePasswordCallback");
	        inProps.put("signatureParts", "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");
	                
	        // The interceptors are added to the endpoint behind this proxy, so they apply to every
	        // call made through port.
	        port = service.getWSWebpayServiceImplPort();
	        Client client = ClientProxy.getClient(port);
	        Endpoint cxfEndpoint = client.getEndpoint();
	        // Checks the signature on responses; a response that fails the check makes the service
	        // call throw instead of returning.
	        WSS4JInInterceptor wssIn = new WSS4JInInterceptor(inProps);
			((InterceptorProvider)cxfEndpoint).getInInterceptors().add(wssIn);
	    
	        WSS4JOutInterceptor wssOut = new WSS4JOutInterceptor(outProps);
	        ((InterceptorProvider)cxfEndpoint).getOutInterceptors().add(wssOut);
	        LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "estableceInterceptores", "Interceptors established", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
		}
		else
		{
			// A null payment configuration is reported as MalformedURLException, so no instance is
			// created without a port.
			throw new MalformedURLException();
		}
	}
	
	
	/**
	 * Returns null when pago is null; otherwise any failure of the service call propagates to the
	 * caller.
	 */
	public WebPaySalida inicializaTransaccion(PagoVenta pago, String idSession, String urlBase) throws Exception 
	{
		WebPaySalida respuesta = null;
		if(pago != null)
		{
			List<WsTransactionDetail> transactionDetails = new ArrayList<WsTransactionDetail>();
			WsTransactionDetail transactionDetail = new WsTransactionDetail();
			WsInitTransactionInput transactionInput = new WsInitTransactionInput();
			
			transactionInput.setSessionId(idSession);
			// The return URL carries the payment configuration id as a query parameter. For
			// example, base B, token path P and id 5 give B + P + "?idFormaPagoEmpresa=5".
			transactionInput.setReturnURL(urlBase + ConfiguracionTicketing.getParametroConfig("webpay_url_token") + "?idFormaPagoEmpresa=" + pago.getIdEmpresaFormaPago());
			transactionInput.setFinalURL(urlBase + ConfiguracionTicketing.getParametroConfig("webpay_url_vuelta"));
			transactionDetail.setAmount(pago.getImporte());
			transactionDetail.setCommerceCode(pago.getNumComercio());
			// getResultadoTransaccion later splits the buy order on 'n' to recover idVenta and
			// nSeq.
			transactionDetail.setBuyOrder(pago.getRefPagoTarjeta2());
			transactionDetails.add(transactionDetail);
			transactionInput.setWSTransactionType(WsTransactionType.TR_NORMAL_WS);
			// The detail must go into the input's own list, because that list is what
			// initTransaction sends.
			transactionInput.getTransactionDetails().add(transactionDetail);
			
			WsInitTransactionOutput transactionOutput = port.initTransaction(transactionInput);
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "inicializaTransaccion", "Method initTransaction", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "inicializaTransaccion", " Request., ReturnURL = " + urlBase + ConfiguracionTicketing.getParametroConfig("webpay_url_token") + ", FinalURL = " + urlBase + ConfiguracionTicketing.getParametroConfig("webpay_url_vuelta") + ", Amount = " + pago.getImporte() + ", CommerceCode = " + pago.getNumComercio() + ", BuyOrder = " +  pago.getRefPagoTarjeta2() + ", TransactionType = WsTransactionType.TR_NORMAL_WS ", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
			
			
			String url = transactionOutput.getUrl();
			String token = transactionOutput.getToken();
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "inicializaTransaccion", "Response. url = " + url + ", token = " + token, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
			
			// The token is the value the later result and acknowledge calls take.
			respuesta = new WebPaySalida(token, url);
		}
		
		return respuesta;
	}
	
	
	/**
	 * Returns null when the service returns no result. The returned PagoVenta is newly built from
	 * the response, not loaded from storage.
	 */
	public PagoVenta getResultadoTransaccion(String token) throws Exception 
	{
		PagoVenta pago = null;
		
		TransactionResultOutput transactionResultOutput = port.getTransactionResult(token);
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getResultadoTransaccion", "getting transaction result", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
        
        if (transactionResultOutput != null) 
        {
			String cardDetails = " CardDetail [";
			String details = " DetailOutput [";
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getResultadoTransaccion", "Request. token = " + token, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
			pago = new PagoVenta();
			pago.addExtra("AccountingDate", transactionResultOutput.getAccountingDate());
			String order = transactionResultOutput.getBuyOrder();
			if (order!= null)
			{
				// The buy order is built as <idVenta>n<nSeq>
				String[] vOrder = order.split(String.valueOf('n'));
				if (vOrder.length >= 2)
				{
					pago.setIdVenta(Integer.valueOf(vOrder[0]));
					pago.setnSeq(Integer.valueOf(vOrder[1]));
				}
			}
			
			CardDetail detail = transactionResultOutput.getCardDetail(); 
			// Without card data, both the card and expiry fields stay unset and the log shows the
			// bare " CardDetail [" prefix.
			if (detail != null) 
			{
				cardDetails += "CardExpirationDate = " + detail.getCardExpirationDate() + ", CardNumber = " + detail.getCardNumber() + "]";
				pago.setCaducidadTarjeta(detail.getCardExpirationDate());
				pago.setTarjeta(detail.getCardNumber());
			}
			
			List<WsTransactionDetailOutput> transactionsDetails = transactionResultOutput.getDetailOutput();
			// Each detail overwrites the same fields, so with several details the last one wins.
			// Its buy order also replaces the one parsed from the header. With no details,
			// respuesta stays null and the payment ends KO.
			for (WsTransactionDetailOutput transactionDetails : transactionsDetails)
			{
			    details += "AuthorizationCode =  " + transactionDetails.getAuthorizationCode() +
			    		   ", BuyOrder = " + transactionDetails.getBuyOrder() + 
			    		   ", CommerceCode = " + transactionDetails.getCommerceCode() + 
			    		   ", PaymentTypeCode = " + transactionDetails.getPaymentTypeCode() + 
			    		   ", ResponseCode = " + transactionDetails.getResponseCode() + 
			    		   ", SharesNumber = " + transactionDetails.getSharesNumber() + 
			    		   ", Amount = " + transactionDetails.getAmount() + 
			    		   ", SharesAmoun = " + transactionDetails.getSharesAmount() + "]";
			    pago.setImporte(transactionDetails.getAmount());
			    pago.setAutorizacion(transactionDetails.getAuthorizationCode());
			    order = transactionDetails.getBuyOrder();
				if (order!= null)
				{
					String[] vOrder = order.split(String.valueOf('n'));
					if (vOrder.length >= 2)
					{
						pago.setIdVenta(Integer.valueOf(vOrder[0]));
						pago.setnSeq(Integer.valueOf(vOrder[1])); 
					}
				}
				pago.setNumComercio(transactionDetails.getCommerceCode());
				pago.setTipoOperacion(transactionDetails.getPaymentTypeCode());
				// The numeric response code is turned into text so it can be compared with "0"
				// below.
				pago.setRespuesta(String.valueOf(transactionDetails.getResponseCode()));
				pago.addExtra("SharesAmount", String.valueOf(transactionDetails.getSharesAmount()));
				pago.addExtra("SharesNumber", String.valueOf(transactionDetails.getSharesNumber()));
			}
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getResultadoTransaccion", "Response. AccountingDate = " + transactionResultOutput.getAccountingDate() + ", BuyOrder = " + transactionResultOutput.getBuyOrder() + ", SessionId = " + transactionResultOutput.getSessionId() + ", UrlRedirection = " + transactionResultOutput.getUrlRedirection() + ", VCI = " + transactionResultOutput.getVCI() + ", " + cardDetails + ", " + details + ", TransactionDate= " + transactionResultOutput.getTransactionDate(), LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
			pago.addExtra("SessionId", transactionResultOutput.getSessionId());
			pago.addExtra("UrlRedireccion", transactionResultOutput.getUrlRedirection());
			pago.addExtra("VCI", transactionResultOutput.getVCI());
			
			// Starts as KO; only a response of "0" from the last detail turns it into OK. For
			// example, a code of -1 becomes "-1" and stays KO.
			pago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			if (pago.getRespuesta() != null && pago.getRespuesta().equals("0"))
				pago.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
        }
						
		return pago;
	}
	
	
	/**
	 * Sends the acknowledgement for the token; a service failure propagates as an exception.
	 */
	public void comunicarOK(String token) throws Exception 
	{
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "comunicarOK", "Acknowledge Transaction", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "comunicarOK", " Request. token = " + token, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
		port.acknowledgeTransaction(token);
	}
}
