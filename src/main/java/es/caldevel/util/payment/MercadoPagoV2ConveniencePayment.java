/*
 * Takes cash payments at convenience stores through MercadoPago v2. pay rounds the amount, builds
 * a create request (buyer, an expiry taken from the first order line's reservation release, and an
 * OXXO or Efecty method picked by currency), sends it, and maps the returned status onto the order
 * payment. Later, checkNotification fetches the payment by the id in the incoming notification,
 * checks that it belongs to this order payment, and maps its status with the same routine, which
 * can move a pending payment to OK or KO. Each call builds its own PaymentClient, so the class
 * keeps no state between calls.
 */
package es.caldevel.util.payment;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.mercadopago.client.payment.PaymentClient;
import com.mercadopago.client.payment.PaymentCreateRequest;
import com.mercadopago.client.payment.PaymentPayerRequest;
import com.mercadopago.exceptions.MPApiException;
import com.mercadopago.exceptions.MPException;
import com.mercadopago.resources.payment.Payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.LogTicketing;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class MercadoPagoV2ConveniencePayment extends MercadoPagoV2OnlinePayment {
	private static final String LOG_CLASS_NAME = "MercadoPagoV2ConveniencePayment";

	private static final String CURRENCY_CO = "COP";

	private static final String PAYMENT_METHOD_OXXO = "oxxo";
	private static final String PAYMENT_METHOD_EFECTY = "efecty";

	/**
	 * The cash flow reads nothing from the browser request, so the payment is passed back
	 * unchanged.
	 */
	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";

		// Rounds to cents with banker's rounding before the amount goes into the request. For
		// example, 10.005 becomes 10.00 and 10.015 becomes 10.02.
		payment.setImporte(payment.getImporte().setScale(2, BigDecimal.ROUND_HALF_EVEN));

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment response was null", LogTicketing.ActivityLog.PAYMENT,
				null, null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of(
						"_order_id", payment.getIdVenta()
				)));

		Payment response = createPayment(payment, companyPaymentMethod, buyer, order);

		return processPaymentResult(response, payment);
	}

	private Payment createPayment(final PagoVenta payment, final FormaPagoEmpresa companyPaymentMethod, final Comprador buyer, final Venta order) throws PaymentException {
		final String LOG_METHOD_NAME = "createPayment";

		PaymentClient client = new PaymentClient();

		PaymentPayerRequest payerInfo = PaymentPayerRequest.builder()
				.email(buyer.getEmail())
				.firstName(buyer.getNombre())
				.lastName(buyer.getApellidos())
				.build();

		// The voucher expires when the reservation of the first order line is released
		final DateTime releaseDate = order.getDetalle()[0].getFechaLiberacionReserva();
		// Converts the Joda value to java.time with the same instant and the same zone ID, because
		// the SDK's expiration field takes an OffsetDateTime.
		final OffsetDateTime expirationDate = OffsetDateTime.ofInstant(Instant.ofEpochMilli(releaseDate.getMillis()), ZoneId.of(releaseDate.getZone().getID()));

		final String currency = companyPaymentMethod.getCurrencyCode();

		// Colombian pesos are paid through Efecty, any other currency through OXXO
		String paymentMethodId = PAYMENT_METHOD_OXXO;

		// The check compares the exact code, so a lowercase "cop" falls back to OXXO.
		if (CURRENCY_CO.equals(currency)) {
			paymentMethodId = PAYMENT_METHOD_EFECTY;
		}

		PaymentCreateRequest payentCreateRequest = PaymentCreateRequest.builder()
				.transactionAmount(payment.getImporte())
				.description(PaymentMethodBase.buildDefaultPaymentDescription(payment))
				.installments(1)
				.externalReference(payment.getExtra("locator"))
				.paymentMethodId(paymentMethodId)
				.dateOfExpiration(expirationDate)
				.payer(payerInfo)
				.build();

		try {
			// Both SDK exception types are logged and rethrown as a communication PaymentException
			// that wraps the cause, so callers see a single error code.
			return client.create(payentCreateRequest, MercadoPagoV2OnlinePayment.getRequestOptions(companyPaymentMethod));
		} catch (MPException | MPApiException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create MercadoPago v2 payment", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of(
							"_order_id", payment.getIdVenta()
					)));

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}
	}
	
	/**
	 * Sets the state of the order payment from the gateway response and returns the same object. A
	 * null response or any status other than approved, in_process or pending ends as KO.
	 * In_process and pending both end as in-store pending. Status matching ignores case, so
	 * "approved" and "APPROVED" are treated alike.
	 */
	private static PagoVenta processPaymentResult(final Payment response, final PagoVenta payment) {
		final String LOG_METHOD_NAME = "processPaymentResult";

		if (response == null) {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment response was null", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of(
							"_order_id", payment.getIdVenta()
					)));

			// With no response there is no id or authorization code, so only the KO state is
			// recorded.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		} else if ("APPROVED".equals(response.getStatus().toUpperCase())) {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment completed succesfully", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of(
							"_order_id", payment.getIdVenta()
					)));

			// The gateway payment id is stored as text in the card reference field;
			// checkNotification later queries by a numeric id of this kind.
			payment.setAutorizacion(response.getAuthorizationCode());
			payment.setRefPagoTarjeta(String.valueOf(response.getId()));
			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
		} else if ("IN_PROCESS".equals(response.getStatus().toUpperCase()) || "PENDING".equals(response.getStatus().toUpperCase())) {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 commerce is processing the payment", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of(
							"_order_id", payment.getIdVenta()
					)));

			// The external resource URL is copied only when transaction details are present, so a
			// pending payment can be left without this extra.
			if (response.getTransactionDetails() != null) {
				payment.addExtra("url_recibo", response.getTransactionDetails().getExternalResourceUrl());
			}

			payment.setAutorizacion(response.getAuthorizationCode());
			payment.setRefPagoTarjeta(String.valueOf(response.getId()));
			// Pending keeps the id and authorization code, so a later notification for the same id
			// can settle the payment.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago());
		} else {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment was denied by commerce", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of(
							"_order_id", payment.getIdVenta()
					)));

			// On a denial, the raw status and status detail are kept as extras for later
			// inspection, and no gateway id is stored.
			payment.addExtra("status", response.getStatus());
			payment.addExtra("statusDetail", response.getStatusDetail());
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}

		// Every branch, null included, marks the payment as modified before it is returned.
		payment.setModificado(Boolean.TRUE);
		
		return payment;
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
	public void setPaymentProperties(Map<String, String> paymentProperties) { }

	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		return null;
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return payment;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		final String LOG_METHOD_NAME = "checkNotification";

		// A notification without parameters cannot name a payment to look up, so it is treated as
		// a communication error.
		if (incomingParams == null) {
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		PaymentClient client = new PaymentClient();

		// The parameter is turned into text and parsed. A Long 123 and the string "123" both give
		// 123, while non-numeric text throws NumberFormatException instead of PaymentException.
		Long idPayment = Long.parseLong(String.valueOf(incomingParams));

		Payment response;

		try {
			response = client.get(idPayment, MercadoPagoV2OnlinePayment.getRequestOptions(companyPaymentMethod));
		} catch (MPException | MPApiException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to search MercadoPago v2 payment", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of(
							"_order_id", payment.getIdVenta()
					)));

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}

		// A null response skips the ownership check and reaches processPaymentResult, which marks
		// the payment KO. A non-null response that fails belongsToPayment throws before any state
		// is changed.
		if (response != null && !belongsToPayment(response, payment)) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "MercadoPago v2 payment does not match the order payment", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, null, null, payment, null, Maps.newHashMap(ImmutableMap.of(
							"_order_id", payment.getIdVenta()
					)));

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		return processPaymentResult(response, payment);
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return payment;
	}

	/**
	 * Returns false, so this method does not report refunds as notified.
	 */
	@Override
	public boolean refundIsNotified() {
		return false;
	}

	@Override
	public boolean hasToWaitForNotification() {
		return false;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return payment;
	}
}
