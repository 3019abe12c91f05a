package es.caldevel.util.payment;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.caldevel.datos.ClaveValor;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.datos.payment.visanet.beams.VisaNetAntifraud;
import es.caldevel.datos.payment.visanet.beams.VisaNetMDDs;
import es.caldevel.datos.payment.visanet.beams.VisaNetOrder;
import es.caldevel.datos.payment.visanet.beams.VisaNetSessionTokenRequest;
import es.caldevel.datos.payment.visanet.requests.VisaNetPaymentAuthorizationRequest;
import es.caldevel.datos.payment.visanet.responses.VisaNetOperationResponse;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.RestServiceClient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.simple.JSONObject;

/**
 * Payment method that obtains a JWT from VisaNet, authorizes a tokenized card payment and voids it
 * for refunds. VisaNet notifications are not processed.
 */
public class VisaNetWebPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "VisaNetWebPayment";
	private static final String URL_PATH_AUTHENTICATION = "api.security/v1/security";
	private static final String URL_PATH_PAYMENT_AUTHORIZATION = "api.authorization/v3/authorization/ecommerce/";
	private static final String URL_PATH_CANCELLATION = "api.authorization/v3/void/ecommerce/";
	private static final String URL_PATH_TOKENIZATION_SESSION = "api.ecommerce/v2/ecommerce/token/session/";

	/**
	 * Status codes are compared as strings against the key of the ClaveValor returned by
	 * RestServiceClient.
	 */
	private static final String RESPONSE_STATUS_200 = "200";
	private static final String RESPONSE_STATUS_400 = "400";
	private static final String RESPONSE_STATUS_401 = "401";
	private static final String RESPONSE_STATUS_406 = "406";
	private static final String RESPONSE_STATUS_500 = "500";
	
	/**
	 * Per-instance state: token comes from fetchPaymentPropertiesFromRequest and currency from
	 * setPaymentProperties. Both are read by buildPaymentRequest, so the same instance must see
	 * those calls before pay(). Sharing one instance between buyers would mix their tokens.
	 */
	protected String token;
	protected String currency;

	/*
	 *  This method is called externally before the payment gateway is executed in order to gather
	 *  initial data and communicate with the payment service provider in order to initialize the
	 *  payment method. If everything goes ok, the session token returned by the payment service
	 *  provider is given back.
	 */
	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event, Sesion session, HttpServletRequest request) throws PaymentException {
			
		// Get the authorization token first
		// -- It will be used in every subsequent request to the payment service provider
		String authorizationToken = getVisanetAuthorizationToken(companyPaymentMethod);
		// Without an authorization token, the session token request cannot be made, so both
		// failures map to the same communication error.
		if (authorizationToken == null || authorizationToken.isEmpty()) {
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}
		
		// Get and prepare the relevant data for building the request
		String urlSessionToken = getSessionTokenForCardTokenizationEndpoint(companyPaymentMethod);
		Map<String, String> authHeaders = new HashMap<String, String>();
		authHeaders.put("Authorization", authorizationToken);
		authHeaders.put("Host", "apisandbox.vnforappstest.com");
		authHeaders.put("Content-Type", "application/json");
		
		// Get the transaction amount, which will be used in the next request.
		BigDecimal transactionAmount = PaymentMethodBase.getTransactionTotalAmount(transaction);
		
		// Now collect every essential and relevant data for the payment service provider
		VisaNetSessionTokenRequest sessionTokenRequest = new VisaNetSessionTokenRequest();

		// As we're starting, the amount will be set to the total amount from the transaction
		sessionTokenRequest.setAmount(transactionAmount.doubleValue());
		
		// Extra data to create the MDDs
		VisaNetMDDs mdds = getMDDs(buyer, event, session);
		
		// Prepare the antifraud object that will contain the MDD object
		VisaNetAntifraud antifraud = new VisaNetAntifraud();
		antifraud.setMerchantDefineData(mdds);
		
		// Set the antifraud object up
		sessionTokenRequest.setAntifraud(antifraud);
		
		// Gson leaves out null fields by default, so unset request properties are omitted from the
		// JSON rather than sent as null.
		String requestData = new Gson().toJson(sessionTokenRequest);
		
		// Create the proper rest request object...
		RestServiceClient client = new RestServiceClient();
		
		// ... and send it
		String sessionToken = client.call(urlSessionToken, RestServiceClient.Type.POST, requestData, authHeaders);
		
		// Check if the session token is empty, and if so, end the process with error
		if (sessionToken == null || sessionToken.isEmpty()) {
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}
		
		// Return the session token
		return sessionToken;
	}

	@Override
	public boolean initialize() {
		return true;
	}
	
	/**
	 * Creates the payment object in our system. Overriden from Super PaymentBase.
	 */
	@Override
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount, FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
		// Return the payment created by the super method
		return super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
	}

	/**
	 * For the web version of the VisaNet integration, the token parameter will be present in the request.
	 */
	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		// Get the token and save it to the object scope
		token = request.getParameter("token");
		
		// Only reads the token; the payment itself is returned unchanged.
		return payment;
	}

	/**
	 * Has no relevant functionality for this integration
	 */
	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
		return payment;
	}
	
	/**
	 * Has no relevant functionality for this integration, the payment is returned unchanged.
	 */
	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return payment;
	}

	/**
	 * Authenticates against VisaNet and stores the obtained authorization token in the payment extras,
	 * so that it can be used in the following requests.
	 */
	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {
		final String LOG_METHOD_NAME = "authentication";
		
		// With no payment, nothing is requested and null is returned instead of a payment.
		if (payment == null) {
			return null;
		}
		
		PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting VisaNet authentication", payment, null, null);
		
		// The raw response body is passed on. Whether it is a usable token is decided only by
		// whether it decodes as a JWT.
		String authResult = getVisanetAuthorizationToken(companyPaymentMethod);
		
		// Create response and log results
		return processAuthenticationResult(payment, authResult);
	}

	/**
	 * Executes the actual payment with the payment service provider, using the token received from the request
	 * and the authorization stored during the authentication step.
	 */
	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta sale) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";
		
		PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet initiating payment", payment, null, null);
		
		// Get and prepare the relevant data for building the request
		String urlPaymentAuthorization = new StringBuilder(getUrlBase(companyPaymentMethod)).append(URL_PATH_PAYMENT_AUTHORIZATION).append(companyPaymentMethod.getNumComercio()).toString();
		Map<String, String> authHeaders = new HashMap<String, String>();
		// This header is only present if authentication() stored it on this same payment earlier;
		// pay() does not authenticate by itself.
		authHeaders.put("Authorization", payment.getExtra("Authorization"));
		
		VisaNetPaymentAuthorizationRequest paymentRequest = buildPaymentRequest(payment);
		String paymentRequestJson = new Gson().toJson(paymentRequest);
		
		// Create the proper rest request object...
		RestServiceClient client = new RestServiceClient();
		
		// ... and send it
		ClaveValor paymentResult = client.call(urlPaymentAuthorization, RestServiceClient.Type.POST, authHeaders, paymentRequestJson);
		
		// Process the result
		processPaymentAuthorizationResult(payment, paymentResult);
		
		return payment;
	}

	/**
	 * Refund is implemented at a web level when the payment has been concluded. Every PP has it's own implementation.
	 */
	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
		final String LOG_METHOD_NAME = "refund";
		
		PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet initiating refund", payment, null, null);
		
		// First, we need to authenticate ourselves...
		authentication(companyPaymentMethod, payment, null, null, null);
		
		// Then we attempt to perform the operation
		
		// Get and prepare the relevant data for building the request
		String urlPaymentCancellation = new StringBuilder(getUrlBase(companyPaymentMethod)).append(URL_PATH_CANCELLATION).append(companyPaymentMethod.getNumComercio()).append("/").append(payment.getRefPagoTarjeta2()).toString();
		Map<String, String> authHeaders = new HashMap<String, String>();
		authHeaders.put("Authorization", payment.getExtra("Authorization"));
		
		// Create the proper rest request object...
		RestServiceClient client = new RestServiceClient();
		
		// ... and send it
		ClaveValor cancellationResult = client.call(urlPaymentCancellation, RestServiceClient.Type.PUT, authHeaders, "");
		
		// Process the result
		processPaymentCancellationResult(payment, cancellationResult);
		
		return payment;
	}

	/**
	 * No additional action data is provided for VisaNet.
	 */
	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		return null;
	}

	/**
	 * In the specific case of VisaNet, this parameter is not needed for the web version of the integration.
	 */
	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		// Callers receive null, not an empty object.
		return null;
	}

	/**
	 * Stores the currency to be used in the payment requests.
	 */
	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		if (paymentProperties != null) {
			// If the map is null, or has no "currency" key, the previous value is kept (or null is
			// set, respectively). Whatever is left here is sent as the order currency.
			currency = paymentProperties.get("currency");
		}
	}

	/**
	 * Checks if the response to the payment has been concluded correctly or not. 
	 * Not used for the VisaNet web integration.
	 */
	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		return null;
	}
		
	/**
	 * Checks if the payment has been confirmed after being executed, or not.
	 * Not used for the VisaNet web integration.
	 */
	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		// Returns null rather than the given payment.
		return null;
	}
	
	/**
	 * Checks if any notifications associated with this payment have been sent by the service provider.
	 * VisaNet notifications are not processed.
	 */
	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Returns null rather than the given payment.
		return null;
	}
	
	/* 
	 * Here is where the Authentication response will be processed. If the result can be decoded as a JWT,
	 * the authorization will be stored in the payment extras so that further requests to the
	 * payment service provider can use it.
	 * Also, the payment status will be updated in order to track the recent changes in the process.
	 */
	private static PagoVenta processAuthenticationResult(PagoVenta payment, String authResult) {
		final String LOG_METHOD_NAME = "processAuthorizationResult";
		
		try {
			// The result is accepted as long as it decodes as a JWT
			JWT.decode(authResult);
			PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet authorization successful", payment, null, null);
			payment.addExtra("Authorization", authResult);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		} catch (JWTDecodeException e) {
			// The token couldn't be decoded, the failure is logged
			Map<String, Object> logExtra = new HashMap<String, Object>();
			logExtra.put("Authorization failed result", authResult);
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet authorization failed", payment, e, logExtra);
		}
		return payment;
	}
	
	/**
	 * Returns null for a null payment. pay() would then serialize null as the request body.
	 */
	private VisaNetPaymentAuthorizationRequest buildPaymentRequest(PagoVenta payment) {
		if (payment == null) {
			return null;
		}
		
		VisaNetPaymentAuthorizationRequest paymentRequest = new VisaNetPaymentAuthorizationRequest();
		
		paymentRequest.setChannel("web");
		paymentRequest.setCaptureType("manual");
		paymentRequest.setCountable(true);
		
		VisaNetOrder orderDetails = new VisaNetOrder();
		orderDetails.setTokenId(token);
		// The sale id is sent as the purchase number. The success branch reads it back from the
		// response.
		orderDetails.setPurchaseNumber(payment.getIdVenta().toString());
		orderDetails.setAmount(payment.getImporte().doubleValue());
		orderDetails.setCurrency(currency);
		
		paymentRequest.setOrder(orderDetails);
		
		return paymentRequest;
	}
	
	/**
	 * Here is where the server response to the authorization request will be processed. The payment status will be updated accordingly, and further actions will be taken.
	 * We'll be looking mainly into the "action_code" content.
	 * 
	 * A relevant one for us will be the "000" code, which represents a successful transaction.
	 */
	private static void processPaymentAuthorizationResult(PagoVenta payment, ClaveValor paymentResult) throws PaymentException {
		final String LOG_METHOD_NAME = "processPaymentAuthorizationResult";

		// Get values from paymentResult
		String responseCode = paymentResult.getNombre();
		String responsePayload = paymentResult.getValor();
		
		if (responseCode == null) {
			PaymentMethodBase.logPaymentStep(Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 
					"Couldn't process VisaNet payment authorization response", 
					payment, 
					null, 
					null);
			
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		} else if (responseCode.contentEquals(RESPONSE_STATUS_200)) {
			// Process the payload as a valid VisaNetOperationResponse
			Gson gson = new Gson();
			VisaNetOperationResponse response = gson.fromJson(responsePayload, VisaNetOperationResponse.class);
			String paymentStatus = response.getDataMap().getACTION_CODE();
			
			// Only action code "000" counts as an authorized payment. Any other code inside an
			// HTTP 200 still ends the payment as KO through buildPaymentKOResponse.
			if (!paymentStatus.contentEquals("000")) {
				// Payment authorization was denied!
				buildPaymentKOResponse(response, payment);
			} else {
				// Payment authorization was successful!
				payment.setAutorizacion(response.getDataMap().getAUTHORIZATION_CODE());
				// The purchase number echoed back is the sale id sent in buildPaymentRequest. It
				// is stored both as the card reference and as the "transactionId" extra.
				payment.setRefPagoTarjeta(response.getOrder().getPurchaseNumber());
				
				// We'll keep the signature in this property, in case we have to perform a refund operation in the future
				String signature = response.getFulfillment().getSignature();
				// The signature is kept in refPagoTarjeta2 because refund builds the cancellation
				// URL from it. A successful cancellation later overwrites it with the cancellation
				// signature.
				payment.setRefPagoTarjeta2(signature);
				
				payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				payment.setModificado(Boolean.TRUE);
				
				payment.addExtra("transactionId", response.getOrder().getPurchaseNumber());
				payment.addExtra("transactionDate", response.getDataMap().getTRANSACTION_DATE());
				
				payment.setTarjeta(response.getDataMap().getCARD());
				payment.setVarianteTarjeta(response.getDataMap().getBRAND());
								
				PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet payment finished succesfully", payment, null, null);
			}
		} else if (responseCode.contentEquals(RESPONSE_STATUS_400) || responseCode.contentEquals(RESPONSE_STATUS_401) || responseCode.contentEquals(RESPONSE_STATUS_406)) {
			// Try to fetch relevant information for the triple 4 response
			VisaNetOperationResponse response = null;
			try {
				Gson gson = new Gson();
				response = gson.fromJson(paymentResult.getValor(), VisaNetOperationResponse.class);
			} catch (JsonSyntaxException e) {
				// A proper response payload couldn't be assemebled from the result, we will just show a malformed error
			}
			
			if (null != response && null != response.getData()) {
				buildPaymentKOResponse(response, payment);
			}

			// KO is set here whether or not decline details could be extracted. This also covers
			// bodies that parsed but carried no data.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			payment.setModificado(Boolean.TRUE);
			
			PaymentMethodBase.logPaymentStep(Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 
					"VisaNet payment operation was malformed.", 
					payment, 
					null, 
					LogTicketing.newMap("responseCode", responseCode, "responsePayload", responsePayload));
		} else if (responseCode.contentEquals(RESPONSE_STATUS_500)) {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			payment.setModificado(Boolean.TRUE);
			
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet payment operation was denied due to being unable to connect to VisaNet endpoint, code 500", payment, null, null);
		} else {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			payment.setModificado(Boolean.TRUE);
			
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet payment operation returned an unexpected response code", payment, null, LogTicketing.newMap("responseCode", responseCode, "responsePayload", responsePayload));
		}
	}
	
	private static void buildPaymentKOResponse(VisaNetOperationResponse response, PagoVenta payment) {
		final String LOG_METHOD_NAME = "buildPaymentKOResponse";

		Gson gson = new Gson();
		String jsonResponse = gson.toJson(response);
		
		PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet payment 400 error [" + jsonResponse + "]", payment, null, null);
		
		String paymentDeniedCode = response.getDataMap().getACTION_CODE();
		String paymentDeniedStatus = response.getDataMap().getSTATUS();
		String paymentDeniedReason = response.getDataMap().getACTION_DESCRIPTION();
		// A missing transaction id is stored as "-" so the decline record always has all four base
		// entries. The reason is added only when non-empty.
		String transactionId = (response.getDataMap().getTRANSACTION_ID() != null) ? response.getDataMap().getTRANSACTION_ID() : "-";
		
		List<ClaveValor> reasonOfDecline = new ArrayList<ClaveValor>();
		reasonOfDecline.add(new ClaveValor("paymentDeniedCode", paymentDeniedCode));
		reasonOfDecline.add(new ClaveValor("paymentDeniedStatus", paymentDeniedStatus));
		reasonOfDecline.add(new ClaveValor("transactionId", transactionId));
		reasonOfDecline.add(new ClaveValor("transactionDate", response.getDataMap().getTRANSACTION_DATE()));
		
		if (paymentDeniedReason != null && !paymentDeniedReason.isEmpty()) {
			reasonOfDecline.add(new ClaveValor("paymentDeniedReason", paymentDeniedReason));
		}
		
		// Decline details are appended to existing extras rather than replacing them, so the
		// Authorization extra and earlier entries are kept.
		if (payment.getExtra() == null) {
			payment.setExtra(reasonOfDecline);
		} else {
			payment.getExtra().addAll(reasonOfDecline);
		}
		
		Map<String, Object> logPaymentDeniedParams = LogTicketing.newMap("PAYMENT_DENIED_CODE", paymentDeniedCode, "PAYMENT_DENIED_STATUS", paymentDeniedStatus, "PAYMENT_DENIED_REASON", paymentDeniedReason);
		PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet payment was denied.", payment, null, logPaymentDeniedParams);
		// The status is set here too, so a denial inside an HTTP 200 also ends as KO without the
		// caller setting it.
		payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		payment.setModificado(Boolean.TRUE);
	}
	
	/**
	 * Here is where the server response to the payment cancellation request for a refund is processed. The payment status will be updated according to the response from VisaNet.
	 */
	private static void processPaymentCancellationResult(PagoVenta payment, ClaveValor cancellationResult) throws PaymentException {
		final String LOG_METHOD_NAME = "processPaymentCancellationResult";

		// Get values from paymentResult
		String responseCode = cancellationResult.getNombre();
		
		if (responseCode == null) {
			PaymentMethodBase.logPaymentStep(Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 
					"Couldn't process VisaNet payment authorization response", 
					payment, 
					null, 
					null);
			
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		} else if (responseCode.contentEquals(RESPONSE_STATUS_200)) {
			Gson gson = new Gson();
			VisaNetOperationResponse response = gson.fromJson(cancellationResult.getValor(), VisaNetOperationResponse.class);
			
			// For cancellations, success is an HTTP 200 whose action code is "400". Any other or
			// missing action code in a 200 is recorded as ANULACION_KO.
			if (response.getDataMap() != null && response.getDataMap().getACTION_CODE() != null && response.getDataMap().getACTION_CODE().contentEquals("400")) {
				// Payment cancellation was succesful on VisaNet's side
				// -- Here we specifically check if the response action code is equal to "400", which means complete cancellation...
				payment.setRefPagoTarjeta2(response.getFulfillment().getSignature());
				payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
				PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet refund finsihed succesfully", payment, null, null);
			} else {
				// Payment cancellation was denied
				payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
				
				PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet refund was denied by commerce", payment, null, null);
			}
		} else if (responseCode.contentEquals(RESPONSE_STATUS_400)) {
			// Payment cancellation was denied by the commerce
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet refund was denied by commerce", payment, null, null);
		} else if (responseCode.contentEquals(RESPONSE_STATUS_401) || responseCode.contentEquals(RESPONSE_STATUS_406)) {
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet refund operation was malformed", payment, null, null);
		} else if (responseCode.contentEquals(RESPONSE_STATUS_500)) {
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet refund operation was denied due to being unable to connect to VisaNet endpoint, code 500", payment, null, null);
		} else {
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "VisaNet refund operation returned an unexpected response code", payment, null, LogTicketing.newMap("responseCode", responseCode));
		}
	}
	
	private static String getVisanetAuthorizationToken(FormaPagoEmpresa companyPaymentMethod) {
		// Get some relevant data for the request, including the URL and the encoded credentials
		String urlAuthentication = getAuthorizationEndpoint(companyPaymentMethod);
		String userCredentials = getEncodedCredentials(companyPaymentMethod);
		
		Map<String, String> authHeaders = new HashMap<String, String>();
		authHeaders.put("Authorization", userCredentials);
		
		// Create the the proper rest request...
		RestServiceClient client = new RestServiceClient();
		
		// ... and attempt the authentication
		return client.call(urlAuthentication, RestServiceClient.Type.GET, "", authHeaders);
	}
	
    /**
     * Gets the URL of the VisaNet endpoint that provides the session token for card tokenization.
     * 
     * @param companyPaymentMethod
     * @return The URL of the endpoint, or null if no payment method is given
     */
    public static String getSessionTokenForCardTokenizationEndpoint(FormaPagoEmpresa companyPaymentMethod) {
    	if (companyPaymentMethod == null) {
    		return null;
    	}
    	
    	// Returns base + tokenization path + merchant number. A null payment method yields null,
    	// which is passed on as the URL.
    	return new StringBuilder(getUrlBase(companyPaymentMethod)).append(URL_PATH_TOKENIZATION_SESSION).append(companyPaymentMethod.getNumComercio()).toString();

    }
	
    private static String getUrlBase(FormaPagoEmpresa companyPaymentMethod) {
		String url;
		
		// The base URL is joined to the path constants with no separator added. The configured
		// value must therefore supply the trailing slash.
		if (companyPaymentMethod.getIsTest()) {
			url = ConfiguracionTicketing.getParametroConfig("visanet_payment_url_sandbox");
		} else {
			url = ConfiguracionTicketing.getParametroConfig("visanet_payment_url");
		}
    	
    	return url;
	}
    
    /**
     * Gets the credentials for the VisaNet webservice, encoded in Base 64, with the "Basic " prefix.
     * 
     * @param companyPaymentMethod
     * @return The encoded credentials, or null if no payment method is given
     */
    public static String getEncodedCredentials(FormaPagoEmpresa companyPaymentMethod) {
    	if (companyPaymentMethod == null) {
    		return null;
    	}
    	
    	// The credentials are "user:password", Base64-encoded after the platform default charset
    	// conversion, behind "Basic ". For example, user "u" and password "p" give "Basic dTpw".
    	String userCredentials = new StringBuilder(companyPaymentMethod.getUsuario()).append(":").append(companyPaymentMethod.getPassword()).toString();
    	return new StringBuilder("Basic ").append(Base64.getEncoder().encodeToString(userCredentials.getBytes())).toString();
    }
	
    
    /**
     * Gets the VisaNet API endpoint to obtain a token to authenticate the operations with. The current URL will change depending if the sandbox-mode is on or not.
     * 
     * @param companyPaymentMethod
     * @return The URL of the VisaNet API endpoint
     */
    public static String getAuthorizationEndpoint(FormaPagoEmpresa companyPaymentMethod) {    	
    	if (companyPaymentMethod == null) {
    		return null;
    	}
    	
    	return new StringBuilder(getUrlBase(companyPaymentMethod)).append(URL_PATH_AUTHENTICATION).toString();
    }
    
    /**
     * Gets a set of relevant metadata about a purchase that will be sent to the payment service provider.
     * Will be useful to create the VisaNet MDDs.
     * 
     * @param buyer
     * @param event
     * @param session
     * @return The metadata of the purchase so that it can be included in the order
     */
    public static VisaNetMDDs getMDDs(Comprador buyer, Evento event, Sesion session) {
    	VisaNetMDDs data = new VisaNetMDDs();
    	
    	// Hours to the event are whole days times 24, with the part-day dropped. A session 2 days
    	// and 5 hours ahead gives "48", and a session already past gives a negative value. Buyer
    	// and session must be non-null, since both are dereferenced without checks.
    	String daysToEvent = String.valueOf(Days.daysBetween(DateTime.now(), session.getFechaCelebracion()).getDays() * 24);
    	// Whole days since registration, truncated: a buyer registered 10 days and 23 hours ago
    	// gives "10".
    	String daysBuyerBeenRegistered = String.valueOf(Days.daysBetween(buyer.getFechaAlta().toDateTime(), DateTime.now()).getDays());
    	
    	// Buyer's email
    	data.setMDD4(buyer.getEmail());
    	
    	// Hours that there are until the event's date
		data.setMDD6(daysToEvent);
		
		// Always sent as 0
		data.setMDD21(0);
		
		// Buyer phone number
		data.setMDD31(buyer.getTelefono());

		// Buyer identification
		data.setMDD32(buyer.getNif());
		
		// Merchant status for the buyer
		data.setMDD75("Registrado");
		
		// Days since the buyer has been registered
		data.setMDD77(daysBuyerBeenRegistered);
		
		return data;
    }
    
    
    @Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// VisaNet doesn't process notifications
		return null;
	}
    
    
	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
		return null;
	}
    
    
	@Override
	public boolean refundIsNotified() {
		// VisaNet doesn't process notifications
		return false;
	}


	@Override
	public boolean hasToWaitForNotification() {
		// VisaNet doesn't process notification
		return false;
	}


	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// VisaNet doesn't process notification
		return payment;
	}
}
