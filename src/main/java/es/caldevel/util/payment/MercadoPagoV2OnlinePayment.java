/*
 * Charges, confirms and refunds card payments for a sale payment record through the MercadoPago
 * SDK's PaymentClient. fetchPaymentPropertiesFromRequest must run first on the same instance: it
 * keeps the card token in a field and puts the card type on the payment. pay then sends a create
 * request and passes the reply to processPaymentResult, which turns the remote status into a local
 * payment state. checkPaymentConfirmation and checkNotification reuse that mapping after fetching
 * the payment again. Each remote call signs in with the access token taken from getClave2 of the
 * company payment method, and most other overrides do nothing or return fixed values.
 */
package es.caldevel.util.payment;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.mercadopago.client.common.IdentificationRequest;
import com.mercadopago.client.payment.PaymentClient;
import com.mercadopago.client.payment.PaymentCreateRequest;
import com.mercadopago.client.payment.PaymentPayerRequest;
import com.mercadopago.core.MPRequestOptions;
import com.mercadopago.exceptions.MPApiException;
import com.mercadopago.exceptions.MPException;
import com.mercadopago.resources.payment.Payment;
import com.mercadopago.resources.payment.PaymentRefund;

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

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class MercadoPagoV2OnlinePayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "MercadoPagoV2OnlinePayment";

	public static final String TOPIC_PAYMENT = "payment";

	/**
	 * Remote statuses are upper-cased before comparison, so these constants match any letter case
	 * the API returns.
	 */
	protected static final String PAYMENT_STATUS_APPROVED = "APPROVED";
	protected static final String PAYMENT_STATUS_IN_PROCESS = "IN_PROCESS";
	protected static final String PAYMENT_STATUS_PENDING = "PENDING";

	/**
	 * Instance state carried from fetchPaymentPropertiesFromRequest to createPayment; if pay runs
	 * on an instance that never read the request, the token sent is null.
	 */
	private String cardToken;

	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event, Sesion session,
			HttpServletRequest request) throws PaymentException {
		// No setup step is needed before fetching properties, so this returns null.
		return null;
	}

	@Override
	public boolean initialize() {
		return true;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {

		// The card token comes from the "token" request parameter and is not stored on the payment
		// record itself.
		this.cardToken = request.getParameter("token");
		// Kept as the card type and later sent as the paymentMethodId of the create request.
		payment.setTipoTarjeta(request.getParameter("paymentMethodIdMercadoPagoV2"));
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
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order)
			throws PaymentException {

		// No remote call happens here: pending and in-store pending states are kept as they are,
		// and any other state moves to authentication finished.
		if (!payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_PENDING.getIdEstadoPago()) && !payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago())) {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		}
		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order)
			throws PaymentException {

		String LOG_METHOD_NAME = "pay";

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting MercadoPago v2 payment", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment,
				null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

		// Communication failures leave as PaymentException from createPayment, so
		// processPaymentResult only sees a reply or null.
		Payment response = createPayment(payment, companyPaymentMethod, buyer);

		return processPaymentResult(response, payment);
	}

	private Payment createPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, Comprador buyer) throws PaymentException {

		String LOG_METHOD_NAME = "createPayment";

		PaymentClient client = new PaymentClient();

		// Payer data is built from the buyer's email, first name and surnames.
		PaymentPayerRequest.PaymentPayerRequestBuilder payerInfoBuilder = PaymentPayerRequest.builder().email(buyer.getEmail()).firstName(buyer.getNombre()).lastName(buyer.getApellidos());

		// Identification is attached only when the NIF is non-null; an empty NIF is still sent.
		if (buyer.getNif() != null) {
			IdentificationRequest buyerIdInfo = IdentificationRequest.builder().number(buyer.getNif()).build();

			payerInfoBuilder.identification(buyerIdInfo);
		}

		PaymentPayerRequest payerInfo = payerInfoBuilder.build();

		// The locator extra becomes the external reference, which belongsToPayment later compares
		// against notified payments. The amount is charged in one instalment.
		PaymentCreateRequest payentCreateRequest = PaymentCreateRequest.builder().transactionAmount(payment.getImporte()).token(cardToken)
				.description(buildDefaultPaymentDescription(payment)).installments(1).externalReference(payment.getExtra("locator"))
				.paymentMethodId(payment.getTipoTarjeta()).payer(payerInfo).binaryMode(Boolean.TRUE).build();

		try {
			return client.create(payentCreateRequest, getRequestOptions(companyPaymentMethod));
		} catch (MPException | MPApiException e) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create MercadoPago v2 payment", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null,
					payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta(), "response", e)));

			// Both SDK exception types are wrapped as a communication error with the original as
			// cause.
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}
	}

	/**
	 * Shared by pay, checkPaymentConfirmation and checkNotification, and works on the given
	 * payment in place. For example "approved" becomes PAYMENT_OK with an authorization code and
	 * reference, "in_process" becomes PAYMENT_PENDING so it can be polled later, and any other
	 * status, such as "rejected", becomes PAYMENT_KO.
	 */
	private static PagoVenta processPaymentResult(Payment response, PagoVenta payment) {

		String LOG_METHOD_NAME = "processPaymentResult";

		if (response == null) { // Unknown error doing the payment

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment response was null", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null,
					payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			// A null reply marks the payment as failed without setting any remote reference.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		} else if (response.getStatus().toUpperCase().equals(PAYMENT_STATUS_APPROVED)) { // Payment OK

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment completed succesfully", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null,
					payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			payment.setAutorizacion(response.getAuthorizationCode());
			// The remote payment id is stored as text; checkPaymentConfirmation and refund later
			// parse it back with Long.valueOf.
			payment.setRefPagoTarjeta(String.valueOf(response.getId()));
			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
		} else if (response.getStatus().toUpperCase().equals(PAYMENT_STATUS_IN_PROCESS)) { // Payment processing

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 commerce is processing the payment", LogTicketing.ActivityLog.PAYMENT, null, null, null, null,
					null, payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			payment.setAutorizacion(response.getAuthorizationCode());
			payment.setRefPagoTarjeta(String.valueOf(response.getId()));
			payment.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());
		} else { // Payment denied

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment was denied by commerce", LogTicketing.ActivityLog.PAYMENT, null, null, null, null,
					null, payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			// Only denied payments keep the raw status and its detail as extras, for later
			// inspection.
			payment.addExtra("status", response.getStatus());
			payment.addExtra("statusDetail", response.getStatusDetail());

			payment.setRefPagoTarjeta(String.valueOf(response.getId()));
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}

		// Reached from all four branches, so every processed result flags the payment as modified.
		payment.setModificado(Boolean.TRUE);

		return payment;
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {

		String LOG_METHOD_NAME = "refund";

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting MercadoPago v2 refund", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
				Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

		PaymentClient client = new PaymentClient();

		try {
			// The stored reference must parse as a long; a null or non-numeric value raises
			// NumberFormatException, which the catch below turns into a communication error. abs()
			// turns a stored amount of -25.00 into a refund of 25.00.
			PaymentRefund refundRequest = client.refund(Long.valueOf(payment.getRefPagoTarjeta()), payment.getImporte().abs(), getRequestOptions(companyPaymentMethod));

			if (refundRequest.getStatus().toUpperCase().equals(PAYMENT_STATUS_APPROVED)) {

				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 refund completed succesfully", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null,
						payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

				// The refunded amount is stored negated, so a refund of 25.00 leaves the amount at
				// -25.00.
				payment.setImporte(refundRequest.getAmount().negate());
				payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
			} else { // Refund failure

				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to complete MercadoPago v2 refund", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null,
						payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

				payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			}
			// Set in both branches, so a refused refund also keeps its refund id in the second
			// reference.
			payment.setRefPagoTarjeta2(refundRequest.getId().toString());
			payment.setModificado(Boolean.TRUE);

			return payment;

		} catch (NumberFormatException | MPException | MPApiException e) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to complete MercadoPago v2 refund. MercadoPago exception", LogTicketing.ActivityLog.PAYMENT, null,
					null, null, null, null, payment, e, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}
	}

	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		// No extra action data is needed for any payment status, so this returns null.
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
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {

		String LOG_METHOD_NAME = "checkPaymentConfirmation";

		// Only payments still in PAYMENT_PENDING are fetched again; any other payment, or null, is
		// returned unchanged.
		if (payment != null && payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_PENDING.getIdEstadoPago())) { // Payment status is "PENDING"

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Retrieving payment from MercadoPago v2 to check for confirmation", LogTicketing.ActivityLog.PAYMENT, null,
					null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			PaymentClient client = new PaymentClient();

			try {
				// The payment is looked up by the reference saved in processPaymentResult, and its
				// current status is run through the same mapping.
				Payment getResponse = client.get(Long.valueOf(payment.getRefPagoTarjeta()), getRequestOptions(companyPaymentMethod));

				return processPaymentResult(getResponse, payment);
			} catch (NumberFormatException | MPException | MPApiException e) {

				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to confirm MercadoPago v2 refund. MercadoPago exception", LogTicketing.ActivityLog.PAYMENT,
						null, null, null, null, null, payment, e, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
			}
		}
		return payment;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {

		String LOG_METHOD_NAME = "checkNotification";

		// A missing payment id means the notification cannot be checked, so it fails before any
		// remote call.
		if (incomingParams == null) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to confirm MercadoPago v2 payment. Invalid parameters", LogTicketing.ActivityLog.PAYMENT, null, null,
					null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// The incoming parameter must be the payment id as a String; any other type fails this
		// cast outside the try block.
		String id = (String) incomingParams;
		PaymentClient client = new PaymentClient();

		try {
			Payment confirmationResponse = client.get(Long.valueOf(id), getRequestOptions(companyPaymentMethod));

			// A fetched payment whose locator or amount differs from this order is rejected before
			// any state changes. A null reply skips this check and ends as PAYMENT_KO in
			// processPaymentResult.
			if (confirmationResponse != null && !belongsToPayment(confirmationResponse, payment)) {

				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 notified payment does not match this order", LogTicketing.ActivityLog.PAYMENT, null,
						null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

				// This PaymentException is not among the caught types, so it reaches the caller as
				// is.
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
			}

			processPaymentResult(confirmationResponse, payment);

			return payment;
		} catch (NumberFormatException | MPException | MPApiException e) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create MercadoPago v2 payment. MercadoPago exception", LogTicketing.ActivityLog.PAYMENT, null,
					null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Refunds get no notification processing; the payment is returned unchanged.
		return payment;
	}

	@Override
	public boolean refundIsNotified() {
		// Returns false, so refund results come only from the reply to refund.
		return false;
	}

	@Override
	public boolean hasToWaitForNotification() {
		// Returns false, so the result of pay does not wait on a notification.
		return false;
	}

	/**
	 * A match needs equal locator and external reference, with two nulls counting as equal, and
	 * the same amount on both sides.
	 */
	protected static boolean belongsToPayment(final Payment response, final PagoVenta payment) {
		if (!Objects.equals(payment.getExtra("locator"), response.getExternalReference())) {
			return false;
		}

		final BigDecimal expectedAmount = payment.getImporte();
		final BigDecimal receivedAmount = response.getTransactionAmount();

		// compareTo ignores scale, so 10.0 and 10.00 match where equals would not; a null amount
		// on either side never matches.
		return expectedAmount != null && receivedAmount != null && expectedAmount.compareTo(receivedAmount) == 0;
	}

	/**
	 * Each call builds new options, and the token comes from the company payment method, so each
	 * company uses its own credentials.
	 */
	protected static MPRequestOptions getRequestOptions(FormaPagoEmpresa companyPaymentMethod) {

		MPRequestOptions mpOpt = MPRequestOptions.builder().build();
		mpOpt.setAccessToken(companyPaymentMethod.getClave2());

		return mpOpt;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Payments are never refreshed here; the record is returned unchanged.
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
		// Returning null gives no next refresh date.
		return null;
	}

}
