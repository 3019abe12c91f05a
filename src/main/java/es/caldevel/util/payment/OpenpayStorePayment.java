/*
 * Creates and completes an Openpay cash-in-store charge for a sale payment, with the Openpay
 * connection inherited from the web payment class. setPaymentProperties must run before pay,
 * because pay uses the order sequence and expiry it stores. pay then initializes the API, creates
 * a customer and a store charge, and marks the payment pending with the store reference and charge
 * id. The payment completes later, when checkNotification gets a charge-succeeded notification
 * with a matching or absent reference; it copies the card, amount, date and status into the
 * payment and marks it OK. getReceiptUrl keeps the receipt PDF on local disk and returns its
 * public URL.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.datos.api.openpay.Address;
import es.caldevel.datos.api.openpay.Card;
import es.caldevel.datos.api.openpay.Notification;
import es.caldevel.datos.api.openpay.PaymentMethod;
import es.caldevel.datos.api.openpay.Transaction;
import es.caldevel.datos.api.openpay.TypeCall;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.FilesUtil;
import es.caldevel.util.Formatos;
import es.caldevel.util.LogTicketing;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import mx.openpay.client.Charge;
import mx.openpay.client.Customer;
import mx.openpay.client.core.OpenpayAPI;
import mx.openpay.client.core.requests.transactions.CreateStoreChargeParams;
import mx.openpay.client.exceptions.OpenpayServiceException;
import mx.openpay.client.exceptions.ServiceUnavailableException;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class OpenpayStorePayment extends OpenpayWebPayment {
	private static String LOG_CLASS_NAME = "OpenpayStorePayment";
	// Parameters
	private Integer paymentNSeq;
	/**
	 * Stays 0 when the property is never supplied, in which case the charge due date becomes new
	 * Date(0).
	 */
	private long bookingExpiryDateMillis;

	// Receipt download path segment
	private static final String PAYNET_PDF = "paynet-pdf";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * es.caldevel.util.payment.PaymentMethodBase#pay(es.caldevel.datos.FormaPagoEmpresa
	 * , es.caldevel.datos.PagoVenta, es.caldevel.datos.Comprador,
	 * org.json.simple.JSONObject, es.caldevel.datos.Venta)
	 */
	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta sale) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";
		PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Openpay in store payment",
				payment, null, null);

		// Initialize Openpay API
		super.initializeOpenpayAPI(companyPaymentMethod);
		// Create customer and charge
		Charge charge = createChargeStore(payment, buyer);
		// Process creation response from API
		return processChargeResult(payment, charge);
	}

	/**
	 * Returns null when Openpay rejects the request, and processChargeResult then turns that null
	 * into ERR_PAY_COMMUNICATION. An unavailable service throws here instead.
	 */
	private Charge createChargeStore(PagoVenta payment, Comprador buyer)
			throws PaymentException {
		final String LOG_METHOD_NAME = "createChargeStore";

		// Obtenemos el importe, tenemos que devolverlo en Double redondeandolo a dos decimales
		DecimalFormat df = new DecimalFormat("#.00");
		// The amount is rounded to two decimals and read back as a Double: 10.5 formats as "10.50"
		// ("10,50" in a comma locale, hence the replace) and parses as 10.5. An amount below one
		// formats without a leading zero, such as ".50", which Double.valueOf still reads as 0.5.
		Double importeFormateado = Double.valueOf(df.format(payment.getImporte()).replace(",", "."));

		// Only holds a usable API after initializeOpenpayAPI has run, which is why pay calls it
		// first.
		OpenpayAPI api = super.getApi();
		// Create customer
		Customer customer = super.createOpenpayCustomer(payment, buyer);

		String chargeDescription = PaymentMethodBase.buildDefaultPaymentDescription(payment);

		// Transaction reference
		String orderId = PaymentMethodBase.buildDefaultPaymentReference(payment.getIdVenta(), paymentNSeq, true);

		// Booking expiration
		Date bookingExpiryDate = new Date(bookingExpiryDateMillis);

		// Crear el cargo al cliente
		Charge charge = null;
		try {
			// The customer, description, rounded amount, order reference and due date all go into
			// a single store charge request.
			charge = api.charges()
					.create(new CreateStoreChargeParams().customer(customer).description(chargeDescription)
							.amount(BigDecimal.valueOf(importeFormateado.doubleValue())).orderId(orderId)
							.dueDate(bookingExpiryDate));
		} catch (OpenpayServiceException e) {
			// An error occurred in charge creation
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Openpay service error ocurred when trying to create charge", payment, e,
					LogTicketing.newMap("extra_payment", e.getBody()));
		} catch (ServiceUnavailableException e) {
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Openpay service unavailable error ocurred when trying to create charge", payment, e, null);
			// Only this failure aborts here. The service-error branch above logs the response body
			// and falls through with a null charge.
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		return charge;
	}

	/**
	 * Process charge creation request by updating the {@link PagoVenta} with the new
	 * data and status and returning the same object.
	 * 
	 * @param payment
	 *            Original {@link PagoVenta} to update.
	 * @param charge
	 *            {@link Charge}
	 * @return Updated {@link PagoVenta}
	 * @throws PaymentException
	 */
	private static PagoVenta processChargeResult(PagoVenta payment, Charge charge) throws PaymentException {
		final String LOG_METHOD_NAME = "processChargeResult";

		// A charge without a payment method carries no store reference for the buyer, so it is
		// treated the same as a failed creation.
		if (charge != null && charge.getPaymentMethod() != null) {
			// Retrieve reference
			payment.setRefPagoTarjeta(charge.getPaymentMethod().getReference());
			// Retrieve charge ID for checking confirmation
			payment.setRefPagoTarjeta2(charge.getId());
			// refPagoTarjeta now holds the store reference that checkNotification compares
			// against, and refPagoTarjeta2 keeps the charge id.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago());
			payment.setModificado(Boolean.TRUE);

			PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Openpay in store charge was created succesfully", payment, null, null);

			return payment;
		} else {
			PaymentMethodBase.logPaymentStep(Level.WARN, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Failed to create Openpay in store charge", payment, null, null);

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see es.caldevel.util.payment.PaymentMethodBase#setPaymentProperties(java.util.
	 * Map)
	 */
	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		// A null map leaves both fields as they were.
		if (paymentProperties != null) {
			// Sequence for orderId on payment
			String nSeqStr = paymentProperties.get("paymentNSeq");
			this.paymentNSeq = Formatos.tryParseInteger(nSeqStr);

			// Booking expiration time in milliseconds
			String bookingExpiryDateStr = paymentProperties.get("bookingExpiryDateMillis");
			if (bookingExpiryDateStr != null) {
				// Throws NumberFormatException if the value is not a whole number.
				this.bookingExpiryDateMillis = Long.valueOf(bookingExpiryDateStr);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * es.caldevel.util.payment.PaymentMethodBase#checkPaymentConfirmation(es.caldevel
	 * .datos.FormaPagoEmpresa, es.caldevel.datos.PagoVenta,
	 * es.caldevel.datos.Comprador, org.json.simple.JSONObject)
	 */
	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo) throws PaymentException {
		// Nothing to return if this method is not called because there is no explicit
		// payment confrimation, information of the status is wait for in the
		// notification method.
		return payment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * es.caldevel.util.payment.PaymentMethodBase#checkNotification(es.caldevel.datos
	 * .PagoVenta, javax.servlet.http.HttpServletRequest, java.lang.Object,
	 * es.caldevel.datos.FormaPagoEmpresa)
	 */
	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		final String LOG_METHOD_NAME = "checkNotification";

		// Without a notification body there is nothing to match against the stored payment.
		if (incomingParams == null) {
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Openpay notification for in store payment was malformed", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// Any object other than a Notification fails this cast with a ClassCastException.
		Notification notification = (Notification) incomingParams;

		// Notifications of any other type return the payment unchanged.
		if (notification.getType().equals(TypeCall.CHARGE_SUCCEEDED.getName())) {
			Transaction transaction = notification.getTransaction();

			PaymentMethod paymentMethod = transaction.getPayment_method();
			String referencia = null;
			// A missing reference is left as null, and the check below accepts it.
			if (paymentMethod != null && paymentMethod.getReference() != null) {
				referencia = paymentMethod.getReference();
			}

			// Validamos que la referencia sea la misma con la que se guardo el pago
			if (referencia == null || referencia.equals(payment.getRefPagoTarjeta())) {
				// Card details are copied only when the transaction includes a card.
				Card card = transaction.getCard();

				if (card != null) {
					Address address = null;
					address = card.getAddress();

					if (address != null) {
						payment.setPais(address.getCity());
					}
					payment.setTipoTarjeta(card.getBrand());
					payment.setCaducidadTarjeta(card.getExpiration_month() + "/" + card.getExpiration_year());
					payment.setTarjeta(card.getCard_number());
					payment.setTitularTarjeta(card.getHolder_name());
				}

				// Amount charged
				payment.setImporte(transaction.getAmount());
				// Synchronize charge date
				payment.setFechaStr(notification.getEvent_date());
				// Joda DateTime parses the event date. If parsing fails, the error is logged and
				// the raw string set just above is still kept.
				try {
					payment.setFecha(new DateTime(notification.getEvent_date()));
				} catch (Exception e) {
					PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
							"Error while trying to retrieve charge date", payment, e, null);
				}
				payment.setRespuesta(transaction.getStatus());
				payment.setAutorizacion(transaction.getAuthorization());
				// This replaces the store reference with the transaction id, so any later
				// reference comparison is made against that id.
				payment.setRefPagoTarjeta(transaction.getId());

				// The payment is marked OK only on a charge-succeeded notification whose reference
				// matches or is absent.
				payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				payment.setModificado(Boolean.TRUE);

				PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Openpay in store charge was completed succesfully", payment, null, null);
			}
		}

		return payment;
	}

	/**
	 * For organization 7, merchant "m1" and reference "r9", the file is "<receipt
	 * dir>/7/m1_r9.pdf". It is downloaded only when not already on disk, so a cached copy is
	 * reused. The returned URL is built the same way whether or not a download happened, and a
	 * null idOrganization throws on intValue.
	 */
	public static String getReceiptUrl(String reference, String mechandId, Integer idOrganization, FormaPagoEmpresa companyPaymentMethod) {

		ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();

		String strDirectorio = config.getDirectorioReciboOpenpayPaynet() + "/" + idOrganization.intValue();
		String nombreFichero = mechandId + "_" + reference + ".pdf";

		File directorio = new File(strDirectorio);
		// The organization directory must exist before the download writes into it.
		if (!directorio.exists()) {
			directorio.mkdirs();
		}

		File file = new File(directorio, nombreFichero);
		if (!file.exists()) {
			String urlArchivo = getReceiptDownloadUrl(reference, mechandId, companyPaymentMethod);
			FilesUtil.descargaArchivo(urlArchivo, strDirectorio, nombreFichero);
		}

		String url = null;
		url = config.getUrlEstaticos() + config.getUrlBaseWeb() + "openpay/" + idOrganization.intValue() + "/" + nombreFichero;

		return url;
	}

	private static String getReceiptDownloadUrl(String reference, String mechandId, FormaPagoEmpresa companyPaymentMethod) {
		
		// The production base URL applies unless the payment method is flagged as a test one, in
		// which case the sandbox base replaces it.
		String urlBase = ConfiguracionTicketing.getParametroConfig("openpay_receipt_url_prod");
		if ( companyPaymentMethod.getIsTest() ) {
			urlBase = ConfiguracionTicketing.getParametroConfig("openpay_receipt_url_sandbox");
		}
		
		// With base "B", merchant "m1" and reference "r9", the result is "B/paynet-pdf/m1/r9". A
		// missing or blank base gives an empty string.
		if ( urlBase != null && !urlBase.isEmpty()) {
			return urlBase + "/" + PAYNET_PDF + "/" + mechandId + "/" + reference;
		} else {
			return new String();
		}
	}

}
