/*
 * Connects the ticketing payment flow to the Adyen Checkout, Payment and Modification services.
 * Each operation builds a request from a PagoVenta, sends it through a Client created for the
 * company payment method, and maps the returned result code onto an EstadoPago id stored back on
 * the payment. Data needed by later steps travels in the payment's extras: raw JSON from the
 * browser, PaymentData, challenge tokens, the authorisation PSP reference and the values needed
 * for the 3-D Secure step. A 3-D Secure follow-up therefore depends on an earlier pay or
 * authentication call having filled those extras. Incoming notifications are checked against an
 * HMAC-SHA256 signature before they change the payment state. Static helpers list the methods
 * available from Adyen and merge them with the company's own configured methods.
 */
package es.caldevel.util.payment;

import com.adyen.Client;
import com.adyen.enums.Environment;
import com.adyen.httpclient.HttpURLConnectionClient;
import com.adyen.model.Amount;
import com.adyen.model.BrowserInfo;
import com.adyen.model.PaymentRequest3d;
import com.adyen.model.PaymentResult;
import com.adyen.model.ThreeDS2RequestData;
import com.adyen.model.checkout.DefaultPaymentMethodDetails;
import com.adyen.model.checkout.InputDetail;
import com.adyen.model.checkout.PaymentMethod;
import com.adyen.model.checkout.PaymentMethodsRequest;
import com.adyen.model.checkout.PaymentMethodsResponse;
import com.adyen.model.checkout.PaymentsDetailsRequest;
import com.adyen.model.checkout.PaymentsRequest;
import com.adyen.model.checkout.PaymentsResponse;
import com.adyen.model.checkout.PersonalDetails;
import com.adyen.model.checkout.RecurringDetail;
import com.adyen.model.checkout.StoredPaymentMethod;
import com.adyen.model.modification.ModificationResult;
import com.adyen.model.modification.RefundRequest;
import com.adyen.service.Checkout;
import com.adyen.service.Modification;
import com.adyen.service.Payment;
import com.adyen.service.exception.ApiException;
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
import es.caldevel.datos.api.adyen.NotificationRequestItem;
import es.caldevel.datos.pago.AdyenParameterKey;
import es.caldevel.datos.pago.AdyenPaymentParameter;
import es.caldevel.datos.pago.CheckoutAux;
import es.caldevel.datos.ventaagrupada.DetalleVentaAgrupado;
import es.caldevel.datos.ventaagrupada.EmpresaAgrupada;
import es.caldevel.datos.ventaagrupada.EventoAgrupado;
import es.caldevel.datos.ventaagrupada.ProductoAgrupado;
import es.caldevel.datos.ventaagrupada.RecintoAgrupado;
import es.caldevel.datos.ventaagrupada.SesionAgrupada;
import es.caldevel.datos.ventaagrupada.ZonaAgrupada;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.UtilTicketing;
import es.caldevel.util.VentaUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.simple.JSONObject;

/**
 * The only per-instance state is currency, filled by setPaymentProperties; every other helper is
 * static and works only on its arguments.
 */
public class AdyenPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "AdyenPayment";
	
	/**
	 * Currencies sent to the API as whole units instead of cents; formatAmount compares each entry
	 * with String.equals, so codes must match exactly, including case.
	 */
	private static final String[] MONEDAS_SIN_CENTIMOS = { "JPY", "IDR" };

	/**
	 * Joins the notification fields that make up the HMAC payload; empty fields still get their
	 * separator, so the field positions never shift.
	 */
	private static final char SEPARATOR_CHAR = ':';
	
	/**
	 * The value of companyPaymentMethod.getUsuario() that turns on enhanced scheme data in
	 * makeAPayment; the comparison trims the value and ignores case, so " level23 " also matches.
	 */
	private static final String LEVEL23_CONFIG_VALUE = "Level23";


	/**
	 * Used by makeAPayment for the amount and the Level 23 values. It stays null until
	 * setPaymentProperties receives a "currency" entry, and formatAmount calls currency.equals, so
	 * pay and authentication need that call first or they throw NullPointerException.
	 */
	private String currency;


	@Override
	public boolean initialize() {

		// Nothing to prepare, because getClient builds a fresh Client on every call.
		return true;
	}

	@Override
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount, FormaPagoEmpresa companyPaymentMethod, Integer idUser) {

		// Adds nothing to the base behaviour; the reference, amount and state come from
		// PaymentMethodBase.
		return super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {

		// Copies the browser's form fields into the payment so later calls can read them back from
		// the extras. Each extra is added only when its parameter is present, but the fingerprint
		// is always set and becomes null when the parameter is missing.
		if(payment != null) {

			// loadPaymentMethodDetails deserializes this JSON, and loadDetails deserializes the
			// additional-data JSON; either one replaces the field-by-field path when it is
			// present.
			String jsonPaymenDetails = request.getParameter("adyen-payment-object");
			String jsonAdditionalDataDetails = request.getParameter("adyen-payment-additional-data-object");
			String fingerPrint = request.getParameter("fingerPrint");
			String md = request.getParameter("MD");
			String paResponse = request.getParameter("PaRes");
			String shopperIP = request.getParameter("shopperIP");

			payment.setFingerPrint(fingerPrint);

			if (jsonPaymenDetails != null)
				payment.addExtra("jsonPaymenDetails", jsonPaymenDetails);

			if (jsonAdditionalDataDetails != null)
				payment.addExtra("jsonAdditionalDataDetails", jsonAdditionalDataDetails);

			// Stored as challengeResult, which processChallengeResult sends back to the details
			// endpoint.
			String challengeResult = request.getParameter("cres");

			if (challengeResult != null)
				payment.addExtra("challengeResult", challengeResult);

			if (payment.getUrlRedirectShopper() != null) {

				// Points the return URL at the additional-data step instead of the completion
				// step; String.replace changes every occurrence of the text, not just the first.
				String urlRedirect = payment.getUrlRedirectShopper().replace("payCompleted",
						"payAdditionalData");
				payment.setUrlRedirectShopper(urlRedirect);
			}

			// authorise3dPayment reads mdResponse and paResponse and passes them to
			// set3DRequestData.
			if (md != null)
				payment.addExtra("mdResponse", md);

			if (paResponse != null)
				payment.addExtra("paResponse", paResponse);

			// authorise3dPayment adds shopperIP to its request only when this value is non-empty.
			if (shopperIP != null)
				payment.addExtra("shopperIP", shopperIP);
		}

		return payment;
	}
	
	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {

		// Only the challenge result is captured here; every other field comes from
		// fetchPaymentPropertiesFromRequest.
		if (payment != null) {
			String challengeResult = request.getParameter("cres");

			if (challengeResult != null)
				payment.addExtra("challengeResult", challengeResult);
		}

		return payment;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta order) throws PaymentException {

		// Same request as pay, but with ThreeDS2RequestData marked authentication-only.
		return makeAPayment(companyPaymentMethod, payment, buyer, browserInfo, order, true);
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo) throws PaymentException {
		
		final String LOG_METHOD_NAME = "addAditionalData";

		// Returns null without calling the API when either argument is missing; callers must
		// handle a null payment.
		if (companyPaymentMethod == null || payment == null)
			return null;

		Client client = getClient(companyPaymentMethod);
		Checkout checkout = new Checkout(client);

		// loadDetails either deserializes the browser's JSON or returns a request with an empty
		// details map; language is added to the details either way.
		PaymentsDetailsRequest paymentsDetailsRequest = loadDetails(payment);
		paymentsDetailsRequest.putDetailsItem("language", (String) payment.getExtra("language"));
		// False asks the gateway to carry on to authorisation after authentication instead of
		// stopping at 3-D Secure.
		paymentsDetailsRequest.setThreeDSAuthenticationOnly(Boolean.FALSE);

		try {

			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Request to aditional data", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, LogTicketing.newMap("paymentRequest", paymentsDetailsRequest));

			PaymentsResponse paymentResponse = checkout.paymentsDetails(paymentsDetailsRequest);
			
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Response to aditional data", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, LogTicketing.newMap("paymentResponse", paymentResponse));

			// The PSP reference of this step replaces whatever refPagoTarjeta held before.
			payment.setRefPagoTarjeta(paymentResponse.getPspReference());

			// The mapping helper calls compareTo on the result code, so a response without one
			// throws NullPointerException here, which is not among the exceptions caught below.
			loadResultCodePaymentResponse(paymentResponse.getResultCode(), payment);

			if (paymentResponse.getAuthentication() != null) {

				// A further challenge token goes to the extras for the front end, which will show
				// the challenge.
				String token = (String) paymentResponse.getAuthentication().get("threeds2.challengeToken");

				if (token != null)
					payment.addExtra("challengeToken", token);
			}

			// processChallengeResult sends PaymentData back, so it must be stored before the
			// challenge round trip.
			if (paymentResponse.getPaymentData() != null)
				payment.addExtra("PaymentData", paymentResponse.getPaymentData());


		} catch (ApiException | IOException e) {

			e.getStackTrace();
			// API and I/O failures both become ERR_PAY_COMMUNICATION carrying the original
			// message; on this path the payment is not flagged as modified.
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e.getMessage());
		}

		// Marks the payment as changed so the caller persists the new state and references.
		payment.setModificado(Boolean.TRUE);

		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo, Venta sale) throws PaymentException {

		// A regular payment: no authentication-only data is added to the request.
		return makeAPayment(companyPaymentMethod, payment, buyer, browserInfo, sale, false);
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) {
		
		final String LOG_METHOD_NAME = "refund";

		// Builds a refund against the authorised PSP reference, using a new merchant reference and
		// the stored currency; the final refund state arrives later through
		// checkRefundNotification.
		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Try to refund payment", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);

		Client client = getClient(companyPaymentMethod);

		RefundRequest refundRequest = new RefundRequest();

		// The merchant account is taken from the payment, not from companyPaymentMethod, which
		// supplies only the credentials.
		refundRequest.setMerchantAccount(payment.getNumComercio());

		// makeAPayment stores the authorisation PSP reference in the extras; later steps may
		// overwrite refPagoTarjeta, so that field is only the fallback.
		String originalPspReference = (String) payment.getExtra("authorizationPspReference");
		if (originalPspReference == null || originalPspReference.isEmpty())
			originalPspReference = payment.getRefPagoTarjeta();
		refundRequest.setOriginalReference(originalPspReference);

		String randomString = UtilTicketing.getCadenaAlfanumAleatoria("", 5);
		// Integer addition happens first because of the parentheses, then the random suffix is
		// appended: idVenta 42 gives "152" followed by the string from
		// getCadenaAlfanumAleatoria("", 5).
		String reference = ""+(payment.getIdVenta()+110)+randomString;
				
		refundRequest.setReference(reference);

		// The original reference is kept both in the extras and in refPagoTarjeta2; refPagoTarjeta
		// holds the new merchant reference until the response replaces it.
		payment.addExtra("originalPspReference", originalPspReference);

		payment.setRefPagoTarjeta(reference);
		payment.setRefPagoTarjeta2(originalPspReference);
		
		// The currency comes from the payment's extras, not from the currency field; formatAmount
		// needs a non-null value here.
		String currency = (String) payment.getExtra("currency");
		Amount amount = new Amount();
		amount.setCurrency(currency);
		
		// formatAmount takes the absolute value, so an amount stored as -7.25 EUR is sent as 725.
		Long localAmount = formatAmount(currency, payment.getImporte());
		
		amount.setValue(localAmount);
		refundRequest.setModificationAmount(amount);

		Modification refund = new Modification(client);

		try {

			// The state starts as ANULACION_KO, so an exception thrown by the call leaves the
			// refund marked as failed.
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());

			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Try to refund payment. Request", LogTicketing.ActivityLog.PAYMENT, refundRequest.toString(), null, null, null, null, payment, null, null);

			ModificationResult result = refund.refund(refundRequest);
			
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Try to refund payment. Response", LogTicketing.ActivityLog.PAYMENT, result.toString(), null, null, null, null, payment, null, null);

			// Only the exact text "[refund-received]" moves the payment to INICIANDO_ANULACION;
			// any other response leaves ANULACION_KO.
			if (result.getResponse() != null && "[refund-received]".equals(result.getResponse()))
				payment.setIdEstadoPago(EstadoPago.INICIANDO_ANULACION.getIdEstadoPago());

			// When the call succeeds, the refund's PSP reference replaces the generated merchant
			// reference.
			payment.setRefPagoTarjeta(result.getPspReference());

		} catch (IOException | ApiException e) {

			// Errors are logged and not rethrown; the caller gets the payment in ANULACION_KO,
			// still carrying the generated reference.
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error to refund payment", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
		}
		
		return payment;
	}

	/**
	 * Obtenemos los métodos de pago de Adyen disponibles según el país del recinto
	 * 
	 * @param companyPaymentMethod
	 * @param countryCodeVenue
	 * @param amountSale
	 * @param userAgent
	 * @return
	 * @throws PaymentException 
	 */
	public static FormaPagoEmpresa[] getAvailablePaymentMethods(FormaPagoEmpresa companyPaymentMethod, String countryCodeVenue, BigDecimal amountSale, String userAgent, String currency) throws PaymentException {
		
		// Asks Checkout for the methods allowed for the venue country, amount and currency, and
		// turns each into a FormaPagoEmpresa whose terminal holds the method type;
		// mergeAdyenPaymentMethod later matches on that type.
		final String LOG_METHOD_NAME = "getAvailablePaymentMethods";

		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Get available payment method. Start.", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);

		// Stays null when the response has no methods at all, so callers receive null rather than
		// an empty array.
		FormaPagoEmpresa[] adyenPaymentMehod = null;
		Client client = getClient(companyPaymentMethod);

		ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();

		String countryCode = countryCodeVenue;

		// A venue without a country falls back to the configured default phone country code.
		if (countryCode == null)
			countryCode = config.getPhoneCountryCodeDefault();

		Checkout checkout = new Checkout(client);

		PaymentMethodsRequest paymentMethodsRequest = new PaymentMethodsRequest();

		paymentMethodsRequest.setMerchantAccount(companyPaymentMethod.getNumComercio());

		paymentMethodsRequest.setCountryCode(countryCode);
		
		Amount amount = new Amount();
		
		amount.setCurrency(currency);
		
		// The amount is in minor units, e.g. 12.50 EUR becomes 1250 and 1000 JPY stays 1000.
		Long localAmount = formatAmount(currency, amountSale);
		
		amount.setValue(localAmount);
		
		paymentMethodsRequest.setAmount(amount);

		paymentMethodsRequest.setChannel(getTypeChannel());

		try {

			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Request to available payment method", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null, LogTicketing.newMap("Request", paymentMethodsRequest));

			PaymentMethodsResponse response = checkout.paymentMethods(paymentMethodsRequest);
			
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Response to available payment method", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null, LogTicketing.newMap("Response", response));

			// The three lists are appended in this order: one-click, regular, then stored. A null
			// list is skipped, and duplicates across the lists are kept.
			List<RecurringDetail> oneClickPayments = response.getOneClickPaymentMethods();
			List<PaymentMethod> regularPaymentMethods = response.getPaymentMethods();
			List<StoredPaymentMethod> storedPaymentMethod = response.getStoredPaymentMethods();

			List<FormaPagoEmpresa> listAdyenPaymentMethod = new ArrayList<>();

			if (oneClickPayments != null) {

				for (RecurringDetail actualPayment : oneClickPayments) {

					FormaPagoEmpresa newPaymentMethod = new FormaPagoEmpresa();

					newPaymentMethod.setFormaPago(actualPayment.getName());
					newPaymentMethod.setTerminal(actualPayment.getType());
					// The input-detail keys and types become the payment parameters the front end
					// must collect for this method.
					newPaymentMethod.setPaymentParameters(loadInputDetals(actualPayment.getDetails()));

					listAdyenPaymentMethod.add(newPaymentMethod);
				}
			}

			if (regularPaymentMethods != null) {

				for (PaymentMethod actualPayment : regularPaymentMethods) {

					FormaPagoEmpresa newPaymentMethod = new FormaPagoEmpresa();

					newPaymentMethod.setFormaPago(actualPayment.getName());
					newPaymentMethod.setTerminal(actualPayment.getType());
					newPaymentMethod.setPaymentParameters(loadInputDetals(actualPayment.getDetails()));

					listAdyenPaymentMethod.add(newPaymentMethod);
				}
			}

			if (storedPaymentMethod != null) {

				for (StoredPaymentMethod actualPayment : storedPaymentMethod) {

					FormaPagoEmpresa newPaymentMethod = new FormaPagoEmpresa();

					newPaymentMethod.setFormaPago(actualPayment.getName());
					// Stored methods carry no input details here, so their paymentParameters stay
					// unset.
					newPaymentMethod.setTerminal(actualPayment.getType());

					listAdyenPaymentMethod.add(newPaymentMethod);
				}
			}

			if (!listAdyenPaymentMethod.isEmpty()) {
			
				// toArray fills the presized array and returns that same array.
				adyenPaymentMehod = new FormaPagoEmpresa[listAdyenPaymentMethod.size()];
				adyenPaymentMehod =  listAdyenPaymentMethod.toArray(adyenPaymentMehod);
			}

		} catch (ApiException | IOException e) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Enter to pay the sale without sales ID. Retrieves sales identifier from temporary sales.", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));

			// Any API or I/O failure is logged and rethrown as ERR_PAY_COMMUNICATION; no partial
			// list is returned.
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e.getMessage());
		}

		return adyenPaymentMehod;
	}

	/**
	 * Shared by pay and authentication. It builds the PaymentsRequest, adds browser info, delivery
	 * date and optional Level 23 data, calls Checkout.payments and copies every field of the
	 * response onto the payment.
	 */
	private PagoVenta makeAPayment(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta sale, boolean autentificanOnly) throws PaymentException {

		final String LOG_METHOD_NAME = "makeAPayment";

		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Make a payment. Start.", LogTicketing.ActivityLog.PAYMENT, null, null, null, buyer, sale, payment, null, null);

		// The start is logged before this check, so a null payment still produces a debug entry
		// before null is returned.
		if (companyPaymentMethod == null || payment == null)
			return null;

		ConfiguracionTicketing.getInstance();

		Client client = getClient(companyPaymentMethod);

		Checkout checkout = new Checkout(client);
		PaymentsRequest paymentsRequest = new PaymentsRequest();

		paymentsRequest.setMerchantAccount(companyPaymentMethod.getNumComercio());

		Amount amount = new Amount();
		
		
		// Uses the instance currency, e.g. importe 25.00 with "EUR" becomes 2500.
		Long localAmount = formatAmount(currency, payment.getImporte());
		amount.setCurrency(currency);
		amount.setValue(localAmount);

		paymentsRequest.setAmount(amount);

		DefaultPaymentMethodDetails paymentMethodDetails = new DefaultPaymentMethodDetails();

		// The helper may return a new object built from JSON, so the result is reassigned. The
		// type set next then overrides any type that came from the JSON or the extras.
		paymentMethodDetails = loadPaymentMethodDetails(payment, paymentMethodDetails);
		paymentMethodDetails.setType(companyPaymentMethod.getTerminal());

		// loadPersonalDetails reads the buyer's fields directly, so buyer must be non-null.
		PersonalDetails personalDetails = loadPersonalDetails(buyer);
		paymentMethodDetails.setPersonalDetails(personalDetails);

		paymentsRequest.setPaymentMethod(paymentMethodDetails);
		// The reference is whatever refPagoTarjeta holds before the call; it is replaced further
		// down by the PSP reference from the response.
		paymentsRequest.setReference(payment.getRefPagoTarjeta());
		paymentsRequest.setReturnUrl(payment.getUrlRedirectShopper());

		if (autentificanOnly) {

			// Authentication-only requests ask for browser-channel 3-D Secure 2 and send
			// notifications to the same URL used as the return URL.
			ThreeDS2RequestData threeDS2RequestData = new ThreeDS2RequestData();

			threeDS2RequestData.authenticationOnly(Boolean.TRUE);
			threeDS2RequestData.setDeviceChannel("browser");
			threeDS2RequestData.setNotificationURL(payment.getUrlRedirectShopper());

			paymentsRequest.setThreeDS2RequestData(threeDS2RequestData);
		}

		Gson gson = new GsonBuilder().create();
		// The JSON keys must match BrowserInfo field names for Gson to fill them, which is why
		// processBrowserInfo uses those names. javaEnabled is forced to true regardless of the
		// input.
		BrowserInfo adyenBrowserInfo = browserInfo == null ? null : gson.fromJson(browserInfo.toJSONString(), BrowserInfo.class);
		if (adyenBrowserInfo != null) adyenBrowserInfo.setJavaEnabled(Boolean.TRUE);

		paymentsRequest.setChannel(getTypeChannelPayment());

		paymentsRequest.setBrowserInfo(adyenBrowserInfo);

		// config additional data

		Map<String, String> additionalData = new HashMap<>();

		// Sent on every payment, so additionalData is never empty.
		additionalData.put("allow3DS2", "true");

		// Starts at the current time, so only future celebration dates can move it; if every
		// item's date is in the past, the delivery date sent is now.
		DateTime lastCelebrationDate = new DateTime();

		// Set delivery date. Delivery date is the last celebration date of sale items.
		if (sale != null && sale.getDetalle() != null && sale.getDetalle().length > 0) {

			for (DetalleVenta item : sale.getDetalle()) {

				if (item.getFechaCelebracion() != null && item.getFechaCelebracion().isAfter(lastCelebrationDate)) {
					lastCelebrationDate = item.getFechaCelebracion();
				}
			}

			// Always true here; the delivery date is set whenever the sale has at least one
			// detail, and omitted when sale is null, as in checkPaymentConfirmation.
			if (lastCelebrationDate != null)
				paymentsRequest.setDeliveryDate(lastCelebrationDate.toDate());
		}

		// Set enhacementSchemeData for Level 23
		if (sale != null && companyPaymentMethod.getUsuario() != null && (LEVEL23_CONFIG_VALUE.equalsIgnoreCase(companyPaymentMethod.getUsuario().trim()))) {

			// Level 23 data is added only for a non-null sale whose buyer has an id; a buyer
			// without an id gets no enhanced data at all.
			Comprador customer = sale.getComprador();

			if (customer != null && customer.getIdComprador() != null) {

				if (sale.getFechaOperacion() != null) {
					// Six digits: two each for day, month and year.
					DateTimeFormatter fmt = DateTimeFormat.forPattern("ddMMyy");
					additionalData.put("enhancedSchemeData.orderDate", fmt.print(sale.getFechaOperacion()));
				}

				additionalData.put("enhancedSchemeData.customerReference",
						StringUtils.left(customer.getIdComprador().toString(), 25));

				if (customer.getCp() != null) {

					additionalData.put("enhancedSchemeData.destinationPostalCode",
							StringUtils.left(customer.getCp().toString(), 25));
				}

				// The loops below walk the grouped sale from company through venue, event, session
				// and zone down to product, in that order.
				DetalleVentaAgrupado groupedItems = VentaUtil.agrupaVenta(sale, false);

				// Counts emitted lines from 1 to 9; the loops keep running after the ninth product
				// but add nothing more.
				int itemIndex = 0;

				for (EmpresaAgrupada organization : groupedItems.getEmpresas()) {

					for (RecintoAgrupado venue : organization.getRecintos()) {

						for (EventoAgrupado event : venue.getEventos()) {

							for (SesionAgrupada session : event.getSesiones()) {

								for (ZonaAgrupada zone : session.getZonas()) {

									for (ProductoAgrupado product : zone.getProductos()) {

										// Level 23 sets items up to 9.
										if (itemIndex < 9) {

											itemIndex = itemIndex + 1;

											String itemKey = "enhancedSchemeData.itemDetailLine" + itemIndex;

											// A missing quantity counts as 1, and a negative one
											// becomes positive.
											BigDecimal qty = product.getNumero() == null ? BigDecimal.ONE : product.getNumero().abs();
											// The net unit price is (total − VAT) / quantity,
											// using the quantity's long value: total 30.00, VAT
											// 5.00 and quantity 2 give 12.50, sent as 1250. A
											// quantity that truncates to 0 makes divide throw
											// ArithmeticException.
											BigDecimal unitPrice = product.getImporteTotal().subtract(product.getIvaEntradasProductos()).divide(BigDecimal.valueOf(qty.longValue()), MathContext.DECIMAL64);

											additionalData.put(itemKey + ".description", StringUtils.left(
													product.getLitProducto() + "-"
															+ zone.getLitZona() + "-"
															+ session.getLitSesion(), 26));

											additionalData.put(itemKey + ".productCode", StringUtils.left(
													product.getIdProducto() + "-"
															+ product.getIdZona() + "-"
															+ product.getIdSesion(), 12));

											additionalData.put(itemKey + ".quantity",
													StringUtils.left(qty.toString(), 12));

											additionalData.put(itemKey + ".unitOfMeasure", "UN");

											// The unit price is net of VAT while totalAmount is
											// gross; both are in minor units and cut to 12
											// characters.
											additionalData.put(itemKey + ".unitPrice", StringUtils.left(formatAmount(currency, unitPrice).toString(), 12));

											additionalData.put(itemKey + ".totalAmount", StringUtils.left(formatAmount(currency, product.getImporteTotal()).toString(), 12));
										}
									}
								}
							}
						}
					}
				}

				// The tax total comes from the grouped totals, not from the nine lines above, so
				// it also covers products beyond the ninth.
				additionalData.put("enhancedSchemeData.totalTaxAmount", StringUtils.left(formatAmount(currency, groupedItems.getImportes().getIvaEntradasProductosTotal()).toString(), 12));
			}
		}

		paymentsRequest.setAdditionalData(additionalData);

		try {

			// Starts as PAYMENT_KO; a result code in the response replaces it, and an exception or
			// null response leaves it.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

			StringBuilder respuesta = new StringBuilder();

			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Request make a payment", LogTicketing.ActivityLog.PAYMENT, null, null, null, buyer, sale, payment, null, LogTicketing.newMap("Request", paymentsRequest));

			PaymentsResponse paymentsResponse = checkout.payments(paymentsRequest);

			if (paymentsResponse == null)
				return payment;

			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Response make a payment", LogTicketing.ActivityLog.PAYMENT, null, null, null, buyer, sale, payment, null, LogTicketing.newMap("Response", paymentsResponse));

			// The whole response is kept as JSON in a CheckoutAux keyed "ADYEN_" plus the
			// terminal, e.g. terminal "card" gives "ADYEN_card".
			String json = gson.toJson(paymentsResponse);

			CheckoutAux checkoutAux = new CheckoutAux();
			checkoutAux.setSaleId(payment.getIdVenta());
			checkoutAux.setN_seq(payment.getnSeq());
			checkoutAux.setOperationDate(new DateTime());
			checkoutAux.setKey("ADYEN_"+companyPaymentMethod.getTerminal());
			checkoutAux.setValue(json);

			payment.setCheckoutAux(checkoutAux);

			if (paymentsResponse.getAuthCode() != null)
				payment.setAutorizacion(paymentsResponse.getAuthCode());

			if (paymentsResponse.getAuthResponse() != null)
				respuesta.append("-" + paymentsResponse.getAuthResponse().getValue());

			if (paymentsResponse.getCardBin() != null)
				payment.setTarjeta(paymentsResponse.getCardBin());

			if (paymentsResponse.getCardHolderName() != null)
				payment.setTitularTarjeta(paymentsResponse.getCardHolderName());

			if (paymentsResponse.getCardSummary() != null)
				payment.setVarianteTarjeta(paymentsResponse.getCardSummary());

			if (paymentsResponse.getExpiryDate() != null)
				payment.setCaducidadTarjeta(
						ISODateTimeFormat.date().print(paymentsResponse.getExpiryDate().getTime()));

			if (paymentsResponse.getFraudResult() != null)
				payment.addExtra("FraudResult", paymentsResponse.getFraudResult().toString());

			if (paymentsResponse.getMerchantReference() != null)
				payment.setRefPagoTarjeta2(paymentsResponse.getMerchantReference());

			if (paymentsResponse.getPaymentMethod() != null)
				payment.setTipoOperacion(paymentsResponse.getPaymentMethod());

			// The PSP reference replaces refPagoTarjeta. The first one is also kept under
			// authorizationPspReference, which refund reads; later responses overwrite that entry.
			if (paymentsResponse.getPspReference() != null) {

				payment.setRefPagoTarjeta(paymentsResponse.getPspReference());

				String authorizationPspReference = (String) payment.getExtra("authorizationPspReference");

				if (authorizationPspReference == null || authorizationPspReference.isEmpty())
					payment.addExtra("authorizationPspReference", paymentsResponse.getPspReference());
				else {

					 // An entry already exists, so its value is updated in the extras list, which
					 // is then installed again on the payment.
					 List<ClaveValor> extra = payment.getExtra();

					  for ( ClaveValor data : extra ) {

						  if("authorizationPspReference".equals(data.getNombre())){
							  data.setValor(paymentsResponse.getPspReference());
						  }
					  }

					  payment.cleanExtra();
					  payment.setExtra(extra);
				}
			}

			if (paymentsResponse.getRedirect() != null) {

				// For a redirect, the URL and the PaReq, MD and TermUrl form values are kept so
				// the front end can post to the issuer page.
				payment.setUrlRedirectShopper(paymentsResponse.getRedirect().getUrl());

				if (paymentsResponse.getRedirect().getData() != null) {

					payment.addExtra("PaReq",
							(String) paymentsResponse.getRedirect().getData().get("PaReq"));
					payment.addExtra("MD", (String) paymentsResponse.getRedirect().getData().get("MD"));
					payment.addExtra("TermUrl",
							(String) paymentsResponse.getRedirect().getData().get("TermUrl"));
				}
			}
			if (paymentsResponse.getRefusalReasonCode() != null)
				respuesta.append("-" + paymentsResponse.getRefusalReasonCode());

			if (paymentsResponse.getRefusalReason() != null)
				respuesta.append("-" + paymentsResponse.getRefusalReason());

			if (paymentsResponse.getResultCode() != null) {

				// Only a present result code moves the state away from PAYMENT_KO.
				loadResultCodePaymentResponse(paymentsResponse.getResultCode(), payment);

				respuesta.append("-" + paymentsResponse.getResultCode());
			}

			if (paymentsResponse.getAction() != null)
				payment.setFingerPrint(paymentsResponse.getAction().getToken());

			if (paymentsResponse.getPaymentData() != null)
				payment.addExtra("PaymentData", paymentsResponse.getPaymentData());

			if (paymentsResponse.getAuthentication() != null && paymentsResponse.getAuthentication().get("threeds2.challengeToken") != null)
				payment.addExtra("challengeToken", (String) paymentsResponse.getAuthentication().get("threeds2.challengeToken"));

			if (paymentsResponse.getAdditionalData() != null)
				payment.addExtra("AdditionalData", new JSONObject(paymentsResponse.getAdditionalData()).toJSONString());

			payment.setRespuesta(respuesta.toString());

		} catch (IOException e) {

			// I/O failures keep the PAYMENT_KO state, are logged and are rethrown as
			// ERR_PAY_COMMUNICATION.
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to authenticate Adyen charge", LogTicketing.ActivityLog.PAYMENT, null, null, null, buyer, sale, payment, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e.getMessage());

		} catch (ApiException e) {

			// When the exception carries an API error, its message replaces the exception message
			// and its code, type and PSP reference are logged.
			String errorMsg = e.getMessage();
			
			Map<String, Object> errorMap;
			if (e.getError() != null) {
				String errorCode = e.getError().getErrorCode();
				String errorType = e.getError().getErrorType();
				String pspRef = e.getError().getPspReference();
				errorMsg = e.getError().getMessage();
				errorMap = LogTicketing.newMap(
					"companyPaymentMethod", companyPaymentMethod, 
					"adyenErrorCode", errorCode, "adyenErrorType", errorType, "adyenErrorMsg", errorMsg, "adyenPspRef", pspRef);
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to authenticate Adyen charge", LogTicketing.ActivityLog.PAYMENT, null, null, null, buyer, sale, payment, e, errorMap);
			} else {				
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to authenticate Adyen charge", LogTicketing.ActivityLog.PAYMENT, null, null, null, buyer, sale, payment, e, LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
			}

			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, errorMsg);
		}

		// Reached only after a non-null response has been processed.
		payment.setModificado(Boolean.TRUE);

		return payment;
	}

	/* (non-Javadoc)
	 * @see es.caldevel.util.payment.PaymentMethodBase#getActionAditionalData(java.lang.Integer)
	 */
	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		
		// Maps the state left by makeAPayment to the action name the front end runs next;
		// paymentStatus must be non-null, and every other state gives "error".
		if (paymentStatus.intValue() == EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago().intValue())
			return "challengeShopper";
		else if (paymentStatus.intValue() == EstadoPago.PAYMENT_BUYER_IDENTIFYSHOPPER.getIdEstadoPago().intValue())
			return "identifyShopper";
		else if (paymentStatus.intValue() == EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago().intValue())
			return "redirect3D";
			
		return "error";
	}


	
	/**
	 * Translates a Checkout result code into an EstadoPago id. Authorised is the only success,
	 * Pending and PresentToShopper become pending, and Cancelled, Error, Refused, Unknown,
	 * PartiallyAuthorised and any unlisted code become PAYMENT_KO. resultCode must be non-null,
	 * because compareTo is called on it.
	 */
	private static void loadResultCodePaymentResponse(PaymentsResponse.ResultCodeEnum resultCode, PagoVenta payment) {

		if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.AUTHENTICATIONFINISHED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.AUTHORISED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.CANCELLED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.CHALLENGESHOPPER) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.ERROR) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.IDENTIFYSHOPPER) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_IDENTIFYSHOPPER.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.PARTIALLYAUTHORISED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.PENDING) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.PRESENTTOSHOPPER) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.RECEIVED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_RECEIVED.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.REDIRECTSHOPPER) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.REFUSED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentsResponse.ResultCodeEnum.UNKNOWN) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

		}  else {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}	
	}

	/**
	 * Same mapping for the classic PaymentResult enum, which is a separate type; codes without
	 * their own branch fall through to PAYMENT_KO.
	 */
	private static void loadResultCodePaymentResponse(PaymentResult.ResultCodeEnum resultCode, PagoVenta payment) {

		if (resultCode.compareTo(PaymentResult.ResultCodeEnum.AUTHENTICATIONFINISHED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentResult.ResultCodeEnum.AUTHORISED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentResult.ResultCodeEnum.CANCELLED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentResult.ResultCodeEnum.CHALLENGESHOPPER) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentResult.ResultCodeEnum.ERROR) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentResult.ResultCodeEnum.IDENTIFYSHOPPER) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_IDENTIFYSHOPPER.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentResult.ResultCodeEnum.PENDING) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentResult.ResultCodeEnum.PRESENTTOSHOPPER) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentResult.ResultCodeEnum.RECEIVED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_RECEIVED.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentResult.ResultCodeEnum.REDIRECTSHOPPER) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());

		} else if (resultCode.compareTo(PaymentResult.ResultCodeEnum.REFUSED) == 0) {

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

		} else {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}	
	}

	/**
	 * 
	 * @param payment
	 *            PagoVenta
	 * @return DefaultPaymentMethodDetails
	 */
	private static DefaultPaymentMethodDetails loadPaymentMethodDetails(PagoVenta payment,
			DefaultPaymentMethodDetails paymentMethodDetails) {

		// JSON sent by the browser takes priority; only without it are the extras matched by
		// AdyenParameterKey names. With JSON, the object passed in is discarded and a new one is
		// returned.
		final String LOG_METHOD_NAME = "loadPaymentMethodDetails";
		
		String jsonPaymenDetails = (String) payment.getExtra("jsonPaymenDetails");

		if (jsonPaymenDetails == null) {

			for (ClaveValor parameter : payment.getExtra()) {

				String key = parameter.getNombre();

				if (AdyenParameterKey.UNDEFINED.getName().equals(key)) {

					LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Parameter not found.", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, LogTicketing.newMap("parameter", key));

				} else if (AdyenParameterKey.TYPE.getName().equals(key)) {

					paymentMethodDetails.setType(parameter.getValor());

				} else if (AdyenParameterKey.NUMBER.getName().equals(key)) {

					paymentMethodDetails.setNumber(parameter.getValor());

				} else if (AdyenParameterKey.EXPIRY_MONTH.getName().equals(key)) {

					paymentMethodDetails.setExpiryMonth(parameter.getValor());

				} else if (AdyenParameterKey.EXPIRY_YEAR.getName().equals(key)) {

					paymentMethodDetails.setExpiryYear(parameter.getValor());

				} else if (AdyenParameterKey.HOLDER_NAME.getName().equals(key)) {

					paymentMethodDetails.setHolderName(parameter.getValor());

				} else if (AdyenParameterKey.CVC.getName().equals(key)) {

					paymentMethodDetails.setCvc(parameter.getValor());

				} else if (AdyenParameterKey.INSTALLMENT_CONFIGURATION_KEY.getName().equals(key)) {

					paymentMethodDetails.setInstallmentConfigurationKey(parameter.getValor());

				} else if (AdyenParameterKey.PERSONAL_DETAILS.getName().equals(key)) {

					// Personal details are loaded from the buyer

				} else if (AdyenParameterKey.ENCRYPTED_CARD_NUMBER.getName().equals(key)) {

					paymentMethodDetails.setEncryptedCardNumber(parameter.getValor());

				} else if (AdyenParameterKey.ENCRYPTED_EXPIRED_MOUNTH.getName().equals(key)) {

					paymentMethodDetails.setEncryptedExpiryMonth(parameter.getValor());

				} else if (AdyenParameterKey.ENCRYPTED_EXPIRED_YEAR.getName().equals(key)) {

					paymentMethodDetails.setEncryptedExpiryYear(parameter.getValor());

				} else if (AdyenParameterKey.ENCRYTED_SECURITY_CODE.getName().equals(key)) {

					paymentMethodDetails.setEncryptedSecurityCode(parameter.getValor());

				} else if (AdyenParameterKey.RECURRING_DETAIL_REFERENCE.getName().equals(key)) {

					paymentMethodDetails.setRecurringDetailReference(parameter.getValor());

				} else if (AdyenParameterKey.STORE_DETAILS.getName().equals(key)) {

					// Boolean.valueOf gives true only for "true", ignoring case; any other value,
					// including null, gives false.
					paymentMethodDetails.setStoreDetails(Boolean.valueOf(parameter.getValor()));

				} else if (AdyenParameterKey.IDEAL_ISSUER.getName().equals(key)) {

					paymentMethodDetails.setIdealIssuer(parameter.getValor());

				} else if (AdyenParameterKey.SEPA_OWNER_NAME.getName().equals(key)) {

					paymentMethodDetails.setSepaOwnerName(parameter.getValor());

				} else if (AdyenParameterKey.SEPA_IBAN_NUMBER.getName().equals(key)) {

					paymentMethodDetails.setSepaIbanNumber(parameter.getValor());

				} else {
					LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Parameter not found.", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, LogTicketing.newMap("parameter", key));
				}
			}

		} else {

			Gson gson = new GsonBuilder().create();

			paymentMethodDetails = gson.fromJson(jsonPaymenDetails, DefaultPaymentMethodDetails.class);
		}

		return paymentMethodDetails;
	}

	private static PaymentsDetailsRequest loadDetails(PagoVenta payment) {

		// Returns a request whose details map is empty unless JSON was supplied; the loop over the
		// extras only logs and never fills details.
		PaymentsDetailsRequest paymentDetails = new PaymentsDetailsRequest();
		Map<String, String> details = new HashMap<>();

		paymentDetails.setDetails(details);

		String jsonDetails = (String) payment.getExtra("jsonAdditionalDataDetails");

		if (jsonDetails == null || jsonDetails.length() == 0) {

			for (ClaveValor parameter : payment.getExtra()) {

				String key = parameter.getNombre();

				if (AdyenParameterKey.UNDEFINED.getName().equals(key)) {

					LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "loadDetails", "Parameter not found.", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, LogTicketing.newMap("parameter", key));

				} else {
					
					LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "loadPaymentMethodDetails", "Parameter not found.", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, LogTicketing.newMap("parameter", key));
				}
			}

		} else {

			Gson gson = new GsonBuilder().create();
			// Deserializing the JSON replaces the request and its empty map entirely with the
			// browser's content.
			paymentDetails = gson.fromJson(jsonDetails, PaymentsDetailsRequest.class);
		}

		return paymentDetails;
	}

	private static PersonalDetails loadPersonalDetails(Comprador buyer) {

		// buyer must be non-null; each value is copied as it is, nulls included.
		PersonalDetails personalDetails = new PersonalDetails();

		personalDetails.dateOfBirth(buyer.getFechaNacimientoStr());
		personalDetails.firstName(buyer.getNombre());
		personalDetails.lastName(buyer.getApellidos());
		personalDetails.shopperEmail(buyer.getEmail());
		personalDetails.telephoneNumber(buyer.getTelefono());

		return personalDetails;
	}
	
	private static Client getClient(FormaPagoEmpresa companyPaymentMethod) {
		
		// Live mode passes clave2 as the third Client argument, which test mode does not use;
		// getIsTest must be non-null for the unboxing.
		String xApiKey = companyPaymentMethod.getClave3();
		Environment enviroment = null;
		Client client = null;
		
		if (!companyPaymentMethod.getIsTest()) {
			
			enviroment = Environment.LIVE;
			client = new Client(xApiKey, enviroment, companyPaymentMethod.getClave2());

		} else {
			
			enviroment = Environment.TEST;
			client = new Client(xApiKey, enviroment);
		}
		
		String adyenProxyNetwork = ConfiguracionTicketing.getParametroConfig("adyen_proxy_network");
		String adyenProxyPort = ConfiguracionTicketing.getParametroConfig("adyen_proxy_port");
		
		// A proxy is used only when both settings are non-empty; a port that is not an integer
		// makes parseInt throw NumberFormatException.
		if (adyenProxyNetwork != null && adyenProxyNetwork.length() > 0 && adyenProxyPort != null && adyenProxyPort.length() > 0) {

			HttpURLConnectionClient httpClient = new HttpURLConnectionClient();
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(adyenProxyNetwork, Integer.parseInt(adyenProxyPort)));
			httpClient.setProxy(proxy);
			client.setHttpClient(httpClient);
		}
		
		return client;
	}
	
	private static PaymentMethodsRequest.ChannelEnum getTypeChannel() {
		
		// Method listing always uses the WEB channel.
		return PaymentMethodsRequest.ChannelEnum.WEB;
	}
	
	private static PaymentsRequest.ChannelEnum getTypeChannelPayment() {

		// Payments always use the WEB channel, matching the method listing.
		return PaymentsRequest.ChannelEnum.WEB;
	}
	
	/**
	 * Mergea los datos de los métodos de pago propios y de Adyen para completar la información si fuera necesario
	 * 
	 * @param p4PaymentMethod
	 * @param adyenPaymentMethod
	 * @return
	 */
	public static FormaPagoEmpresa[] mergeAdyenPaymentMethod(FormaPagoEmpresa[] p4PaymentMethod, FormaPagoEmpresa[] adyenPaymentMethod) {
		
		// Keeps only the company's own methods whose terminal equals an Adyen method type, copying
		// the Adyen name and parameters onto those objects in place. Returns null if either array
		// is null or nothing matches; two Adyen entries of the same type add the same object
		// twice.
		FormaPagoEmpresa[] mergePaymentMethod = null;
		
		List<FormaPagoEmpresa> list = new ArrayList<>();
		
		if (p4PaymentMethod != null && adyenPaymentMethod != null) {
			
			for (FormaPagoEmpresa p4Payment : p4PaymentMethod) {
				
				for (FormaPagoEmpresa adyenPayment : adyenPaymentMethod) {
					
					if (p4Payment.getTerminal().equals(adyenPayment.getTerminal())) {
						
						p4Payment.setFormaPago(adyenPayment.getFormaPago());
						p4Payment.setPaymentParameters(adyenPayment.getPaymentParameters());
						list.add(p4Payment);
					}
				}
			}
			
			if (!list.isEmpty()) {
				
				mergePaymentMethod = new FormaPagoEmpresa[list.size()];
				mergePaymentMethod = list.toArray(mergePaymentMethod);
			}
		}
		
		return mergePaymentMethod;
	}
	
	private static AdyenPaymentParameter[] loadInputDetals(List<InputDetail> details) {

		// Returns null for a null or empty list, never an empty array.
		AdyenPaymentParameter[] parameters = null;

		if (details != null) {

			List<AdyenPaymentParameter> listParameters = new ArrayList<>();

			for (InputDetail detail : details) {

				AdyenPaymentParameter parameter = new AdyenPaymentParameter();
				parameter.setKey(detail.getKey());
				parameter.setType(detail.getType());

				listParameters.add(parameter);
			}

			if (!listParameters.isEmpty()) {

				parameters = new AdyenPaymentParameter[listParameters.size()];
				parameters = listParameters.toArray(parameters);
			}
		}

		return parameters;
	}

	// Amount in minor units; currencies without cents are sent as whole units
	private static Long formatAmount(String currency, BigDecimal amount) {
		
		// Uses the absolute value, so signs are dropped, and rounds half up after scaling: 12.50
		// EUR gives 1250, -7.25 EUR gives 725 and 1000 JPY stays 1000. A null currency throws
		// NullPointerException.
		for (String moneda : MONEDAS_SIN_CENTIMOS) {
			
			if (currency.equals(moneda))
				return Math.round(new Double(Math.abs(amount.doubleValue())));
		}
		
		return Math.round(new Double(Math.abs(amount.doubleValue()) * 100));
	}

	/* (non-Javadoc)
	 * @see es.caldevel.util.payment.PaymentMethodBase#processBrowserInfo(javax.servlet.http.HttpServletRequest, es.caldevel.datos.PagoVenta)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {

		// The agent and accept values come from the request headers, while colour depth, screen
		// size, time-zone offset and javaEnabled are fixed. The key names match BrowserInfo so
		// makeAPayment can deserialize them.
		JSONObject browserInfo = new JSONObject();

		browserInfo.put("userAgent", request.getHeader("User-Agent"));
		browserInfo.put("acceptHeader", request.getHeader("Accept"));
		browserInfo.put("language", (String) payment.getExtra("language"));
		browserInfo.put("colorDepth", 24);
		browserInfo.put("screenHeight", 400);
		browserInfo.put("screenWidth", 600);
		browserInfo.put("timeZoneOffset", 0);
		browserInfo.put("javaEnabled", true);

		JSONObject processedBrowserInfo = browserInfo;
		String strUseBrowserInfo = ConfiguracionTicketing.getParametroConfig("adyen_send_brouse_info");
		// Only the exact value "false" turns browser info off; then null is returned and
		// makeAPayment sends no browser info.
		boolean noUseBrowserInfo = (strUseBrowserInfo != null && "false".equals(strUseBrowserInfo));

		if (noUseBrowserInfo)
			processedBrowserInfo = null;

		return processedBrowserInfo;
	}
	
	/* (non-Javadoc)
	 * @see es.caldevel.util.payment.PaymentMethodBase#setPaymentProperties(java.util.Map)
	 */
	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		
		// A null map keeps the previous currency, while a map without "currency" sets it to null.
		if (paymentProperties != null)
			currency = paymentProperties.get("currency");
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		
		final String LOG_METHOD_NAME = "checkPaymentConfirmation";
		
		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Request to checkPaymentConfirmation", LogTicketing.ActivityLog.PAYMENT, null, null, null, buyer, null, payment, null, null);

		if (companyPaymentMethod == null || payment == null)
			return null;

		// The steps run in sequence, each seeing the state left by the one before. A challenge
		// that ends in AUTHENTICATIONFINISHED or PAYMENT_KO leads to a new pay call, and a
		// REDIRECTED state then goes to authorise3dPayment. An Authorised challenge result stops
		// at PAYMENT_OK. idEstadoPago must be non-null.
		if (payment.getIdEstadoPago().intValue() == EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago().intValue()) {

			payment = processChallengeResult(companyPaymentMethod, payment);
		}

		if (payment.getIdEstadoPago().intValue() == EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago().intValue()
				|| payment.getIdEstadoPago().intValue() == EstadoPago.PAYMENT_KO.getIdEstadoPago().intValue()) {

			// The sale passed is null, so the repeated payment carries no delivery date and no
			// Level 23 data.
			payment = pay(companyPaymentMethod, payment, buyer, browserInfo, null);
		}

		if (payment.getIdEstadoPago().intValue() == EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago().intValue()) {

			payment = authorise3dPayment(companyPaymentMethod, payment, browserInfo);
		}

		return payment;
	}

	private PagoVenta processChallengeResult(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment)
			throws PaymentException {

		final String LOG_METHOD_NAME = "processChallengeResult";
		
		if (companyPaymentMethod == null || payment == null)
			return null;

		Client client = getClient(companyPaymentMethod);
		Checkout checkout = new Checkout(client);
		// Builds a fresh details request from the stored PaymentData and challenge result instead
		// of the browser's JSON used by addAditionalData.
		PaymentsDetailsRequest paymentsDetailsRequest = new PaymentsDetailsRequest();

		Map<String, String> details = new HashMap<>();
		paymentsDetailsRequest.setDetails(details);

		paymentsDetailsRequest.setPaymentData((String) payment.getExtra("PaymentData"));
		paymentsDetailsRequest.setThreeDSAuthenticationOnly(Boolean.FALSE);
		paymentsDetailsRequest.putDetailsItem("threeds2.challengeResult",
				(String) payment.getExtra("challengeResult"));

		try {

			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Request to aditional data", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, LogTicketing.newMap("paymentsDetailsRequest", paymentsDetailsRequest));

			PaymentsResponse paymentResponse = checkout.paymentsDetails(paymentsDetailsRequest);

			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Response to aditional data", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, LogTicketing.newMap("paymentResponse", paymentResponse));

			

			// As in addAditionalData, the PSP reference replaces refPagoTarjeta and the result
			// code decides the new state; an Authorised code ends the flow in
			// checkPaymentConfirmation.
			payment.setRefPagoTarjeta(paymentResponse.getPspReference());

			loadResultCodePaymentResponse(paymentResponse.getResultCode(), payment);

			if (paymentResponse.getAuthentication() != null) {

				String token = (String) paymentResponse.getAuthentication().get("threeds2.challengeToken");

				if (token != null)
					payment.addExtra("challengeToken", token);

			}

		} catch (ApiException | IOException e) {

			e.getStackTrace();

			// Failures are rethrown as ERR_PAY_COMMUNICATION, and the payment keeps the state it
			// had before the call.
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e.getMessage());
		}

		payment.setModificado(Boolean.TRUE);

		return payment;
	}
	
	private PagoVenta authorise3dPayment(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, JSONObject browserInfo) {
		
		final String LOG_METHOD_NAME = "processChallengeResult";
		
		Client client = getClient(companyPaymentMethod);
		// The redirect result goes through the classic Payment authorise3D call, using the values
		// captured by fetchPaymentPropertiesFromRequest.
		Payment adyenPayment = new Payment(client);
		PaymentRequest3d paymentRequest3d = new PaymentRequest3d();		
		Gson gson = new GsonBuilder().create();
		BrowserInfo adyenBrowserInfo = browserInfo == null ? null : gson.fromJson(browserInfo.toJSONString(), BrowserInfo.class);

		paymentRequest3d.setMerchantAccount(companyPaymentMethod.getNumComercio());
		paymentRequest3d.setBrowserInfo(adyenBrowserInfo);

		paymentRequest3d.set3DRequestData((String) payment.getExtra("mdResponse"),
				(String) payment.getExtra("paResponse"));

		// The shopper IP is sent only when one was captured and is non-empty.
		if (payment.getExtra("shopperIP") != null && ((String)payment.getExtra("shopperIP")).length() > 0) {
			
			paymentRequest3d.setShopperIP((String)payment.getExtra("shopperIP"));
		}
		
		try {
			
			// Starts as PAYMENT_KO, so any exception, which is logged and not rethrown, leaves the
			// payment rejected and not flagged as modified.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Request to authorise3dPayment ", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, LogTicketing.newMap("paymentsDetailsRequest", paymentRequest3d));

			PaymentResult paymentResult = adyenPayment.authorise3D(paymentRequest3d);

			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Response to authorise3dPayment ", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, LogTicketing.newMap("paymentResponse", paymentResult));

			// The result code decides the state; the PSP reference, auth code and refusal reason
			// overwrite the earlier values, even when they are null.
			loadResultCodePaymentResponse(paymentResult.getResultCode(), payment);

			payment.setRefPagoTarjeta(paymentResult.getPspReference());

			payment.setAutorizacion(paymentResult.getAuthCode());

			payment.setRespuesta(paymentResult.getRefusalReason());

		} catch (Exception e) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Response to authorise3dPayment ", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
		}
		
		return payment;
	}

	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {

		// No per-parameter check is done here; validation happens in checkNotification.
		return Boolean.TRUE;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		
		final String LOG_METHOD_NAME = "checkNotification";

		// incomingParams must be a NotificationRequestItem; any other type throws
		// ClassCastException.
		NotificationRequestItem notificationRequestItem = (NotificationRequestItem) incomingParams;

		if (notificationRequestItem == null) {
			
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Adyen request was malformed", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		// A notification that fails the signature check is rejected before it can change the
		// state.
		if (!assertHmacSignature(payment, companyPaymentMethod, notificationRequestItem))
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);

		boolean esPagoOK = Boolean.parseBoolean(notificationRequestItem.getSuccess()) && "AUTHORISATION".equals(notificationRequestItem.getEventCode());
		boolean estadoActualEsRechazado = payment.getIdEstadoPago().intValue() == EstadoPago.PAYMENT_KO.getIdEstadoPago().intValue();
		boolean validaNuevamente = esPagoOK && estadoActualEsRechazado;

		// The state changes only while the payment is INICIANDO_PAGO or PAYMENT_REDIRECTED, or
		// when a successful AUTHORISATION arrives for a payment in PAYMENT_KO. A failure notice
		// never downgrades a payment already in PAYMENT_OK.
		if (validaNuevamente || payment.getIdEstadoPago().intValue() == EstadoPago.INICIANDO_PAGO.getIdEstadoPago().intValue() || payment.getIdEstadoPago().intValue() == EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago().intValue()) {

			processNotificationResult(payment, notificationRequestItem);
		}

		return payment;
	}

	private static PagoVenta processNotificationResult(PagoVenta payment, NotificationRequestItem notificationRequestItem) {

		final String LOG_METHOD_NAME = "processNotificationResult";

		// The merchant reference is filled only when none is stored, so one already set by
		// makeAPayment stays.
		if (payment.getRefPagoTarjeta2() == null || payment.getRefPagoTarjeta2().length() == 0)
			payment.setRefPagoTarjeta2(notificationRequestItem.getMerchantReference());

		// Success means a success value of "true", ignoring case, together with an AUTHORISATION
		// event; any other event counts as a failure.
		if (Boolean.parseBoolean(notificationRequestItem.getSuccess()) && "AUTHORISATION".equals(notificationRequestItem.getEventCode())) {

			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Adyen payment was completed succesfully",
					payment, null, null);

			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());

		} else {

			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to complete Adyen payment",
					payment, null, null);

			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}

		// The notification's PSP reference, method and reason always overwrite the stored values,
		// whatever the outcome.
		payment.setRefPagoTarjeta(notificationRequestItem.getPspReference());
		payment.setTipoTarjeta(notificationRequestItem.getPaymentMethod());
		payment.setRespuesta(notificationRequestItem.getReason());

		if (notificationRequestItem.getAdditionalData() != null) {

			payment.addExtra("additionalData", notificationRequestItem.getAdditionalData().toString());
		}

		payment.setModificado(Boolean.TRUE);

		return payment;
	}
	
	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		
		final String LOG_METHOD_NAME = "checkNotification";

		NotificationRequestItem notificationRequestItem = (NotificationRequestItem) incomingParams;

		if (notificationRequestItem == null) {
			
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Adyen request was malformed", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		if (!assertHmacSignature(payment, companyPaymentMethod, notificationRequestItem))
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);

		// Any event other than a successful REFUND sets ANULACION_KO, whatever the current state.
		if (Boolean.parseBoolean(notificationRequestItem.getSuccess()) && "REFUND".equals(notificationRequestItem.getEventCode())) {

			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Adyen refund was completed succesfully", payment, null, null);

			payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());

		} else {

			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to complete Adyen refund", payment, null, null);

			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
		}

		payment.setModificado(Boolean.TRUE);

		return payment;
	}

	/* (non-Javadoc)
	 * @see es.caldevel.util.payment.PaymentMethodBase#refundIsNotified()
	 */
	@Override
	public boolean refundIsNotified() {

		// True because refund leaves the final refund state to checkRefundNotification.
		return true;
	}

	private static boolean assertHmacSignature(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, NotificationRequestItem notificationRequestItem) throws PaymentException {

		final String LOG_METHOD_NAME = "assertHmacSignature";
		
		// Returns false only when both the received and the computed signatures are non-empty and
		// their bytes differ; a notification without a signature is accepted.
		boolean signatureValid = true;
		String hmacSignature = null;

		if (notificationRequestItem.getAdditionalData() != null)
			hmacSignature = notificationRequestItem.getAdditionalData().getHmacSignature();

		if (hmacSignature != null) {

			byte[] encodedSignedPayload = new byte[0];

			try {
				encodedSignedPayload = getNotificationPayloadSignature(companyPaymentMethod, payment, notificationRequestItem);

				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, new StringBuilder("Adyen payment original HMAC signature: ").append(hmacSignature).toString(), payment, null, null);

				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, new StringBuilder("Adyen payment computed HMAC signature: ").append(new String(encodedSignedPayload, "ASCII")).toString(), payment, null, null);

			} catch (UnsupportedEncodingException e) {

				logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "UTF-8 should be supported", payment, e, null);
			}

			// The Base64 bytes of the computed MAC are compared with the UTF-8 bytes of the
			// received text, so both must use standard Base64.
			if (hmacSignature.length() != 0 && encodedSignedPayload.length != 0 && !Arrays.equals(encodedSignedPayload, hmacSignature.getBytes(StandardCharsets.UTF_8))) {

				logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to assert HMAC signature", payment, null, null);
				signatureValid = false;

			} else {
				signatureValid = true;
			}

		} else
			signatureValid = true;

		return signatureValid;
	}

	// Base64 HMAC-SHA256 of the notification fields joined by ':'
	private static byte[] getNotificationPayloadSignature(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, NotificationRequestItem notificationRequestItem) throws PaymentException, UnsupportedEncodingException {
		
		final String LOG_METHOD_NAME = "getNotificationPayloadSignature";

		// Computes the HMAC-SHA256 of eight fields joined by ':' and returns it Base64-encoded.
		// Example: pspReference P1, empty second field, account ACC, reference R1, 1250 EUR,
		// AUTHORISATION, success true give "P1::ACC:R1:1250:EUR:AUTHORISATION:true".
		String keyHex = companyPaymentMethod.getClave1();

		StringBuilder payloadToSign = new StringBuilder();

		if (notificationRequestItem.getPspReference() != null)
			payloadToSign.append(notificationRequestItem.getPspReference());

		payloadToSign.append(SEPARATOR_CHAR);
		payloadToSign.append(SEPARATOR_CHAR);

		if (notificationRequestItem.getMerchantAccountCode() != null)
			payloadToSign.append(notificationRequestItem.getMerchantAccountCode());

		payloadToSign.append(SEPARATOR_CHAR);

		if (notificationRequestItem.getMerchantReference() != null)
			payloadToSign.append(notificationRequestItem.getMerchantReference());

		payloadToSign.append(SEPARATOR_CHAR);

		if (notificationRequestItem.getAmount() != null && notificationRequestItem.getAmount().getCurrency() != null) {

			payloadToSign.append(Long.toString(notificationRequestItem.getAmount().getValue()));
			payloadToSign.append(SEPARATOR_CHAR);
			payloadToSign.append(notificationRequestItem.getAmount().getCurrency());

		} else {

			// Without an amount, the value and currency fields are both empty, so "R1" is followed
			// by ":::" before the event code and the field count stays the same.
			payloadToSign.append(SEPARATOR_CHAR);
		}

		payloadToSign.append(SEPARATOR_CHAR);

		if (notificationRequestItem.getEventCode() != null)
			payloadToSign.append(notificationRequestItem.getEventCode());

		payloadToSign.append(SEPARATOR_CHAR);
		payloadToSign.append(
				Boolean.parseBoolean(notificationRequestItem.getSuccess()) ? "true" : "false");

		Base64 base64 = new Base64();

		try {

			// clave1 must be hexadecimal; an odd length or a non-hex character throws
			// DecoderException, which becomes a PaymentException.
			byte[] keyBytes = Hex.decodeHex((char[]) keyHex.toCharArray());
			String payloadString = payloadToSign.toString();
			byte[] payload = payloadString.getBytes(StandardCharsets.UTF_8.name());

			Mac hmacSha256 = Mac.getInstance("HmacSHA256");
			SecretKey secretKey = new SecretKeySpec(keyBytes, hmacSha256.getAlgorithm());
			hmacSha256.init(secretKey);

			byte[] signedPayload = hmacSha256.doFinal(payload);

			// Returns the encoded bytes, not a String; assertHmacSignature compares them byte by
			// byte.
			return base64.encode(signedPayload);
		
		} catch (NoSuchAlgorithmException e) {
			
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "HmacSHA256 should be supported", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
			
		} catch (DecoderException e) {
			
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Check key for odd number or characters outside of HEX (base16)", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
			
		} catch (InvalidKeyException e) {
			
			PaymentMethodBase.logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "The key is invalid", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}
	}

	/* (non-Javadoc)
	 * @see es.caldevel.util.payment.PaymentMethodBase#preparePaymentForInitialization(es.caldevel.datos.FormaPagoEmpresa, es.caldevel.datos.Venta, es.caldevel.datos.Comprador, es.caldevel.datos.Evento, es.caldevel.datos.Sesion, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event, Sesion session, HttpServletRequest request) {

		// This method needs no extra preparation, so it returns null.
		return null;
	}

	/* (non-Javadoc)
	 * @see es.caldevel.util.payment.PaymentMethodBase#hasToWaitForNotification()
	 */
	@Override
	public boolean hasToWaitForNotification() {

		// Returns false, so callers need not wait for a notification before continuing.
		return false;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {

		// Returns the payment unchanged, without calling the API.
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod,
			DateTime executionTime) {

		// null means no further refresh is scheduled for this payment method.
		return null;
	}

}
