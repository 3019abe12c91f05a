/*
 * Runs a Serfinsa card payment for a sale, with most lifecycle hooks returning the payment
 * unchanged. The work happens in pay. It builds a request from the sale and posts it as JSON to a
 * test or live URL read from configuration. It then stores the returned merchant token and moves
 * the payment to challenge-shopper, or to KO on any failure. getActionAditionalData turns the
 * challenge-shopper status into a redirect action. Because hasToWaitForNotification returns true,
 * the final result comes later through checkNotification, which marks the payment OK only for code
 * "00".
 */
package es.caldevel.util.payment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import es.caldevel.datos.ClaveValor;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.datos.payment.serfinsa.Notification;
import es.caldevel.datos.payment.serfinsa.SerfinsaRequest;
import es.caldevel.datos.payment.serfinsa.SerfinsaResponse;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.RestServiceClient;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class SerfinsaPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "SerfinsaPayment";

	/**
	 * Only this exact notification code counts as success; any other value, including null, makes
	 * checkNotification set the payment to KO.
	 */
	private static final String PAYMENT_SUCCESS_CODE = "00";

	/**
	 * Action name returned by getActionAditionalData once pay has moved the payment to the
	 * challenge-shopper status.
	 */
	private static final String REDIRECT_TO_MERCHANT_URL = "redirectSerfinsaPayment";

	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction,
			Comprador buyer, Evento event, Sesion session, HttpServletRequest request) throws PaymentException {
		// Serfinsa has no logic to perform. All the stuff is performed at payment time.
		return null;
	}

	/**
	 * Builds the Serfinsa payment request for the given sale
	 */
	private SerfinsaRequest buildPaymentRequest(FormaPagoEmpresa companyPaymentMethod, Venta transaction,
			Integer nSeq) {
		// The reference comes from the sale id and the payment's sequence number; pay later stores
		// it as the card payment reference once a response body arrives.
		String merchantTransactionId = buildDefaultPaymentReference(transaction.getIdVenta(), nSeq, false);

		BigDecimal monto = transaction.getImporteTotal();

		// Both origin and redirect URLs are sent as empty strings.
		String urlOrigen = "";
		String urlRedirect = "";
		SerfinsaRequest paymentRequest = new SerfinsaRequest();

		// The merchant token field is filled from the company's commerce number.
		paymentRequest.setTokeyComercio(companyPaymentMethod.getNumComercio());
		paymentRequest.setIdTransaccionCliente(merchantTransactionId);
		// The total is sent as a double, so a BigDecimal of 12.50 is serialized by Gson as 12.5.
		paymentRequest.setMonto(monto.doubleValue());
		paymentRequest.setConceptoPago("Tickets");
		paymentRequest.setAdicionales("Serfinsa payment");
		paymentRequest.setUrlOrigin(urlOrigen);
		paymentRequest.setUrlRedirect(urlRedirect);

		return paymentRequest;
	}

	@Override
	public boolean initialize() {
		return true;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		return payment;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
			HttpServletRequest request) {
		// No response is performed during creation of the payment
		return payment;
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo) throws PaymentException {
		// No addAditionalData logic either
		return payment;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta order) throws PaymentException {
		// No authentication is performed in this step
		if (!payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago())) {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		}
		payment.setModificado(Boolean.TRUE);

		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta order) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";

		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Serfinsa initiating payment", payment, null,
				null);

		String domain;
		if (companyPaymentMethod.getIsTest()) {
			// The test flag of the company payment method picks which configured endpoint receives
			// the request.
			domain = ConfiguracionTicketing.getParametroConfig("serfinsa_payment_url_test");
		} else {
			domain = ConfiguracionTicketing.getParametroConfig("serfinsa_payment_url");
		}

		Integer nSeq = payment.getnSeq();
		SerfinsaRequest paymentRequest = buildPaymentRequest(companyPaymentMethod, order, nSeq);

		// Preparing and making the REST call
		GsonBuilder gsonBuilder = new Gson().newBuilder();
		gsonBuilder.disableHtmlEscaping();
		String paymentRequestJson = gsonBuilder.create().toJson(paymentRequest);

		RestServiceClient client = new RestServiceClient();
		// The header map stays empty, so the request carries no extra headers.
		Map<String, String> authHeaders = new HashMap<String, String>();

		ClaveValor paymentResult = client.call(domain, RestServiceClient.Type.POST, authHeaders, paymentRequestJson);

		// A null result or a null body skips token handling entirely: the payment goes to KO
		// without a token or card reference being stored.
		if (null != paymentResult && null != paymentResult.getValor()) {
			String jwtMerchanToken = "";
			String resultJson = paymentResult.getValor();

			Gson gson = new Gson();
			try {
				SerfinsaResponse serfinsaResponse = gson.fromJson(resultJson, SerfinsaResponse.class);
				// Gson returns null for an empty body, so a blank response is treated like one
				// without a token and ends in KO.
				jwtMerchanToken = serfinsaResponse != null ? serfinsaResponse.getJwtMerchantToken() : null;
				if (jwtMerchanToken != null && !jwtMerchanToken.isEmpty()) {
					// Payment is correct, going to ChallengeShopper
					payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago());
				} else {
					// Payment error with Serfinsa server, we are not able to get token
					payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				}
			} catch (JsonSyntaxException e) {
				// Payment error with Serfinsa server, we are not able to get token
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Serfinsa payment error when it is calling JwtMerchantToken: Server error", payment, null,
						null);
				jwtMerchanToken = "";
				// When the body is not valid JSON, the result's name and raw body are kept on the
				// payment as errorCode and errorMessage.
				payment.addExtra("errorCode", paymentResult.getNombre());
				payment.addExtra("errorMessage", paymentResult.getValor());
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			}
			// The token is stored whatever the outcome: null when the response lacked it, or an
			// empty string after a parse error.
			payment.addExtra("jwtMerchanToken", jwtMerchanToken);
			// The request's client transaction id is saved as the card reference in every branch
			// that received a body.
			payment.setRefPagoTarjeta(paymentRequest.getIdTransaccionCliente());
		} else {
			// Payment error with Serfinsa server, we are not able to get token
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Serfinsa payment error when it is calling JwtMerchantToken", payment, null, null);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}
		payment.setModificado(Boolean.TRUE);

		return payment;
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
		return payment;
	}

	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		// Only the challenge-shopper status set by pay maps to the redirect action; every other
		// status yields an empty string.
		if (paymentStatus.equals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago())) {
			return REDIRECT_TO_MERCHANT_URL;
		}
		return "";
	}

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		// No one info is stored
		return null;
	}

	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		// None information to serialize
	}

	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		return Boolean.TRUE;
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo) throws PaymentException {
		// No work is performed in this step
		return payment;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		final String LOG_METHOD_NAME = "checkNotification";

		// A missing notification aborts with a communication error before the payment is changed.
		if (incomingParams == null) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Serfinsa notification for in store payment was malformed", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// The caller must pass a Notification here; no other type is accepted by this cast.
		Notification notification = (Notification) incomingParams;

		// The modified flag is set before the outcome is known, so both the OK and KO paths are
		// flagged.
		payment.setModificado(Boolean.TRUE);

		// The reference and authorization number are copied whether or not the payment succeeded.
		payment.setRefPagoTarjeta2(notification.getReferencia());
		payment.setAutorizacion(notification.getNumeroAutorizacion());
		// The raw code and transaction id are kept as extras, so a KO result still records the
		// code that caused it.
		payment.addExtra("codigo", notification.getCodigo());
		payment.addExtra("transaccionId", notification.getTransaccionId());
		if (PAYMENT_SUCCESS_CODE.equals(notification.getCodigo())) {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Serfinsa was completed succesfully", payment, null, null);
		} else {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Serfinsa payment was not completed successfully", payment, null, null);
		}
		return payment;
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return payment;
	}

	@Override
	public boolean refundIsNotified() {
		// Refunds get no notification, and refund itself returns the payment unchanged.
		return false;
	}

	@Override
	public boolean hasToWaitForNotification() {
		// The final status is not known after pay; it has to come from checkNotification.
		return true;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
		// The next refresh date is simply the current execution time, and refreshPayment leaves
		// the payment as it is.
		return executionTime;
	}

}
