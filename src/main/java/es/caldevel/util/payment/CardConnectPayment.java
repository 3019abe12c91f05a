/*
 * Card payments go through a REST client built from the company payment method's credentials, with
 * the gateway's single-letter response codes mapped onto payment statuses. Each instance keeps
 * state across calls: the card token and expiry come from fetchPaymentPropertiesFromRequest, the
 * currency and amount factor from setPaymentProperties, and the client from createNewPayment or
 * refund. So those calls must come before pay on the same instance. pay runs an authorization,
 * retried once if the gateway asks, and captures only on approval; refund sends a negated amount
 * against the stored retrieval reference. Most other overrides return their input, null or a
 * constant.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.payment.clients.CardConnectRestClient;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class CardConnectPayment extends PaymentMethodBase{
	
	private static final String LOG_CLASS_NAME = "CardConnectPayment";

	/**
	 * Key of the payment extra that records the amount factor used, written only after a
	 * successful capture.
	 */
	private static final String CURRENCY_FACTOR_PARAM = "currFactor";

	// Response parameters.
	private static final String RETREF = "retref";
	private static final String AUTHCODE = "authcode";
	/**
	 * Response field read as the status code by all three response handlers and compared against
	 * the codes below.
	 */
	private static final String RESPONSE_CODE = "respstat";

	// Possible responses to authentication and capture calls.
	private static final String RESPONSE_APPROVED = "A";
	/**
	 * Meaning depends on the call: it triggers one re-authorization, sets a capture to pending,
	 * and leaves a refund's status unchanged.
	 */
	private static final String RESPONSE_RETRY = "B";
	private static final String RESPONSE_DECLINED = "C";

	/**
	 * Stays null until initClient runs, which only createNewPayment and refund call; pay uses it
	 * without creating it.
	 */
	private CardConnectRestClient client;

	/**
	 * Set from the request parameters and sent as the account and expiry of the authorization;
	 * null when a parameter is absent.
	 */
	private String token;
	private String expiry;
	private String currency;
	/**
	 * Multiplier turning the decimal amount into whole minor units; with the default 100, 12.34
	 * becomes 1234, and longValue drops any remaining fraction, so 12.345 becomes 1234.
	 */
	private BigDecimal currencyFactor = BigDecimal.valueOf(100L);
	/**
	 * Raised by processAuthResponse on a retry code and read and cleared by authenticateCapture,
	 * so it never carries over between payments.
	 */
	private boolean retryPaymentAuthentication = false;
	
	@Override
	public boolean initialize() {
		return true;
	}
	@Override
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount,
			FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
	
		PagoVenta pv = super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
		// The client is built here because pay later uses it without building it.
		initClient(companyPaymentMethod);
		return pv;
	}
	
	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		token = request.getParameter("token");
		expiry = request.getParameter("expiry");
		return payment;
	}
	

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
		return payment;
	}
	
	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo)
			throws PaymentException {
		
		return payment;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {
		// Only the status changes here, with no gateway call; the real authorization happens
		// inside pay.
		payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		
		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta sale) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting " + LOG_CLASS_NAME + " payment", payment, null, null);
		
		PagoVenta authPayment = authenticateCapture(companyPaymentMethod, payment, buyer, browserInfo);
		
		// Capture runs only when the status after authorization equals authentication-finished; a
		// decline, or a second retry code, has already set PAYMENT_KO, so the payment comes back
		// uncaptured.
		if(authPayment != null && authPayment.getIdEstadoPago().equals(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago())){
			JSONObject request = buildCaptureRequest(authPayment, companyPaymentMethod);
			JSONObject response = client.captureTransaction(request);
			// processCaptureResponse updates authPayment in place, so the returned object carries
			// the final status.
			processCaptureResponse(response, authPayment);
		}
		return authPayment;
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
		final String LOG_METHOD_NAME = "refund";
		// The client is rebuilt below before use, so a refund does not depend on an earlier
		// createNewPayment on this instance.
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting " + LOG_CLASS_NAME + " refund", payment, null, null);
		// Init client with the company payment method data.
		initClient(companyPaymentMethod);
		// Build request with transaction and client data.
		JSONObject request = buildRefundRequest(companyPaymentMethod, payment);
		// Issue refund request to the bank.
		JSONObject response = client.refundTransaction(request);
		// Process receipt, update PagoVenta object.
		processRefundResponse(response, payment);
		// The status changes only for approved or declined codes; a null response or any other
		// code leaves it as it was.
		return payment;
	}

	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		return null;
	}

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		return null;
	}
	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		// A missing key leaves currency null, and it is sent that way in the authorization and
		// capture requests.
		currency = paymentProperties.get("currency");
		String currencyFactorString = paymentProperties.get("currencyFactor");
		// A missing or empty value keeps the current factor, 100 by default; a non-numeric string
		// makes the BigDecimal constructor throw NumberFormatException.
		if (currencyFactorString != null && currencyFactorString.length() > 0) {
			currencyFactor = new BigDecimal(currencyFactorString);
		}
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return payment;
	}

	/** 
	 * Inits the CCWS client with the company payment method data.
	 * @param companyPaymentMethod	CompanyPaymentMethod with the necessary data to connect with the merchant.
	 */
	private void initClient(FormaPagoEmpresa companyPaymentMethod) {
		// A new client replaces any earlier one each time, taking key one, user and password in
		// that order.
		this.client = new CardConnectRestClient(companyPaymentMethod.getClave1(), companyPaymentMethod.getUsuario(), companyPaymentMethod.getPassword());
	}
	
	private PagoVenta authenticateCapture(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException{
		final String LOG_METHOD_NAME = "authenticateCapture";
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting " + LOG_CLASS_NAME + " authentication", payment, null, null);
		// The log call runs before this check; a null payment returns null, and pay then skips the
		// capture.
		if(payment == null) return null;
		JSONObject request = buildAuthRequest(payment, companyPaymentMethod);
		JSONObject response = client.authorizeTransaction(request);
		PagoVenta authenticatedPayment = processAuthResponse(response, payment);
		// At most one retry, reusing the same request: codes B then A end authenticated, B then C
		// end KO through processAuthResponse, and B then B are forced to KO here.
		if(retryPaymentAuthentication) {
			retryPaymentAuthentication = false;
			response = client.authorizeTransaction(request);
			authenticatedPayment = processAuthResponse(response, authenticatedPayment);
			if(retryPaymentAuthentication) {
				retryPaymentAuthentication = false;
				authenticatedPayment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			}
		}
		
		return authenticatedPayment;
	}
	
	/**
	 * Builds the request object for an authorization call.
	 * @param payment					Payment with the transaction data needed to fill the request.
	 * @param companyPaymentMethod		Company payment with the account info necessary for the request.
	 * @return	Request object.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildAuthRequest(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) {
		// Same conversion as for capture, so both calls send equal amounts while the factor is
		// unchanged: 25.50 times 100 gives "2550".
		Long amountToPay = payment.getImporte().multiply(currencyFactor).longValue();		
		@SuppressWarnings("rawtypes")
		Map requestParams = new HashMap();	
		requestParams.put("merchid", companyPaymentMethod.getNumComercio());
		requestParams.put("account", token);
		requestParams.put("expiry", expiry);
		requestParams.put("amount", amountToPay.toString());
		requestParams.put("currency", currency);
		return new JSONObject(requestParams);
	}
	
	/**
	 * Builds the request object for a capture call.
	 * @param payment					Payment with the transaction data needed to fill the request.
	 * @param companyPaymentMethod		Company payment with the account info necessary for the request.
	 * @return	Request object.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildCaptureRequest(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) {
		Long amountToPay = payment.getImporte().multiply(currencyFactor).longValue();		
		@SuppressWarnings("rawtypes")
		Map requestParams = new HashMap();	
		requestParams.put("merchid", companyPaymentMethod.getNumComercio());
		requestParams.put("amount", amountToPay.toString());
		requestParams.put("currency", currency);
		// Retrieval reference and auth code were stored on the payment by processAuthResponse when
		// the authorization was approved.
		requestParams.put(RETREF, payment.getRefPagoTarjeta());
		requestParams.put(AUTHCODE, payment.getRefPagoTarjeta2());
		// Both values go through toString, so the payment's sale id and date must be set or a
		// NullPointerException is thrown.
		requestParams.put("invoiceid", payment.getIdVenta().toString());
		requestParams.put("orderdate", payment.getFecha().toString());
		return new JSONObject(requestParams);
	}

	
	/**
	 * Builds the request object for a refund call.
	 * @param payment					Payment with the transaction data needed to fill the request.
	 * @param companyPaymentMethod		Company payment with the account info necessary for the request.
	 * @return	Request object.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildRefundRequest(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) {
		// The long is negated after conversion, so 12.34 goes out as "-1234"; unlike the other
		// requests, no currency is sent.
		Long amountToRefund = -payment.getImporte().multiply(currencyFactor).longValue();		
		@SuppressWarnings("rawtypes")
		Map requestParams = new HashMap();	
		requestParams.put("merchid", companyPaymentMethod.getNumComercio());
		requestParams.put("amount", amountToRefund.toString());
		requestParams.put("retref", payment.getRefPagoTarjeta());
		return new JSONObject(requestParams);
	}
	
	/**
	 * Process an auth response, update payment and redo authorization if needed.
	 * @param response	Response from CCWS.
	 * @param payment	Payment object to be updated.
	 */
	private PagoVenta processAuthResponse(JSONObject response, PagoVenta payment) {
		final String LOG_METHOD_NAME = "processAuthResponse";
		if(response != null){
			// A response without the code field gives null here, and the equals call below then
			// throws NullPointerException.
			String responseCode = (String) response.get(RESPONSE_CODE);
			// The result of the authorization call is stored in the payment, as it is needed to complete the capture call.
			if (responseCode.equals(RESPONSE_APPROVED)) {
				payment.setRefPagoTarjeta((String) response.get(RETREF));
				payment.setRefPagoTarjeta2((String) response.get(AUTHCODE));
				payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
			}
			else {
				// Codes other than A, B and C fall through, leaving the payment's status as it
				// entered.
				if (responseCode.equals(RESPONSE_RETRY)) {
					logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "CardConnectPayment authorization required to retry", payment, null, null);
					retryPaymentAuthentication = true;
				}
				else if(responseCode.equals(RESPONSE_DECLINED)){
					logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "CardConnectPayment authorization was declined", payment, null, null);
					payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				}
			}
		}
		// The same instance is always returned, changed in place, so callers may use either
		// reference.
		return payment;
	}

	
	/**
	 * Process a capture response and updates the payment.
	 * @param response Response from CCWS.
	 * @param payment Payment object to be updated.
	 */
	private void processCaptureResponse(JSONObject response, PagoVenta payment) {
		final String LOG_METHOD_NAME = "processCaptureResponse";
		if(response != null){
			String responseCode = (String) response.get(RESPONSE_CODE);
			// Marked modified for any non-null response, before its code is checked.
			payment.setModificado(Boolean.TRUE);
			if (responseCode.equals(RESPONSE_APPROVED)) {
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "CardConnectPayment completed succesfully", payment, null, null);
				payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				// Storing the factor with the successful payment keeps a record of the units the
				// amount was sent in.
				payment.addExtra(CURRENCY_FACTOR_PARAM, currencyFactor.toString());
				return;
			}
			else if (responseCode.equals(RESPONSE_RETRY)) {
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "CardConnectPayment return pending status", payment, null, null);
				payment.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());
				return;
			}
			else if(responseCode.equals(RESPONSE_DECLINED)){	
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "CardConnectPayment rejected", payment, null, null);
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				return;
			}
		}
		// Reached only for a null response or an unrecognized code, and both end as PAYMENT_KO.
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "CardConnectPayment couldn't be completed", payment, null, null);
		payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
	}



	
	/**
	 * Process a response from the CardConnectRestClient.refundTransaction method.
	 * @param response An instance of JSONObject with the result of the transaction.
	 * @param payment A PagoVenta object to be updated.
	 */
	private static void processRefundResponse(JSONObject response, PagoVenta payment) {
		final String LOG_METHOD_NAME = "processRefundResponse";
		if(response != null){
			// A retry code or an unknown code leaves the status unchanged but still marks the
			// payment modified.
			String responseCode = (String) response.get(RESPONSE_CODE);
			payment.setModificado(Boolean.TRUE);
			if(responseCode.equals(RESPONSE_APPROVED)) {
				payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "CardConnect refund finsihed succesfully", payment, null, null);
			}
			else if(responseCode.equals(RESPONSE_DECLINED)) {
				payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "CardConnect refund failed", payment, null, null);
			}
		}
	}
	
	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		// Result parameters are never checked; the answer is always true.
		return Boolean.TRUE;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return null;
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return null;
	}
	
	@Override
	public boolean refundIsNotified() {
		// Refund and payment outcomes come straight from the synchronous calls, so neither waits
		// on a notification.
		return false;
	}
	
	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction,
			Comprador buyer, Evento event, Sesion session, HttpServletRequest request) {
		return null;
	}

	@Override
	public boolean hasToWaitForNotification() {
		return false;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Nothing is queried again; the payment comes back as given.
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
		return null;
	}
	
}
