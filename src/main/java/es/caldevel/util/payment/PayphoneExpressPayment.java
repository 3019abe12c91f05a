/*
 * Confirms a Payphone payment whose transaction identifiers come back to the application as HTTP
 * request parameters. One of the two fetch methods must run first to store the identifiers in
 * instance fields. Then pay and checkPaymentConfirmation both run confirmPayment, which posts
 * those identifiers to Payphone, parses the reply and marks the payment OK or KO. Because the
 * identifiers live on the instance, one instance serves one payment. Authentication only advances
 * the status, and the refund, notification and refresh hooks return their input unchanged or null.
 */
package es.caldevel.util.payment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.caldevel.datos.ClaveValor;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.datos.payment.payhone.PayphoneExpressPaymentConfirmRequest;
import es.caldevel.datos.payment.payhone.PayphoneExpressPaymentConfirmResponse;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.RestServiceClient;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class PayphoneExpressPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "PayphoneExpressPayment";

	/**
	 * Endpoint that receives the confirmation request built from the two stored identifiers.
	 */
	private static final String URL_PAYMENT_CONFIRM = "https://pay.payphonetodoesposible.com/api/button/V2/Confirm";

	/**
	 * Both stay null until a fetch method reads them from the request, and confirmPayment rejects
	 * the payment unless both are set.
	 */
	private String transactionId;
	private String clientTransactionId;

	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction,
			Comprador buyer, Evento event, Sesion session, HttpServletRequest request) throws PaymentException {
		return null;
	}

	@Override
	public boolean initialize() {
		return true;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		// Reads only while both fields are still null, so values already captured are kept. The
		// prefixed parameter names are tried first; if neither is present the plain names are
		// used, so a request with Id=123 and clientTransactionId=ABC yields 123 and ABC.
		if (transactionId == null && clientTransactionId == null) {
			transactionId = request.getParameter("payphoneExpressTransactionId");
			clientTransactionId = request.getParameter("payphoneExpressClientTransactionId");
			if (transactionId == null && clientTransactionId == null) {
				transactionId = request.getParameter("Id");
				clientTransactionId = request.getParameter("clientTransactionId");
			}
		}
		return payment;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
			HttpServletRequest request) {
		// Unlike the request variant, this re-reads both values when either one is missing and
		// uses lowercase id, so a partly filled pair is replaced as a whole.
		if (transactionId == null || clientTransactionId == null) {
			transactionId = request.getParameter("id");
			clientTransactionId = request.getParameter("clientTransactionId");
		}
		return payment;
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo) throws PaymentException {
		return payment;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta order) throws PaymentException {
		// No external authentication step runs here; the status is advanced so the flow can go on
		// to pay.
		payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta order) throws PaymentException {
		// Shares confirmPayment with checkPaymentConfirmation, so either call sends a confirmation
		// request to Payphone.
		return confirmPayment(payment, companyPaymentMethod);
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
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
	}

	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		return null;
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo) throws PaymentException {
		return confirmPayment(payment, companyPaymentMethod);
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return payment;
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return payment;
	}

	@Override
	public boolean refundIsNotified() {
		return false;
	}

	@Override
	public boolean hasToWaitForNotification() {
		// checkNotification leaves the payment untouched, so the status set by confirmPayment is
		// the only outcome this class produces.
		return false;
	}

	/**
	 * Logs the start before the null check, so a null payment is still logged, and then returns
	 * null without contacting Payphone.
	 */
	private PagoVenta confirmPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod)
			throws PaymentException {

		//prepare log for confirmPayment method
		final String LOG_METHOD_NAME = "confirmPayment";
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
				"Payphone Express initiating payment", payment, null, null);

		if (payment == null) {
			return null;
		}

		// Both identifiers are required; if either is missing the payment is set to KO and marked
		// modified without any network call.
		if (clientTransactionId != null && transactionId != null) {
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Payphone Express clientTransactionId = " + clientTransactionId + ", transactionId = " + transactionId, payment, null, null);

			//we update payment with this information
			payment.setRefPagoTarjeta(clientTransactionId);
			// The references are stored before the remote call, so they stay on the payment even
			// when processing throws; an approved reply later overwrites them with the values
			// Payphone returns.
			payment.setRefPagoTarjeta2(transactionId);

			//call Payphone for confirmation
			ClaveValor confirmResult = callPayphoneForConfirmation(payment, companyPaymentMethod);

			//process confirmation result
			processPaymentConfirmResult(confirmResult, payment);

		} else {
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Payphone Express KO. clientTransactionId or transactionId is null. ", payment, null, null);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			payment.setModificado(true);		
		}

		return payment;

	}

	/**
	 * Sends the stored identifiers to the confirm endpoint with a bearer token taken from
	 * getClave3 of the company payment method, and returns the raw status code and body pair.
	 */
	private ClaveValor callPayphoneForConfirmation(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) {

		final String LOG_METHOD_NAME = "callPayphoneForConfirmation";

		// Headers
		Map<String, String> authHeaders = new HashMap<>();
		authHeaders.put("Authorization", "Bearer " + companyPaymentMethod.getClave3());

		// Build request payload
		PayphoneExpressPaymentConfirmRequest confirmRequest = buildPaymentRequest();

		//we create json with confirmRequest
		Gson gson = new Gson();
		// HTML escaping is turned off so that characters such as = or < in the identifiers are
		// written literally instead of as unicode escapes.
		GsonBuilder builder = gson.newBuilder();		
		builder.disableHtmlEscaping();
		gson = builder.create();
		String confirmRequestJson = gson.toJson(confirmRequest);

		// Send request payload using RestService
		RestServiceClient client = new RestServiceClient();
		//we add data to payment extras
		payment.addExtra("paymentRequest", confirmRequestJson);

		// The request JSON was saved in the payment extras just above, so it is kept with the
		// payment whatever the reply.
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
				"Sending request for transaction authorization to Payphone Express", payment, null, LogTicketing.newMap("request", confirmRequestJson));

		// Send request and return the raw response from Payphone
		return client.call(URL_PAYMENT_CONFIRM, RestServiceClient.Type.POST, authHeaders, confirmRequestJson);
	}

	/**
	 * The pair's name holds the HTTP status code as text and its value holds the response body. A
	 * missing code or body throws ERR_PAY_COMMUNICATION and leaves the payment status as it was.
	 */
	private static void processPaymentConfirmResult(ClaveValor confirmResult, PagoVenta payment) throws PaymentException {

		final String LOG_METHOD_NAME = "processPaymentConfirmResult";

		String responseCode = confirmResult.getNombre();
		String responsePayload = confirmResult.getValor();

		if (responseCode == null || responsePayload == null) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Couldn't process Payphone Express payment confirm response", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// Only 200 and 201 are parsed; any other code, for example 400, sets KO and saves the code
		// and body in the extras.
		if (responseCode.contentEquals("200") || responseCode.contentEquals("201")) {
			// Get response
			Gson gson = new Gson();
			PayphoneExpressPaymentConfirmResponse response = gson.fromJson(responsePayload,
					PayphoneExpressPaymentConfirmResponse.class);

			// A reply without a status code is treated as KO, and the body is not saved.
			if (response == null || response.getStatusCode() == null) {
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				payment.setModificado(true);
				return;
			}

			String paymentStatus = response.getTransactionStatus();	
			// The comparison is exact and case-sensitive, so any status other than Approved falls
			// to the denied branch.
			if (paymentStatus.contentEquals("Approved")) {
				// Payment operation finished succesfully
				payment.setAutorizacion(response.getAuthorizationCode());
				// Overwrites the references set in confirmPayment with the identifiers echoed in
				// the reply.
				payment.setRefPagoTarjeta(response.getClientTransactionId());
				payment.setRefPagoTarjeta2(response.getTransactionId());
				payment.addExtra("responsePayload", responsePayload);

				payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				payment.setModificado(true);		
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
						"Payphone express payment finished succesfully", payment, null, null);

			} else {
				// Payment operation was denied
				// We put the payment in error
				payment.addExtra("responseCode", responseCode);
				payment.addExtra("responsePayload", responsePayload);

				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				payment.setModificado(true);
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
						"Payphone Express payment was denied by commerce", payment, null, null);
			}
		} else {
			// Payment operation was denied
			// We put the payment in error
			payment.addExtra("responseCode", responseCode);
			payment.addExtra("responsePayload", responsePayload);

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			payment.setModificado(true);
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Payphone Express payment operation was denied.", payment, null, null); 
		}
	}

	/**
	 * Copies the two stored fields into the request without checking them; confirmPayment makes
	 * that check before calling.
	 */
	private PayphoneExpressPaymentConfirmRequest buildPaymentRequest() {

		//we create paymentrequest object
		PayphoneExpressPaymentConfirmRequest confirmRequest = new PayphoneExpressPaymentConfirmRequest();
		confirmRequest.setID(transactionId);
		confirmRequest.setClientTxId(clientTransactionId);

		return confirmRequest;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod,
			DateTime executionTime) {
		return null;
	}

}
