/*
 * Card payments for the ticketing payment framework through the Openpay Java client: card charges
 * with optional 3-D Secure and installments, confirmation after 3-D Secure, refunds, and
 * charge-succeeded notifications. fetchPaymentPropertiesFromRequest and setPaymentProperties copy
 * per-request values (card token, device id, card bin, installments, sequence, URL base) into
 * instance fields that pay reads later, so both must run on the same instance before pay. pay
 * checks the card bin against configuration, builds the API client, creates an Openpay customer
 * and a charge, then maps the charge status onto the PagoVenta status. A pending charge yields a
 * status for which getActionAditionalData returns the 3-D Secure redirect action, and
 * checkPaymentConfirmation later fetches that charge by its stored id to settle it. refund and
 * checkNotification work from the references stored on the PagoVenta.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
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
import es.caldevel.util.Formatos;
import es.caldevel.util.LogTicketing;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import mx.openpay.client.Charge;
import mx.openpay.client.Customer;
import mx.openpay.client.DeferralPayments;
import mx.openpay.client.core.OpenpayAPI;
import mx.openpay.client.core.requests.transactions.CreateCardChargeParams;
import mx.openpay.client.core.requests.transactions.RefundParams;
import mx.openpay.client.exceptions.OpenpayServiceException;
import mx.openpay.client.exceptions.ServiceUnavailableException;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Keeps per-request state in fields, so one instance holds data for a single payment flow at a
 * time.
 */
public class OpenpayWebPayment extends PaymentMethodBase{
	
	//Constants
	private static final String LOG_CLASS_NAME = "OpenpayWebPayment"; 
	
	/**
	 * Completed payment
	 */
	private static final String CHARGE_RESULT_OK = "completed";
		
	/**
	 * Requires 3D secure authentication
	 */
	private static final String CHARGE_RESULT_PENDING = "charge_pending";
		
	/**
	 * Action name that getActionAditionalData returns when a charge is waiting for the buyer's 3-D
	 * Secure challenge.
	 */
	private static final String ACTION_REDIRECT_3DS="redirectOpenpay3DSPlusPayment";
	
	/**
	 * Rebuilt by initializeOpenpayAPI at the start of pay, refund and checkPaymentConfirmation,
	 * and null before the first of these runs; createOpenpayCustomer reads it through getApi.
	 */
	private OpenpayAPI api;
	
	//Card token's ID created on the client
	private String token;
	
	//Device data ID created on the client
	private String deviceDataId;
	
	//This is used to construct callback URL's 
	private Integer paymentNSeq;
	/**
	 * Set by setPaymentProperties and passed to buildCallbackUrl to form the 3-D Secure return
	 * address.
	 */
	private String urlBase;
	/**
	 * Stays null when the request has no installments value; only values above 1 turn into
	 * deferred payments in createCharge.
	 */
	private Integer installmentsSelected;
	/**
	 * Compared against the allowed bins in validateCardBin and stored as the payment's card value
	 * once a charge exists.
	 */
	private String cardBin;
	
	@Override
	public boolean initialize() {
		return true;
	}

	@Override
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq,
			BigDecimal amount, FormaPagoEmpresa companyPaymentMethod,
			Integer idUser) {
		return super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
	}
	
	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment,
			HttpServletRequest request) {
		/**
		 * DeviceDataId and token.id are returned by the client
		 */
		this.token = request.getParameter("token");
		this.deviceDataId = request.getParameter("deviceDataId");	
		this.cardBin = request.getParameter("openpayCardBin");
		
		String installmentsRetrieved = request.getParameter("openPayInstallmentsSelected");
		if (installmentsRetrieved != null && installmentsRetrieved.length() > 0){
			// Integer.valueOf throws NumberFormatException for non-numeric text; an empty or
			// missing parameter leaves the field unchanged.
			this.installmentsSelected = Integer.valueOf(installmentsRetrieved);
		}
		return payment;
	}
	
	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
		
		// Openpay sends nothing back through the browser that needs parsing here, so the payment
		// is returned unchanged.
		return payment;
	}
	
	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		//Not implemented
		return payment;
	}
	
	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {
		
		// A null status, or any status other than the two pending ones, becomes
		// authentication-finished; for example a payment already PAYMENT_PENDING keeps that status
		// and is not marked modified.
		if (payment != null && (payment.getIdEstadoPago() == null
				|| (payment.getIdEstadoPago().intValue() != EstadoPago.PAYMENT_PENDING.getIdEstadoPago().intValue()
				&& payment.getIdEstadoPago().intValue() != EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago().intValue()
				  )
			)
		) {
			/** Pending payments keep their current status
			 */
			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
			payment.setModificado(true);
		}
		
		return payment;
	}
	
	protected void initializeOpenpayAPI(FormaPagoEmpresa companyPaymentMethod) {
		// Production is the default endpoint; the sandbox one replaces it only for test payment
		// methods.
		String openPayUrl=ConfiguracionTicketing.getParametroConfig("openpay_url_prod");
		if(companyPaymentMethod.getIsTest()) {
			//Direct to sandbox environment
			openPayUrl=ConfiguracionTicketing.getParametroConfig("openpay_url_sandbox");
		}
		// Clave1 and NumComercio go to the client as the API key and merchant id, so each company
		// payment method can charge against its own Openpay account.
		this.api=new OpenpayAPI(openPayUrl, companyPaymentMethod.getClave1(), companyPaymentMethod.getNumComercio());
	}
	
	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta sale) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";

		// Bin validation runs before the API is built, so a restricted card fails before any
		// customer or charge is created in Openpay.
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Openpay web payment", payment, null, null);
		validateCardBin(companyPaymentMethod, payment, sale);
		initializeOpenpayAPI(companyPaymentMethod);
		Charge charge = createCharge(companyPaymentMethod, payment, buyer);
		return processChargeResult(payment, charge);
	}

	/**
	 * Returns null without throwing when Openpay declines at creation, leaving the decline in the
	 * payment's extras for processChargeResult; only an unavailable service throws here.
	 */
	private Charge createCharge(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer) throws PaymentException {
		final String LOG_METHOD_NAME = "createCharge";
		Charge charge = null;
				
		// Normalize payment amount with two decimals
		Double normalizedAmount = normalizeAmount(payment.getImporte());
				
		// Create customer holding client's data in OpenPay
		Customer customer = createOpenpayCustomer(payment, buyer);

		String chargeDescription = buildDefaultPaymentDescription(payment);
		String purchaseRef = payment.getExtra("locator");
		// The order id combines the sale id with paymentNSeq, so setPaymentProperties must have
		// run first for the sequence to appear.
		String orderId = buildDefaultPaymentReference(payment.getIdVenta(), paymentNSeq, true);
		String redirectUrl = buildCallbackUrl(companyPaymentMethod, purchaseRef, urlBase, null);
		/**
		 * 3DS+ is only used when companyPaymentMethod.clave3 is set to "true"
		 */
		boolean uses3dSecurePlus = companyPaymentMethod.getClave3() != null && "true".equals(
				companyPaymentMethod.getClave3()
			);
		
		try {
			
			CreateCardChargeParams chargeParams=new CreateCardChargeParams()
					.customer(customer)
					.cardId(this.token)
					.deviceSessionId(this.deviceDataId)
					.description(chargeDescription)
					.amount(BigDecimal.valueOf(normalizedAmount))
					.orderId(orderId);
			
			// With 3-D Secure on, Openpay answers with a pending charge and a URL, and sends the
			// buyer back to redirectUrl after the challenge.
			if(uses3dSecurePlus) {
				chargeParams.use3dSecure(true)
					.redirectUrl(redirectUrl);
			}
			
			// Null or 1 means a single payment; for example 3 selected installments sends
			// DeferralPayments(3).
			if(this.installmentsSelected!=null && this.installmentsSelected>1) {
				DeferralPayments dp= new DeferralPayments(this.installmentsSelected);
				chargeParams.deferralPayments(dp);
			}
			
			charge = api.charges().create(chargeParams);

		} catch (OpenpayServiceException e) {
			// When the exception has no error code nothing is recorded, charge stays null and
			// processChargeResult then reports a communication error instead of a decline.
			if(e.getErrorCode() != null) {
				Integer errorCode=e.getErrorCode();
				String reasonOfDecline = e.getDescription();
				
				payment.addExtra("errorCode", errorCode.toString());
				payment.addExtra("reasonOfDecline", reasonOfDecline);
			}
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Openpay charge was declined on creation", payment, e, LogTicketing.newMap("response", e.getBody()));
		} catch (ServiceUnavailableException e) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Openpay service unavailable error ocurred when trying to create charge", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}
		return charge;
	}

	/**
	 * Checks run in a fixed order: a recorded decline code first, then a missing charge, then the
	 * charge status.
	 */
	private PagoVenta processChargeResult(PagoVenta payment, Charge charge) throws PaymentException {
		final String LOG_METHOD_NAME = "processChargeResult";
		
		String chargeDeclinedCode = payment.getExtra("errorCode");
		// A non-empty errorCode extra written by createCharge wins, so the payment becomes KO
		// before the null charge is looked at.
		if (chargeDeclinedCode != null && !chargeDeclinedCode.isEmpty()){
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			payment.setModificado(true);
			return payment;
		}
		
		// No info retrieved from charge creation
		if(charge == null) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Failed to communicate with Openpay for charging payment", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}else {
			// The charge id goes to RefPagoTarjeta2 because confirmCharge and createRefund look
			// the charge up by that field.
			payment.setRefPagoTarjeta(charge.getOrderId());
			payment.setRefPagoTarjeta2(charge.getId());
			payment.setTarjeta(this.cardBin);
			
			if (CHARGE_RESULT_OK.equals(charge.getStatus())) {
				payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				// The amount is replaced with what Openpay actually charged, not the normalized
				// amount that was sent.
				payment.setImporte(charge.getAmount());
				payment.setAutorizacion(charge.getAuthorization());
				if (charge.getFee() != null) {
					payment.addExtra("fee", charge.getFee().toString());
				}
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Openpay charge created and completed succesfully", payment, null, null);
			} else if (CHARGE_RESULT_PENDING.equals(charge.getStatus())) {
				// The challenge status drives getActionAditionalData, and the stored URL is where
				// the buyer is sent for 3-D Secure.
				payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago());
				payment.addExtra("openpay_redirect_url", charge.getPaymentMethod().getUrl());
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Openpay payment 3D Secure authentication required", payment, null, null);
			} else {
				// Any status other than completed or charge_pending is treated as declined, and
				// the raw status is kept in the paymentDeclined extra.
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				payment.addExtra("paymentDeclined", charge.getStatus());
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Openpay charge was declined", payment, null, null);
			}
			payment.setModificado(true);
			return payment;
		}
		
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
		final String LOG_METHOD_NAME = "refund";
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Openpay refund", payment, null, null);

		initializeOpenpayAPI(companyPaymentMethod);
		Charge refund = createRefund(payment);
		return processRefundResult(payment, refund);
	}

	/**
	 * Service errors are only logged and null is returned, which processRefundResult turns into a
	 * communication error.
	 */
	private Charge createRefund(PagoVenta payment) {
		final String LOG_METHOD_NAME = "createRefund";
		Charge refund = null;
		String purchaseRef = payment.getExtra("locator");
		String description = new StringBuilder("Cancel purchase ").append(purchaseRef).toString();
		
		RefundParams request=new RefundParams();
		request.chargeId(payment.getRefPagoTarjeta2());
		request.description(description);
		// The stored amount is negated before sending; for example an importe of -25.00 is
		// requested as a refund of 25.00.
		request.amount(payment.getImporte().negate());
		
		try {
			refund=this.api.charges().refund(request);
		} catch (OpenpayServiceException e) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Openpay service error ocurred when trying to refund charge", payment, e, LogTicketing.newMap("response", e.getBody()));
		} catch (ServiceUnavailableException e) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Openpay service unavailable error ocurred when trying to create charge", payment, e, null);
		}
		return refund;
	}

	private static PagoVenta processRefundResult(PagoVenta payment, Charge refund) throws PaymentException {
		final String LOG_METHOD_NAME = "processRefundResult";
		
		// A payment already carrying a refundDeclinedReason extra is set to ANULACION_KO straight
		// away and, unlike the other outcomes, is not marked modified.
		String refundDeclined = payment.getExtra("refundDeclinedReason");
		if (refundDeclined != null && !refundDeclined.isEmpty()){
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			return payment;
		}
		
		if (refund == null) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to refund Openpay charge", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}

		if (CHARGE_RESULT_OK.equals(refund.getStatus())) {
			payment.setAutorizacion(refund.getAuthorization());
			// The refund's own id replaces the original charge id in RefPagoTarjeta2.
			payment.setRefPagoTarjeta2(refund.getId());
			payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Openpay refund completed succesfully", payment, null, null);
		} else {
			// Any refund status other than completed counts as a failed cancellation.
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Openpay refund was denied by commerce", payment, null, null);
		}
		payment.setModificado(true);
		return payment;
	}

	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		// Returns null for every status except the 3-D Secure challenge, meaning no extra step is
		// needed.
		String actionToRedirect=null;
		if (paymentStatus.equals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago())) {
			actionToRedirect= ACTION_REDIRECT_3DS;
		}
		return actionToRedirect;
	}

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		return null;
	}
	
	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		if (paymentProperties != null) {
			// Both values feed createCharge: the sequence into the order id and the URL base into
			// the 3-D Secure callback address.
			String nSeqStr = paymentProperties.get("paymentNSeq");
			this.paymentNSeq = Formatos.tryParseInteger(nSeqStr);
			this.urlBase = paymentProperties.get("urlBase");
		}
	}

	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		return true;
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
			Comprador buyer, JSONObject browserInfo) throws PaymentException {

		// Runs after the buyer returns from 3-D Secure; the client must be rebuilt because this
		// call may come on an instance that never ran pay.
		initializeOpenpayAPI(companyPaymentMethod);
		Charge charge=confirmCharge(payment);
		return processPaymentConfirmation(payment, charge);
	}

	private Charge confirmCharge(PagoVenta payment) throws PaymentException {
		final String LOG_METHOD_NAME = "confirmCharge";
		Charge charge = null;
		try {
			// Uses the charge id that processChargeResult saved in RefPagoTarjeta2.
			charge = api.charges().get(payment.getRefPagoTarjeta2());

			//No info retrieved from charge confirmation
			if (charge == null) {
				logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Failed to communicate with Openpay for 3DS payment confirmation", payment, null, null);
				// This PaymentException is not one of the caught types, so it leaves the method
				// directly rather than passing through the catch below.
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
			}
			return charge;
		} catch (OpenpayServiceException | ServiceUnavailableException e) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Failed to confirm 3DS payment with Openpay", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}
	}

	/**
	 * Only a completed charge counts as paid; a charge still pending or in any other state is
	 * marked KO.
	 */
	private static PagoVenta processPaymentConfirmation(PagoVenta payment, Charge charge) {
		final String LOG_METHOD_NAME = "processPaymentConfirmation";
		
		// Set payment status
		if (CHARGE_RESULT_OK.equals(charge.getStatus())) {
			payment.setImporte(charge.getAmount());
			payment.setAutorizacion(charge.getAuthorization());
			if (charge.getFee() != null) {
				payment.addExtra("fee", charge.getFee().toString());
			}
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Openpay 3DS charge confirmed and completed succesfully", payment, null, null);
			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
		} else {
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			payment.addExtra("paymentDeclined", charge.getStatus());
			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, 
					"Openpay 3DS charge was declined", payment, null, null);	
		}
		
		payment.setModificado(true);
		return payment;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		final String LOG_METHOD_NAME = "checkNotification";

		// A null payload is the only case that throws; a payload that is not a Notification fails
		// at the cast with ClassCastException.
		if (incomingParams == null) {
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Openpay notification was malformed", payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		}else {
			Notification notification = (Notification) incomingParams;
			// Only charge-succeeded events change the payment; every other type returns it
			// untouched.
			if (notification.getType().equals(TypeCall.CHARGE_SUCCEEDED.getName())) {//In this case is PAYMENT_OK
			
				Transaction transaction = notification.getTransaction();

				PaymentMethod paymentMethod = transaction.getPayment_method();
				String referencia = null;
				if (paymentMethod != null) {
					if (paymentMethod.getReference() != null) {
						referencia = paymentMethod.getReference();
					}
				}

				// A notification without a reference is accepted, while one with a reference must
				// match the order id stored in RefPagoTarjeta.
				if (referencia == null || referencia.equals(payment.getRefPagoTarjeta())) {
					Card card = transaction.getCard();
					if (card != null) {
						
						Address address = null;
						address = card.getAddress();
						if (address != null) {
							payment.setPais(address.getCity());

						}
						payment.setTipoTarjeta(card.getBrand());
						// Month and year are joined as given, for example "12" and "27" become
						// "12/27".
						payment.setCaducidadTarjeta(card.getExpiration_month() + "/" + card.getExpiration_year());
						payment.setTarjeta(card.getCard_number());
						payment.setTitularTarjeta(card.getHolder_name());
						
					}
					payment.setImporte(transaction.getAmount());
					payment.setFechaStr(notification.getEvent_date());
					// A date that DateTime cannot parse is only logged, so the payment keeps the
					// raw string in fechaStr but no parsed date.
					try {
						payment.setFecha(new DateTime(notification.getEvent_date()));
					} catch (Exception e) {
						logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error while trying to retrieve charge date", payment,
								e,
								null);
					}
					payment.setRespuesta(transaction.getStatus());
					payment.setAutorizacion(transaction.getAuthorization());
					// The transaction id overwrites the order id previously held in
					// RefPagoTarjeta.
					payment.setRefPagoTarjeta(transaction.getId());
					payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
					payment.setModificado(true);
					
					logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Openpay charge was completed succesfully", payment, null, null);					
				}
			}
			
		}

		return payment;
	}
	
	/**
	 * Needs the API client already built by initializeOpenpayAPI; a missing buyer or a service
	 * error gives null, and only an unavailable service throws.
	 */
	protected Customer createOpenpayCustomer(PagoVenta payment, Comprador comprador) throws PaymentException {
		final String LOG_METHOD_NAME = "createOpenpayClient";

		if (comprador == null) {
			return null;
		} else {
			Customer customer = null;
			// No address is collected, so customers are always created with a null address.
			mx.openpay.client.Address address=null;
			
			
			try {
				// requiresAccount(false) creates the customer without an Openpay balance account,
				// as a holder of buyer data for the charge.
				customer = getApi().customers().create(new Customer().name(comprador.getNombre())
						.lastName(comprador.getApellidos())
						.email(comprador.getEmail())
						.phoneNumber(comprador.getTelefono())
						.address(address)
						.requiresAccount(false));
			} catch (OpenpayServiceException e) {
				logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
						"Openpay service error when trying to create customer", payment, e, null);
				return null;
			} catch (ServiceUnavailableException e) {
				logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
						"Openpay service unavailable error ocurred when trying to create customer", payment, e, null);
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
			}
			return customer;
		}

	}
	
	protected OpenpayAPI getApi() {
		return api;
	}

	protected Integer getPaymentNSeq() {
		return paymentNSeq;
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		//Not implemented
		return null;
	}

	@Override
	public boolean refundIsNotified() {
		return false;
	}

	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction,
			Comprador buyer, Evento event, Sesion session, HttpServletRequest request) {
		return null;
	}

	@Override
	public boolean hasToWaitForNotification() {
		//Not applicable
		return false;
	}
	
	//openpay needs 2 decimals always in amount
	private static Double normalizeAmount(BigDecimal amount) {
		  // The pattern has no grouping separator but uses the default locale's decimal mark and
		  // HALF_EVEN rounding, so 10.125 formats as "10.12" or "10,12", and the comma is replaced
		  // before parsing; the resulting Double drops trailing zeros, so 12.50 becomes 12.5.
		  DecimalFormat df = new DecimalFormat("#.00");
		  return Double.valueOf(df.format(amount).replace(",","."));

	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Not implemented
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod,
			DateTime executionTime) {
		// Not implemented
		return null;
	}
	
	private void validateCardBin(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Venta order) throws PaymentException {
		final String LOG_METHOD_NAME = "validateCardBin";
		
		// The setting is a JSON array of objects with idCompanyPaymentMethod and bines keys; when
		// it is missing or empty no bin check is made at all.
		String binesString=ConfiguracionTicketing.getParametroConfig("openpay_bines_config");
		String bines="";
		if (binesString!=null && !binesString.isEmpty()) {
			//Allowed card bins ('#'-separated) configured per company payment method
			try {
				JSONParser parser = new JSONParser();
				JSONArray jsonArray = (JSONArray) parser.parse(binesString);
				for (Object element : jsonArray) {

					JSONObject json = (JSONObject) element;
					String idCompanyPaymentMethod = (String) json.get("idCompanyPaymentMethod");

					// An entry without idCompanyPaymentMethod throws NullPointerException, which
					// the catch below reports as invalid configuration; if no entry matches, bines
					// stays empty.
					if (idCompanyPaymentMethod.equals(String.valueOf(companyPaymentMethod.getIdEmpresaFormaPago()))) {
						bines = (String) json.get("bines");
						break;
					}
				}
				
			}catch(Exception e) {
				logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Openpay payment requires bin validation but it is not configured properly", payment, null, null);
				throw new PaymentException(ErrorCode.ERR_GL_INVALID_PARAMETERS);
			}
			
			if (this.cardBin==null || this.cardBin.isEmpty()) {
				logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Openpay payment requires bin validation but no card bin was provided", payment, null, null);
				throw new PaymentException(ErrorCode.ERR_GL_INVALID_PARAMETERS);
			}
			boolean isCardBinValid=false;
			// The order's NumTarjetaFidelizacion value acts as the buyer's own bin: an exact match
			// passes without consulting the list.
			String userCardBin = order.getNumTarjetaFidelizacion();
			
			if(userCardBin!=null) {
				if(userCardBin.equals(this.cardBin)) {
					isCardBinValid=true;
				}else {
					// For example bines "411111#522222" accepts card bin "522222"; an empty bines
					// string splits to a single empty entry, so every non-empty bin is rejected.
					List<String> binesList= Arrays.asList(bines.split("#"));
					isCardBinValid=binesList.contains(this.cardBin);
				}
			}else { //If userCardBin is null No filter is applied.
				isCardBinValid=true;
			}

			if(!isCardBinValid) {
				// The status is set to KO before throwing so the caller still sees a declined
				// payment if it persists it.
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Openpay payment requires bin validation and the provided card bin was not listed", payment, null, null);
				throw new PaymentException(ErrorCode.ERR_PAY_CARD_BIN_RESTRICTED);
			}
		}
	}

}
