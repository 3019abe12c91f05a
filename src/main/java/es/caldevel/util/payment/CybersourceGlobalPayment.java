/*
 * Runs card payments through the Cybersource REST client, with 3-D Secure payer authentication
 * carried by a status stored on each PagoVenta. The flow runs as a chain of calls.
 * preparePaymentForInitialization issues a public key for card tokenization. authentication runs
 * the authentication setup. addAditionalData checks enrollment and either finishes authentication
 * or asks for a challenge. checkPaymentConfirmation validates a challenge result and then creates
 * a captured payment. Data moves between the steps only through the payment's extras map and its
 * card reference fields. The urlBase field is the only instance state, and every remote call
 * builds its own ApiClient from the company payment method's merchant settings.
 */
package es.caldevel.util.payment;

import Api.KeyGenerationApi;
import Api.PayerAuthenticationApi;
import Api.PaymentsApi;

import Invokers.ApiClient;
import Invokers.ApiException;

import Model.CheckPayerAuthEnrollmentRequest;
import Model.CreatePaymentRequest;
import Model.FlexV1KeysPost200Response;
import Model.GeneratePublicKeyRequest;
import Model.PayerAuthSetupRequest;
import Model.PtsV2PaymentsPost201Response;
import Model.Ptsv2paymentsClientReferenceInformation;
import Model.Ptsv2paymentsConsumerAuthenticationInformation;
import Model.Ptsv2paymentsOrderInformation;
import Model.Ptsv2paymentsOrderInformationAmountDetails;
import Model.Ptsv2paymentsOrderInformationBillTo;
import Model.Ptsv2paymentsPaymentInformation;
import Model.Ptsv2paymentsPaymentInformationCustomer;
import Model.Ptsv2paymentsProcessingInformation;
import Model.RiskV1AuthenticationResultsPost201Response;
import Model.RiskV1AuthenticationResultsPost201ResponseConsumerAuthenticationInformation;
import Model.RiskV1AuthenticationSetupsPost201Response;
import Model.RiskV1AuthenticationsPost201Response;
import Model.Riskv1authenticationresultsConsumerAuthenticationInformation;
import Model.Riskv1authenticationresultsOrderInformation;
import Model.Riskv1authenticationresultsOrderInformationAmountDetails;
import Model.Riskv1authenticationsBuyerInformation;
import Model.Riskv1authenticationsOrderInformation;
import Model.Riskv1authenticationsOrderInformationAmountDetails;
import Model.Riskv1authenticationsOrderInformationBillTo;
import Model.Riskv1authenticationsPaymentInformation;
import Model.Riskv1authenticationsetupsPaymentInformation;
import Model.Riskv1authenticationsetupsPaymentInformationCustomer;
import Model.Riskv1decisionsClientReferenceInformation;
import Model.Riskv1decisionsConsumerAuthenticationInformation;
import Model.ValidateRequest;

import com.cybersource.authsdk.core.ConfigException;
import com.cybersource.authsdk.core.MerchantConfig;
import com.google.gson.Gson;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.LogTicketing;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

/**
 * Each step reads the payment's current status to decide what to do and writes the next status for
 * the caller. The statuses run INICIANDO_PAGO, then PAYMENT_BUYER_IDENTIFYSHOPPER, then
 * PAYMENT_BUYER_CHALLENGESHOPPER or PAYMENT_BUYER_AUTHENTICATIONFINISHED, and end in PAYMENT_OK or
 * PAYMENT_KO.
 */
public class CybersourceGlobalPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "CybersourceGlobalPayment";

	/**
	 * Hosts passed as runEnvironment in the merchant properties; getMerchantProperties picks one
	 * with the company payment method's test flag.
	 */
	private static final String RUN_ENVIRONMENT_LIVE = "api.cybersource.com";
	private static final String RUN_ENVIRONMENT_TEST = "apitest.cybersource.com";
	/**
	 * Collection URLs stored on the payment as cardinal_collection_url after a completed setup,
	 * chosen by the same test flag as the API host.
	 */
	private static final String CARDINAL_URL_TEST = "https://centinelapistag.cardinalcommerce.com";
	private static final String CARDINAL_URL_LIVE = "https://centinelapi.cardinalcommerce.com";

	/**
	 * Status strings compared with equals against Cybersource responses, so a status that differs
	 * only in case or spacing falls into the failure branches.
	 */
	private static final String STATUS_AUTH_COMPLETED = "COMPLETED";
	private static final String STATUS_AUTHENTICATION_SUCCESSFUL = "AUTHENTICATION_SUCCESSFUL";
	private static final String STATUS_AUTHORIZED = "AUTHORIZED";
	private static final String STATUS_PENDING_AUTHENTICATION = "PENDING_AUTHENTICATION";

	/**
	 * Base URL for the 3-D Secure return address, filled by setPaymentProperties;
	 * checkPayerAuthEnrollmentPayment reads it, so properties must be set before addAditionalData
	 * runs.
	 */
	private String urlBase;

	@Override
	public boolean initialize() {
		return true;
	}

	/**
	 * Asks Cybersource for an RSA-OAEP-256 public key bound to this server's origin and returns
	 * the key's JWK as a JSON string for client-side card tokenization. Every failure, whether bad
	 * configuration, an API error, an empty result or anything unexpected, is logged and surfaces
	 * as ERR_PAY_COMMUNICATION.
	 */
	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event, Sesion session, HttpServletRequest request) throws PaymentException {

		final String LOG_METHOD_NAME = "preparePaymentForInitialization";

		GeneratePublicKeyRequest requestObj = new GeneratePublicKeyRequest();

		requestObj.encryptionType("RsaOaep256");

		String targetOrigin = new StringBuilder("https://").append(request.getServerName()).toString();

		requestObj.targetOrigin(targetOrigin);

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource target origin", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, transaction, null, null, LogTicketing.newMap("origin", targetOrigin));
		
		// Passed as the format argument to generatePublicKey, so the response is not wrapped in
		// any extra encoding.
		String format = "none";

		FlexV1KeysPost200Response result = null;

		try {

			// MerchantConfig is built from the same properties helper every other call uses, so
			// keys and environment always come from the company payment method.
			ApiClient apiClient = new ApiClient();

			Properties props = getMerchantProperties(companyPaymentMethod);

			apiClient.merchantConfig = new MerchantConfig(props);
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource generate public key. Request", LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Request: ").append(requestObj).toString(), null, null, null, transaction, null, null, LogTicketing.newMap("origin", targetOrigin));

			KeyGenerationApi apiInstance = new KeyGenerationApi(apiClient);
			result = apiInstance.generatePublicKey(format, requestObj);

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource generate public key. Result", LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Result: ").append(result).toString(), null, null, null, transaction, null, null, LogTicketing.newMap("origin", targetOrigin));

			// A response without a JWK is treated the same as a communication failure, because the
			// caller needs the key to tokenize the card.
			if (result == null || result.getJwk() == null) {
				
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to genete public key for Cybersource requests", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, transaction, null, null, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
			}

			// convert the result to json string
			Gson gson = new Gson();

			// Only the JWK is serialized; the rest of the response is not returned.
			return gson.toJson(result.getJwk());

		} catch (ConfigException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create transaction", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, transaction, null, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		} catch (ApiException e) {

			// Code, message, headers and body of the HTTP error are logged as a separate map so
			// the gateway's own error text is kept.
			Map<String, Object> exceptionMap = LogTicketing.newMap("code", e.getCode() + "", "message", e.getMessage(),  "responseHeaders", e.getResponseHeaders() , "responseBody", e.getResponseBody());
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create transaction", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, transaction, null, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource API Exception", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, transaction, null, e, exceptionMap);

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
			
		} catch (Exception e) {
			
			Gson gson = new Gson();
			String exceptionJson = gson.toJson(e);
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create transaction", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, transaction, null, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod,"exception", exceptionJson));
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

	}
 

	/**
	 * Copies browser-posted values into payment extras, choosing which fields to read by the
	 * current status. In INICIANDO_PAGO it keeps the card token and key id. In
	 * PAYMENT_BUYER_IDENTIFYSHOPPER it keeps the device data collection results. Any other status
	 * leaves the payment untouched.
	 */
	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {

		if (payment.getIdEstadoPago().equals(EstadoPago.INICIANDO_PAGO.getIdEstadoPago())) {
			
			// The token stored as cardToken is later sent as the customer id in setup, enrollment
			// and payment requests.
			String cardToken = request.getParameter("token");
			String cardType = request.getParameter("cybersourceCardType");
			String tokenizationKeyId = request.getParameter("cybersourceKeyId");

			payment.addExtra("cardToken", cardToken);
			payment.addExtra("cardType", cardType);
			payment.addExtra("tokenizationKeyId", tokenizationKeyId);

		} else if (payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_BUYER_IDENTIFYSHOPPER.getIdEstadoPago())) {

			
			// cardinalSessionId becomes the referenceId of the enrollment check, linking it to the
			// device data collection done after setup.
			String messageType = request.getParameter("cardinalMessageType");
			String sessionId = request.getParameter("cardinalSessionId");
			String status = request.getParameter("cardinalStatus");

			payment.addExtra("cardinalMessageType", messageType);
			payment.addExtra("cardinalSessionId", sessionId);
			payment.addExtra("cardinalStatus", status);
		}

		return payment;

	}
	
	/**
	 * Fetches from the response the information that was giver by the purchaser
	 * @param payment
	 * @param companyPaymentMethod
	 * @param request
	 * @return
	 */
	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
		
		// Only a payment waiting on a challenge reads the TransactionId parameter; it replaces
		// authenticationTransactionId so validateAuthenticationResult sends the challenge's own
		// id.
		if (payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago())) {
			
			String transactionId = request.getParameter("TransactionId");
			payment.addExtra("authenticationTransactionId", transactionId);
		}
		
		return payment;
	}

	/**
	 * Runs the enrollment check for a payment that has finished device data collection and maps
	 * the result onto the payment's status and extras. Transport failures become PaymentException.
	 * A null response leaves the payment as it was.
	 */
	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador inputBuyer, JSONObject browserInfo) throws PaymentException {

		final String LOG_METHOD_NAME = "addAditionalData";

		// The pre-processed copy of the buyer fills the bill-to address and mobile phone of the
		// enrollment request.
		Comprador buyer = preProcessBuyerData(inputBuyer);

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Checking payer enrollment for Cybersource payment", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);

		RiskV1AuthenticationsPost201Response authResponse = checkPayerAuthEnrollmentPayment(companyPaymentMethod, payment, buyer);

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Checking payer enrollment. Response", LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Response: ").append(authResponse).toString(), null, null, null, null, payment, null, null);

		// This call changes the payment's status, so the caller's next action depends on what it
		// sets. AUTHENTICATIONFINISHED means pay without a challenge, CHALLENGESHOPPER means show
		// the step-up page, and PAYMENT_KO means stop.
		processAuthorizationResponse(authResponse, payment);

		return payment;
	}

	
	/**
	 * Runs the authentication setup only for a new payment, one with no status or with
	 * INICIANDO_PAGO. A payment already past that point is returned unchanged, so calling this
	 * again does not repeat setup.
	 */
	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {

		final String LOG_METHOD_NAME = "authentication";

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Attempting Cybersource authentication", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
		
		// intValue is compared rather than the Integer objects, so the check does not depend on
		// Integer identity; the null test comes first so a new payment counts as starting.
		if (payment.getIdEstadoPago() == null || payment.getIdEstadoPago().intValue() == EstadoPago.INICIANDO_PAGO.getIdEstadoPago().intValue()) {
		
			RiskV1AuthenticationSetupsPost201Response authSetupResponse = setupPayerAuthentication(companyPaymentMethod, payment);
	
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Setup Payer Authentication. Response", LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Response: ").append(authSetupResponse).toString(), null, null, null, null, payment, null, null);
	
			processAuthSetupResponse(authSetupResponse, payment, companyPaymentMethod);
		}

		return payment;

	}

	
	/**
	 * Creates a captured payment straight away without looking at the status. It uses whatever
	 * authentication data the extras already hold and sets PAYMENT_OK or PAYMENT_KO from the
	 * response.
	 */
	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {

		final String LOG_METHOD_NAME = "pay";

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Processing Cybersource payment", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
	
		PtsV2PaymentsPost201Response paymentResponse = createTransaction(payment, companyPaymentMethod, buyer);

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Create Transaction. Response", LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Response: ").append(paymentResponse).toString(), null, null, null, null, payment, null, null);
	
		processCreateTransactionResult(paymentResponse, payment);

		return payment;
	}

	
	/**
	 * Builds and sends the authentication setup request. This is also where the payment's internal
	 * reference is fixed, and the later enrollment, validation and payment requests reuse it as
	 * their client reference code.
	 */
	private static RiskV1AuthenticationSetupsPost201Response setupPayerAuthentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {

		final String LOG_METHOD_NAME = "setupPayerAuthentication";

		PayerAuthSetupRequest requestObj = new PayerAuthSetupRequest();

		Riskv1decisionsClientReferenceInformation clientReferenceInformation = new Riskv1decisionsClientReferenceInformation();

		// The reference is stored in refPagoTarjeta2 before the call is sent, so it is kept even
		// when the setup call then fails.
		String paymentInternalReference = PaymentMethodBase.buildDefaultPaymentReference(payment.getIdVenta(), payment.getnSeq(), false);
		clientReferenceInformation.code(paymentInternalReference);
		payment.setRefPagoTarjeta2(paymentInternalReference);

		requestObj.clientReferenceInformation(clientReferenceInformation);

		Riskv1authenticationsetupsPaymentInformation paymentInformation = new Riskv1authenticationsetupsPaymentInformation();

		Riskv1authenticationsetupsPaymentInformationCustomer customerInformation = new Riskv1authenticationsetupsPaymentInformationCustomer();

		// The card token captured by fetchPaymentPropertiesFromRequest identifies the card; if it
		// was never captured, the extra read here is whatever getExtra gives for a missing key.
		customerInformation.customerId(payment.getExtra("cardToken"));

		paymentInformation.customer(customerInformation);

		requestObj.paymentInformation(paymentInformation);

		try {

			ApiClient apiClient = new ApiClient();


			Properties props = getMerchantProperties(companyPaymentMethod);

			apiClient.merchantConfig = new MerchantConfig(props);
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Sending payer authentication setup request to Cybersource", LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Request: ").append(requestObj).toString(), null, null, null, null, payment, null, null);

			PayerAuthenticationApi apiInstance = new PayerAuthenticationApi(apiClient);

			// Any exception from building the client or from the call is logged and rethrown as
			// ERR_PAY_COMMUNICATION, with the cause dropped.
			return apiInstance.payerAuthSetup(requestObj);

		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to complete Cybersource authentication setup", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}
	}

	
	/**
	 * Checks the setup response and stores what the browser needs for device data collection:
	 * reference id, access token, collection URL and the environment's collection host. It then
	 * moves the payment to PAYMENT_BUYER_IDENTIFYSHOPPER. A null response leaves the payment
	 * unchanged.
	 */
	private static PagoVenta processAuthSetupResponse(RiskV1AuthenticationSetupsPost201Response authSetupResponse, PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {

		final String LOG_METHOD_NAME = "processCreateTransactionResult";

		if (authSetupResponse != null) {
	
			payment.addExtra("authSetupStatus", authSetupResponse.getStatus());
			
			// The setup status is stored in authSetupStatus before this test, so a failed setup
			// still records what Cybersource answered.
			if (!STATUS_AUTH_COMPLETED.equals(authSetupResponse.getStatus())){

				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to complete Cybersource authentication setup", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
			}

			// A COMPLETED response is expected to carry consumer authentication information; each
			// of the three values is read from it in turn.
			String referenceId = authSetupResponse.getConsumerAuthenticationInformation().getReferenceId();
			String accessToken = authSetupResponse.getConsumerAuthenticationInformation().getAccessToken();
			String deviceDataCollectionUrl = authSetupResponse.getConsumerAuthenticationInformation().getDeviceDataCollectionUrl();

			payment.addExtra("referenceId", referenceId);
			payment.addExtra("accessToken", accessToken);
			payment.addExtra("deviceDataCollectionUrl", deviceDataCollectionUrl);

			if (companyPaymentMethod.getIsTest()) {
				payment.addExtra("cardinal_collection_url", CARDINAL_URL_TEST);
				
			} else {
				payment.addExtra("cardinal_collection_url", CARDINAL_URL_LIVE);
			}

			// Marking the payment modified tells the caller it must be saved with its new extras
			// and status.
			payment.setModificado(true);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_IDENTIFYSHOPPER.getIdEstadoPago());
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource authentication setup completed successfully", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
		}

		return payment;
	}
	
	
	/**
	 * Builds the enrollment check from the payment amount, the company currency, the buyer's
	 * billing data, the card token and the device-collection session id, then sends it. The
	 * instance method is needed because the return URL depends on the urlBase field.
	 */
	private RiskV1AuthenticationsPost201Response checkPayerAuthEnrollmentPayment(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer) throws PaymentException {

		final String LOG_METHOD_NAME = "checkPayerAuthEnrollmentPayment";

		CheckPayerAuthEnrollmentRequest requestObj = new CheckPayerAuthEnrollmentRequest();

		Riskv1decisionsClientReferenceInformation clientReferenceInformation = new Riskv1decisionsClientReferenceInformation();
		// refPagoTarjeta2 was set during setup, so this request carries the same client reference
		// code.
		clientReferenceInformation.code(payment.getRefPagoTarjeta2());
		requestObj.clientReferenceInformation(clientReferenceInformation);

		Riskv1authenticationsOrderInformation orderInformation = new Riskv1authenticationsOrderInformation();

		Riskv1authenticationsOrderInformationAmountDetails orderInformationAmountDetails = new Riskv1authenticationsOrderInformationAmountDetails();
		// The amount is sent as the toString form of getImporte, so its decimal places are
		// whatever that value prints.
		String totalAmount = payment.getImporte().toString();
		orderInformationAmountDetails.totalAmount(totalAmount);
		orderInformationAmountDetails.currency(companyPaymentMethod.getCurrencyCode());
		orderInformation.amountDetails(orderInformationAmountDetails);

		Riskv1authenticationsOrderInformationBillTo orderInformationBillTo = new Riskv1authenticationsOrderInformationBillTo();
		orderInformationBillTo.firstName(buyer.getNombre());
		orderInformationBillTo.lastName(buyer.getApellidos());
		orderInformationBillTo.address1(buyer.getDireccion());
		orderInformationBillTo.locality(buyer.getPoblacion());

		// The district is cut to at most 20 characters. A 25-character district is sent as its
		// first 20, while a 20-character one is kept whole, since substring(0, 20) returns it
		// unchanged.
		String administrativeArea = (buyer.getDistrito() != null && buyer.getDistrito().length() >= 20) ? buyer.getDistrito().substring(0, 20) : buyer.getDistrito();
		orderInformationBillTo.administrativeArea(administrativeArea);

		orderInformationBillTo.postalCode(buyer.getCp());
		orderInformationBillTo.country(buyer.getPais());
		orderInformationBillTo.email(buyer.getEmail());
		orderInformationBillTo.phoneNumber(buyer.getTelefono());

		orderInformation.billTo(orderInformationBillTo);

		requestObj.orderInformation(orderInformation);

		Riskv1authenticationsPaymentInformation paymentInformation = new Riskv1authenticationsPaymentInformation();

		Ptsv2paymentsPaymentInformationCustomer customerInformation = new Ptsv2paymentsPaymentInformationCustomer();
		customerInformation.customerId(payment.getExtra("cardToken"));

		paymentInformation.customer(customerInformation);

		requestObj.paymentInformation(paymentInformation);

		Riskv1authenticationsBuyerInformation buyerInformation = new Riskv1authenticationsBuyerInformation();

		// The phone is sent as the mobile number only when it parses as an int. A value with a
		// plus sign, spaces or more than ten digits, such as 34600000000 (above
		// Integer.MAX_VALUE), throws NumberFormatException and is sent as null.
		if (buyer.getTelefono() != null) {
			try {
				buyerInformation.mobilePhone(Integer.valueOf(buyer.getTelefono()));
			} catch (NumberFormatException e) {
				buyerInformation.mobilePhone(null);
			}

		} else {
			buyerInformation.mobilePhone(null);
		}

		requestObj.buyerInformation(buyerInformation);

		Riskv1decisionsConsumerAuthenticationInformation consumerAuthenticationInformation = new Riskv1decisionsConsumerAuthenticationInformation();
		// Transaction mode is a fixed code sent with every enrollment check.
		consumerAuthenticationInformation.transactionMode("S");

		// The purchase reference joins the locator and tkn_c extras, so locator ABC and tkn_c x9
		// give ABC&tkn_c=x9; a missing extra is appended as the text null by StringBuilder.
		StringBuilder purchaseRef = new StringBuilder();
		purchaseRef.append(payment.getExtra("locator"));
		purchaseRef.append("&tkn_c=").append(payment.getExtra("tkn_c"));

		// The return URL is built with the OK outcome; it is where the browser lands after a
		// challenge, which is then read by fetchPaymentPropertiesFromRespose.
		String returnUrl = buildCallbackUrl(companyPaymentMethod, purchaseRef.toString(), urlBase, "OK");

		consumerAuthenticationInformation.returnUrl(returnUrl);
		// cardinalSessionId was captured while in PAYMENT_BUYER_IDENTIFYSHOPPER and ties this
		// check to the device data collection.
		consumerAuthenticationInformation.referenceId(payment.getExtra("cardinalSessionId"));

		requestObj.consumerAuthenticationInformation(consumerAuthenticationInformation);

		try {

			ApiClient apiClient = new ApiClient();
			Properties props = getMerchantProperties(companyPaymentMethod);

			apiClient.merchantConfig = new MerchantConfig(props);

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Sending payer enrollment request to Cybersource. Authentication Request." , LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Request: ").append(requestObj).toString(), null, null, null, null, payment, null, null);

			PayerAuthenticationApi apiInstance = new PayerAuthenticationApi(apiClient);

			return apiInstance.checkPayerAuthEnrollment(requestObj);

		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to complete Cybersource enrollment" , LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}
	}

	
	/**
	 * Maps an enrollment response onto the payment in one of three ways. A successful status with
	 * an accepted pares status finishes authentication. A pending status stores the step-up data
	 * for a challenge. Anything else marks the payment PAYMENT_KO. The 3-D Secure values
	 * createTransaction later sends are copied into extras first, whatever the outcome.
	 */
	private static PagoVenta processAuthorizationResponse(RiskV1AuthenticationsPost201Response authResponse, PagoVenta payment) {

		final String LOG_METHOD_NAME = "processAuthorizationResponse";

		if (authResponse != null) {

			payment.addExtra("status", authResponse.getStatus());
			payment.addExtra("message", authResponse.getMessage());

			// Stays false when the response has no consumer authentication information, so such a
			// response can only end as pending or PAYMENT_KO.
			boolean bParesStatus = false;

			if (authResponse.getConsumerAuthenticationInformation() != null) {

	
				String paresStatus = authResponse.getConsumerAuthenticationInformation().getParesStatus();

				// Only the letters A and Y are accepted as a passing pares status; any other
				// value, or none, keeps the flag false.
				bParesStatus = paresStatus != null && ("A".equals(paresStatus) || "Y".equals(paresStatus));

				String ecommerceIndicator = authResponse.getConsumerAuthenticationInformation().getEcommerceIndicator();

				if (ecommerceIndicator != null && !ecommerceIndicator.isEmpty()) {
					payment.addExtra("ecommerce_indicator", authResponse.getConsumerAuthenticationInformation().getEcommerceIndicator());
				}
	
				if (authResponse.getConsumerAuthenticationInformation().getUcafCollectionIndicator() != null) {
					payment.addExtra("ucafCollIndic", authResponse.getConsumerAuthenticationInformation().getUcafCollectionIndicator());
				}

				if (authResponse.getConsumerAuthenticationInformation().getCavv() != null) {
					payment.addExtra("cavv", authResponse.getConsumerAuthenticationInformation().getCavv());
				}
	
				payment.addExtra("aav", authResponse.getConsumerAuthenticationInformation().getUcafAuthenticationData());
	
				if (authResponse.getConsumerAuthenticationInformation().getXid() != null) {
					payment.addExtra("xid", authResponse.getConsumerAuthenticationInformation().getXid());
				}

				payment.addExtra("eciraw", authResponse.getConsumerAuthenticationInformation().getEciRaw());
				payment.addExtra("veresEnrolled", authResponse.getConsumerAuthenticationInformation().getVeresEnrolled());
				payment.addExtra("paSpecificationVersion", authResponse.getConsumerAuthenticationInformation().getSpecificationVersion());
				payment.addExtra("directoryServerTransactionId", authResponse.getConsumerAuthenticationInformation().getDirectoryServerTransactionId());
			}

			// Both conditions must hold. A successful status with pares status N still falls to
			// PAYMENT_KO, and because bParesStatus is true only when consumer information exists,
			// the reads below always have it.
			if (STATUS_AUTHENTICATION_SUCCESSFUL.equals(authResponse.getStatus()) && bParesStatus) {
				payment.addExtra("authenticationTransactionId", authResponse.getConsumerAuthenticationInformation().getAuthenticationTransactionId());

				payment.addExtra("authenticationId", authResponse.getId());
				
				payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
				
				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource transaction authorized successfully", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
			
			} else if (STATUS_PENDING_AUTHENTICATION.equals(authResponse.getStatus())) {
				
				// The authentication transaction id of a pending check goes into refPagoTarjeta.
				// The step-up token, URL and pareq go into extras for the challenge page, which
				// getActionAditionalData names challengeShopperCybersource.
				payment.setRefPagoTarjeta(authResponse.getConsumerAuthenticationInformation().getAuthenticationTransactionId());

				String stepUpUrl = authResponse.getConsumerAuthenticationInformation().getStepUpUrl();

				payment.addExtra("accessTokenStepUp", authResponse.getConsumerAuthenticationInformation().getAccessToken());
				payment.addExtra("stepUpUrl", stepUpUrl);
				payment.addExtra("pareq", authResponse.getConsumerAuthenticationInformation().getPareq());
				
				payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago());
				
				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource transaction pending customer authorization", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
			
			} else {
				// Statuses other than AUTHENTICATION_SUCCESSFUL and PENDING_AUTHENTICATION end
				// here, as does a successful status whose pares status is not A or Y.
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource transaction was denied by merchant", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
			}

			// Any non-null response marks the payment modified, including the PAYMENT_KO case, so
			// the stored failure status is saved.
			payment.setModificado(true);
		}

		return payment;
	}

	
	/**
	 * Sends the validation request for a completed challenge, using the same client reference
	 * code, amount and currency as the enrollment check. The authenticationTransactionId stored
	 * from the challenge callback identifies what to validate.
	 */
	private static RiskV1AuthenticationResultsPost201Response validateAuthenticationResult(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {

		final String LOG_METHOD_NAME = "validateAuthenticationResult";

		ValidateRequest requestObj = new ValidateRequest();

		Riskv1decisionsClientReferenceInformation clientReferenceInformation = new Riskv1decisionsClientReferenceInformation();
		clientReferenceInformation.code(payment.getRefPagoTarjeta2());
		requestObj.clientReferenceInformation(clientReferenceInformation);

		Riskv1authenticationresultsOrderInformation orderInformation = new Riskv1authenticationresultsOrderInformation();

		Riskv1authenticationresultsOrderInformationAmountDetails orderInformationAmountDetails = new Riskv1authenticationresultsOrderInformationAmountDetails();
		orderInformationAmountDetails.currency(companyPaymentMethod.getCurrencyCode());

		String totalAmount = payment.getImporte().toString();
		orderInformationAmountDetails.totalAmount(totalAmount);
		orderInformation.amountDetails(orderInformationAmountDetails);
		
		requestObj.orderInformation(orderInformation);

		Riskv1authenticationresultsConsumerAuthenticationInformation consumerAuth = new Riskv1authenticationresultsConsumerAuthenticationInformation();

		// This id is the one written by fetchPaymentPropertiesFromRespose from the challenge
		// callback's TransactionId parameter.
		consumerAuth.authenticationTransactionId(payment.getExtra("authenticationTransactionId"));

		requestObj.consumerAuthenticationInformation(consumerAuth);

		RiskV1AuthenticationResultsPost201Response result = null;

		try {

			ApiClient apiClient = new ApiClient();
			Properties props = getMerchantProperties(companyPaymentMethod);

			apiClient.merchantConfig = new MerchantConfig(props);

			PayerAuthenticationApi apiInstance = new PayerAuthenticationApi(apiClient);
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Validate Authentication. Request" , LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Request: ").append(requestObj).toString(), null, null, null, null, payment, null, null);

			
			result = apiInstance.validateAuthenticationResults(requestObj);

			return result;

		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to complete Cybersource enrollment" , LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
			
		} 

	}

	
	/**
	 * Maps a validation response onto the payment. A successful status with an A or Y pares status
	 * stores the values createTransaction sends and finishes authentication. A failing status or
	 * pares status marks PAYMENT_KO and keeps the status and message. A null response also marks
	 * PAYMENT_KO.
	 */
	private static PagoVenta processAuthenticationResultValidation(RiskV1AuthenticationResultsPost201Response validationResponse, PagoVenta payment) {

		final String LOG_METHOD_NAME = "processAuthenticationResultValidation";

		if (validationResponse != null) {

			// The status test comes before the consumer information, so a failing status is
			// rejected without reading it.
			if (STATUS_AUTHENTICATION_SUCCESSFUL.equals(validationResponse.getStatus())) {

				RiskV1AuthenticationResultsPost201ResponseConsumerAuthenticationInformation consumerAuth = validationResponse.getConsumerAuthenticationInformation();

				// When a successful response has no consumer information, the status is not
				// changed. The payment stays in PAYMENT_BUYER_CHALLENGESHOPPER but is still marked
				// modified below, so checkPaymentConfirmation does not go on to create a payment.
				if (consumerAuth != null){

					String paresStatus = consumerAuth.getParesStatus();

					if (paresStatus != null && ("A".equals(paresStatus) || "Y".equals(paresStatus))) {
	
						String ecommerceIndicator = consumerAuth.getIndicator();
	
						if (ecommerceIndicator != null && !ecommerceIndicator.isEmpty()) {
							payment.addExtra("ecommerce_indicator", ecommerceIndicator);
						}
	
						String ucafCollectionIndicator = consumerAuth.getUcafCollectionIndicator();
						if (ucafCollectionIndicator != null) {
							payment.addExtra("ucafCollIndic", ucafCollectionIndicator);
						}
		
						// ucafAutData is set only on this path; createTransaction prefers it over
						// aav, so a validated challenge sends this value even if enrollment had
						// stored an aav.
						payment.addExtra("ucafAutData", consumerAuth.getUcafAuthenticationData());
						
						if (consumerAuth.getCavv() != null) {
							payment.addExtra("cavv", consumerAuth.getCavv());
						}
		
						payment.addExtra("aav", consumerAuth.getUcafAuthenticationData());
		
						if (consumerAuth.getXid() != null) {
							payment.addExtra("xid", consumerAuth.getXid());
						}
		
						payment.addExtra("paSpecificationVersion", consumerAuth.getSpecificationVersion());
						payment.addExtra("directoryServerTransactionId", consumerAuth.getDirectoryServerTransactionId());
		
						payment.addExtra("eciRaw", consumerAuth.getEciRaw());
		
						
						// Setting this status lets checkPaymentConfirmation continue into
						// createTransaction in the same call.
						payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
						LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource customer auth validated successfully", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
					
						
					} else {
						
						// Unlike the enrollment path, a rejected validation also keeps the
						// response status and message as validationStatus and validationMessage.
						payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
						
						payment.addExtra("validationStatus", validationResponse.getStatus());
						payment.addExtra("validationMessage", validationResponse.getMessage());
		
						LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource customer auth wasn't validated by merchant", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
					}
				}

			} else {
				
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				
				payment.addExtra("validationStatus", validationResponse.getStatus());
				payment.addExtra("validationMessage", validationResponse.getMessage());

				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource customer auth wasn't validated by merchant", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
			}

			payment.setModificado(true);
		
		} else {
			
			// With no response the payment is marked PAYMENT_KO but not marked modified, unlike
			// the other outcomes here.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource customer auth couldn't be validated", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
		}

		return payment;

	}

	
	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {

		return payment;
	}

	
	/**
	 * Maps a payment status to the name of the next client-side action: device collection,
	 * challenge or completion. Any other status, including PAYMENT_OK and PAYMENT_KO, gives null.
	 */
	@Override
	public String getActionAditionalData(Integer paymentStatus) {

		if (paymentStatus.equals(EstadoPago.PAYMENT_BUYER_IDENTIFYSHOPPER.getIdEstadoPago())) {
			return "identifyShopperCybersource";
			
		} else if (paymentStatus.equals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago())) {
			return "challengeShopperCybersource";
			
		} else if (paymentStatus.equals(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago())) {
			return "payCompleted";
		}

		return null;
	}

	
	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta pagoVenta) {
		return null;
	}


	/**
	 * Only urlBase is read from the properties; a null map leaves the previous value in place.
	 */
	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {

		if (paymentProperties != null) {
			urlBase = paymentProperties.get("urlBase");
		}
	}

	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		return null;

	}

	/**
	 * Finishes a payment in two steps that can run in one call. A payment waiting on a challenge
	 * is validated first. A payment that reaches PAYMENT_BUYER_AUTHENTICATIONFINISHED, whether
	 * just now or already after a frictionless enrollment, is then charged. Payments in any other
	 * status are returned unchanged.
	 */
	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		
		final String LOG_METHOD_NAME = "checkPaymentConfirmation";
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Capturing Cybersource payment", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
		
		// The validation step may fail with PaymentException, and then no payment is created.
		if (payment.getIdEstadoPago().intValue() == EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago().intValue()) {

			
			RiskV1AuthenticationResultsPost201Response validationResponse = validateAuthenticationResult(companyPaymentMethod, payment);
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Validate authentication result." , LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Response:").append(validationResponse).toString(), null, null, null, null, payment, null, null);

			
			processAuthenticationResultValidation(validationResponse, payment);
		}
		
		// This is a separate if rather than an else, because the validation above may have just
		// set this status.
		if (payment.getIdEstadoPago().intValue() == EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago().intValue()) {
			
			PtsV2PaymentsPost201Response paymentResponse = createTransaction(payment, companyPaymentMethod, buyer);
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Create transaction Response." , LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Response: ").append(paymentResponse).toString(), null, null, null, null, payment, null, null);

			processCreateTransactionResult(paymentResponse, payment);
		
		}
		
		return payment;
	}
	
	
	/**
	 * Builds and sends a payment with capture set, carrying the billing data, the card token and
	 * the 3-D Secure values gathered during authentication. Each value is taken from the payment's
	 * extras. Failures are rethrown as ERR_PAY_COMMUNICATION with the cause attached.
	 */
	private static PtsV2PaymentsPost201Response createTransaction(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, Comprador inputBuyer) throws PaymentException {

		final String LOG_METHOD_NAME = "processPayment";
		
		Comprador buyer = preProcessBuyerData(inputBuyer);
		
		CreatePaymentRequest requestObj = new CreatePaymentRequest();

		Ptsv2paymentsClientReferenceInformation clientReferenceInformation = new Ptsv2paymentsClientReferenceInformation();
		// The same client reference code as the setup and authentication requests, so all of them
		// share one reference.
		clientReferenceInformation.code(payment.getRefPagoTarjeta2());
		requestObj.clientReferenceInformation(clientReferenceInformation);

		Ptsv2paymentsOrderInformation orderInformation = new Ptsv2paymentsOrderInformation();

		Ptsv2paymentsOrderInformationAmountDetails orderInformationAmountDetails = new Ptsv2paymentsOrderInformationAmountDetails();
		String totalAmount = payment.getImporte().toString();
		orderInformationAmountDetails.totalAmount(totalAmount);
		orderInformationAmountDetails.currency(companyPaymentMethod.getCurrencyCode());
		orderInformation.amountDetails(orderInformationAmountDetails);

		Ptsv2paymentsOrderInformationBillTo orderInformationBillTo = new Ptsv2paymentsOrderInformationBillTo();
		orderInformationBillTo.firstName(buyer.getNombre());
		orderInformationBillTo.lastName(buyer.getApellidos());
		orderInformationBillTo.address1(buyer.getDireccion());
		orderInformationBillTo.locality(buyer.getPoblacion());

		String administrativeArea = (buyer.getDistrito() != null && buyer.getDistrito().length() >= 20) ? buyer.getDistrito().substring(0, 20) : buyer.getDistrito();

		orderInformationBillTo.administrativeArea(administrativeArea);
		orderInformationBillTo.postalCode(buyer.getCp());
		orderInformationBillTo.country(buyer.getPais());
		orderInformationBillTo.email(buyer.getEmail());
		orderInformationBillTo.phoneNumber(buyer.getTelefono());

		orderInformation.billTo(orderInformationBillTo);

		requestObj.orderInformation(orderInformation);

		Ptsv2paymentsPaymentInformation paymentInformation = new Ptsv2paymentsPaymentInformation();

		Ptsv2paymentsPaymentInformationCustomer customerInformation = new Ptsv2paymentsPaymentInformationCustomer();
		customerInformation.customerId(payment.getExtra("cardToken"));

		paymentInformation.customer(customerInformation);

		requestObj.paymentInformation(paymentInformation);

		// Capture is true, so the request asks for authorization and capture together.
		Ptsv2paymentsProcessingInformation proccessingInformation = new Ptsv2paymentsProcessingInformation();

		proccessingInformation.capture(true);

		// The commerce indicator comes from the ecommerce_indicator extra, which is stored only
		// when authentication returned a non-empty value.
		proccessingInformation.commerceIndicator(payment.getExtra("ecommerce_indicator"));

		requestObj.processingInformation(proccessingInformation);

		Ptsv2paymentsConsumerAuthenticationInformation consumerAuth = new Ptsv2paymentsConsumerAuthenticationInformation();

		consumerAuth.authenticationTransactionId(payment.getExtra("authenticationTransactionId"));

		// The UCAF collection indicator is set only when one was stored, so the field is not sent
		// when authentication gave none.
		if (payment.getExtra("ucafCollIndic") != null) {
			consumerAuth.ucafCollectionIndicator(payment.getExtra("ucafCollIndic"));
		}

		// ucafAutData from validation wins over aav from enrollment; if neither is stored, the
		// field is left unset.
		if (payment.getExtra("ucafAutData") != null) {
			consumerAuth.ucafAuthenticationData(payment.getExtra("ucafAutData"));

		} else if (payment.getExtra("aav") != null) {
			consumerAuth.ucafAuthenticationData(payment.getExtra("aav"));
		}

		// visa
		if (payment.getExtra("cavv") != null) {
			consumerAuth.cavv(payment.getExtra("cavv"));
		}

		// xid and the fields below are copied even when absent, so missing extras go into the
		// request as whatever getExtra returns.
		consumerAuth.xid(payment.getExtra("xid"));

		// eciRaw is written under this key only by processAuthenticationResultValidation.
		consumerAuth.eciRaw(payment.getExtra("eciRaw"));
		consumerAuth.veresEnrolled(payment.getExtra("veresEnrolled"));
		consumerAuth.paSpecificationVersion(payment.getExtra("paSpecificationVersion"));
		consumerAuth.directoryServerTransactionId(payment.getExtra("directoryServerTransactionId"));

		requestObj.consumerAuthenticationInformation(consumerAuth);

		// A new client and MerchantConfig are built for this call, in the same way as for every
		// other request.
		try {

			ApiClient apiClient = new ApiClient();

			Properties props = getMerchantProperties(companyPaymentMethod);

			apiClient.merchantConfig = new MerchantConfig(props);

			PaymentsApi apiInstance = new PaymentsApi(apiClient);

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Create Payment Request." , LogTicketing.ActivityLog.PAYMENT, new StringBuilder("Request: ").append(requestObj).toString(), null, null, null, null, payment, null, null);
	
			return  apiInstance.createPayment(requestObj);

		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create transaction", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
			
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}
	}

	
	/**
	 * Maps the payment response onto the payment. AUTHORIZED gives PAYMENT_OK and keeps the
	 * reconciliation id. Any other status gives PAYMENT_KO and keeps the decline reason and
	 * message when error information exists. A null response leaves the payment unchanged.
	 */
	private static PagoVenta processCreateTransactionResult(PtsV2PaymentsPost201Response paymentResponse, PagoVenta payment) {

		final String LOG_METHOD_NAME = "processCreateTransactionResult";

		if (paymentResponse != null) {

			payment.addExtra("status", paymentResponse.getStatus());
			// refPagoTarjeta takes the Cybersource payment id for every outcome, replacing any
			// authentication transaction id stored there for a challenge.
			payment.setRefPagoTarjeta(paymentResponse.getId());

			// Only AUTHORIZED counts as success, so any other status, including a pending one,
			// ends as PAYMENT_KO.
			if (STATUS_AUTHORIZED.equals(paymentResponse.getStatus())) {
				
				payment.setRefPagoTarjeta(paymentResponse.getId());

				payment.addExtra("reconciliationId", paymentResponse.getReconciliationId());
				payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				
				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource transaction authorized successfully", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
				
			} else {

				// Error information is optional in the response; without it only the status extra
				// shows why the payment failed.
				if (paymentResponse.getErrorInformation() != null) {
					payment.addExtra("declinedReason", paymentResponse.getErrorInformation().getReason());
					payment.addExtra("declinedMessage", paymentResponse.getErrorInformation().getMessage());
				}
				
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource transaction was denied by merchant", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);

			}

			payment.setModificado(true);
		}

		return payment;
	}
	
	

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return null;
	}

	@Override
	public boolean refundIsNotified() {
		return false;
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return null;
	}

	@Override
	public boolean hasToWaitForNotification() {
		return false;
	}

	/**
	 * Builds the MerchantConfig properties for a call. Authentication is http_signature, and the
	 * host is chosen by the test flag. The merchant id is getNumComercio, the key id getClave1 and
	 * the secret key getClave2. A new Properties object is built for every call, so a change to
	 * the company payment method takes effect on the next request.
	 */
	private static Properties getMerchantProperties(FormaPagoEmpresa companyPaymentMethod) {

		Properties props = new Properties();

		// authentication type: accepted values are JWT, http_signature
		props.setProperty("authenticationType", "http_signature");

		// The test flag also decides the device collection host in processAuthSetupResponse, so
		// one flag keeps the API and collection environments matched.
		if (companyPaymentMethod.getIsTest()) {
			props.setProperty("runEnvironment", RUN_ENVIRONMENT_TEST);
		} else {
			props.setProperty("runEnvironment", RUN_ENVIRONMENT_LIVE);
		}
		
		props.setProperty("requestJsonPath", "src/main/resources/request.json");

		// Get it from CyberSource EBC portal
		props.setProperty("merchantID", companyPaymentMethod.getNumComercio());

		// Key id and secret are read from the company payment method for each call.
		props.setProperty("merchantKeyId", companyPaymentMethod.getClave1());
		props.setProperty("merchantsecretKey", companyPaymentMethod.getClave2());

		props.setProperty("portfolioID", "");

		props.setProperty("useMetaKey", "false");

		return props;
	}


	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return null;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
		return null;
	}
}
