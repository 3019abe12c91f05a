/*
 * Connects the ticketing payment flow to the PayU REST API: it obtains an OAuth bearer token,
 * creates a gateway order for a sale and returns the shopper redirect URL, reads the order status
 * by polling or from a notification body, and requests refunds. The token is kept in an instance
 * field. authentication must run on the same instance before pay and checkPaymentConfirmation,
 * which only reuse it, while refund fetches a fresh one itself. setPaymentProperties supplies the
 * callback base URL and the order description used when the order body is built. Gateway statuses
 * are mapped onto EstadoPago values, and each call goes to the sandbox or the production host
 * according to the company payment method's test flag.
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
import es.caldevel.datos.payment.payu.PayUCreateOrderRequest;
import es.caldevel.datos.payment.payu.PayUCreateRefundRequest;
import es.caldevel.datos.payment.payu.PayURefund;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.LogTicketing.ActivityLog;
import es.caldevel.util.RestServiceClient;
import es.caldevel.util.RestServiceClient.Type;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Implementation of PayU payment method.
 */
public class PayUPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "PayUPayment";
	/**
	 * Production host used only for the token request; production order and refund calls are built
	 * from the "pay_u_url" configuration parameter instead.
	 */
	private static final String PAYU_PRODUCTION_URL = "https://secure.payu.com";
	private static final String PAYU_SANDBOX_URL = "https://secure.snd.payu.com";
	/**
	 * API path appended only to sandbox URLs; production URLs take whatever path the configured
	 * "pay_u_url" value carries.
	 */
	private static final String PAYU_SANDBOX_API_URL = "/api/v2_1";
	private static final String PAYU_CREATE_ORDER_ENDPOINT = "/orders";
	/**
	 * Refund URLs are assembled as this prefix, the gateway order id stored in refPagoTarjeta,
	 * then the refunds suffix.
	 */
	private static final String PAYU_REFUNDS_ENDPOINT_1 = "/orders/";
	private static final String PAYU_REFUNDS_ENDPOINT_2 = "/refunds";
	/**
	 * Action name returned by getActionAditionalData once a payment is in the redirected state.
	 */
	private static final String REDIRECT_TO_MERCHANT_URL = "redirectPayUPayment";
	private static final String AUTHENTICATION_URL = "/pl/standard/user/oauth/authorize";
	private static final String PAYU_PAYMENT_COMPLETED = "COMPLETED";
	private static final String PAYU_PAYMENT_PENDING = "PENDING";
	private static final String PAYU_PAYMENT_CANCELED = "CANCELED";
	private static final String PAYU_REFUND_FINALIZED = "FINALIZED";
	private static final String PAYU_REFUND_PENDING = "PENDING";
	private static final String PAYU_WAITING_FOR_CONFIRMATION = "WAITING_FOR_CONFIRMATION";
	private static final String AUTHORIZATION = "Authorization";
	private static final String STATUS = "status";
	/**
	 * The two status constants are compared with the name part of the ClaveValor that
	 * RestServiceClient returns, where the HTTP status code comes back as text.
	 */
	private static final String RESPONSE_ESTATUS_SUCCESS = "200";
	private static final String RESPONSE_ESTATUS_REDIRECT = "302";


	/**
	 * Callback base URL and order description, both filled by setPaymentProperties and read in
	 * buildOrderRequest; they stay null if that method was never called.
	 */
	private String urlBase;
	private String companyBusinessName;
	/**
	 * Holds "Bearer " plus the last access token fetched; pay and checkPaymentConfirmation send it
	 * as the Authorization header without refreshing it.
	 */
	private String token;

	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa oFormaPago, Venta oPedido, Comprador oComprador,
			Evento oEvento, Sesion oSesion, HttpServletRequest request) throws PaymentException {
		// Returns null; this method does no preparation for this gateway.
		return null;
	}

	@Override
	public boolean initialize() {
		return true;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta oPago, HttpServletRequest request) {

		return oPago;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa oFormaPago, PagoVenta oPago,
			HttpServletRequest request) {
 		// Only an "error" request parameter changes the payment, marking it KO; without it the
 		// payment comes back untouched.
 		if(request.getParameterValues("error") != null) {
			oPago.setModificado(Boolean.TRUE);
			oPago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}

		return oPago;
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa oFormaPago, PagoVenta oPago, Comprador oComprador,
			JSONObject oBrowserInfo) throws PaymentException {
		// Returns null; no additional data is added for this gateway.
		return null;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta order) throws PaymentException {
		final String LOG_METHOD_NAME = "authentication";

		try {
			// Fetches the token that later pay and checkPaymentConfirmation calls on this instance
			// depend on; any failure is logged and rethrown as a communication error.
			getBearerToken(companyPaymentMethod);
		}
		catch(Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Error when retrieving the bearer token",
					ActivityLog.PAYMENT, null, null, null, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// A payment that is already OK or KO keeps its final state; any other state moves to
		// authentication-finished.
		if (!payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_KO.getIdEstadoPago())
				&& !payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_OK.getIdEstadoPago())) {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
			payment.setModificado(Boolean.TRUE);
		}

		return payment;
	}

	/**
	 * Requests a client-credentials token using the company payment method's user as client id and
	 * its password as client secret, and stores it in the token field.
	 */
	private void getBearerToken(FormaPagoEmpresa companyPaymentMethod) throws ParseException, PaymentException {
		final String LOG_METHOD_NAME = "getBearerToken";

		String url = "";
		if (!companyPaymentMethod.getIsTest()) {
			url = PAYU_PRODUCTION_URL + AUTHENTICATION_URL;
		} else {
			url = PAYU_SANDBOX_URL + AUTHENTICATION_URL;
		}
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("grant_type", "client_credentials"));
		parameters.add(new BasicNameValuePair("client_id", companyPaymentMethod.getUsuario()));
		parameters.add(new BasicNameValuePair("client_secret", companyPaymentMethod.getPassword()));

		JSONObject responseJson = null;
		try {
			// The client secret and the access token are kept out of the logs
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Authentication request start", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
					LogTicketing.newMap("clientId", companyPaymentMethod.getUsuario()));
			String response = RestServiceClient.call(url, parameters, null);
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Authentication request finished", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
					null);

			JSONParser parser = new JSONParser();
			responseJson = (JSONObject) parser.parse(response);
			// A body that parses but carries an "error" key counts as a failure, just like a
			// network error or a body that is not a JSON object.
			if (responseJson.containsKey("error")) {
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
			}
		}
		catch (Exception e) {
			// The catch turns every failure into a communication error before the token is
			// assigned, so the field keeps its previous value.
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}
		// A response without "access_token" still gives "Bearer null" here, because string
		// concatenation renders the missing value as null.
		token = "Bearer " + responseJson.get("access_token");
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta order) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";
		final String PAYMENT_RESPONSE_PAYLOAD = "paymentResponsePayload";

		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
				"Make a payment. Start.", ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);

		// The start of the call is logged first, then a null method or payment returns null
		// without contacting the gateway.
		if (companyPaymentMethod == null || payment == null) {
			return null;
		}
		String url = "";
		if (!companyPaymentMethod.getIsTest()) {
			url = ConfiguracionTicketing.getParametroConfig("pay_u_url") + PAYU_CREATE_ORDER_ENDPOINT;
		} else {
			url = PAYU_SANDBOX_URL + PAYU_SANDBOX_API_URL + PAYU_CREATE_ORDER_ENDPOINT;
		}

		HashMap<String, String> header = new HashMap<>();
		header.put(AUTHORIZATION, token);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();

		RestServiceClient client = new RestServiceClient();
		try {
			// Validation and build errors from buildOrderRequest are caught below and reported as
			// a denied payment, not as communication errors.
			PayUCreateOrderRequest requestBody = buildOrderRequest(companyPaymentMethod, buyer, order, payment);
			String request = gson.toJson(requestBody);
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Request to make a payment", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
					LogTicketing.newMap("requestBody", request));
			ClaveValor responsePayload = client.call(url, Type.POST, header, request, false);
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Response to make a payment", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
					LogTicketing.newMap(PAYMENT_RESPONSE_PAYLOAD, responsePayload));
			// Only a 302 response with a body counts as a created order; any other status,
			// including 200, or an empty body marks the payment KO.
			if (responsePayload.getValor() != null && RESPONSE_ESTATUS_REDIRECT.equals(responsePayload.getNombre())) {
				JSONParser parser = new JSONParser();
				JSONObject jsonResponse = (JSONObject) parser.parse(responsePayload.getValor());
				// The gateway order id is stored as refPagoTarjeta; refund and
				// checkPaymentConfirmation later put it into their URLs.
				String orderId = (String) jsonResponse.get("orderId");
				payment.setRefPagoTarjeta(orderId);

				StringBuilder payUUri = new StringBuilder()
						.append((String) jsonResponse.get("redirectUri"));
				if(buyer.getIdioma() != null){
					// The language is added as an extra query parameter, for example redirectUri
					// followed by "&lang=es".
					payUUri = payUUri.append("&lang=" + buyer.getIdioma());
				}
				payment.setUrlRedirectShopper(payUUri.toString());
				payment.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
			} else {
				payment.setModificado(Boolean.TRUE);
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Payment KO", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
						LogTicketing.newMap(PAYMENT_RESPONSE_PAYLOAD, responsePayload));
			}
		}
		catch (Exception e) {
			// Any exception in building, calling or parsing ends here, so every failure of pay
			// surfaces as ERR_PAY_DENIED.
			throw new PaymentException(ErrorCode.ERR_PAY_DENIED, "Error when processing payment response");
		}
		return payment;
	}

	private PayUCreateOrderRequest buildOrderRequest(FormaPagoEmpresa companyPaymentMethod, Comprador buyer, Venta order, PagoVenta payment) throws PaymentException {
		final String LOG_METHOD_NAME = "buildOrderRequest";

		PayUCreateOrderRequest body = new PayUCreateOrderRequest();

		// Each null argument is logged and rejected as a communication error before any field is
		// filled.
		if (companyPaymentMethod == null) {
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "The company payment method was null",
					ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		if (buyer == null) {
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "The buyer was null",
					ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		if (order == null) {
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "The order was null",
					ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		try {
			body.setMerchantPosId(companyPaymentMethod.getUsuario());
			// The notification URL is the configured base URL with the fixed path
			// "/api2/v2/paymentNotifications/payu".
			body.setNotifyUrl(ConfiguracionTicketing.getInstance().getUrlBase() + "/api2/v2/paymentNotifications/" + "payu");
			// The continue URL sends the shopper back to urlBase with an "OK" result for this
			// order's locator.
			body.setContinueUrl(PaymentMethodBase.buildCallbackUrl(companyPaymentMethod, order.getLocalizador(),
					urlBase, "OK"));
			body.setCustomerIp(order.getDireccionIp());
			body.setDescription(companyBusinessName);
			body.setCurrencyCode(companyPaymentMethod.getCurrencyCode());
			body.setExtOrderId("");
			// The amount goes in minor units as text: an importe of 12.34 gives
			// Math.round(1234.0f), which is "1234"; the value passes through float, so very large
			// amounts lose precision.
			body.setTotalAmount(String.valueOf(Math.round(payment.getImporte().floatValue() * 100)));

			// The buyer object itself is changed so that only two letters remain, for example
			// "es-ES" becomes "es"; pay later appends this shortened value to the redirect URL.
			if (buyer.getIdioma() != null && buyer.getIdioma().length() > 2) {
				buyer.setIdioma(buyer.getIdioma().substring(0, 2));
			}

			body.setBuyer(buyer);
			// May return null when the order has no lines, or when no line has a positive
			// quantity.
			DetalleVenta[] saleDetail = removeCancelledProductsFromSaleDetail(order);

			body.setProducts(saleDetail);
		}
		catch (Exception e) {
			// Any exception while filling fields, such as a null importe, is logged and rethrown
			// as a communication error.
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "The order was null",
					ActivityLog.PAYMENT, null, null, null, null, null, null, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, "Error when building the body request");
		}
		return body;
	}

	/**
	 * Edit the sale detail in order to remove cancelled products.
	 *
	 * @param order: the sale
	 * @return DetalleVenta[]: the edited sale detail without canceled products
	 */
	private static DetalleVenta[] removeCancelledProductsFromSaleDetail(Venta order) {
		final String LOG_METHOD_NAME = "removeCancelledProductsFromSaleDetail";

		if (order == null) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "The order was null",
					ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
			return null;
		}

		// A null or empty detail array is logged and yields null, the same result as a null order.
		if (order.getDetalle() == null || order.getDetalle().length == 0) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "The sale detail was empty or null",
					ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
			return null;
		}

		ArrayList<DetalleVenta> editedSaleDetail = new ArrayList<DetalleVenta>();
		for (DetalleVenta dv : order.getDetalle()) {
			// Keeps only lines whose quantity is strictly positive: quantities 2, 0 and -1 leave
			// only the first line.
			if (dv.getCantidad().compareTo(BigDecimal.ZERO) > 0) {
				editedSaleDetail.add(dv);
			}
		}

		DetalleVenta[] finalSaleDetail = null;

		// An empty filtered list produces null rather than a zero-length array.
		if (editedSaleDetail.size() > 0) {
			finalSaleDetail = new DetalleVenta[editedSaleDetail.size()];
			finalSaleDetail = editedSaleDetail.toArray(finalSaleDetail);
		}

		return finalSaleDetail;
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa oFormaPago, PagoVenta oPago) throws PaymentException {
		final String LOG_METHOD_NAME = "refund";
		final String REFUND_RESPONSE_PAYLOAD = "refundResponsePayload";
		try {
			// The token is fetched anew here, so a refund works even if authentication never ran
			// on this instance.
			getBearerToken(oFormaPago);
		}
		catch(Exception e) {
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, "Error when generating the bearer token");
		}

		String url = "";
		if (!oFormaPago.getIsTest()) {
			url = ConfiguracionTicketing.getParametroConfig("pay_u_url") + PAYU_REFUNDS_ENDPOINT_1
					+ oPago.getRefPagoTarjeta() + PAYU_REFUNDS_ENDPOINT_2;
		} else {
			url = PAYU_SANDBOX_URL + PAYU_SANDBOX_API_URL + PAYU_REFUNDS_ENDPOINT_1
					+ oPago.getRefPagoTarjeta() + PAYU_REFUNDS_ENDPOINT_2;
		}

		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION, token);
		// The body is built before the call; its amount comes from the payment's importe, made
		// positive.
		String request = buildRefundRequest(oPago);

		RestServiceClient client = new RestServiceClient();
		ClaveValor responsePayload = null;
		try {
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Request to make a refund", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
					LogTicketing.newMap("requestBody", request));
			responsePayload = client.call(url, Type.POST, headers, request);
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Response to make a refund", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
					LogTicketing.newMap(REFUND_RESPONSE_PAYLOAD, responsePayload));
			// From this point the payment is marked modified even when the refund is rejected.
			oPago.setModificado(Boolean.TRUE);
			// A 200 status sets the refund to OK and any other status sets it to KO;
			// processRefundResponse below can still change either result.
			if (RESPONSE_ESTATUS_SUCCESS.equals(responsePayload.getNombre())) {
				oPago.setModificado(Boolean.TRUE);
				oPago.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
				LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Refund succesful", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
						LogTicketing.newMap(REFUND_RESPONSE_PAYLOAD, responsePayload));
			} else {
				oPago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
				LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Refund KO", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
						LogTicketing.newMap(REFUND_RESPONSE_PAYLOAD, responsePayload));
			}
		}
		catch (Exception e) {
			// Network errors and a null responsePayload, which fails at getNombre, both end here
			// as a refund error.
			throw new PaymentException(ErrorCode.ERR_PAY_REFUND, "Error when requesting a refund");
		}

		// The response body gets a second check, which can turn a KO into OK or throw.
		return processRefundResponse(oPago, responsePayload);
	}

	private String buildRefundRequest(PagoVenta oPago) {
		PayURefund oRefund = new PayURefund();
		oRefund.setDescription("Refund");
		// The amount is sent in positive minor units, so -12.34 and 12.34 both give "1234".
		oRefund.setAmount(String.valueOf(Math.abs(Math.round(oPago.getImporte().floatValue()*100))));

		PayUCreateRefundRequest oRequest = new PayUCreateRefundRequest();
		oRequest.setRefundRequest(oRefund);

		Gson gson = new Gson();
		return gson.toJson(oRequest);
	}

	private static PagoVenta processRefundResponse(PagoVenta oPago, ClaveValor responsePayload)
			throws PaymentException {
		final String LOG_METHOD_NAME = "processRefundResponse";
		final String REFUND = "refund";

		String key = responsePayload.getNombre();
		String payload = responsePayload.getValor();
		// A missing status, a missing body or a 400 response sets the refund KO and throws,
		// overriding whatever refund set before.
		if (key == null || payload == null || key.equals(String.valueOf(HttpStatus.SC_BAD_REQUEST))) {
			oPago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when procesing refund response", oPago, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, "Error when processing the refund");
		} else {
			JSONParser parser = new JSONParser();
			try {
				JSONObject responseData = (JSONObject) parser.parse(payload);
				// json-simple's JSONObject is a HashMap, so the casts work; a FINALIZED or PENDING
				// refund status sets OK, and any other status keeps the state refund chose.
				if (PAYU_REFUND_FINALIZED.equals(((HashMap)responseData.get(REFUND)).get(STATUS)) ||
					PAYU_REFUND_PENDING.equals(((HashMap)responseData.get(REFUND)).get(STATUS))) {
					oPago.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
				}
			}
			catch (Exception e) {
				// A body without a "refund" object fails with a null pointer and lands here as KO.
				oPago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
				throw new PaymentException(ErrorCode.ERR_PAY_REFUND, "Error when processing the refund");
			}
		}
		return oPago;
	}

	@Override
	public String getActionAditionalData(Integer iPagoEstado) {
		// Returns the redirect action only for a redirected payment; every other state, including
		// null, gives null.
		if (iPagoEstado != null && iPagoEstado.equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago())) {
			return REDIRECT_TO_MERCHANT_URL;
		}
		return null;
	}

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest oReq, PagoVenta oPago) {
		return null;
	}

	@Override
	public void setPaymentProperties(Map<String, String> oMap) {
		// A null map leaves both fields as they were, while missing keys set the matching field to
		// null.
		if (oMap != null) {
			this.urlBase = oMap.get("urlBase");
			this.companyBusinessName = oMap.get("companyBusinessName");
		}
	}

	@Override
	public Boolean checkParameterResult(PagoVenta pago, HttpServletRequest req) {
		// Always reports the parameter check as passed.
		return true;
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa oFormaPago, PagoVenta oPago, Comprador oComprador,
			JSONObject oBrowserInfo) throws PaymentException {
		final String LOG_METHOD_NAME = "checkPaymentConfirmation";

		// Payments already OK or KO are returned unchanged with no gateway call; any other state
		// is checked against the gateway.
		if (!oPago.getIdEstadoPago().equals(EstadoPago.PAYMENT_KO.getIdEstadoPago())
				&& !oPago.getIdEstadoPago().equals(EstadoPago.PAYMENT_OK.getIdEstadoPago())) {
			String url = "";
			if (!oFormaPago.getIsTest()) {
				url = ConfiguracionTicketing.getParametroConfig("pay_u_url") + PAYU_CREATE_ORDER_ENDPOINT + "/" +
						oPago.getRefPagoTarjeta();
			} else {
				url = PAYU_SANDBOX_URL + PAYU_SANDBOX_API_URL + PAYU_CREATE_ORDER_ENDPOINT + "/" +
						oPago.getRefPagoTarjeta();
			}

			HashMap<String, String> header = new HashMap<String, String>();
			header.put(AUTHORIZATION, token);

			try {
				LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Request to check the payment status", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
						LogTicketing.newMap("orderId", oPago.getRefPagoTarjeta()));
				// GET on the order URL built from the order id saved by pay, sent with the token
				// from the last authentication.
				String response = RestServiceClient.call(url, header);
				LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Response to check the payment status", ActivityLog.PAYMENT, null, null, null, null, null, null, null,
						LogTicketing.newMap("response", response));
				JSONObject responseJson = processResponse(response);
				// Reads the status of the first element of the "orders" array; an empty or missing
				// array throws and is rethrown as a PaymentException below.
				String paymentStatus = (String)((JSONObject)((JSONArray)responseJson.get("orders")).get(0)).get(STATUS);

				// The payment is marked modified even when the status matches none of the cases
				// below and the state stays as it was.
				oPago.setModificado(Boolean.TRUE);

				// COMPLETED maps to OK, PENDING and WAITING_FOR_CONFIRMATION map to pending,
				// CANCELED maps to KO.
				if (PAYU_PAYMENT_COMPLETED.equals(paymentStatus)) {
					oPago.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				}
				else if (PAYU_PAYMENT_PENDING.equals(paymentStatus) ||
						PAYU_WAITING_FOR_CONFIRMATION.equals(paymentStatus)) {
					oPago.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());
				}
				else if (PAYU_PAYMENT_CANCELED.equals(paymentStatus)) {
					oPago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				}
			}
			catch (Exception e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Error when processing the payment confirmation", ActivityLog.PAYMENT, null, null, null, e, null);
				throw new PaymentException(ErrorCode.ERR_PAY_REFUND, "Error when processing the payment confirmation");
			}

		}
		return oPago;
	}

	/**
	 * Parses a JSON text that must be an object; an array or other value fails the cast with
	 * ClassCastException.
	 */
	private static JSONObject processResponse(String response) throws ParseException {
		JSONParser parser = new JSONParser();
		return (JSONObject) parser.parse(response);
	}

	@Override
	public PagoVenta checkNotification(PagoVenta oPago, HttpServletRequest req, Object oJson,
                                       FormaPagoEmpresa oFPE) throws PaymentException {
		final String LOG_METHOD_NAME = "checkNotification";
		final String ERROR_PROCESS_NOTIFICATION = "checkNotification";

		// Failures of processNotification are logged and rethrown, so modificado is set below only
		// after a successful read.
		PagoVenta paymentModified = oPago;
		try {
			paymentModified = processNotification(oPago, oJson);
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					ERROR_PROCESS_NOTIFICATION,
					ActivityLog.PAYMENT, null, null, null, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_REFUND, ERROR_PROCESS_NOTIFICATION);
		}
		paymentModified.setModificado(true);
		return paymentModified;
	}

	private static PagoVenta processNotification(PagoVenta oPago, Object oJson) throws PaymentException {
		final String ORDER = "order";
		try {
			// The notification is turned back into text with toString and parsed again, so any
			// object whose text form is a JSON object works here.
			JSONObject orderInfo = processResponse(oJson.toString());
			// Reads order.status from the notification body and maps it with the same three cases
			// as checkPaymentConfirmation; a missing "order" object throws.
			String paymentStatus = (String)((HashMap)orderInfo.get(ORDER)).get(STATUS);
			if (PAYU_PAYMENT_COMPLETED.equals(paymentStatus)) {
				oPago.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
			}
			else if (PAYU_PAYMENT_PENDING.equals(paymentStatus) ||
					PAYU_WAITING_FOR_CONFIRMATION.equals(paymentStatus)) {
				oPago.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());
			}
			else if (PAYU_PAYMENT_CANCELED.equals(paymentStatus)) {
				oPago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			}
		}
		catch (Exception e) {
			throw new PaymentException(ErrorCode.ERR_PAY_REFUND, "Error when processing the notification response");
		}

		oPago.setModificado(Boolean.TRUE);
		return oPago;
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta oPago, HttpServletRequest req, Object oJson, FormaPagoEmpresa oFPE)
			throws PaymentException {
		// Returns null, so refund results come from the refund call's own response.
		return null;
	}

	@Override
	public boolean refundIsNotified() {
		// Returns false, in line with refund results being read from the refund response rather
		// than from a notification.
		return false;
	}

	@Override
	public boolean hasToWaitForNotification() {
		// Returns true; pay leaves the payment redirected and the final status arrives through a
		// notification or a status check.
		return true;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta oPago, FormaPagoEmpresa oFPE) throws PaymentException {
		// Returns the payment unchanged; no refresh call is made.
		return oPago;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta oPago, FormaPagoEmpresa oFPE, DateTime inicio) {
		// Returns null, so no next refresh date is set.
		return null;
	}
}
