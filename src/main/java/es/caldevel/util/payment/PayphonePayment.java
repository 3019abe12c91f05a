/*
 * Charges a payment through Payphone's transaction API and reverses it on refund.
 * fetchPaymentPropertiesFromRequest stores the token parameter on the instance. pay then builds a
 * request with that token, the buyer's phone, email and NIF, the integer amount and a client
 * transaction id, posts it, and sets the payment OK or KO from the reply. refund posts the id kept
 * in the payment's first card reference and sets ANULACION_OK or ANULACION_KO. No notifications or
 * refreshes are used, so results come only from those synchronous replies.
 */
package es.caldevel.util.payment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.caldevel.datos.ClaveValor;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.datos.payment.payhone.PayphonePaymentRequest;
import es.caldevel.datos.payment.payhone.PayphonePaymentResponse;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.Formatos;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.RestServiceClient;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class PayphonePayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "PayphonePayment";

	private static final String URL_PAYMENT_AUTHORIZATION = "https://pay.payphonetodoesposible.com/api/v2/transaction/create";
	private static final String URL_REFUND = "https://pay.payphonetodoesposible.com/api/Reverse";
	/**
	 * Factor handed to factorizeAmount to turn the payment amount into the integer amount Payphone
	 * receives.
	 */
	private static final int CURRENCY_MULTIPLIER_FACTOR = 100;

	/**
	 * Set from the request by fetchPaymentPropertiesFromRequest and sent as the request's data
	 * field, so that call must come before pay.
	 */
	private String token;

	@Override
	public boolean initialize() {
		return true;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		// Overwritten on every call, and it becomes null when the parameter is absent.
		token = request.getParameter("token");
		return payment;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
			HttpServletRequest request) {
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
		// Only advances the status; no external check is made before pay.
		payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta sale) throws PaymentException {

		//prepare log for pay method
		final String LOG_METHOD_NAME = "pay";
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
				"Payphone initiating payment", payment, null, null);

		// The start is logged first, so a null payment is still recorded before null is returned.
		if (payment == null) {
			return null;
		}

		// Headers
		Map<String, String> authHeaders = new HashMap<>();
		// The bearer token comes from getClave3 of the company payment method, the same value
		// refund uses.
		authHeaders.put("Authorization", "Bearer " + companyPaymentMethod.getClave3());

		// Build request payload
		PayphonePaymentRequest paymentRequest = buildPaymentRequest(companyPaymentMethod, payment, buyer, sale);

		//we create json with paymentAutrhorizationRequest
		Gson gson = new Gson();
		// HTML escaping is disabled so that buyer fields, such as an email containing = or &, are
		// written literally.
		GsonBuilder builder = gson.newBuilder();		
		builder.disableHtmlEscaping();
		gson = builder.create();
		String paymentRequestJson = gson.toJson(paymentRequest);

		// Send request payload using RestService
		RestServiceClient client = new RestServiceClient();
		//we add data to payment extras
		payment.addExtra("paymentRequest", paymentRequestJson);

		// The request JSON is already saved in the extras, so it stays with the payment even if
		// the call or parsing fails.
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
				"Sending request for transaction authorization to Payphone", payment, null, LogTicketing.newMap("request", paymentRequestJson));

		// Send request to Payphone
		ClaveValor paymentResult = client.call(URL_PAYMENT_AUTHORIZATION, RestServiceClient.Type.POST, authHeaders, paymentRequestJson);

		//process payment authorization result
		processPaymentAuthorizationResult(payment, paymentResult);

		return payment;
	}

	/**
	 * Assembles the Payphone request from the sale, the buyer and the company configuration; buyer
	 * must be non-null because its phone, email and NIF are read directly.
	 */
	private PayphonePaymentRequest buildPaymentRequest(FormaPagoEmpresa companyPaymentMethod, 
			PagoVenta payment, Comprador buyer, Venta transaction) throws PaymentException {
		if (payment == null) {
			return null;
		}

		// The locator alone is the client transaction id unless the first detail line has both an
		// event id and a session id; for example, locator ABC with event 7 and session 42 gives
		// ABC_7_42. Only the first line is consulted.
		String clientTransactionId = transaction.getLocalizador();
		if(transaction.getDetalle() != null) {
			DetalleVenta transactionLine = transaction.getDetalle()[0];
			if(transactionLine.getIdEvento() != null && transactionLine.getIdSesion() != null) {
				//we concatenate transactionId with idEvent & idSession to create clientTransactionId
				clientTransactionId = transaction.getLocalizador()+"_"+transactionLine.getIdEvento()+"_"+transactionLine.getIdSesion();
			}
		}

		// Tax, service and tip are fixed at zero and the whole amount is sent as without tax, so
		// amount equals amountWithoutTax; if factorizeAmount gives 1250, amount and
		// amountWithoutTax are both 1250 and the other fields are 0.
		int paymentAmount = PaymentMethodBase.factorizeAmount(payment.getImporte(), CURRENCY_MULTIPLIER_FACTOR);
		int tax = 0;
		int amountWithTax = 0;
		int amountWithoutTax = paymentAmount;
		int service = 0;
		int tip = 0;
		int amount = amountWithTax + amountWithoutTax + tax + tip + service;

		//we create request
		PayphonePaymentRequest paymentRequest = new PayphonePaymentRequest();
		paymentRequest.setData(this.token);					
		paymentRequest.setPhoneNumber(buyer.getTelefono());	
		paymentRequest.setEmail(buyer.getEmail());
		paymentRequest.setDocumentId(buyer.getNif());	
		paymentRequest.setAmount(amount);	
		paymentRequest.setAmountWithTax(amountWithTax);
		paymentRequest.setAmountWithoutTax(amountWithoutTax);
		paymentRequest.setTax(tax);
		paymentRequest.setService(0);
		paymentRequest.setTip(0);
		paymentRequest.setClientTransactionId(clientTransactionId);	
		// Currency and store id come from the company payment method, not from the sale.
		paymentRequest.setCurrency(companyPaymentMethod.getCurrencyCode());	
		paymentRequest.setStoreId(companyPaymentMethod.getNumComercio());

		return paymentRequest;
	}

	/**
	 * The pair's name is the HTTP status code as text and its value is the body; a missing code or
	 * body throws ERR_PAY_COMMUNICATION without changing the payment status.
	 */
	private static void processPaymentAuthorizationResult(PagoVenta payment, ClaveValor paymentResult)
			throws PaymentException {

		final String LOG_METHOD_NAME = "processPaymentAuthorizationResult";

		String responseCode = paymentResult.getNombre();
		String responsePayload = paymentResult.getValor();

		if (responseCode == null || responsePayload == null) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Couldn't process Payphone payment authorization response", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}


		// Only 200 or 201 are parsed; other codes set KO, keep the code and body in the extras,
		// and are logged at ERROR level.
		if (responseCode.contentEquals("200") || responseCode.contentEquals("201")) {
			// Get response
			Gson gson = new Gson();
			PayphonePaymentResponse response = gson.fromJson(responsePayload,
					PayphonePaymentResponse.class);

			// Here the decision uses getStatus, and a reply without it is KO with nothing saved in
			// the extras.
			if (response == null || response.getStatus() == null) {
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				payment.setModificado(true);
				return;
			}

			String paymentStatus = response.getStatus();		
			if (paymentStatus.contentEquals("Approved")) {
				// Payment operation finished succesfully
				payment.setAutorizacion(response.getAuthorizationCode());
				// The numeric transaction id goes into both references; refund later parses the
				// first one back as an integer for the reversal body.
				payment.setRefPagoTarjeta(Integer.toString(response.getTransactionId()));
				payment.setRefPagoTarjeta2(response.getTransactionId() + "");
				payment.addExtra("responsePayload", responsePayload);

				payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				payment.setModificado(true);
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
						"Payphone payment finished succesfully", payment, null, null);
			} else {
				// Payment operation was denied
				// We put the payment in error
				payment.addExtra("responseCode", responseCode);
				payment.addExtra("responsePayload", responsePayload);

				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				payment.setModificado(true);
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
						"Payphone payment was denied by commerce", payment, null, null);
			}
		} else {
			// Payment operation was denied
			// We put the payment in error
			payment.addExtra("responseCode", responseCode);
			payment.addExtra("responsePayload", responsePayload);

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			payment.setModificado(true);
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Payphone payment operation was denied.", payment, null, null);
		}

	}

	/**
	 * Sends a reversal for the transaction stored in the first card reference, using the same
	 * bearer token as pay, and sets an ANULACION status from the reply.
	 */
	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {

		//prepare log for refund method
		final String LOG_METHOD_NAME = "refund";
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
				"Payphone initiating refund", payment, null, null);

		// Headers
		Map<String, String> authHeaders = new HashMap<>();
		authHeaders.put("Authorization", "Bearer " + companyPaymentMethod.getClave3());

		// Send request payload using RestService
		RestServiceClient client = new RestServiceClient();

		// Parses the stored reference back to an int, so a reference of 98765 produces the body
		// {"id":98765}.
		int paymentId = Formatos.tryParseInteger(payment.getRefPagoTarjeta());
		ClaveValor cancellationResult = client.call(URL_REFUND, RestServiceClient.Type.POST, authHeaders,
				"{\"id\":"+paymentId+"}");

		processPaymentCancellationResult(payment, cancellationResult);

		return payment;
	}

	/**
	 * Only a missing status code throws; a missing body is handled below as a denied refund.
	 */
	private static void processPaymentCancellationResult(PagoVenta payment, ClaveValor cancellationResult)
			throws PaymentException {

		final String LOG_METHOD_NAME = "processPaymentCancellationResult";

		String responseCode = cancellationResult.getNombre();
		String responsePayload = cancellationResult.getValor();

		if (responseCode == null) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Couldn't process Payphone payment authorization response", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// Process response from Payphone
		if (responseCode.contentEquals("200")) {
			// Boolean.valueOf is true only for the text true in any letter case, so a body such as
			// {} or a quoted "true" counts as denied.
			if (responsePayload != null && Boolean.valueOf(responsePayload).booleanValue()) {
				payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
						"Payphone refund finsihed succesfully", payment, null, null);
			} else {
				// Refund operation was denied
				payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
				logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
						"Payphone refund was denied by commerce", payment, null, null);
			}
		} else {
			// Refund operation was denied
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Payphone refund operation was denied", payment, null, null);
		}		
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
		// Always true; the payment outcome is set by pay from the authorization reply instead.
		return Boolean.TRUE;
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo) throws PaymentException {
		// Returns the payment unchanged because pay has already set its final status from the
		// synchronous reply.
		return payment;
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
		// Refund results come from the reversal reply in refund, and checkRefundNotification
		// returns the payment untouched.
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
		// Do nothing
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod,
			DateTime executionTime) {
		return null;
	}

}
