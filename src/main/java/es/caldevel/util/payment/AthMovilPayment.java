/*
 * Handles ATH Movil payments for a sale: a browser-side button posts a JSON payment object, and
 * this class checks it against the stored payment and confirms it with the ATH Movil API.
 * fetchPaymentPropertiesFromRequest copies that JSON into the payment's extras under
 * "jsonPaymenDetails". authentication then only advances the state, and pay reads the extra back,
 * checks status and amount, and confirms the transaction through a searchTransaction POST. The
 * payment state and the reference number travel between these steps on the shared PagoVenta, so
 * the request hook must run before pay. refund reuses the stored reference to call
 * refundTransaction, and most other hooks return fixed values.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ApiCallsUtil;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Currencies;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.LogTicketing.ActivityLog;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AthMovilPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "AthMovilPayment";

	/**
	 * The button payload reports status in lowercase while the server API answers in uppercase, so
	 * each check uses its own constant.
	 */
	private static final String BUTTON_STATUS_COMPLETED	= "completed";
	private static final String API_STATUS_COMPLETED	= "COMPLETED";

	private static final String API_TRANSACTION_TYPE_ECOMMERCE	= "ECOMMERCE";

	private static final String API_TRANSACTION_TYPE_REFUND		= "REFUND";

	/**
	 * Method names are appended directly to the configured base URL with no separator added, so
	 * that URL must already end where the method name belongs.
	 */
	private static final String SEARCH_METHOD = "searchTransaction";
	private static final String REFUND_METHOD = "refundTransaction";

	/**
	 * Chooses the sandbox or production base URL from the config key selected by getIsTest; it is
	 * called again, and logged again, on each API call.
	 */
	private static String getUrl(FormaPagoEmpresa companyPaymentMethod) {
		String LOG_METHOD_NAME = "getUrl";
		String url;

		if (companyPaymentMethod.getIsTest()) {	//Test Environment (sandbox)
			url = ConfiguracionTicketing.getParametroConfig("athmovil_payment_url_sandbox");
		} else {	//Production Environment
			url = ConfiguracionTicketing.getParametroConfig("athmovil_payment_url");
		}

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "url to pay " + url, ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);

		return url;
	}

	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction,
			Comprador buyer, Evento event, Sesion session, HttpServletRequest request)
			throws PaymentException {
		// No initialization form or redirect is prepared for this method, so callers receive null.
		return null;
	}

	@Override
	public boolean initialize() {
		return true;
	}

	@Override
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount,
			FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
		String LOG_METHOD_NAME = "createNewPayment";
		// The base class builds the PagoVenta record; this override only adds a log entry.
		PagoVenta pv = super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "ATH Movil Payment created.", ActivityLog.PAYMENT, null, null, null, null, null, pv, null, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));

		return pv;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment,
			HttpServletRequest request) {

		// A null payment is returned unchanged. The key "jsonPaymenDetails" must keep exactly this
		// spelling because pay reads the JSON back under the same key.
		if (payment != null) {
			String jsonPaymenDetails = request.getParameter("athmovil-payment-object");
			if (jsonPaymenDetails != null) {
				payment.addExtra("jsonPaymenDetails", jsonPaymenDetails);
			}
		}

		return payment;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(
			FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
			HttpServletRequest request) {
		return payment;
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod,
			PagoVenta payment, Comprador buyer, JSONObject browserInfo)
			throws PaymentException {

		return payment;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod,
			PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order)
			throws PaymentException {

		// No external call is made here; the payment only moves to the finished-authentication
		// state so that pay can follow.
		payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		payment.setModificado(Boolean.TRUE);

		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod,
			PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order)
			throws PaymentException {
		String LOG_METHOD_NAME = "pay";

		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Making payment with ATH Movil", ActivityLog.PAYMENT, null, null, null, buyer, order, payment, null, null);

		// If either argument is null, the method returns null without touching any payment state.
		if (companyPaymentMethod != null && payment != null) {

			try {
				// The state is set to KO before any check, so every path that does not reach the
				// final confirmation leaves the payment as KO.
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

				String jsonPaymentDetails = payment.getExtra("jsonPaymenDetails");
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonResponse = new JSONObject();

				jsonResponse = (JSONObject) jsonParser.parse(jsonPaymentDetails);

				String referenceNumber = (String)jsonResponse.get("referenceNumber");
				String status = (String)jsonResponse.get("status");

				// Variable para almacenar la cantidad pagada
		        Object total = jsonResponse.get("total");
		        BigDecimal bdTotal;

		        // json-simple parses whole numbers as Long and decimals as Double, so 10 arrives
		        // as Long and 10.5 as Double. Any other type fails the cast and ends in the
		        // generic catch.
		        if (total instanceof Long) {
		            bdTotal = BigDecimal.valueOf(((Long) total).longValue());
		        } else {
		            bdTotal = BigDecimal.valueOf(((Double) total).doubleValue());
		        }

				// compareTo ignores scale: an importe of 10.50 and a bdTotal of 10.5 compare as 0,
				// whereas equals would reject them. A missing reference, a status other than
				// completed, or any amount difference goes to the error branch.
				if (referenceNumber != null && !referenceNumber.isEmpty() && BUTTON_STATUS_COMPLETED.equals(status) && payment.getImporte().compareTo(bdTotal)==0) {
					//Initialitation OK
					payment.setRefPagoTarjeta2(referenceNumber);

					// The optional daily transaction ID and email are forwarded only when present,
					// which narrows the search on the API side.
					String dailyTransactionID = (String)jsonResponse.get("dailyTransactionID");
					String email = (String)jsonResponse.get("email");

					HashMap<String, String> mapSearch = new HashMap<String, String>();
					mapSearch.put("publicToken", companyPaymentMethod.getClave1());
					mapSearch.put("privateToken", companyPaymentMethod.getClave2());
					mapSearch.put("referenceNumber", referenceNumber);
					if (dailyTransactionID != null && !dailyTransactionID.isEmpty()) {
						mapSearch.put("dailyTransactionID", dailyTransactionID);
					}
					if (email != null && !email.isEmpty()) {
						mapSearch.put("email", email);
					}
					// The raw total object (Long or Double) is formatted for the bank call, not
					// bdTotal.
					mapSearch.put("total", Currencies.formatBankCallsCurrency().format(total));

					JSONObject jsonSearch = new JSONObject(mapSearch);

					String searchResult = ApiCallsUtil.doHttpPostJsonCall(getUrl(companyPaymentMethod)+SEARCH_METHOD, null, jsonSearch.toString());

					JSONArray searchJsonResponse = (JSONArray) jsonParser.parse(searchResult);
					// The search answer is an array and only its first element is read; an empty
					// array throws, which the generic catch turns into a PaymentException.
					jsonResponse = (JSONObject) searchJsonResponse.get(0);

					String errorCode = (String)jsonResponse.get("errorCode");
					String searchStatus = (String)jsonResponse.get("status");

					// The payment becomes OK only with no errorCode, a COMPLETED status and an
					// ECOMMERCE transaction type; otherwise it stays KO and is still returned
					// normally.
					if (errorCode == null && API_STATUS_COMPLETED.equals(searchStatus)) {
						String searchTransactionType = (String)jsonResponse.get("transactionType");
						if (API_TRANSACTION_TYPE_ECOMMERCE.equals(searchTransactionType)) {
							payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
						}
					}

				} else {
					// An unmatched button payload is logged with the received and expected
					// amounts, and the payment is returned in KO state.
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
							"Error in ATH Movil response. Payment not completed or not fully paid.", ActivityLog.PAYMENT,
							"Status=" + status + "; Received amount = " + total + "; payment.getImporte="
							+  payment.getImporte(), null,
							null, buyer, order, payment, null,
							LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
				}

			} catch (ParseException e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception parsing payment response", ActivityLog.PAYMENT, null, null, null, buyer, order, payment, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
				// Both catches wrap the error as ERR_PAY_DENIED and throw, so setModificado below
				// is skipped on those paths.
				throw new PaymentException(ErrorCode.ERR_PAY_DENIED, e.getMessage());
			} catch (Exception e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception paying with ATH Movil", ActivityLog.PAYMENT, null, null, null, buyer, order, payment, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
				throw new PaymentException(ErrorCode.ERR_PAY_DENIED, e.getMessage());
			}

			payment.setModificado(Boolean.TRUE);

			return payment;

		}

		return null;
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod,
			PagoVenta payment) throws PaymentException {
		String LOG_METHOD_NAME = "refund";

		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Try to refund ATH Movil payment", ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);

		// A refund needs the reference saved by pay in refPagoTarjeta2 and a non-null amount;
		// without them it returns null.
		if (companyPaymentMethod != null && payment != null && payment.getRefPagoTarjeta2()!= null && !payment.getRefPagoTarjeta2().isEmpty() &&
				payment.getImporte() != null) {

			try {
				// The state starts as ANULACION_KO, so any failure below leaves the refund marked
				// as failed.
				payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());

				String referenceNumber = payment.getRefPagoTarjeta2();
				// Formatea el amount con el formato correcto
				String amount = Currencies.formatBankCallsCurrency().format(payment.getImporte().abs());

				HashMap<String, String> mapRefund = new HashMap<String, String>();
				mapRefund.put("publicToken", companyPaymentMethod.getClave1());
				mapRefund.put("privateToken", companyPaymentMethod.getClave2());
				mapRefund.put("referenceNumber", referenceNumber);
				// The amount was formatted from the absolute value, so an importe of -25.00 is
				// sent the same way as 25.00.
				if (amount != null && !amount.isEmpty()) {
					mapRefund.put("amount", amount);
				}

				JSONObject jsonRefund = new JSONObject(mapRefund);

				String refundResult = ApiCallsUtil.doHttpPostJsonCall(getUrl(companyPaymentMethod) + REFUND_METHOD, null, jsonRefund.toString());

				// The raw response is stored before parsing, so it is kept on the payment even
				// when parsing fails.
				payment.addExtra("jsonRefundResult", refundResult);

				JSONParser jsonParser = new JSONParser();
				JSONObject jsonResponse = new JSONObject();
				jsonResponse = (JSONObject) jsonParser.parse(refundResult);

				LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Refunding payment response", ActivityLog.PAYMENT, jsonResponse.toString(), null, null, null, null, payment, null, null);

				String errorCode = (String)jsonResponse.get("errorCode");
				// The refund details sit in a nested "refund" object; if that object is absent,
				// the payment stays ANULACION_KO.
				JSONObject refundJsonObject = (JSONObject)jsonResponse.get("refund");
				if (refundJsonObject != null) {
					String status = (String)refundJsonObject.get("status");
					String transactionType = (String)refundJsonObject.get("transactionType");

					if (errorCode == null && API_STATUS_COMPLETED.equals(status) && API_TRANSACTION_TYPE_REFUND.equals(transactionType)) {
						String refundReferenceNumber = (String)refundJsonObject.get("referenceNumber");
						// The original payment reference is replaced by the refund's reference, so
						// a later refund call on this payment would send the refund reference.
						payment.setRefPagoTarjeta2(refundReferenceNumber);
						payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
					}
				}
			} catch (ParseException e) {
				// Unlike pay, refund logs exceptions and does not throw; the caller gets the
				// payment back in ANULACION_KO state.
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception parsing refund response", ActivityLog.PAYMENT, null, null, null, null, null, payment, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
			} catch (Exception e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception refunding with ATH Movil", ActivityLog.PAYMENT, null, null, null, null, null, payment, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
			}

			// The payment is marked modified on every path that reaches this point, whether the
			// refund succeeded or not.
			payment.setModificado(Boolean.TRUE);

			return payment;
		}
		return null;
	}

	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		// No es necesario
		return null;
	}

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request,
			PagoVenta payment) {
		// No es necesario
		return null;
	}

	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		// No es necesario
	}

	@Override
	public Boolean checkParameterResult(PagoVenta payment,
			HttpServletRequest request) {
		// No request parameters are checked, so the result always counts as valid.
		return Boolean.TRUE;
	}

	@Override
	public PagoVenta checkPaymentConfirmation(
			FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
			Comprador buyer, JSONObject browserInfo) throws PaymentException {
		// Confirmation is decided inside pay, so no separate confirmation result is produced here.
		return null;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment,
			HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Incoming notifications are not processed for this method and yield null.
		return null;
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment,
			HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return null;
	}

	@Override
	public boolean refundIsNotified() {
		// This fits refund, which sets its final state from the synchronous API response.
		return false;
	}

	@Override
	public boolean hasToWaitForNotification() {
		// pay settles the state within the call, so callers need not wait for a notification.
		return false;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// No remote refresh is done; the payment comes back unchanged.
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment,
			FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
		// Returning null schedules no further refresh.
		return null;
	}

}
