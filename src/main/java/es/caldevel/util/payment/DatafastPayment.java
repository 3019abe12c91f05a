/*
 * Runs a card payment through Datafast's hosted checkout REST API and keeps polling it until a
 * final answer arrives. pay builds a form-encoded checkout request from the order, buyer and
 * company payment method. It also stores the booking release date and a merchant transaction id as
 * payment extras, schedules the first refresh, and moves the payment to the shopper-challenge
 * state once a checkout id comes back. fetchPaymentPropertiesFromRespose copies the return
 * request's resourcePath into instance state, and checkPaymentConfirmation must then run on the
 * same instance to build its query URL. refreshPayment is the batch path: it queries by merchant
 * transaction id and forces KO once 48 hours pass without an OK.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.exceptions.TicketingException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Constantes;
import es.caldevel.util.Currencies;
import es.caldevel.util.Formatos;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.RestServiceClient;
import es.caldevel.util.UtilTicketing;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DatafastPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "DatafastPayment";

	// --- URL CONFIGS
	private static final String URL_PATH_CHECKOUT = "/v1/checkouts";

	/**
	 * Fallback polling interval in minutes, parsed on each use by getNextRefreshMinutes when no
	 * configured interval applies.
	 */
	private static final String DEFAULT_REFRESH_MINUTES = "1";

	/**
	 * Interval in minutes used when the payment has no next refresh date yet, which is the first
	 * scheduling made from pay.
	 */
	private static final String FIRST_REFRESH_MINUTES = "5";

	// Keys para los extras de la forma de pago
	private static final String COMPANY_PAYMENT_METHOD_KEY = "companyPayment";

	// Response params from Datafast
	private String id;
	/**
	 * Per-request state written by fetchPaymentPropertiesFromRespose and read by
	 * checkPaymentConfirmation and buildDatafastConfirmPaymentUrl, so both steps must run on the
	 * same object.
	 */
	private String resourcePath;

	/**
	 * Query endpoint used by the batch refresh, which looks the payment up by
	 * merchantTransactionId instead of by resourcePath.
	 */
	private static final String CHECK_PAYMENT_STATUS_URL_PATH = "/v1/query";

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
		return payment;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
			HttpServletRequest request) {
		// Both values come from the return request's parameters and are null when absent, which
		// makes checkPaymentConfirmation reject the confirmation.
		id = request.getParameter("id");
		resourcePath = request.getParameter("resourcePath");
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

		if (payment != null) {
			// No buyer authentication exchange happens here; the state is moved straight to
			// authentication-finished so the flow continues to pay.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		}

		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta order) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";

		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Datafast preparing payment form", payment, null,
				null);

		// 1. Preparar los headers y el request a enviar
		String[][] authHeaders = buildDatafastCheckoutRequestHeaders(companyPaymentMethod);
		String requestUrl = buildDatafastCheckoutRequestUrl(companyPaymentMethod);
		// Besides building the parameters, this call writes the merchantTransactionId extra onto
		// the payment, which the batch status query later reads.
		String[][] urlParams = buildCheckoutFormRequest(companyPaymentMethod, buyer, order, payment);

		// 3. Salvar el dato de expiración del pago, para poder realizar el refresco de
		// la transacción de confirmación después de la ejecución del proceso batch
		// correspondiente.
		DateTime bookingReleaseDate = order.getDetalle()[0].getFechaLiberacionReserva();
		// Takes the release date of the first detail line, so the order must have at least one
		// detail. It is kept as an ISO string because getNextRefreshDate parses it back from the
		// extras, so it must be stored before the next call.
		String bookingReleaseDateStr = Constantes.ISO_DATETIME_FORMAT.print(bookingReleaseDate);
		payment.addExtra("bookingReleaseDate", bookingReleaseDateStr);

		// 3.1 Generar la fecha de próxima ejecución para poder recoger la información
		// tras la confirmación del y actualizar el pago
		DateTime nextRefreshDate = getNextRefreshDate(payment, companyPaymentMethod, DateTime.now());
		// With no refresh date yet the interval is 5 minutes: a payment dated 10:00 and scheduled
		// at 10:00 gets 10:05, unless the booking release date falls earlier, in which case that
		// date is used instead.
		payment.setNextRefreshDate(nextRefreshDate);

		// The refresh schedule is set before the HTTP call, so the payment still carries it when
		// processPaymentInitResult throws on an empty or 404 response.
		String initializationResponse = RestServiceClient.call(requestUrl, authHeaders, urlParams);

		return processPaymentInitResult(payment, initializationResponse);
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
		return payment;
	}

	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		// paymentStatus is unboxed and must not be null; only the shopper-challenge state set
		// after a successful checkout leads to the Datafast form action.
		if (paymentStatus.intValue() == EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago().intValue()) {
			return "initDatafastPayment";
		}
		return "error";
	}

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		return null;
	}

	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		return;
	}

	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		return null;
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";

		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Datafast preparing payment form", payment, null,
				null);

		// 0. Comprobar que el resourcePath corresponde al checkout de este pago
		String checkoutId = getCheckoutId(payment);
		// The checkout id is read back from the stored initializationResponse. For id "abc",
		// resourcePath must start with "/v1/checkouts/abc/", so the query built from resourcePath
		// can only reach this payment's own checkout.
		if (checkoutId == null || checkoutId.isEmpty() || resourcePath == null
				|| !resourcePath.startsWith(URL_PATH_CHECKOUT + "/" + checkoutId + "/")) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Datafast resourcePath does not match the checkout of this payment", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// 1. Preparar los headers y el request a enviar
		Map<String, String> authHeaders = buildDatafastConfirmPaymentHeaders(companyPaymentMethod);
		String requestUrl = buildDatafastConfirmPaymentUrl(companyPaymentMethod);

		// The raw response goes to processPaymentConfirmationResult, which throws a communication
		// error when it is empty or a 404 page.
		String confirmationResponse = RestServiceClient.call(requestUrl, authHeaders);

		return processPaymentConfirmationResult(payment, companyPaymentMethod, confirmationResponse);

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
		return false;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		final String LOG_METHOD_NAME = "refreshPayment";
		PagoVenta checkedPayment = null;

		try {

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Async payment refresh",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
					LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));

			// checkPaymentStatus catches its own request errors; this catch takes whatever still
			// escapes, such as a payment without status or date, and marks the payment KO and
			// modified so the batch stores it.
			checkedPayment = checkPaymentStatus(companyPaymentMethod, payment);

		}

		catch (Exception e) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception checking the payment status",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, e,
					LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));

			checkedPayment = payment;
			checkedPayment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			checkedPayment.setModificado(Boolean.TRUE);

		}

		return checkedPayment;
	}

	// HELPER METHODS

	private static PagoVenta checkPaymentStatus(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment)
			throws TicketingException {
		final String LOG_METHOD_NAME = "getPaymentChecked";

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting checkPaymentStatus method",
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
				LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));

		String merchantTransactionId = null;

		// 1 Initialize process variables

		PagoVenta checkedPayment = payment;
		// This extra was written by buildCheckoutFormRequest during pay and identifies the
		// transaction in the status query.
		merchantTransactionId = payment.getExtra("merchantTransactionId");

		try {
			// Authentication request
			Map<String, String> authHeaders = buildDatafastConfirmPaymentHeaders(companyPaymentMethod);
			String requestUrl = buildDatafastCheckPaymentUrl(companyPaymentMethod, merchantTransactionId);

			String confirmationResponse = RestServiceClient.call(requestUrl, authHeaders);

			String checkedResponse = null;
			// With an empty response, checkedResponse stays null and
			// processPaymentConfirmationResult throws; the catch below logs it and the 48-hour
			// check still runs.
			if (confirmationResponse != null && confirmationResponse.length() > 0) {
				JSONParser parser = new JSONParser();
				JSONObject responseParsed = (JSONObject) parser.parse(confirmationResponse);

				// Only the first element of the "payments" array is used. It is serialised again
				// so processPaymentConfirmationResult can parse it like a single confirmation; an
				// empty array throws and is caught below.
				checkedResponse = ((JSONObject) ((JSONArray) responseParsed.get("payments")).get(0)).toString();
			}

			PagoVenta processedPayment = processPaymentConfirmationResult(checkedPayment, companyPaymentMethod,
					checkedResponse);

			if (processedPayment != null) {
				checkedPayment = processedPayment;
			}

		}

		catch (Exception e) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "The payment check was not successful",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, e,
					LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));

		}

		// Runs whether or not the query succeeded, counting from the payment's own date. A payment
		// dated 10:00 that is still not OK 48 hours and one minute later becomes KO, and clearing
		// the refresh date stops further polling.
		if (!checkedPayment.getIdEstadoPago().equals(EstadoPago.PAYMENT_OK.getIdEstadoPago())
				&& checkedPayment.getFecha().plusHours(48).isBefore(DateTime.now())) {
			checkedPayment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			checkedPayment.setNextRefreshDate(null);
			checkedPayment.setModificado(Boolean.TRUE);

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"The payment " + payment.getIdVenta()
							+ " status was set to KO as no proper answer about the payment status was received in 48 hours",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
					LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
		}

		return checkedPayment;
	}

	private static String buildDatafastCheckPaymentUrl(FormaPagoEmpresa companyPaymentMethod,
			String merchantTransactionId) {
		final String LOG_METHOD_NAME = "buildDatafastCheckPaymentUrl";

		String url = null;

		try {
			ConfiguracionTicketing.getInstance();
			// The live endpoint is read first and replaced by the test endpoint when the company
			// payment method is flagged as test; the same choice is repeated in the other URL
			// builders.
			String urlBase = ConfiguracionTicketing.getParametroConfig("datafast.endpoint.live");
			if (companyPaymentMethod.getIsTest()) {
				urlBase = ConfiguracionTicketing.getParametroConfig("datafast.endpoint.test");
			}

			// The result has the form base +
			// "/v1/query?entityId=<numComercio>&merchantTransactionId=<id>".
			StringBuilder checkPaymentUrl = new StringBuilder(urlBase).append(CHECK_PAYMENT_STATUS_URL_PATH)
					.append("?entityId=").append(companyPaymentMethod.getNumComercio()).append("&merchantTransactionId=")
					.append(merchantTransactionId);

			url = checkPaymentUrl.toString();
		} catch (Exception e) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Error when building the check payment url", LogTicketing.ActivityLog.PAYMENT, null, null, null,
					null, null, null, e, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));

		}

		// Stays null when building failed; the error is only logged here.
		return url;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod,
			DateTime executionTime) {
		final String LOG_METHOD_NAME = "getNextRefreshDate";
		DateTime nextRefreshDate = null;
		// The payment date anchors the refresh grid, so every refresh falls a whole number of
		// intervals after it.
		DateTime paymentDate = payment.getFecha();
		try {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting getNextRefreshDate method",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null,
					LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));

			// 1. Obtener la fecha de expiración.
			DateTime bookingReleaseDate = Constantes.ISO_DATETIME_FORMAT
					.parseDateTime(payment.getExtra("bookingReleaseDate"));

			int nextRefreshMinutes = 0;
			// The first scheduling uses the fixed first interval, and later ones widen with the
			// payment's age through getNextRefreshMinutes.
			if (payment.getNextRefreshDate() == null) {
				nextRefreshMinutes = Integer.parseInt(FIRST_REFRESH_MINUTES);
			} else {
				nextRefreshMinutes = getNextRefreshMinutes(paymentDate, executionTime);
			}

			// 2. Si no estamos pasados la fecha de fin del pago.
			if (!bookingReleaseDate.isBefore(executionTime)) {

				// Reached only while the booking release date is not before the execution time;
				// once it has passed, nextRefreshDate stays null and polling ends.
				long diffMillis = executionTime.getMillis() - paymentDate.getMillis();
				long diffMinutes = (diffMillis / 1000) / 60;

				// 2.1. Calcular el próximo refresco, poniendo orden en los ciclos.
				int nIntervals = (int) diffMinutes / nextRefreshMinutes;

				// Rounds up to the next grid point. With a 5-minute interval, a payment at 10:00
				// and execution at 10:12, diffMinutes is 12, nIntervals is 2, and the next refresh
				// is 10:15. A zero interval throws, which the catch turns into a null result.
				nextRefreshDate = paymentDate.plusMinutes((nextRefreshMinutes) * (nIntervals + 1));

				// 2.2. Si es posterior a la fecha de expiración, el próximo
				// ciclo es la expiración.
				if (!bookingReleaseDate.isBefore(paymentDate) && nextRefreshDate.isAfter(bookingReleaseDate)) {
					// The result is capped only when the release date is not before the payment
					// date: a release at 10:13 against a computed 10:15 gives 10:13.
					nextRefreshDate = bookingReleaseDate;
				}

			}
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Error when getting the next refresh date", LogTicketing.ActivityLog.PAYMENT, null, null, null,
					null, null, null, e, LogTicketing.newMap("excutionTime", executionTime.toString(), "paymentDate",
							paymentDate.toString()));

		}
		// 3. Si no, no habra siguiente proceso.
		return nextRefreshDate;
	}

	private static String[][] buildDatafastCheckoutRequestHeaders(FormaPagoEmpresa companyPaymentMethod) {
		// The Bearer token is the company method's first key, and the form content type matches
		// the name/value pairs built by buildCheckoutFormRequest.
		return new String[][] { { "Authorization", "Bearer " + companyPaymentMethod.getClave1() },
				{ "Content-Type", "application/x-www-form-urlencoded" } };
	}

	private static String buildDatafastCheckoutRequestUrl(FormaPagoEmpresa companyPaymentMethod) {
		ConfiguracionTicketing.getInstance();
		String urlBase = ConfiguracionTicketing.getParametroConfig("datafast.endpoint.live");
		if (companyPaymentMethod.getIsTest()) {
			urlBase = ConfiguracionTicketing.getParametroConfig("datafast.endpoint.test");
		}
		StringBuilder requestUrlBuilder = new StringBuilder();
		requestUrlBuilder.append(urlBase);
		requestUrlBuilder.append(URL_PATH_CHECKOUT);
		return requestUrlBuilder.toString();
	}

	private static String[][] buildCheckoutFormRequest(FormaPagoEmpresa companyPaymentMethod, Comprador buyer,
			Venta transaction, PagoVenta payment) {
		// The sequence is the count of existing payments plus one, or 0 when the order has no
		// payment array. With two earlier payments it is 3, and together with the sale id it
		// builds the merchant transaction reference.
		int nSeq = (transaction.getPago() != null ? transaction.getPago().length + 1 : 0);
		String merchantTransactionId = PaymentMethodBase.buildDefaultPaymentReference(transaction.getIdVenta(), nSeq,
				true);
		payment.addExtra("merchantTransactionId", merchantTransactionId);
		// These base parameters are always sent; buyer.getIdComprador must be non-null because
		// toString is called on it, and the amount uses the bank-call currency format.
		String[][] urlParams = new String[][] { { "entityId", companyPaymentMethod.getNumComercio() },
				{ "amount", Currencies.formatBankCallsCurrency().format(transaction.getImporteTotal()) },
				{ "currency", companyPaymentMethod.getCurrencyCode() }, { "paymentType", "DB" },
				{ "customer.givenName", buyer.getNombre() }, { "customer.surname", buyer.getApellidos() },
				{ "customer.ip", transaction.getDireccionIp() },
				{ "customer.merchantCustomerId", buyer.getIdComprador().toString() },
				{ "merchantTransactionId", merchantTransactionId }, { "customer.email", buyer.getEmail() },
				{ "customer.phone", buyer.getTelefono() },
				{ "customParameters[SHOPPER_ECI]", companyPaymentMethod.getUsuario() },
				{ "customParameters[SHOPPER_PSERV]", companyPaymentMethod.getTerminal() },
				{ "customParameters[SHOPPER_MID]", companyPaymentMethod.getClave2() },
				{ "customParameters[SHOPPER_TID]", companyPaymentMethod.getClave3() },
				{ "risk.parameters[USER_DATA2]", companyPaymentMethod.getBusinessName() },
				{ "customParameters[SHOPPER_VERSIONDF]", "2" } };

		// Identification, billing/shipping and test-mode parameters are appended only when their
		// data or flag is present.
		if (buyer.getNif() != null) {
			String[][] identificationDetails = new String[][] { { "customer.identificationDocType", "IDCARD" },
					{ "customer.identificationDocId", buyer.getNif() } };

			urlParams = (String[][]) ArrayUtils.addAll(urlParams, identificationDetails);
		}

		if (buyer.getDireccion() != null && buyer.getPais() != null) {

			String[][] billingDetails = new String[][] { { "billing.street1", buyer.getDireccion() },
					{ "billing.country", buyer.getPais() }, { "shipping.street1", buyer.getDireccion() },
					{ "shipping.country", buyer.getPais() } };

			urlParams = (String[][]) ArrayUtils.addAll(urlParams, billingDetails);

		}

		if (companyPaymentMethod.getIsTest()) {
			String[] testModeParam = new String[] { "testMode", "EXTERNAL" };
			urlParams = (String[][]) ArrayUtils.add(urlParams, testModeParam);

		}

		if (transaction.getDetalle() != null) {

			// Cart lines are collected separately and appended after the tax totals, so the tax
			// parameters come before the items in the request.
			String[][] transactionDetails = new String[0][];
			int idx = 0;
			BigDecimal iva = new BigDecimal(0);
			BigDecimal base0 = new BigDecimal(0);
			BigDecimal baseImp = new BigDecimal(0);

			for (DetalleVenta dv : transaction.getDetalle()) {
				// Items are numbered from zero in detail order, and quantity is sent as an integer
				// taken with intValue.
				final String prop = "cart.items[" + idx + "].";
				String[][] transactionLineDetails = new String[][] { { prop + "name", dv.getLitProducto() },
						{ prop + "description", dv.getLitEvento() },
						{ prop + "price", Formatos.FORMAT_2_DECIMALS.format(dv.getImporteTotal()) },
						{ prop + "quantity", String.valueOf(dv.getCantidad().intValue()) } };
				transactionDetails = (String[][]) ArrayUtils.addAll(transactionDetails, transactionLineDetails);

				// A line counts as taxed when its VAT plus the user-fee VAT is nonzero; compareTo
				// makes 0.00 and 0 equal. A line with VAT 1.20 adds its amount plus fee to baseImp
				// and 1.20 to iva, while a 0 + 0 line adds its amount plus fee to base0.
				BigDecimal ivaTmp = dv.getIva().add(dv.getIvaComisionUsuario());
				if (BigDecimal.ZERO.compareTo(ivaTmp) == 0) {
					base0 = base0.add(dv.getImporte().add(dv.getImporteComisionUsuario()));
				} else {
					iva = iva.add(ivaTmp);
					baseImp = baseImp.add(dv.getImporte().add(dv.getImporteComisionUsuario()));
				}

				idx++;
			}

			String[][] taxDetails = new String[][] {
					{ "customParameters[SHOPPER_VAL_BASE0]", Formatos.FORMAT_2_DECIMALS.format(base0) },
					{ "customParameters[SHOPPER_VAL_BASEIMP]", Formatos.FORMAT_2_DECIMALS.format(baseImp) },
					{ "customParameters[SHOPPER_VAL_IVA]", Formatos.FORMAT_2_DECIMALS.format(iva) } };

			urlParams = (String[][]) ArrayUtils.addAll(urlParams, taxDetails);

			urlParams = (String[][]) ArrayUtils.addAll(urlParams, transactionDetails);
		}

		return urlParams;
	}

	private static PagoVenta processPaymentInitResult(PagoVenta payment, String initializationResponse)
			throws PaymentException {
		final String LOG_METHOD_NAME = "processPaymentInitResult";

		// 1. Validar respuesta
		if (initializationResponse == null || initializationResponse.isEmpty()
				|| initializationResponse.contains("<title>404 Not Found</title>")) {
			// A missing, empty or 404-page response is treated as a communication failure and no
			// state is changed.
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Failed to get a response from external service when trying to initialize Datafast payment", payment,
					null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// 2. Procesar el parámetro de resultado de la respuesta
		JSONParser parser = new JSONParser();
		// Only ParseException is caught; a response without a "result" object fails with an
		// unchecked exception.
		try {
			JSONObject jsonResponse = (JSONObject) parser.parse(initializationResponse);
			JSONObject result = (JSONObject) jsonResponse.get("result");
			String resultCode = UtilTicketing.safelyCastString(result.get("code"));

			// "000.200.100" is the only code taken as a created checkout. Any other code sets KO
			// but still saves the response and returns normally.
			if (resultCode != null && "000.200.100".equals(resultCode)) {

				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Datafast payment checkout request completed successfully", payment, null, null);

				// Guardar id para consulta datos pago
				String paymentRef = UtilTicketing.safelyCastString(jsonResponse.get("id"));
				// The checkout id goes into the card reference, and getCheckoutId rereads it from
				// the initializationResponse extra saved below.
				payment.setRefPagoTarjeta(paymentRef);

				payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago());

			} else {
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Datafast payment failed to produce checkout form request", payment, null, null);
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			}

			// 3. Salvar respuesta
			payment.addExtra("initializationResponse", initializationResponse);
			payment.setModificado(Boolean.TRUE);
			return payment;

		} catch (ParseException e) {
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Failed to parse response from Datafast for payment initialization", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

	}

	private static String getCheckoutId(PagoVenta payment) {
		if (payment == null) {
			return null;
		}
		// Returns null for a missing payment, a missing or empty response, unparseable JSON, or
		// JSON that is not an object.
		String initializationResponse = payment.getExtra("initializationResponse");
		if (initializationResponse == null || initializationResponse.isEmpty()) {
			return null;
		}
		try {
			JSONObject jsonResponse = (JSONObject) new JSONParser().parse(initializationResponse);
			return UtilTicketing.safelyCastString(jsonResponse.get("id"));
		} catch (ParseException | ClassCastException e) {
			return null;
		}
	}

	private static Map<String, String> buildDatafastConfirmPaymentHeaders(FormaPagoEmpresa companyPaymentMethod) {
		Map<String, String> header = new HashMap<String, String>();
		// Only authorization is sent because the confirmation and status calls carry no body.
		header.put("Authorization", "Bearer " + companyPaymentMethod.getClave1());

		return header;
	}

	private String buildDatafastConfirmPaymentUrl(FormaPagoEmpresa companyPaymentMethod) {
		ConfiguracionTicketing.getInstance();
		String urlBase = ConfiguracionTicketing.getParametroConfig("datafast.endpoint.live");
		if (companyPaymentMethod.getIsTest()) {
			urlBase = ConfiguracionTicketing.getParametroConfig("datafast.endpoint.test");
		}
		// resourcePath is appended as received, followed by the entityId query;
		// checkPaymentConfirmation checks its prefix before this runs.
		StringBuilder url = new StringBuilder(urlBase).append(this.resourcePath).append("?entityId=")
				.append(companyPaymentMethod.getNumComercio());
		return url.toString();
	}

	private static PagoVenta processPaymentConfirmationResult(PagoVenta payment,
			FormaPagoEmpresa companyPaymentMethod, String confirmationResponse) throws PaymentException {
		final String LOG_METHOD_NAME = "processPaymentConfirmationResult";

		// 1. Validar respuesta
		if (confirmationResponse == null || confirmationResponse.isEmpty()
				|| confirmationResponse.contains("<title>404 Not Found</title>")) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Failed to get a response from external service when trying to confirm Datafast payment", payment,
					null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// 2. Procesar el parámetro de resultado de la respuesta
		JSONParser parser = new JSONParser();
		try {
			JSONObject jsonResponse = (JSONObject) parser.parse(confirmationResponse);
			JSONObject result = (JSONObject) jsonResponse.get("result");
			String resultCode = UtilTicketing.safelyCastString(result.get("code"));

			// The raw result code is stored before the approval decision, so it is kept for
			// approved and declined payments alike.
			payment.addExtra("confirmationResult", resultCode);

			// The approval code depends on the test flag, so the same code can approve in one mode
			// and decline in the other.
			boolean isTransactionCompleted = isTransactionCompletedSuccessfully(companyPaymentMethod, resultCode);
			if (isTransactionCompleted) {

				// La respuesta fue satisfactoria
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Datafast payment completed successfully",
						payment, null, LogTicketing.newMap("datafastConfirmationResponse", confirmationResponse));

				// Guardar id para consulta datos pago
				String paymentRef = UtilTicketing.safelyCastString(jsonResponse.get("id"));
				payment.setRefPagoTarjeta2(paymentRef);

				// Approved responses must carry a resultDetails object, because its fields are
				// read without a null check.
				JSONObject jsonResultDetails = (JSONObject) jsonResponse.get("resultDetails");

				String authorization = UtilTicketing.safelyCastString(jsonResultDetails.get("AuthCode"));
				String orderId = UtilTicketing.safelyCastString(jsonResultDetails.get("OrderId"));
				String requestId = UtilTicketing.safelyCastString(jsonResultDetails.get("RequestId"));
				String connectorTxID1 = UtilTicketing.safelyCastString(jsonResultDetails.get("ConnectorTxID1"));

				payment.setAutorizacion(authorization);
				payment.addExtra("orderId", orderId);
				payment.addExtra("requestId", requestId);
				payment.addExtra("connectorTxID1", connectorTxID1);

				// Clearing the refresh date in both branches stops batch polling once any answer
				// is processed; every code other than the approval code leads to KO.
				payment.setNextRefreshDate(null);

				payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());

			} else {
				// La respuesta (aunque se produce) no es satisfactoria,
				// se salva descripción
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Datafast payment was denied by merchant",
						payment, null, LogTicketing.newMap("datafastConfirmationResponse", confirmationResponse));
				String confirmationDeclinedReason = UtilTicketing.safelyCastString(result.get("description"));
				payment.addExtra("confirmationDeclinedReason", confirmationDeclinedReason);

				payment.setNextRefreshDate(null);

				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			}

			// Only the "result" object is stored as the response text, while the full response
			// appears only in the log map.
			payment.setRespuesta(result.toJSONString());
			payment.setModificado(Boolean.TRUE);
			return payment;

		} catch (ParseException e) {
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Failed to parse response from Datafast for payment initialization", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

	}

	private static boolean isTransactionCompletedSuccessfully(FormaPagoEmpresa companyPaymentMethod,
			String responseCode) {

		// Exactly one approval code is accepted per mode, compared with equals, so a null code is
		// never approved.
		final String CONFIRMATION_APPROVED_CODE_TEST = "000.100.112";
		final String CONFIRMATION_APPROVED_CODE_LIVE = "000.000.000";

		if (companyPaymentMethod.getIsTest()) {
			return CONFIRMATION_APPROVED_CODE_TEST.equals(responseCode);
		} else {
			return CONFIRMATION_APPROVED_CODE_LIVE.equals(responseCode);
		}

	}
	
	private static int getNextRefreshMinutes(DateTime paymentDate, DateTime executionTime) {
		final String LOG_METHOD_NAME = "getNextRefreshMinutes";

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting getNextRefreshMinutes method",
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null,
				LogTicketing.newMap("excutionTime", executionTime.toString(), "paymentDate", paymentDate.toString()));

		// Used while the payment is at most 10 minutes old, and also when the configured value is
		// missing, empty or not a number.
		int nextRefreshMinutes = Integer.parseInt(DEFAULT_REFRESH_MINUTES)
				;

		try {
			
			String nextRefreshMinutesStr = null;

			// Tiers use strict isBefore. A payment at 10:00 refreshed at 10:05 keeps 1 minute, at
			// 10:30 takes the early configured value, and at 11:05 takes the late one.
			if (paymentDate.plusMinutes(10).isBefore(executionTime)) {
				nextRefreshMinutesStr = ConfiguracionTicketing
						.getParametroConfig("datafast_payment_early_async_refresh_minutes");

				if (paymentDate.plusMinutes(60).isBefore(executionTime)) {
					nextRefreshMinutesStr = ConfiguracionTicketing
							.getParametroConfig("datafast_payment_late_async_refresh_minutes");
				}
			}

			// An empty or missing configuration keeps the default; a non-numeric value throws
			// inside the try and also leaves the default.
			if ( (nextRefreshMinutesStr != null) &&(nextRefreshMinutesStr.length() > 0)) {
				nextRefreshMinutes = Integer.parseInt(nextRefreshMinutesStr);
			}
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Error when getting the next refresh minutes", LogTicketing.ActivityLog.PAYMENT, null, null, null,
					null, null, null, e, LogTicketing.newMap("excutionTime", executionTime.toString(), "paymentDate",
							paymentDate.toString()));

		}
		return nextRefreshMinutes;
	}

}
