/*
 * Calls the WebPay commerce-integration service to nullify an authorized card payment, with the
 * same per-merchant signed SOAP setup as the authorization client. With the no-argument
 * constructor the port stays null until cancelar builds it from the payment's merchant number. The
 * other constructor builds it at once. cancelar fills a nullification request and copies the
 * payment into a new PagoVenta. It then calls nullify and marks the copy ANULACION_OK, or
 * ANULACION_KO when anything inside its try block fails. cancelarTest sends a request built from
 * fixed values and prints the response to standard output.
 */
package es.caldevel.util.ClienteWebPay;

import com.transbank.webpay.wswebpay.service.NullificationInput;
import com.transbank.webpay.wswebpay.service.NullificationOutput;
import com.transbank.webpay.wswebpay.service.WSCommerceIntegrationService;
import com.transbank.webpay.wswebpay.service.WSCommerceIntegrationServiceImplService;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.InterceptorProvider;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;

public class ClientWebPayCancel 
{
	private static final String LOG_CLASS_NAME = "ClientWebPayCancel";	 

	/**
	 * Qualified name used to select the service from the WSDL at the configured nullification URL.
	 */
	private static final QName SERVICE_NAME = new QName("http://service.wswebpay.webpay.transbank.com/", "WSCommerceIntegrationServiceImplService");
	private WSCommerceIntegrationServiceImplService service;
	/**
	 * Null until estableceInterceptores runs; cancelar uses that to decide whether to build it.
	 */
	private WSCommerceIntegrationService port;
	
	/**
	 * Leaves service and port null; the first cancelar call builds them.
	 */
	public ClientWebPayCancel()
	{
	}

	public ClientWebPayCancel(FormaPagoEmpresa formaPagoEmpresa) throws MalformedURLException
	{
        // A null payment configuration becomes a null merchant number, which makes
        // estableceInterceptores throw MalformedURLException.
        estableceInterceptores(formaPagoEmpresa != null ? formaPagoEmpresa.getNumComercio() : null);
	}
	
	/**
	 * Each call creates a new service and port, replacing any earlier ones. Signing files come
	 * from <environmentDirectory>/<numComercio>/, as in the authorization client.
	 */
	private void estableceInterceptores(String numComercio) throws MalformedURLException 
	{
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "estableceInterceptores", "Enter to establish the interceptors.", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
		if (numComercio != null)
		{
			// The URL is read from configuration on each call, so an invalid value throws
			// MalformedURLException here.
			service = new WSCommerceIntegrationServiceImplService(new URL(ConfiguracionTicketing.getParametroConfig("webpay_url_ws_anulacion")), SERVICE_NAME);
	        String pathCompany = ConfiguracionTicketing.getInstance().getEnvironmentDirectory() + "/" + numComercio + "/"; 
	
	        Map<String, Object> outProps = new HashMap<String, Object>();
	        outProps.put("signaturePropFile", pathCompany + "signatureOut.properties");
	        outProps.put("user","webpay_client");
	        outProps.put("action","Signature");
	        outProps.put("passwordCallbackClass", "es.caldevel.util.ClienteWebPay.ClientKeystorePasswordCallback");   
	        outProps.put("signatureParts", "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");
	        
	        Map<String, Object> inProps = new HashMap<String, Object>();
	        inProps.put("signaturePropFile", pathCompany + "signatureIn.properties");
	        inProps.put("action","Signature");
	        inProps.put("passwordCallbackClass", "es.caldevel.util.ClienteWebPay.ClientKeystorePasswordCallback");
	        inProps.put("signatureParts", "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");
	                
	        port = service.getWSCommerceIntegrationServiceImplPort();
	        Client client = ClientProxy.getClient(port);
	        Endpoint cxfEndpoint = client.getEndpoint();
	        WSS4JInInterceptor wssIn = new WSS4JInInterceptor(inProps);
			((InterceptorProvider)cxfEndpoint).getInInterceptors().add(wssIn);
	    
	        WSS4JOutInterceptor wssOut = new WSS4JOutInterceptor(outProps);
	        ((InterceptorProvider)cxfEndpoint).getOutInterceptors().add(wssOut);
		}
		else
		{
			throw new MalformedURLException();
		}
	}
	
	public void cancelarTest() throws MalformedURLException
	{	
		// Rebuilds the port for a fixed merchant before sending the fixed request.
		estableceInterceptores("597020000541");
		NullificationInput input = new NullificationInput();
		input.setAuthorizationCode("6623");
		input.setAuthorizedAmount(BigDecimal.valueOf(8));
		input.setBuyOrder("000039788n02");
		input.setCommerceId(new Long("597020000541"));
		input.setNullifyAmount(BigDecimal.valueOf(1));
		NullificationOutput output = port.nullify(input);
		System.out.println(output.getAuthorizationCode());
		System.out.println(output.getToken());
		System.out.println(output.getAuthorizationDate());
		System.out.println(output.getBalance());
		System.out.println(output.getNullifiedAmount());
	}
	
	/**
	 * Returns null when pago is null. The request is filled before the try block, so a non-numeric
	 * merchant number or a null importe throws out of the method instead of producing a KO result.
	 */
	public PagoVenta cancelar(PagoVenta pago, BigDecimal importe)
	{
		PagoVenta resultado = null;
		if (pago != null)
		{
			resultado = new PagoVenta();
			NullificationInput input = new NullificationInput();
			input.setAuthorizationCode(pago.getAutorizacion());
			// The authorized amount comes from the argument, while the amount to nullify comes
			// from the payment itself.
			input.setAuthorizedAmount(importe);
			input.setBuyOrder(pago.getRefPagoTarjeta2());
			input.setCommerceId(Long.parseLong(pago.getNumComercio()));
			// The sign is dropped through a double; for example, an importe of -1 becomes 1.0.
			input.setNullifyAmount(BigDecimal.valueOf(Math.abs(pago.getImporte().doubleValue())));
			
			try 
			{
				// Built once from the first payment's merchant; later calls reuse that port
				// whatever their numComercio.
				if (port == null)
					estableceInterceptores(pago.getNumComercio());
				resultado.setCaducidadTarjeta(pago.getCaducidadTarjeta());
				resultado.setCapturaPIN(pago.getCapturaPIN());
				resultado.setIdEmpresa(pago.getIdEmpresa());
				resultado.setIdEmpresaFormaPago(pago.getIdEmpresaFormaPago());
				resultado.setIdEvento(pago.getIdEvento());
				resultado.setIdFideOperacion(pago.getIdFideOperacion());
				resultado.setIdFormaPago(pago.getIdFormaPago());
				resultado.setIdPromocion(pago.getIdPromocion());
				resultado.setIdRecinto(pago.getIdRecinto());
				resultado.setIdTipoPinPad(pago.getIdTipoPinPad());
				resultado.setIdUsuario(pago.getIdUsuario());
				resultado.setIdVenta(pago.getIdVenta());
				// Set to the argument for now; on success it is replaced by the amount the service
				// reports as nullified.
				resultado.setImporte(importe);
				resultado.setModificado(Boolean.TRUE);
				resultado.setNombreEvento(pago.getNombreEvento());
				resultado.setNombreRecinto(pago.getNombreRecinto());
				// The copy gets no sequence number.
				resultado.setnSeq(null);
				resultado.setNumComercio(pago.getNumComercio());
				resultado.setPais(pago.getPais());
				resultado.setRazonSocial(pago.getRazonSocial());
				resultado.setTitularTarjeta(pago.getTitularTarjeta());
				
				NullificationOutput output = port.nullify(input);
				resultado.setAutorizacion(output.getAuthorizationCode());
				// Converts the service's XML calendar date to a Joda DateTime through epoch
				// milliseconds.
				resultado.setFecha(new DateTime(output.getAuthorizationDate().toGregorianCalendar().getTimeInMillis()));
				resultado.setRefPagoTarjeta(output.getToken());

				resultado.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
				// "0" matches the success code that getResultadoTransaccion checks for.
				resultado.setRespuesta("0");
				resultado.setImporte(output.getNullifiedAmount());
				resultado.addExtra("Balance", String.valueOf(output.getBalance())); 
			}
			catch (Exception e) 
			{
				// Any exception is caught, including one from building the port before the fields
				// are copied. The result is still returned, with whatever fields were set and a KO
				// state.
				resultado.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cancelar", "Error canceling sale. " + pago.getIdVenta(), LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, e, null);
			}
		}
		return resultado;
	}

}
