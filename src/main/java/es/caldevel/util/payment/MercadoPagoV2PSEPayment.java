/*
 * Takes payments by the "pse" method through the MercadoPago v2 SDK, in three stages. First,
 * preparePaymentForInitialization fetches the list of financial institutions and returns it. Next,
 * fetchPaymentPropertiesFromRequest and setPaymentProperties gather the payer's choices and the
 * base URL. Then pay creates the payment and processPaymentResult maps the returned status onto
 * EstadoPago. The chosen institution and urlBase are kept as instance fields, not on the
 * PagoVenta, so both setters must run on the same instance before pay. Payments left pending are
 * re-read by id in checkPaymentConfirmation, which reuses the same status mapping.
 */
package es.caldevel.util.payment;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.mercadopago.client.common.IdentificationRequest;
import com.mercadopago.client.payment.PaymentAdditionalInfoRequest;
import com.mercadopago.client.payment.PaymentClient;
import com.mercadopago.client.payment.PaymentCreateRequest;
import com.mercadopago.client.payment.PaymentPayerRequest;
import com.mercadopago.client.payment.PaymentTransactionDetailsRequest;
import com.mercadopago.exceptions.MPApiException;
import com.mercadopago.exceptions.MPException;
import com.mercadopago.resources.payment.Payment;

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
import es.caldevel.util.RestServiceClient;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.json.simple.JSONObject;

public class MercadoPagoV2PSEPayment extends MercadoPagoV2OnlinePayment {
	private static final String LOG_CLASS_NAME = "MercadoPagoV2PSEPayment";
	/**
	 * Action name returned by getActionAditionalData only while the payment status is
	 * PAYMENT_REDIRECTED, which processPaymentResult sets for a PENDING response.
	 */
	private static final String REDIRECT_TO_MERCADOPAGO = "redirectMercadoPagoV2PSEPayment";
	/**
	 * Set from the request in fetchPaymentPropertiesFromRequest and read in createPayment; it
	 * stays null if pay runs on an instance that never saw the request.
	 */
	private String financialInstitution;
	/**
	 * Filled by setPaymentProperties and passed to buildCallbackUrl; it stays null when no
	 * properties map or no "urlBase" key was supplied.
	 */
	private String urlBase;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * es.caldevel.util.payment.PaymentMethodBase#preparePaymentForInitialization
	 * (es.caldevel.datos.FormaPagoEmpresa, es.caldevel.datos.Venta,
	 * es.caldevel.datos.Comprador, es.caldevel.datos.Evento,
	 * es.caldevel.datos.Sesion, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction,
			Comprador buyer, Evento event, Sesion session, HttpServletRequest request) throws PaymentException {
		final String LOG_METHOD_NAME = "preparePaymentForInitialization";

		// The company's clave1 is sent as the public key, and the query is restricted to id=pse so
		// only that method's institutions come back.
		String pseInstitutionsUrl = new StringBuilder("https://api.mercadolibre.com/v1/payment_methods/search?public_key=")
				.append(companyPaymentMethod.getClave1()).append("&id=pse").toString();

		RestServiceClient client = new RestServiceClient();
		String response = client.call(pseInstitutionsUrl, RestServiceClient.Type.GET);

		// The raw response body is returned unparsed; a null or empty body counts as a
		// communication failure rather than an empty list.
		if (response != null && !response.isEmpty()) {
			return response;
		} else {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"MercadoPago failed to respond to finantial institutions api call",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, buyer, transaction, null, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		// Kept on the instance rather than added as an extra, unlike the identification values
		// below.
		this.financialInstitution = request.getParameter("financialInstitutionMCv2PSE");
		final String identificationType = request.getParameter("identificationTypeMCv2PSE");
		final String identificationNumber = request.getParameter("identificationNumberMCv2PSE");
		// createPayment reads these two extras back to build the payer identification.
		payment.addExtra("identificationType", identificationType);
		payment.addExtra("identificationNumber", identificationNumber);
		return payment;
	}

	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		if (paymentProperties != null) {
			// A null map leaves any earlier urlBase in place.
			urlBase = paymentProperties.get("urlBase");
		}
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
			HttpServletRequest request) {
		// Nothing is read from the response for this method; the payment is returned unchanged.
		return payment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * es.caldevel.util.payment.OnlinePaymentBase#processBrowserInfo(javax.
	 * servlet.http.HttpServletRequest, es.caldevel.datos.PagoVenta)
	 */
	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		JSONObject browserInfo = new JSONObject();
		// createPayment calls toString on this entry, so it must be present in whatever
		// browserInfo reaches pay.
		browserInfo.put("ipAddress", request.getRemoteAddr());

		return browserInfo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * es.caldevel.util.payment.PaymentMethodBase#getActionAditionalData(java.
	 * lang.Integer)
	 */
	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		// A null status returns null rather than throwing.
		if (paymentStatus != null && paymentStatus.equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago())) {
			return REDIRECT_TO_MERCADOPAGO;
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * es.caldevel.util.payment.OnlinePaymentBase#pay(es.caldevel.datos.
	 * FormaPagoEmpresa, es.caldevel.datos.PagoVenta,
	 * es.caldevel.datos.Comprador, org.json.simple.JSONObject,
	 * es.caldevel.datos.Venta)
	 */
	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta order) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting MercadoPago v2 payment",
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
				Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

		// createPayment turns every SDK error into a PaymentException, so only a returned response
		// reaches the status mapping.
		Payment response = createPayment(payment, companyPaymentMethod, buyer, order, browserInfo);

		return processPaymentResult(response, payment);
	}

	/**
	 * Call MercadoPago API to trigger a new PSE payment
	 *
	 * @param payment
	 * @param buyer
	 * @param order
	 * @param browserInfo
	 * @return
	 * @throws PaymentException
	 */
	private Payment createPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, Comprador buyer,
			Venta order, JSONObject browserInfo) throws PaymentException {
		final String LOG_METHOD_NAME = "createPayment";

		PaymentClient client = new PaymentClient();
		String identificationType = payment.getExtra("identificationType");
		String identificationNumber = payment.getExtra("identificationNumber");

		// The payer is always sent with entity type "individual"; identification type and number
		// come from the extras stored from the request.
		PaymentPayerRequest payer = PaymentPayerRequest.builder().email(buyer.getEmail())
				.entityType("individual")
				.identification(IdentificationRequest.builder().type(identificationType)
						.number(identificationNumber).build())
				.build();

		PaymentTransactionDetailsRequest transactionDetails = PaymentTransactionDetailsRequest.builder()
				.financialInstitution(this.financialInstitution).build();

		PaymentAdditionalInfoRequest additionalInfo = PaymentAdditionalInfoRequest.builder()
				.ipAddress(browserInfo.get("ipAddress").toString())
				.build();

		// The callback URL depends on the order locator and on urlBase, so setPaymentProperties
		// must have run first.
		String callbackUrl = PaymentMethodBase.buildCallbackUrl(companyPaymentMethod, order.getLocalizador(),
				urlBase, null);

		// The external reference is the payment's "locator" extra, not the order's locator used
		// for the callback.
		PaymentCreateRequest paymentRequest = PaymentCreateRequest.builder()
				.transactionAmount(payment.getImporte())
				.description(PaymentMethodBase.buildDefaultPaymentDescription(payment))
				.callbackUrl(callbackUrl)
				.paymentMethodId("pse")
				.externalReference(payment.getExtra("locator"))
				.transactionDetails(transactionDetails)
				.payer(payer)
				.additionalInfo(additionalInfo)
				.build();

		try {
			// Request options come from the parent class and are built from the company's payment
			// method configuration.
			return client.create(paymentRequest,
					MercadoPagoV2OnlinePayment.getRequestOptions(companyPaymentMethod));
		} catch (MPException | MPApiException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create MercadoPago v2 payment",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta(), "response", e)));

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}
	}

	/**
	 * Process MercadoPago payment result and sets new status in {@link payment}
	 *
	 * @param response
	 * @param payment
	 */
	private static PagoVenta processPaymentResult(Payment response, PagoVenta payment) {
		// Statuses are uppercased before comparison, so "pending" matches "PENDING" and leads to
		// PAYMENT_REDIRECTED. APPROVED maps to OK and IN_PROCESS to PENDING. Any other value, for
		// example "rejected", falls through to KO.
		final String LOG_METHOD_NAME = "processPaymentResult";
		// A null response is treated as a failure and marked KO.
		if (response == null) {
			// Request error should have been thrown
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment response was null",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		} else if (response.getStatus().toUpperCase().equals("APPROVED")) {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment completed succesfully",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			payment.setAutorizacion(response.getAuthorizationCode());
			// The MercadoPago payment id is stored here; checkPaymentConfirmation later parses it
			// back to a Long.
			payment.setRefPagoTarjeta(String.valueOf(response.getId()));

			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
		} else if (response.getStatus().toUpperCase().equals("IN_PROCESS")) {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 commerce is processing the payment",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			payment.setAutorizacion(response.getAuthorizationCode());
			payment.setRefPagoTarjeta(String.valueOf(response.getId()));
			// PAYMENT_PENDING is the only status that checkPaymentConfirmation re-queries.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());

		} else if (response.getStatus().toUpperCase().equals("PENDING")) {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"MercadoPago v2  is processing the payment",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null,
					null, payment, null,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));
			// This is the external bank URL the shopper is redirected to. It is stored with
			// PAYMENT_REDIRECTED, which makes getActionAditionalData return the redirect action.
			String externalUrl = response.getTransactionDetails().getExternalResourceUrl();

			payment.setRefPagoTarjeta(response.getId().toString());
			payment.setUrlRedirectShopper(externalUrl);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());

		} else {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment was denied by commerce",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));
			// The raw status and detail are kept as extras so the reason for the rejection stays
			// on the payment.
			payment.addExtra("status", response.getStatus());
			payment.addExtra("statusDetail", response.getStatusDetail());

			payment.setRefPagoTarjeta(String.valueOf(response.getId()));
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}

		// Reached from every branch, including a null response, so the payment is always flagged
		// as changed.
		payment.setModificado(Boolean.TRUE);
		return payment;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see es.caldevel.util.payment.OnlinePaymentBase#refund(es.caldevel.datos.
	 * FormaPagoEmpresa, es.caldevel.datos.PagoVenta)
	 */
	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
		// No refund request is sent; the payment is returned as it came.
		return payment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * es.caldevel.util.payment.PaymentMethodBase#checkPaymentConfirmation(es.
	 * ticketing.datos.FormaPagoEmpresa, es.caldevel.datos.PagoVenta,
	 * es.caldevel.datos.Comprador, org.json.simple.JSONObject)
	 */
	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo) throws PaymentException {
		final String LOG_METHOD_NAME = "checkPaymentConfirmation";

		// Only payments in PAYMENT_PENDING are fetched again; any other payment, including a
		// redirected one, is returned unchanged.
		if (payment != null && payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_PENDING.getIdEstadoPago())) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Retrieving payment from MercadoPago v2 to check for confirmation", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, null, null, payment, null,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			PaymentClient client = new PaymentClient();

			try {
				// A null or non-numeric reference makes Long.valueOf throw NumberFormatException,
				// which is caught together with the SDK errors below.
				Payment getResponse = client.get(
						Long.valueOf(payment.getRefPagoTarjeta()),
						MercadoPagoV2OnlinePayment.getRequestOptions(companyPaymentMethod));
				return processPaymentResult(getResponse, payment);
			} catch (NumberFormatException | MPException | MPApiException e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Failed to confirm MercadoPago v2 refund. MercadoPago exception",
						LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, e,
						Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));
				// Parse failures and API failures alike are reported as communication errors.
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
			}
		}

		return payment;
	}

}
