/*
 * Implements the payment-method contract for Redsys with synchronous host-to-host calls, so only
 * pay and refund contact the gateway. Both build a request through buildPeticion and hand it to
 * RedsysUtil.operacionRedsys. buildPeticion takes currency, language, version and operation URL
 * from configuration, merchant code, terminal and order from the payment, and the signing key from
 * the company payment method. The outcome is written back onto the same PagoVenta as a new status
 * plus the modified flag. The other overrides pass the payment through unchanged, return null or
 * give constant answers, and report that neither payments nor refunds wait for notifications.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.datos.pago.RedsysBase;
import es.caldevel.datos.pago.RedsysPeticion;
import es.caldevel.datos.pago.RedsysRespuesta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.RedsysUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

/**
 * Redsys host-to-host: RedsysUtil signs the operation and sends it to redsys_url_operacion.
 */
public class RedsysPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "RedsysPayment";

	@Override
	public boolean initialize() {
		// Nothing to prepare, because every setting is read on each call in buildPeticion.
		return true;
	}

	@Override
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount, FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
		// Creating the PagoVenta record is left entirely to RedsysUtil.crearNuevoPagoRedsys.
		return RedsysUtil.crearNuevoPagoRedsys(idSale, nSeq, amount, companyPaymentMethod, idUser);
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		return payment;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
		return payment;
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return payment;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta transaction) throws PaymentException {
		// No authentication exchange with Redsys takes place; the status is set directly to
		// authentication-finished.
		payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		payment.setModificado(Boolean.TRUE);
		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta transaction) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Redsys payment", payment, null, null);

		// A null response means no usable answer came back. Unlike refund, pay treats this as a
		// communication error and throws, so the payment status stays untouched.
		RedsysRespuesta respuesta = RedsysUtil.operacionRedsys(buildPeticion(companyPaymentMethod, payment, RedsysUtil.TRANSACTION_TYPE_PAGO));
		if (respuesta == null) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to get a response from Redsys", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// Authorisation and response codes are stored before the outcome is decided, so a denied
		// payment still keeps the codes Redsys returned.
		payment.setAutorizacion(respuesta.getAutorizacion());
		payment.setRespuesta(respuesta.getRespuesta());
		// Approval needs both a correct operation and a response code that
		// RedsysUtil.esPagoCorrecto accepts. Anything else, including an operation that was
		// processed but declined, becomes PAYMENT_KO.
		if (respuesta.isOperacionCorrecta() && RedsysUtil.esPagoCorrecto(respuesta.getRespuesta())) {
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Redsys payment authorised", payment, null, null);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
		} else {
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Redsys payment denied, code " + respuesta.getCodigo(), payment, null, null);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}
		// Set in both branches, so any outcome that returns is flagged as a change on the payment.
		payment.setModificado(Boolean.TRUE);
		return payment;
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
		final String LOG_METHOD_NAME = "refund";
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Redsys refund", payment, null, null);

		// as VentaUtil.anulaPagoRedsys: automatic refund of the order, accepted when Redsys answers CODIGO 0
		RedsysRespuesta respuesta = RedsysUtil.operacionRedsys(
				buildPeticion(companyPaymentMethod, payment, RedsysBase.RedsysOperacion.DEVOLUCION_AUTOMATICA.value));
		// A missing response and a rejected operation both end in ANULACION_KO. No exception is
		// thrown, so the result can only be seen in the status.
		if (respuesta != null && respuesta.isOperacionCorrecta()) {
			payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
		} else {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Redsys refund failed", payment, null, null);
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
		}
		payment.setModificado(Boolean.TRUE);
		return payment;
	}

	/**
	 * Host-to-host operation on the payment's order, with the settings and the SHA256 key (clave1) of the terminal
	 */
	private static RedsysPeticion buildPeticion(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, String transactionType) {
		RedsysPeticion peticion = new RedsysPeticion();
		// The amount is sent as an unsigned whole number of hundredths. For example, an importe of
		// -12.345 becomes 12.345 after abs, then 1234.5, then 1235 after HALF_UP rounding, and is
		// sent as "1235". Because the sign is dropped, pay and refund send the same positive
		// figure.
		peticion.setDsMerchantAmount(payment.getImporte().abs().movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString());
		// Currency, language, operation URL and version come from configuration parameters read on
		// every call, not from the company payment method.
		peticion.setDsMerchantCurrency(ConfiguracionTicketing.getParametroConfig("redsys_moneda"));
		peticion.setDsMerchantLanguage(ConfiguracionTicketing.getParametroConfig("redsys_lenguaje"));
		peticion.setDsMerchantMerchantcode(payment.getNumComercio());
		peticion.setUrl(ConfiguracionTicketing.getParametroConfig("redsys_url_operacion"));
		// The order is the payment's card reference, so pay and refund on the same PagoVenta send
		// the same order.
		peticion.setDsMerchantOrder(payment.getRefPagoTarjeta());
		peticion.setDsMerchantTerminal(payment.getTerminal());
		peticion.setDsMerchantTransactiontype(transactionType);
		peticion.setDsVersion(ConfiguracionTicketing.getParametroConfig("redsys_version"));
		peticion.setPassword(companyPaymentMethod.getClave1());
		return peticion;
	}

	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		// Null here, and in processBrowserInfo, checkNotification, getNextRefreshDate,
		// preparePaymentForInitialization and checkRefundNotification, because this method
		// supplies nothing for those steps.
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
		// Always reports the request parameters as valid; no check is made.
		return Boolean.TRUE;
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo)
			throws PaymentException {
		return payment;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object notification, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return null;
	}

	@Override
	public boolean hasToWaitForNotification() {
		// false because pay sets the final status from its synchronous response, so there is
		// nothing to wait for.
		return false;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
		return null;
	}

	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event,
			Sesion session, HttpServletRequest request) throws PaymentException {
		return null;
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object notification, FormaPagoEmpresa companyPaymentMethod)
			throws PaymentException {
		return null;
	}

	@Override
	public boolean refundIsNotified() {
		// Likewise, refund sets its final status directly from the Redsys answer.
		return false;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// No query is sent to Redsys; the payment comes back unchanged.
		return payment;
	}
}
