/*
 * Yappy payment method for the ticketing payment framework; most lifecycle hooks return the
 * payment unchanged or a fixed value. pay validates the merchant against the Yappy service by
 * posting the merchant number and callback host, with the API key taken from the company's
 * Base64-encoded key. It stores the returned token and timestamp as payment extras and sets the
 * payment to redirected or KO. The final result arrives later through checkNotification, which
 * recomputes an HMAC-SHA256 over orderId, status and domain with the other part of that key and
 * maps the status to OK or KO. urlBase, set through setPaymentProperties, feeds the callback URL,
 * so it has to be set before pay runs.
 */
package es.caldevel.util.payment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.datos.payment.yappy.YappyResponse;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.RestServiceClient;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class YappyPayment extends PaymentMethodBase {

    private static final String LOG_CLASS_NAME = "YappyPayment";

    /**
     * Action name that getActionAditionalData returns only for payments in the REDIRECTED state.
     */
    private static final String REDIRECT_TO_MERCHANT_URL = "redirectYappyPayment";
    /**
     * Sent as the "version" header on the merchant validation request in pay.
     */
    private static final String YAPPY_PLUGIN_VERSION = "N1.0";
    private static final String TRANSACTION_TYPE = "VEN";
    private static final String PAYMENT_METHOD = "YAP";
    private static final String EMPTY_STRING = "";

    private static final Double NO_AMOUNT = 0d;

    private static final String PAYMENT_SUCCESS_CODE = "00";

    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

    /**
     * Compared with the "status" notification parameter in checkNotification; a status matching
     * none of these three leaves the payment state as it was.
     */
    private static final String PAYMENT_EXECUTED = "E";
    private static final String PAYMENT_EXPIRED = "R";
    private static final String PAYMENT_CANCELED = "C";

    private static final String HTTPS = "https://";

    /**
     * Base URL passed to buildCallbackUrl in pay; only the host part of the resulting URL is sent
     * to Yappy.
     */
    private String urlBase;

	/**
	 * No preparation step exists for this method, so callers get null here instead of prepared
	 * data.
	 */
	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event,
            Sesion session, HttpServletRequest request) throws PaymentException {
		return null;
	}

	@Override
	public boolean initialize() {
		return true;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(final PagoVenta payment, final HttpServletRequest request) {
		return payment;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
		return payment;
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, final JSONObject browserInfo)
	        throws PaymentException {
		return payment;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, final JSONObject browserInfo,
	        Venta order) throws PaymentException {
	    // A payment that pay already moved to REDIRECTED keeps that state; any other state is
	    // advanced to authentication-finished.
	    if (!payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago())) {
            payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
        }
		payment.setModificado(true);
		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order)
	        throws PaymentException {
		final String LOG_METHOD_NAME = "pay";

		PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Yappy payment ", payment, null, null);
		String domain = ConfiguracionTicketing.getParametroConfig("yappy_payment_url");
		// clave1 is Base64 text that decodes to at least two dot-separated parts: index 1 is the
		// API key sent in the header below, and index 0 is the HMAC key that createHash uses for
		// notifications.
		byte[] decoded = Base64.getDecoder().decode(companyPaymentMethod.getClave1());
		String secret = new String(decoded, StandardCharsets.UTF_8);
		String[] secrets = secret.split("\\.");
		RestServiceClient webRequest = new RestServiceClient();
		
		String urlDomain = PaymentMethodBase.buildCallbackUrl(companyPaymentMethod, null, urlBase, null);
		
		try {
			URI uriDomain = new URI(urlDomain);
			urlDomain = uriDomain.getHost(); 

		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-api-key", secrets[1]);
		headers.put("version", YAPPY_PLUGIN_VERSION);

		String postData = new StringBuilder("{\"merchantId\":\"").append(companyPaymentMethod.getNumComercio()).
				append("\",").append("\"urlDomain\":\"").append(HTTPS.concat(urlDomain)).append("\"}").toString();
		// Merchant validation endpoint, appended to the "yappy_payment_url" configuration value.
		String urlYappy = domain.concat("/validateapikeymerchand/");
		String response = webRequest.call(urlYappy, RestServiceClient.Type.POST, postData, headers);
		// A null or empty response skips parsing and marks the payment KO in the else branch.
		if (response != null && !response.isEmpty()) {
			String jwtMerchantToken;
			Long paymentDate = null;
			final Gson gson = new Gson();
			try {
				final YappyResponse yappyResponse = gson.fromJson(response, YappyResponse.class);
				// A missing or false success flag throws ERR_PAY_DENIED. Only JsonSyntaxException
				// is caught below, so this exception leaves pay before the payment reference is
				// set.
				if (yappyResponse == null || yappyResponse.getSuccess() == null || !yappyResponse.getSuccess()) {
					PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Yappy payment error: The object YappyResponse is null or has wrong parameters", payment, null,
							null);
					throw new PaymentException(ErrorCode.ERR_PAY_DENIED);
				} else {
					jwtMerchantToken = yappyResponse.getAccessToken();
					paymentDate = yappyResponse.getUnixTimestamp();
				}
				// A success response without a token still means KO. With a token the payment
				// becomes REDIRECTED, and the Unix timestamp is stored as the "paymentDate" extra.
				if (jwtMerchantToken == null || jwtMerchantToken.isEmpty()) {
					payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());					
				} else {
					payment.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
					payment.addExtra("paymentDate", paymentDate.toString());
				}
			} catch (final JsonSyntaxException ex) {
				PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Yappy payment error when it is calling JwtMerchantToken: Server error", payment, ex,
						null);
				jwtMerchantToken = EMPTY_STRING;
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			}
			// Written on every path through the non-empty response branch, with an empty string
			// after a parse failure.
			payment.addExtra("jwtMerchantToken", jwtMerchantToken);
		}else {
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Yappy payment error when it is calling JwtMerchantToken", payment, null,
					null);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}
		// The reference is built from the sale id and sequence number whatever the outcome, unless
		// an exception left the method earlier.
		payment.setRefPagoTarjeta(PaymentMethodBase.buildDefaultPaymentReference(payment.getIdVenta(), payment.getnSeq(), false));
		payment.setModificado(true);
		return payment;
	}
	
    @Override
    public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
        return payment;
    }

    @Override
	public String getActionAditionalData(final Integer paymentStatus) {
		// The payment page relies on this: REDIRECTED maps to the redirect action and every other
		// state to an empty string.
		if (paymentStatus.equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago())) {
		    return REDIRECT_TO_MERCHANT_URL;		    
		}
		return EMPTY_STRING;
	}

    @Override
    public JSONObject processBrowserInfo(final HttpServletRequest request, final PagoVenta payment) {
        return null;
    }

    @Override
    public void setPaymentProperties(final Map<String, String> paymentProperties) {
        // A null map is ignored. A map without "urlBase" sets the field to null.
        if (paymentProperties != null) {
            setUrlBase(paymentProperties.get("urlBase"));
        }
    }

    @Override
    public Boolean checkParameterResult(PagoVenta payment, final HttpServletRequest request) {
        return true;
    }

    @Override
    public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo)
            throws PaymentException {
        return payment;
    }

    @Override
    public PagoVenta checkNotification(final PagoVenta payment, final HttpServletRequest request, final Object incomingParams,
            FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
        final String LOG_METHOD_NAME = "checkNotification";
        PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Yappy payment notification ", payment, null, null);
		
        JSONObject responseParams = null;
        // Absent notification parameters are an error, not an empty notification.
        if (incomingParams == null) {
            PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Yappy notification for in store payment was malformed", payment, null, null);
            throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
        } else {
            // The incoming object must be a Map. Because this wrapper is never null, the check
            // below only fails for an empty map, which is logged and returns the payment
            // unchanged.
            responseParams = new JSONObject((Map<?,?>) incomingParams);
        }
        if (responseParams != null && !responseParams.isEmpty()) {
			String status = null;
			String hash = null;
			String orderId = null;
			String domain = null;
			// Missing keys give null, and verifyParams then rejects the notification.
			try {
				status = (String) responseParams.get("status");
				hash = (String) responseParams.get("hash");
				orderId = (String) responseParams.get("orderId");
				domain = (String) responseParams.get("domain");
			} catch (JsonSyntaxException e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Incoming Yappy Params: Couldn't cast from JSON to String ", LogTicketing.ActivityLog.PAYMENT, null, null, null,
						null, null, payment, e, LogTicketing.newMap("paymentId", payment.getIdVenta()));
			}
								
			// The still-encoded clave1 is passed; createHash decodes it and uses the part before
			// the first dot.
			boolean correctedParams = YappyPayment.verifyParams(orderId, status, domain, hash, 
					companyPaymentMethod.getClave1());
			// The received hash is stored on the payment before the check result is acted on.
			payment.addExtra("hash", hash);
			if (correctedParams) {
				// "R" and "C" both end as KO, "E" ends as OK. Any other verified status is only
				// marked modified.
				if (PAYMENT_EXPIRED.equals(status)) {
					LogTicketing.log(Level.WARN, LOG_CLASS_NAME, LOG_METHOD_NAME, "Five minutes passed and the customer did not confirm the payment ", LogTicketing.ActivityLog.PAYMENT, null,
							null, null, null, null, payment, null, LogTicketing.newMap("paymentId", payment.getIdVenta()));
					payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				} else if (PAYMENT_CANCELED.equals(status)) {
					LogTicketing.log(Level.WARN, LOG_CLASS_NAME, LOG_METHOD_NAME,
							"The customer started the process, but canceled the order in the Banco General app ", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
							LogTicketing.newMap("paymentId", payment.getIdVenta()));
					payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				} else if (PAYMENT_EXECUTED.equals(status)) {
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "The customer confirmed the payment and the purchase was completed ", LogTicketing.ActivityLog.PAYMENT, null,
							null, null, null, null, payment, null, LogTicketing.newMap("paymentId", payment.getIdVenta()));
					payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				}
				payment.setModificado(true);				
			} else {
				// A hash mismatch or failed hash computation is treated as a communication error
				// and thrown to the caller.
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error comparing credentiasl hash  ", LogTicketing.ActivityLog.PAYMENT, null,
						null, null, null, null, payment, null, LogTicketing.newMap("paymentId", payment.getIdVenta()));
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
			}		
        } else {
            LogTicketing.log(Level.WARN, LOG_CLASS_NAME, LOG_METHOD_NAME, "No incoming params received from the notification", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null,
                    payment, null, LogTicketing.newMap("paymentId", payment.getIdVenta()));            
        }  
        return payment;
    }

    @Override
    public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
            FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
        return payment;
    }

    @Override
    public boolean refundIsNotified() {
        // Refund results are not delivered by notification; checkRefundNotification returns the
        // payment unchanged.
        return false;
    }

    @Override
    public boolean hasToWaitForNotification() {
        // The payment is not final after pay; the framework waits for checkNotification to set OK
        // or KO.
        return true;
    }

    @Override
    public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
        return payment;
    }

    @Override
    public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
        // No refresh schedule; refreshPayment returns the payment unchanged.
        return null;
    }
    
    public static String generateURL(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, String baseUrlNotification, String urlKeyPublic) throws PaymentException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
    	throw new Error("Unresolved compilation problems: \n\tThe method encode(String, String) in the type URLEncoder is not applicable for the arguments (String, Charset)\n\tThe method encode(String, String) in the type URLEncoder is not applicable for the arguments (String, Charset)\n\tThe method encode(String, String) in the type URLEncoder is not applicable for the arguments (String, Charset)\n");
    }
    
    /**
     * Returns null when data or key is null or empty, so verifyParams then compares against null
     * and fails. The key is Base64-decoded and split on dots, and the bytes of the first part sign
     * the data. A 32-byte SHA-256 MAC becomes 64 lowercase hex characters.
     */
    private static String createHash(String data, String secretKey) throws NoSuchAlgorithmException, InvalidKeyException {
    	final String LOG_METHOD_NAME = "createHash";
    	PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting create yappy Hash ", null, null, null);
    	String hash = null;
    	if (data != null && !data.isEmpty() && secretKey!= null && !secretKey.isEmpty()) {
    		PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Trying to create hash ", null, null, null);
    		byte[] decodedKey = Base64.getDecoder().decode(secretKey);
    		String secret = new String(decodedKey);			
    		String[] secrets = secret.split("\\.");
    		byte[] keyBytes= secrets[0].getBytes();
    		final SecretKeySpec signingKey = new SecretKeySpec(keyBytes, HMAC_SHA256_ALGORITHM);
    		final Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
    		mac.init(signingKey);
    		final byte[] rawHmac = mac.doFinal(data.getBytes());
    		hash =  byteToString(rawHmac).toLowerCase();
    	}else {
    		PaymentMethodBase.logPaymentStep(Level.WARN, LOG_CLASS_NAME, LOG_METHOD_NAME, "Couldn´t create hash: One or several input data are null or empty ", null, null, null);
    	}    	
    	return hash;
    }
    
    /**
     * Two uppercase hex digits per byte. Negative bytes print as their unsigned value, so {0x0A,
     * -1} gives "0AFF".
     */
    private static String byteToString(byte[] buff) {
    	final String LOG_METHOD_NAME = "byteToString";
    	PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Start formatting byte to string ", null, null, null);
    	StringBuilder sbinary = new StringBuilder(buff.length * 2);
    	for (byte element : buff) { 
    	     sbinary.append(String.format("%02X", element));
    	}
    	return sbinary.toString() ;
    }

    /**
     * Joins the values in a fixed order with no separators. BigDecimal uses its toString, so a
     * total of 5.00 appears as "5.00", and null arguments appear as "null". The logged map leaves
     * out paymentDate, transactionType and both URLs.
     */
    public static String concatElements(BigDecimal total, String merchantId, String paymentDate, String paymentMethod, String transactionType,
					     String orderId, String successUrl, String failUrl,
					     String domain) {
    	final String LOG_METHOD_NAME = "concatElements";
    	PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Start concat elements ", null, null, LogTicketing.newMap(
				"total", total,
				"merchantId", merchantId,
				"paymentMethod", paymentMethod,
				"orderId", orderId,
				"domain", domain));
    	return total + merchantId + paymentDate +
				paymentMethod + transactionType +
				orderId + successUrl + failUrl + domain;
    }
    
    private static boolean verifyParams(String orderId, String status, String domain, 
    		String hash, String secretKey) {
    	final String LOG_METHOD_NAME = "verifyParams";
    	// Each of the four notification fields and the key must be present; otherwise the
    	// notification is rejected without hashing.
    	if (orderId == null || status == null || domain == null
    			|| hash == null || secretKey == null) {
    		PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Yappy Payment: One or several query params are null  ", null, null,
                    LogTicketing.newMap(
                            "orderId", orderId,
                            "status", status,
                            "domain", domain,
                            "hash", hash));
    		return false;
    	}
    	try {
    		// The signed message is orderId, status and domain joined directly. For example,
    		// orderId "A1", status "E" and domain "d" sign "A1Ed".
    		String hashResult = YappyPayment.createHash(new StringBuilder(orderId).append(status).
    				append(domain).toString(), secretKey);
    		  		
    		// The comparison is case-sensitive against the lowercase hex from createHash, so the
    		// same digest in uppercase does not match.
    		return hash.equals(hashResult);
           } catch (InvalidKeyException | NoSuchAlgorithmException e) {
        	   // A missing HMAC algorithm or an unusable key is logged and counts as a failed
        	   // verification, not as an exception.
        	   PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Yappy Payment: Error trying to generate the hash with the query params ", null, e,
                       LogTicketing.newMap("orderId", orderId,
                    		   			   "status", status, 
                    		   			   "domain", domain, 
                    		   			   "hash", hash));          
    		return false;
    	}
    }

	public String getUrlBase() {
		return urlBase;
	}

	/**
	 * Called by setPaymentProperties; pay reads the value when it builds the callback URL.
	 */
	public void setUrlBase(String urlBase) {
		this.urlBase = urlBase;
	}
  
}
