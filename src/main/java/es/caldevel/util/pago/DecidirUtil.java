/*
 * Builds card payment records for a sale and calls the Decidir REST API over JSON to tokenize a
 * card, charge it and refund it. A charge takes two calls in order: solicitaToken posts the card
 * data to "tokens", then ejecutaPago sends the returned token id and bin to "payments" with the
 * reference built by crearNuevoPago. The base URL is read from the "decidir_url" setting on every
 * call. Token requests authenticate with the payment method's clave1, and payments and refunds
 * with clave2. Runtime exceptions from a request or its JSON parsing are logged and swallowed, so
 * callers must check for a null response or inspect the payment's state.
 */
package es.caldevel.util.pago;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.pago.decidir.CardHolderIdentification;
import es.caldevel.datos.pago.decidir.EjecucionPago;
import es.caldevel.datos.pago.decidir.RespuestaEjecucionPago;
import es.caldevel.datos.pago.decidir.RespuestaToken;
import es.caldevel.datos.pago.decidir.SolicitudToken;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Constantes;
import es.caldevel.util.Formatos;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.RestServiceClient;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;

public class DecidirUtil extends PagoBase implements PagoInterface {

	/**
	 * Label passed to every log entry written by this class.
	 */
	private static final String LOG_CLASS_NAME = "DecidirUtil";
	
	/**
	 * Value sent as payment_type in every charge request.
	 */
	private static final String PAYMENT_TYPE_SINGLE ="single";		
	
	/**
	 * Nothing to set up, because the URL and API keys are read fresh on each request.
	 */
	@Override	    
	public void inicializa() throws Exception {
	}
	
	@Override	    
	public PagoVenta crearNuevoPago(Integer idVenta, Integer nSeq,  BigDecimal importe, FormaPagoEmpresa formaPago, Integer idUsuario) {
		
		// Starts a new payment in INICIANDO_PAGO state, copying the merchant number, terminal and
		// ids from the company's payment method. The card reference and authorization start empty.
		PagoVenta pv = new PagoVenta();
		pv.setFecha(DateTime.now());
		pv.setImporte(importe);
		pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
		pv.setIdEmpresaFormaPago(formaPago.getIdEmpresaFormaPago());
		pv.setIdFormaPago(formaPago.getIdFormaPago());
		pv.setNumComercio(formaPago.getNumComercio());
	    pv.setTerminal(formaPago.getTerminal());
		pv.setRefPagoTarjeta(null);
		pv.setAutorizacion(null);
		pv.setIdUsuario(idUsuario);

		// El idVenta ocupa 9 caracteres en el identificador del pago, rellenado con ceros a la izquierda.
        String sIdVenta = "000000000"+idVenta.toString();
        // Keeps only the last nine characters, so idVenta 42 gives "000000042". An id longer than
        // nine digits loses its leading digits.
        sIdVenta = sIdVenta.substring(sIdVenta.length()-9);
						        
		// The reference is the padded sale id, the letter n, and nSeq formatted with
		// FORMATO_ENTERO_2. ejecutaPago sends it as site_transaction_id and also puts it in the
		// description.
		pv.setRefPagoTarjeta(sIdVenta + 'n' + Formatos.FORMATO_ENTERO_2.format(nSeq));
		pv.setIdVenta(idVenta);
		pv.setnSeq(nSeq);
		pv.setModificado(true);
		// fechaStr holds the ISO text of the same timestamp, and ejecutaPago puts it in the charge
		// description.
		pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));
		return pv;
	}
	
	/**
	 * Every request sends the given API key in the apikey header, plus a JSON content type and
	 * no-cache. A new array is built on each call.
	 */
	private static String[][] getEstandarHeader(String key) {
		String[][] header = { { "apikey", key }, { "Content-Type", "application/json" },
				{ "Cache-Control", "no-cache" } };
		return header;
	}

	/**
	 * Requests a token for fixed sample card and holder data. It uses the same key and error
	 * handling as solicitaToken, but logs no order context.
	 */
	public static RespuestaToken solicitaTokenTest(FormaPagoEmpresa empresaFormaPago) {
		CardHolderIdentification cardHolderIdentification = new CardHolderIdentification();
		cardHolderIdentification.setType("dni");
		cardHolderIdentification.setNumber("25123456");

		SolicitudToken solicitud = new SolicitudToken();
		solicitud.setCard_number("4507990000004905");
		solicitud.setCard_expiration_month("08");
		solicitud.setCard_expiration_year("20");
		solicitud.setSecurity_code("123");
		solicitud.setCard_holder_name("John Doe");
		solicitud.setCard_holder_identification(cardHolderIdentification);

		String strUrl = ConfiguracionTicketing.getParametroConfig("decidir_url") + "tokens";
		RestServiceClient.Type type = RestServiceClient.Type.POST;
		String[][] header = getEstandarHeader(empresaFormaPago.getClave1());
		String resultado = null;
		RespuestaToken respuesta = null;
		try {
			resultado = RestServiceClient.call(strUrl, type, header, solicitud);
			Gson gson = new Gson();
			respuesta = gson.fromJson(resultado, RespuestaToken.class);
		} catch (RuntimeException error) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "solicitaToken", "RuntimeException ", LogTicketing.ActivityLog.PAYMENT,
					null,null, null, error,null);
		}
		return respuesta;
	}

	/**
	 * Returns null without making a request when pago is null. Otherwise it returns the parsed
	 * token response, or null if the call or the parsing throws.
	 */
	public static RespuestaToken solicitaToken(PagoVenta pago, String cvv, String personalIdentification,FormaPagoEmpresa empresaFormaPago) {
		if (pago == null)
			return null;
		
		CardHolderIdentification cardHolderIdentification = null;
		
		// The holder identification is sent only when a non-empty document number is given, always
		// with type "dni". Otherwise the field stays null.
		if((personalIdentification!= null) && (personalIdentification.length()>0)) {
			cardHolderIdentification = new CardHolderIdentification();
			cardHolderIdentification.setType("dni");
			cardHolderIdentification.setNumber(personalIdentification);
		}
		
		// Expiry is expected as month/year: "7/2025" gives month 7 formatted with FORMATO_ENTERO_2
		// and year "25", while a two-digit year passes unchanged. This runs outside the try block,
		// so a value without a slash or with a non-numeric month throws to the caller.
		String mesCaducidad = pago.getCaducidadTarjeta().split("/")[0];
        mesCaducidad = Formatos.FORMATO_ENTERO_2.format(Integer.valueOf(mesCaducidad));
        String anoCaducidad = pago.getCaducidadTarjeta().split("/")[1];
        if(anoCaducidad.length()==4 ) {
            anoCaducidad = anoCaducidad.substring(2, anoCaducidad.length());
        }
		
		SolicitudToken solicitud = new SolicitudToken();
		solicitud.setCard_number(pago.getTarjeta());
		solicitud.setCard_expiration_month(mesCaducidad);
		solicitud.setCard_expiration_year(anoCaducidad);
		solicitud.setSecurity_code(cvv);
		solicitud.setCard_holder_name(pago.getTitularTarjeta());
		solicitud.setCard_holder_identification(cardHolderIdentification);

		String strUrl = ConfiguracionTicketing.getParametroConfig("decidir_url")  + "tokens";
		RestServiceClient.Type type = RestServiceClient.Type.POST;
		String[][] header = getEstandarHeader(empresaFormaPago.getClave1());

		String resultado = null;
		RespuestaToken respuesta = null;
		try {
			resultado = RestServiceClient.call(strUrl, type, header, solicitud);
			// The raw response is logged at debug level with the sale id before it is parsed.
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "solicitaToken", "resultado = " + resultado, LogTicketing.ActivityLog.PAYMENT, null, null, null,
					null, null, pago, null,
					Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
			Gson gson = new Gson();
			respuesta = gson.fromJson(resultado, RespuestaToken.class);
		} catch (RuntimeException error) {
			// The raw response is logged with the error, so a body that Gson cannot parse can
			// still be inspected.
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "solicitaToken", "RuntimeException ", LogTicketing.ActivityLog.PAYMENT, resultado,null,
					null, null, null, pago, error,
					Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		}
		return respuesta;
	}

	/**
	 * Second step of a charge, which needs the token response from solicitaToken for its id and
	 * bin. Returns null without making a request when the buyer or the payment is null.
	 */
	public static RespuestaEjecucionPago ejecutaPago(PagoVenta pago, Comprador comprador, RespuestaToken solicitudToken,FormaPagoEmpresa empresaFormaPago) {
		if (comprador == null || pago == null)
			return null;

		EjecucionPago ejecucionPago = new EjecucionPago();
		ejecucionPago.setSite_transaction_id(pago.getRefPagoTarjeta());
		ejecucionPago.setToken(solicitudToken.getId());
		// The payment method id comes from the card brand, and unsupported brands send -1.
		ejecucionPago.setPayment_method_id(getTipoTarjeta(pago.getTarjeta()));
		ejecucionPago.setBin(solicitudToken.getBin());
		// The amount is sent in cents, rounded, so an importe of 12.50 becomes 1250.
		ejecucionPago.setAmount((int) Math.round(pago.getImporte().doubleValue() * 100.0d));
		// Every charge is a single installment in ARS, with payment type single and an empty
		// sub_payments list.
		ejecucionPago.setCurrency("ARS");
		ejecucionPago.setInstallments(1);
		ejecucionPago.setDescription(pago.getNombreEvento() + " - " + pago.getFechaStr() + " - "
				+ pago.getRefPagoTarjeta());
		ejecucionPago.setPayment_type(PAYMENT_TYPE_SINGLE);
		ejecucionPago.setSub_payments(new Object[0]);
		ejecucionPago.setEmail(comprador.getEmail());

		String strUrl = ConfiguracionTicketing.getParametroConfig("decidir_url")  + "payments";
		RestServiceClient.Type type = RestServiceClient.Type.POST;
		// Charges authenticate with clave2, not with clave1, which is used for tokens.
		String[][] header = getEstandarHeader(empresaFormaPago.getClave2());
		String resultado = null;
		RespuestaEjecucionPago respuesta = null;
		try {
			resultado = RestServiceClient.call(strUrl, type, header, ejecucionPago);
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "ejecutaPago", "resultado = " + resultado, LogTicketing.ActivityLog.PAYMENT, null, null,
					null, comprador, null, pago, null,
					Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
			Gson gson = new Gson();
			respuesta = gson.fromJson(resultado, RespuestaEjecucionPago.class);
		} catch (RuntimeException error) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "ejecutaPago", "RuntimeException ", LogTicketing.ActivityLog.PAYMENT, null, null,
					null, comprador, null, pago, error,
					Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		}
		return respuesta;
	}
   
    /**
     * Refunds the charge whose Decidir id is held in refPagoTarjeta2, posting the amount in cents.
     * An approved answer sets the state to ANULACION_OK, and any other status sets ANULACION_KO.
     * The same pago object is returned, or null when given null.
     */
    public static PagoVenta devolucionPago(PagoVenta pago,FormaPagoEmpresa empresaFormaPago) {
        String resultado=null;

        if(pago!=null) {

            // Formar el url de petición y enviar la devolución del pago en curso 
            String strUrl = ConfiguracionTicketing.getParametroConfig("decidir_url") + "payments/" + pago.getRefPagoTarjeta2() + "/refunds";
            RestServiceClient.Type type = RestServiceClient.Type.POST;
            String[][] header = getEstandarHeader(empresaFormaPago.getClave2());
            try {
                // Uses the absolute value so that a negative importe still asks for a positive
                // refund: -12.50 becomes {"amount": 1250}.
                String peticion = "{\"amount\": "+(int)Math.round(Math.abs(pago.getImporte().doubleValue()*100.0d))+"}";
                resultado = RestServiceClient.call(strUrl, type, header, peticion);
                LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "devolucionPago", "petition= " + peticion, LogTicketing.ActivityLog.PAYMENT, null, null,
                        null, null, null, pago,null,
                        Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
                LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "devolucionPago", "resultado = " + resultado, LogTicketing.ActivityLog.PAYMENT, null, null,
                        null, null, null, pago,null,
                        Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
                Gson gson = new Gson();
                RespuestaEjecucionPago respuesta = gson.fromJson(resultado, RespuestaEjecucionPago.class);
                // Replaces the card reference with the refund id from the response, before the
                // status is checked.
                pago.setRefPagoTarjeta(String.valueOf(respuesta.getId()));
                if(respuesta.getStatus().equals("approved")) {
                    pago.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
                }
                 else {
                    pago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
                }
            }
            catch (RuntimeException error) {
                // A failure before the response is parsed leaves the payment's state untouched,
                // and the exception is only logged.
                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "devolucionPago", "RuntimeException ", LogTicketing.ActivityLog.PAYMENT, null, null,
                        null, null, null, pago, error,
                        Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
            }
        }
        return pago;
    }
    
    /*
     * Identifica la marca de la tarjeta por su número y devuelve el id de medio de pago de Decidir,
     * o -1 si no está soportada.
     */
    public static Integer getTipoTarjeta(String card) {
        // Has one named group per brand and is anchored, so the whole string must be digits with a
        // listed prefix and length; spaces or dashes give no match. Visa is 4 followed by 13 or 16
        // digits in total, Mastercard is 51 to 55 with 16 digits, and Amex is 34 or 37 with 15
        // digits.
        String regex =
            "^(?:(?<visa>4[0-9]{12}(?:[0-9]{3})?)|(?<mastercard>5[1-5][0-9]{14})|(?<discover>6(?:011|5[0-9]{2})[0-9]{12})|(?<amex>3[47][0-9]{13})|(?<diners>3(?:0[0-5]|[68][0-9])?[0-9]{11})|(?<jcb>(?:2131|1800|35[0-9]{3})[0-9]{11}))$";

        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(regex);
        if (card != null) {
            Matcher matcher = pattern.matcher(card);
            // Alternatives are tried left to right, so the first brand that matches wins. Discover
            // and JCB numbers are recognized but still get -1, as do null and non-matching input.
            if (matcher.matches()) {
                if (matcher.group("visa") != null) {
                    return 1; // Visa
                } else if (matcher.group("mastercard") != null) {
                    return 15; // Mastercard
                } else if (matcher.group("discover") != null) {
                    return -1; // Discover
                } else if (matcher.group("amex") != null) {
                    return 65; // American Express
                } else if (matcher.group("diners") != null) {
                    return 8; // Diners Club
                } else if (matcher.group("jcb") != null) {
                    return -1; // JCB
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }
}
