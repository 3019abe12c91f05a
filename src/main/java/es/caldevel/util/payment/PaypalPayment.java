/*
 * Implements a PayPal gateway on top of PaymentMethodBase using the PayPal REST SDK.
 * authentication builds an APIContext from the company's credentials. pay creates a sale-intent
 * PayPal payment and stores its approval URL as the shopper redirect. checkPaymentConfirmation
 * executes that payment with the PayerID taken from the return request, and refund refunds the
 * recorded sale id. apiContext, urlBase and payerId live on the instance between these calls, so
 * authentication, setPaymentProperties and fetchPaymentPropertiesFromRespose must run before the
 * create and execute steps that read them. Each step records its outcome on the PagoVenta as an
 * EstadoPago id and marks it as modified.
 */
package es.caldevel.util.payment;

import com.paypal.api.payments.Amount;
import com.paypal.api.payments.DetailedRefund;
import com.paypal.api.payments.Details;
import com.paypal.api.payments.Links;
import com.paypal.api.payments.Payer;
import com.paypal.api.payments.PayerInfo;
import com.paypal.api.payments.Payment;
import com.paypal.api.payments.PaymentExecution;
import com.paypal.api.payments.RedirectUrls;
import com.paypal.api.payments.RefundRequest;
import com.paypal.api.payments.RelatedResources;
import com.paypal.api.payments.Sale;
import com.paypal.api.payments.Transaction;
import com.paypal.base.rest.APIContext;
import com.paypal.base.rest.PayPalRESTException;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class PaypalPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "PaypalPayment";
	private static final String PAYMENT_METHOD = "paypal";
	private static final String PAYMENT_INTENT_SALE = "sale";
	private static final String PAYMENT_APPROVED_RESULT = "approved";

	/**
	 * Shared formatter for PayPal amount strings: US locale, exactly two decimals, at least one
	 * integer digit and no grouping, so 1234.5 becomes "1234.50". Formatting in this class clones
	 * it first instead of using the shared instance, because NumberFormat is not synchronized.
	 */
	private static NumberFormat FORMATO_MONEDA_PAYPAL = NumberFormat.getInstance(Locale.US);
	
	static {
		FORMATO_MONEDA_PAYPAL.setMaximumFractionDigits(2);
		FORMATO_MONEDA_PAYPAL.setMinimumFractionDigits(2);
		FORMATO_MONEDA_PAYPAL.setMinimumIntegerDigits(1);
		FORMATO_MONEDA_PAYPAL.setGroupingUsed(false);
	}
	/**
	 * Static initializers run in textual order, so this runs after the block above has configured
	 * the formatter and yields "0.00". If this line came before the block, it would use the
	 * locale's default fraction digits instead.
	 */
	private static String IMPORTE_CERO_PAYPAL = FORMATO_MONEDA_PAYPAL.format(0l);
	
	
	/**
	 * Stays null until initializeApiContext finds a non-empty client id and secret. Once set,
	 * later calls on the same instance reuse it.
	 */
	private APIContext apiContext;
	// Valores necesarios para operar con esta instancia
	private String urlBase;
	/**
	 * Set from the PayPal return request in fetchPaymentPropertiesFromRespose and sent back to
	 * PayPal when the payment is executed in confirmPaypalPayment.
	 */
	private String payerId;
	
	/**
	 * Needs no setup here, because the PayPal context is built later from each company's
	 * credentials.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean initialize() {
		return true;
	}

	/**
	 * Adds nothing to the base implementation and returns its PagoVenta unchanged.
	 */
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount, FormaPagoEmpresa companyPaymentMethod, Integer idUser){
		// Delegamos en el método padre
		PagoVenta pv = super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
		// Devolvemos el PagoVenta creado
		return pv;
	}
	
	
	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		// En Paypal no tenemos propiedades de entrada con las búsquedas que se realizan
		return payment;
	}
	

	/**
	 * When request is null, payerId keeps whatever value an earlier call on this instance left.
	 */
	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
		// En Paypal sólo tenemos una propiedad en el retorno y la capturamos para tratarla en las siguientes acciones sobre el pago
		if (request != null)
			payerId = request.getParameter("PayerID");
		
		return payment;
	}


	/**
	 * En Paypal no aplica este paso, así que no hacemos cáculos de ningún tipo
	 */
	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
						Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return payment;
	}
	
	
	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
						Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {
		// Primero instanciamos se setea el contexto de Paypal
		initializeApiContext(companyPaymentMethod);
		// Ahora ya podemos operar con Paypal
		if (apiContext != null) {
			// The state only advances when a context exists. If the credentials are empty,
			// apiContext keeps its previous value, so on a fresh instance the payment is returned
			// untouched.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
			payment.setModificado(Boolean.TRUE);
		}

		return payment;
	}


	/**
	 * Reads numComercio as the client id and clave1 as the secret. Empty or null credentials leave
	 * apiContext as it was rather than clearing it.
	 */
	private void initializeApiContext(FormaPagoEmpresa companyPaymentMethod) {
		String clientID = companyPaymentMethod.getNumComercio();
		String clientSecret = companyPaymentMethod.getClave1();		

		if (clientID != null && !clientID.isEmpty() && clientSecret != null && !clientSecret.isEmpty())
				apiContext = new APIContext(clientID, clientSecret, getPaypalMode(companyPaymentMethod));

	}


	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
						Comprador buyer, JSONObject browserInfo, Venta sale) throws PaymentException {
		// Does not build the API context itself; it relies on authentication having set apiContext
		// earlier on this instance.
		final String LOG_METHOD_NAME = "pay";
		
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Paypal payment", payment, null, null);

		// Llamamos al método interno que creará el pago con Paypal
		Payment paypalPaymentResult = createPaypalPayment(payment, companyPaymentMethod);
		// Si no ha producido excepción, se revisa su resultado para tratarlo
		return processPaymentCreationResult(payment, paypalPaymentResult);		
	}

	
	/**
	 * Builds a single transaction with the locator extra as its description and amount details
	 * whose subtotal equals the total, with zero shipping and tax. For an importe of 25, total and
	 * subtotal are "25.00", and shipping and tax are "0.00". The return and cancel URLs are built
	 * from urlBase with "OK" and "KO". A PayPalRESTException is logged and turned into null, which
	 * processPaymentCreationResult treats as a failed creation.
	 */
	private Payment createPaypalPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) {
		final String LOG_METHOD_NAME = "createPaypalPayment";

		Payment paypalPayment = new Payment();
		// The BigDecimal is rounded to two decimals using the formatter's default rounding and
		// written without grouping separators.
		String totalAmount = ((NumberFormat) FORMATO_MONEDA_PAYPAL.clone()).format(payment.getImporte());
		String purchaseRef = payment.getExtra("locator");

		Details amountDetails = new Details();
		amountDetails.setShipping(IMPORTE_CERO_PAYPAL);
		amountDetails.setSubtotal(totalAmount);
		amountDetails.setTax(IMPORTE_CERO_PAYPAL);

		Amount amount = new Amount();
		amount.setCurrency(companyPaymentMethod.getCurrencyCode());
		amount.setTotal(totalAmount);
		amount.setDetails(amountDetails);

		Transaction transaction = new Transaction();
		transaction.setAmount(amount);
		transaction.setDescription(purchaseRef);

		List<Transaction> transactions = new ArrayList<Transaction>();
		transactions.add(transaction);

		Payer payer = new Payer();
		payer.setPaymentMethod("paypal");

		paypalPayment.setIntent(PAYMENT_INTENT_SALE);
		
		RedirectUrls redirectUrls = new RedirectUrls();
		// urlBase comes from setPaymentProperties, so that method must run before pay for the
		// callback URLs to carry a base.
		String callbackUrlOK =	buildCallbackUrl(companyPaymentMethod, purchaseRef, urlBase, "OK");  
		redirectUrls.setReturnUrl(callbackUrlOK);
		String callbackUrlKO = buildCallbackUrl(companyPaymentMethod, purchaseRef, urlBase, "KO");  
		redirectUrls.setCancelUrl(callbackUrlKO);
		paypalPayment.setRedirectUrls(redirectUrls);
		paypalPayment.setPayer(payer);
		paypalPayment.setTransactions(transactions);

		try {
			return paypalPayment.create(apiContext);
		} catch (PayPalRESTException e) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create Paypal payment", payment, e, null);
			return null;
		}
	}
	
	
	/**
	 * Looks through the returned links for the first one whose rel is "approval_url", ignoring
	 * case, and URL-decodes its href as UTF-8. Creation counts as successful only if that yields a
	 * non-empty URL. In that case the state becomes PAYMENT_REDIRECTED and the URL is stored as
	 * the shopper redirect; otherwise the state becomes PAYMENT_KO.
	 */
	private static PagoVenta processPaymentCreationResult(PagoVenta payment, Payment result) {
		final String LOG_METHOD_NAME = "processPaymentCreationResult";
		
		// Candado para comprobar si se ha creado el pago
		boolean paymentHasBeenCreated = false;
		// Variable para almacenar la redirección al formulario de la pasarela de pago
		String redirectUrl = null;
		// Mientras no exista excepción o mensaje de error, recogemos la redirección a la pasarela de pago
		if (result != null) {
			List<Links> links = result.getLinks();
			for(Links l: links){
				if(l.getRel().equalsIgnoreCase("approval_url")){
					try {
						redirectUrl = URLDecoder.decode(l.getHref(), StandardCharsets.UTF_8.toString());
					} catch (UnsupportedEncodingException e) {
						// Skipping the break lets a later approval_url link still be tried when
						// decoding this one fails.
						continue;
					}
				  break;
				}
			}

			// The PayPal payment id is stored below whenever a result came back, even without an
			// approval URL. confirmPaypalPayment uses it later to execute the payment.
			paymentHasBeenCreated = (redirectUrl != null && !redirectUrl.isEmpty());
			// Asignamos la referencia al pago realizado si ha salido todo correctamente
			payment.setRefPagoTarjeta(result.getId());
		}
		
		if (paymentHasBeenCreated) {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
			// Seteamos la redirección al PagoVenta
			payment.setUrlRedirectShopper(redirectUrl);
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Paypal payment created succesfully", payment, null, null);
		} else {
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create Paypal payment", payment, null, null);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());		
		}

		// Marcamos el PagoVenta como modificado
		payment.setModificado(Boolean.TRUE);
		
		// Retornamos el PagoVenta
		return payment;
	}
	

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		final String LOG_METHOD_NAME = "checkPaymentConfirmation";

		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Paypal payment confirmation", payment, null, null);

		// Llamamos al método interno que confirmará el pago con Paypal
		Payment paypalPaymentResult = confirmPaypalPayment(payment);
		// Si no ha producido excepción, se revisa su resultado para tratarlo
		return processPaymentConfirmationResult(payment, paypalPaymentResult);
	}


	/**
	 * Only the payment id stored at creation and the captured payerId are sent. On a
	 * PayPalRESTException the error is logged and null is returned.
	 */
	private Payment confirmPaypalPayment(PagoVenta payment) {
		final String LOG_METHOD_NAME = "confirmPaypalPayment";

		Payment paypalPayment = new Payment();
		paypalPayment.setId(payment.getRefPagoTarjeta());
		
		PaymentExecution paymentExecute = new PaymentExecution();
		paymentExecute.setPayerId(payerId);
		
		try {
			return paypalPayment.execute(apiContext, paymentExecute);
		} catch (PayPalRESTException e) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to confirm Paypal payment", payment, e, null);
			return null;
		}
	}
	
	/**
	 * A null result means the execute call failed and raises ERR_PAY_COMMUNICATION, whereas a
	 * failed creation only marks the payment KO. The holder name is copied from the payer's first
	 * and last name when PayPal supplies payer info.
	 */
	private static PagoVenta processPaymentConfirmationResult(PagoVenta payment, Payment result) throws PaymentException {
		final String LOG_METHOD_NAME = "processPaymentConfirmationResult";
		
		if (result == null) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to communicate with Paypal for payment confirmation", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}
		
		// Recogemos el nombre del titular, si es que nos lo muestra la pasarela
		if (result.getPayer() != null) {
			PayerInfo payerInfo = result.getPayer().getPayerInfo();
			if (payerInfo != null) 
				payment.setTitularTarjeta(payerInfo.getFirstName() + " " + payerInfo.getLastName());
		}
		
		// Recogemos la autorización, que se encuentra en la sale que hay en las transactions
		if (result.getTransactions() != null && !result.getTransactions().isEmpty()) {
			// Only the first transaction and its first related resource are read. The sale id
			// found there is stored as autorizacion, and refund later uses it as the sale to
			// refund.
			Transaction trans = result.getTransactions().get(0);
			RelatedResources res = null;
			if (trans.getRelatedResources() != null && !trans.getRelatedResources().isEmpty())
				res = trans.getRelatedResources().get(0);
			if (res != null && res.getSale() != null) {
				Sale sale = res.getSale(); 
				payment.setAutorizacion(sale.getId());
			}
		}
		
		// Necesitamos que el estado esté explícitamente a approved, para garantizar el resultado
		if (result.getState() != null && result.getState().equals(PAYMENT_APPROVED_RESULT)) {
			// Only a state exactly equal to "approved" (case-sensitive) counts as success. Any
			// other state, including null, stores the state and failure reason as the extras
			// deniedState and deniedReason and sets PAYMENT_KO.
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Paypal payment completed succesfully", payment, null, null);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
		} else {
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Paypal payment was denied by commerce", payment, null, null);
			payment.addExtra("deniedState", result.getState());
			payment.addExtra("deniedReason", result.getFailureReason());
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}
		
		// Marcamos el PagoVenta como modificado
		payment.setModificado(Boolean.TRUE);
		
		// Retornamos el PagoVenta
		return payment;
	}
	

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
		final String LOG_METHOD_NAME = "refund";
		
		// Unlike pay, this builds its own API context, so a refund can run on an instance that
		// never went through authentication.
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Paypal refund", payment, null, null);

		// PRIMERO TENEMOS QUE INSTANCIAR EL CONTEXTO DE PAYPAL
		initializeApiContext(companyPaymentMethod);
		
	    // Refunds the absolute value of importe, so a stored amount of -12.5 is sent as "12.50".
	    // The amount passes through double before formatting.
	    String importeTotal = ((NumberFormat) FORMATO_MONEDA_PAYPAL.clone()).format(Math.abs(payment.getImporte().doubleValue()));
		
		Sale sale = new Sale();
		sale.setId(payment.getAutorizacion());
		
		RefundRequest refund = new RefundRequest();
		
		Amount amount = new Amount();
		amount.setCurrency(companyPaymentMethod.getCurrencyCode());
		amount.setTotal(importeTotal);
		refund.setAmount(amount);
		
		try {
			// The refund targets the sale id saved as autorizacion during confirmation. An SDK
			// error is wrapped in a PaymentException with ERR_PAY_REFUND and the original cause.
			DetailedRefund refundResult = sale.refund(apiContext, refund); 
			return processRefundResult(payment, refundResult);
		} catch (PayPalRESTException e) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to refund Paypal payment", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_REFUND, e);
		}
	}

	
	/**
	 * Treats any non-null refund response as ANULACION_OK and a null one as ANULACION_NO_REALZADA,
	 * without looking at the refund's own state.
	 */
	private static PagoVenta processRefundResult(PagoVenta payment, DetailedRefund result) {
		final String LOG_METHOD_NAME = "processRefundResult";
		
		if (result == null) { 
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Paypal refund request was denied by commerce", payment, null, null);
			payment.setIdEstadoPago(EstadoPago.ANULACION_NO_REALZADA.getIdEstadoPago());
		} else {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Paypal refund completed succesfully", payment, null, null);
			payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
		}
		
		// Marcamos el PagoVenta como modificado
		payment.setModificado(Boolean.TRUE);
		
		// Retornamos el PagoVenta
		return payment;
	}


	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		// Tells the caller to redirect only while the payment is in the state
		// processPaymentCreationResult sets after a successful creation.
		if (paymentStatus != null && paymentStatus.equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago()))
			return "redirect";

		return null;
	}

	
	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		// Paypal no utiliza el navegador, así que no hacemos absolutamente nada
		return null;
	}

	
	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		// A null map leaves the previous urlBase in place. A map without the "urlBase" key sets it
		// to null.
		if (paymentProperties != null)
			urlBase = paymentProperties.get("urlBase"); 
	}


	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		// No parameters in the PayPal return are checked, so every response is accepted here.
		return true;			// Había que retornar algo
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod)
			throws PaymentException {
		// No notification handling exists for this gateway, so the caller receives null instead of
		// a payment.
		return null;			// En este método de pago desconocemos las notificaciones por el momento
	}


	private static String getPaypalMode(FormaPagoEmpresa companyPaymentMethod) {
		// The company's test flag selects the PayPal "sandbox" environment; otherwise the context
		// targets "live".
		String paypalMode = "live";				// Para producción

		if (companyPaymentMethod.getIsTest())	// Para sandbox
			paypalMode = "sandbox";
		
		return paypalMode;
	}

		
	// ======================================================================================================================================
	// Métodos fake para esta pasarela de pago
	// ======================================================================================================================================
	
	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Refund notifications are not handled; the refund outcome is settled directly in refund.
		return null;
	}


	@Override
	public boolean refundIsNotified() {
		// Reports that the refund result does not arrive later through a notification.
		return false;
	}


	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod,
			Venta transaction, Comprador buyer, Evento event, Sesion session, HttpServletRequest request) {
		// PayPal needs no preparation before initialization, so no value is produced.
		return null;
	}


	@Override
	public boolean hasToWaitForNotification() {
		// The final payment state comes from executing the payment on the shopper's return rather
		// than from a notification.
		return false;
	}


	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// There is nothing to poll, so the payment is returned as given.
		return payment;
	}


	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
		// With no polling, no next refresh date is scheduled.
		return null;
	}

}
