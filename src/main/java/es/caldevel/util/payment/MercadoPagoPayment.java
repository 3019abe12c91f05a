/*
 * Connects the MercadoPago SDK to the payment-method contract of PaymentMethodBase. pay builds a
 * MercadoPago payment from a PagoVenta, saves it, and maps the returned status onto the
 * PagoVenta's state, card data and reference. refund posts a Refund against the stored reference,
 * and checkNotification fetches a payment by id and marks the sale paid once it is approved. Each
 * of these three sets the SDK's global access token from getClave2() and then makes its SDK call
 * inside SDK_LOCK, so another thread cannot swap the token between the two steps. Most other hooks
 * return their input or a constant.
 */
package es.caldevel.util.payment;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.mercadopago.MercadoPago;
import com.mercadopago.exceptions.MPConfException;
import com.mercadopago.exceptions.MPExceptionV1;
import com.mercadopago.resources.Card;
import com.mercadopago.resources.Payment;
import com.mercadopago.resources.Refund;
import com.mercadopago.resources.datastructures.payment.Payer;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.LogTicketing.ActivityLog;

import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

/**
 * This class implements the payment with MercadoPago source
 * and includes the refund for this payment Id.
 *
 */
public class MercadoPagoPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = MercadoPagoPayment.class.getSimpleName();
	
	public final static String TOPIC_PAYMENT = "payment";
	
	/**
	 * Starts false and is replaced only by setPaymentProperties; pay sends its negation as binary
	 * mode, so while this is false every new payment goes out with binary mode on.
	 */
	private Boolean allowInStorePayment = Boolean.valueOf(false);
	
	// the SDK's access token is global: MercadoPagoUtil takes the same lock
	private static final Object SDK_LOCK = MercadoPago.SDK.class;
	
	/**
	 * Nothing is prepared up front; the access token is set again inside each SDK-calling method.
	 */
	@Override
	public boolean initialize() {
		
		return true;
		
	}

	@Override
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount, FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
		
		return super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
		
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		
		// A null payment is returned without reading the request.
		if(payment != null) {

			// The cleaned token is replaced by an empty string at once, so refPagoTarjeta2 is
			// stored blank here; refund later writes the refund id into that same field.
			String token = preventXssInputString(request.getParameter("token"));
			//Por el momento no se va utilizar en el pago
			token = "";
			// Stored as tipoTarjeta, which pay sends to MercadoPago as the payment method id.
			String paymentMethodId = preventXssInputString(request.getParameter("paymentMethodId"));
			
			payment.setRefPagoTarjeta2(token);
			payment.setTipoTarjeta(paymentMethodId);
		}
		
		return payment;
		
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) {

		//Mercado Pago no implementa esta funcionalidad
		return payment;
		
	}
	
	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		
		//Mercado Pago no implementa esta funcionalidad
		return payment;
		
	}
	
	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
		
		//El comercio no recibe una response
		return payment;
		
	}
	
	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {

		//El comercio no recibe una response
		return true;
		
	}

	/**
	 * Moves a payment with a known state to authentication-finished unless it is in one of the two
	 * pending states; a null payment or a null state passes through unchanged.
	 */
	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order)
			throws PaymentException {

		//Los pagos pendientes conservan su estado
		if(payment != null && payment.getIdEstadoPago()!= null &&
		   !payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_PENDING.getIdEstadoPago()) && !payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago())) {
			
			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		}
		
		return payment;
		
	}
	
	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta sale) throws PaymentException {

		final String LOG_METHOD_NAME = "pay";

		// The lock is held across the token set, the remote save and the mapping of the result, so
		// pay and refund calls run one at a time.
		synchronized (SDK_LOCK) {

		try {

			// getClave2() of the company payment method carries the access token; a configuration
			// failure is reported as invalid parameters rather than as a denied payment.
			MercadoPago.SDK.setAccessToken(companyPaymentMethod.getClave2());
			
		} catch (MPConfException e) {

			throw new PaymentException(ErrorCode.ERR_GL_INVALID_PARAMETERS, e);
		}

		Integer numCuotas = payment.getNumCuotas();
		
		// A missing installment count is sent as a single installment.
		if(numCuotas == null)
			numCuotas = 1;

		// The BigDecimal amount goes out as a float, e.g. 12.50 becomes 12.5f, and the description
		// joins "Tickets " with the sale's locator extra.
		Payment paymentMercadoPago = new Payment()
		    .setTransactionAmount(payment.getImporte().floatValue())
		    .setDescription("Tickets " + payment.getExtra("locator"))
		    .setInstallments(numCuotas)
		    .setPaymentMethodId(payment.getTipoTarjeta())
		    .setBinaryMode(!allowInStorePayment)
		    .setPayer(new Payer().setEmail(buyer.getEmail()));
		
		try {

			LogTicketing.log(
					Level.INFO,
					LOG_CLASS_NAME,
					LOG_METHOD_NAME,
					"Start payment. ",
					ActivityLog.PAYMENT,
					"Start payment. " + paymentMercadoPago.toString(),
					null,
					null,
					buyer,
					null,
					payment,
					null,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));			
			
			// save returns the payment with MercadoPago's id and status filled in; an
			// MPExceptionV1 or any other exception is logged and rethrown as ERR_PAY_DENIED, so
			// callers only see PaymentException.
			paymentMercadoPago = paymentMercadoPago.save();
			
		} catch (MPExceptionV1 e) {

			LogTicketing.log(
					Level.ERROR,
					LOG_CLASS_NAME,
					LOG_METHOD_NAME,
					"MPExceptionV1 to save the payment. ", 
					ActivityLog.PAYMENT,
					"MercadoPago Exception to save the payment. ",
					null,
					null,
					buyer,
					null,
					payment,
					e,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));			

			throw new PaymentException(ErrorCode.ERR_PAY_DENIED, e);
			
		} catch (Exception e) {
			
			LogTicketing.log(
					Level.ERROR,
					LOG_CLASS_NAME,
					LOG_METHOD_NAME,
					"Exception to save the payment. ", 
					ActivityLog.PAYMENT,
					"Exception to save the payment. ",
					null,
					null,
					buyer,
					null,
					payment,
					e,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));			
			
			throw new PaymentException(ErrorCode.ERR_PAY_DENIED, e);
		}

		// A missing response or status is treated as denied.
		if (paymentMercadoPago == null || paymentMercadoPago.getStatus() == null) {

			LogTicketing.log(Level.INFO,
					LOG_CLASS_NAME,
					LOG_METHOD_NAME,
					"Incomplete payment",
					ActivityLog.PAYMENT,
					null,
					null,
					null,
					buyer,
					null,
					payment,
					null,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			throw new PaymentException(ErrorCode.ERR_PAY_DENIED);
		}
		else {
			LogTicketing.log(Level.INFO,
					LOG_CLASS_NAME,
					LOG_METHOD_NAME,
					"Resultado: " + paymentMercadoPago.toString(),
					ActivityLog.PAYMENT,
					null,
					null,
					null,
					buyer,
					null,
					payment,
					null,
					Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));

			// IF THE PAYMENT IS CORRECT THE PAYMENT APPROVED IS FILLED
			if (Payment.Status.approved.equals(paymentMercadoPago.getStatus()) 
					|| Payment.Status.in_process.equals(paymentMercadoPago.getStatus())
					|| ( payment.getIdFormaPago().equals(FormaPago.TIENDA_MERCADOPAGO.getIdFormaPago()) && Payment.Status.pending.equals(paymentMercadoPago.getStatus()) ) ) {

				// Reached only for approved, in_process, or pending when the payment's form is
				// TIENDA_MERCADOPAGO; any other status, such as rejected, returns the payment
				// unchanged and without an exception.
				Card card = paymentMercadoPago.getCard();
				
				// Card details are copied only when the card has a customer id.
				if (paymentMercadoPago.getCard() != null && paymentMercadoPago.getCard().getCustomerId() != null) {

					String firstSixDigits = card.getFirstSixDigits();
					String lastFoutDigits = card.getLastFourDigits();
					
					// PROCESAR EL NUMERO DE LA TARJETA
					if(firstSixDigits != null && lastFoutDigits != null)
						payment.setTarjeta(firstSixDigits + "******" +lastFoutDigits);
	
					// PROCESAR EL TITULA DE LA TARJETA
					if(card.getCardholder() != null)
						payment.setTitularTarjeta(card.getCardholder().getName());
	
					// PROCESAR LA CADUCIDAD DE LA TARJETA
					int expMonth = card.getExpirationMonth();
					int expYear = card.getExpirationYear();
					
					//yyyymm
					String caducidad = Integer.toString(expYear) + (expMonth < 10? "0" : "") + Integer.toString(expMonth);
					// The expiry is year then two-digit month: month 3 is padded to "03" and month
					// 11 stays "11" after the year digits.
					payment.setCaducidadTarjeta(caducidad);
				}
				
				// Installments and the MercadoPago payment id are taken from the response, and
				// refund uses that id as its payment reference.
				payment.setNumCuotas(paymentMercadoPago.getInstallments());
				payment.setRefPagoTarjeta(paymentMercadoPago.getId());
				payment.setModificado(true);
				
				// Approved gives PAYMENT_OK; otherwise the receipt URL from the transaction
				// details is kept as the "url_recibo" extra, and pending or in_process gives
				// PAYMENT_INSTORE_PENDING for the TIENDA_MERCADOPAGO form and PAYMENT_PENDING for
				// any other, e.g. in_process on a card form gives PAYMENT_PENDING.
				if(Payment.Status.approved.equals(paymentMercadoPago.getStatus()))
					payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				else {
					
					if(paymentMercadoPago.getTransactionDetails() != null)
						payment.addExtra("url_recibo", paymentMercadoPago.getTransactionDetails().getExternalResourceUrl());

					if(Payment.Status.pending.equals(paymentMercadoPago.getStatus()) ||
					   Payment.Status.in_process.equals(paymentMercadoPago.getStatus())) {
						
						if(payment.getIdFormaPago().equals(FormaPago.TIENDA_MERCADOPAGO.getIdFormaPago()))
							payment.setIdEstadoPago(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago());
						else
							payment.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());
					}

				}
				
				LogTicketing.log(Level.INFO,
						LOG_CLASS_NAME,
						LOG_METHOD_NAME,
						"Amount paid. ",
						ActivityLog.PAYMENT,
						null,
						null,
						null,
						buyer,
						null,
						payment,
						null,
						Maps.newHashMap(ImmutableMap.of("_order_id", payment.getIdVenta())));			
			}
		}

		}

		// Returned after the lock is released, whether the state changed or not.
		return payment;
		
	}

	/**
	 * Perform a refund in a complete payment
	 * 
	 * IF THE REFUND IS CORRECT THE REFERENCE OF THE PAYMENT REFUND AND THE
	 * CANCELLED STATE ARE STORED, OTHERWISE THE PAYMENT IS MARKED AS NOT
	 * CANCELLED. A COMMUNICATION ERROR IS THROWN AS A PAYMENT EXCEPTION
	 */
	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment)
			throws PaymentException {
		
		// Uses the same lock as pay, because the refund depends on the global token set just
		// before it.
		synchronized (SDK_LOCK) {
		
		try {

			MercadoPago.SDK.setAccessToken(companyPaymentMethod.getClave2());
			
		} catch (MPConfException e) {

			throw new PaymentException(ErrorCode.ERR_GL_INVALID_PARAMETERS, e);
		}
		
		Refund refund = new Refund();
		refund.setPaymentId(payment.getRefPagoTarjeta());
		// The absolute value is sent, so an amount of -20.00 refunds 20.0.
		refund.setAmount(Math.abs(payment.getImporte().floatValue()));

		LogTicketing.log(Level.INFO,
				LOG_CLASS_NAME,
				"refund",
				"ID: " + payment.getRefPagoTarjeta() + " - " + refund.toString(),
				ActivityLog.PAYMENT,
				null,
				null,
				null,
				null,
				null);

		try {

			// Only MPExceptionV1 is caught here and it becomes ERR_PAY_REFUND.
			refund.save();
			
		} catch (MPExceptionV1 e) {

			throw new PaymentException(ErrorCode.ERR_PAY_REFUND, e);
		}

		// An id on the saved refund is taken as success; that id goes into refPagoTarjeta2
		// alongside ANULACION_OK.
		if (refund.getId() != null) {

			payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
			payment.setRefPagoTarjeta2(refund.getId());
			
		} else {

			// Without an id, the response status code and body are kept as respuesta, e.g. "400 -
			// {...}", when a body exists, and the payment is marked ANULACION_NO_REALZADA whether
			// or not one does.
			if (refund.getLastApiResponse() != null && refund.getLastApiResponse().getStringResponse() != null) {

				payment.setRespuesta(refund.getLastApiResponse().getStatusCode() + " - " + refund.getLastApiResponse().getStringResponse());

				LogTicketing.log(Level.ERROR,
						LOG_CLASS_NAME,
						"refund",
						"Refund payment is not posible. ",
						ActivityLog.PAYMENT,
						refund.getLastApiResponse().getStatusCode() + " - " + refund.getLastApiResponse().getStringResponse(),
						null,
						null,
						null,
						null);

			}

			payment.setIdEstadoPago(EstadoPago.ANULACION_NO_REALZADA.getIdEstadoPago());
		}
		}
		
		return payment;
		
	}

	/**
	 * paymentStatus must be non-null because it is unboxed; the challenge and identify states map
	 * to their action names, and any other state gives "error".
	 */
	@Override
	public String getActionAditionalData(Integer paymentStatus) {

		if(paymentStatus.intValue() == EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago().intValue())
			return "challengeShopper";
		else if(paymentStatus.intValue() == EstadoPago.PAYMENT_BUYER_IDENTIFYSHOPPER.getIdEstadoPago().intValue())
			return "identifyShopper";
		else
			return "error";
		
	}

	/**
	 * No browser data is gathered for this method.
	 */
	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		
		return null;
	}

	/**
	 * pay sets the final or pending state itself from the SDK response.
	 */
	@Override
	public boolean hasToWaitForNotification() {

		return false;
		
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParamsObject, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		
		final String LOG_METHOD_NAME = "checkNotification";
		// The incoming parameter is the MercadoPago payment id
		String incomingParams = (String)incomingParamsObject;

        // A null or empty id skips the lookup and falls through to the error log and
        // ERR_PAY_COMMUNICATION at the end.
        if (incomingParams != null && !incomingParams.isEmpty()) {
            try {
            	
                Payment retrievedPayment;
                // Only the token set and the lookup are locked; logging and the state update run
                // outside the lock.
                synchronized (SDK_LOCK) {
            	MercadoPago.SDK.setAccessToken(companyPaymentMethod.getClave2());
                retrievedPayment = Payment.findById(incomingParams);
                }
                
                // A lookup that returns nothing is logged and reported as a communication error.
                if (retrievedPayment == null) {
                	
                	LogTicketing.log(Level.ERROR,
            				LOG_CLASS_NAME,
            				LOG_METHOD_NAME,
            				"Failed to retrieve payment information on MercadoPago notification",
            				ActivityLog.PAYMENT,
            				null,
        					null,
        					null,
        					null,
        					null,
        					payment,
        					null,
        					LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
        				
 					throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
                }
                
       			LogTicketing.log(Level.INFO,
      							LOG_CLASS_NAME,
      							LOG_METHOD_NAME,
      							"MercadoPago payment retrieved successfully. ",
      							ActivityLog.PAYMENT,
      							"MercadoPago payment retrieved successfully. Status = " + retrievedPayment.getStatus(),
      						    null,
      						    null,
      						    null,
      						    null,
      						    payment,
      						    null,
      						    null);    
                
                //Pago efectuado
				if (Payment.Status.approved.equals(retrievedPayment.getStatus())) {

					// Only approved changes the state; any other status returns the payment as it
					// was.
					payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
					payment.setModificado(true);
					
		       			LogTicketing.log(Level.INFO,
		    							LOG_CLASS_NAME,
		    							LOG_METHOD_NAME,
		    							"MercadoPago payment completed successfully",
		    							ActivityLog.PAYMENT,
		    							null,
		    						    null,
		    						    null,
		    						    null,
		    						    null,
		    						    payment,
		    						    null,
		    						    null);   					
				}

                return payment;
                
            } catch (MPConfException e) {
            	
            	 // Unlike pay, a token failure here is reported as a communication error, not as
            	 // invalid parameters.
            	 LogTicketing.log(Level.ERROR,
             				LOG_CLASS_NAME,
             				LOG_METHOD_NAME,
             				"Failed to initialize MercadoPago SDK",
             				ActivityLog.PAYMENT,
             				null,
         					null,
         					null,
         					null,
         					null,
         					payment,
         					e,
         					null);
            	 
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
				
            } catch (MPExceptionV1 e) {
            	
           	 // A failed lookup is logged with the exception and rethrown as a communication error.
           	 LogTicketing.log(Level.ERROR,
         				LOG_CLASS_NAME,
         				LOG_METHOD_NAME,
         				"Failed to retrieve MercadoPago payment",
         				ActivityLog.PAYMENT,
         				null,
     					null,
     					null,
     					null,
     					null,
     					payment,
     					e,
     					null); 
           	
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);        	
            }
		}
		
        LogTicketing.log(Level.ERROR,
				LOG_CLASS_NAME,
				LOG_METHOD_NAME,
				"Error in incoming parameters from MercadoPago notification",
				ActivityLog.PAYMENT,
				null,
				null,
				null,
				null,
				null,
				payment,
				null,
				LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
        
		throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
		
	}

	/**
	 * Nothing is prepared before payment, so null is returned.
	 */
	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event, Sesion session, HttpServletRequest request) {
		//No hacer nada
		return null;
	}

	/**
	 * Returns the payment untouched, and getNextRefreshDate returns null.
	 */
	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		
		//No implementada por el momento
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {

		//No implementada por el momento
		return null;
	}

	/**
	 * Null or empty input is returned as is. Apostrophes become spaces, and characters in the
	 * Unicode "other" category (control, format, private-use and so on) become "?", e.g. "visa'x"
	 * followed by a newline becomes "visa x?".
	 */
	private static String preventXssInputString(String inputString) {

		if(inputString != null && inputString.isEmpty() == false) {
			
			inputString = inputString.replace('\'', ' ');
			
			// Eliminar caracteres que sean control y, por ejemplo, generen un retorno de carro...
			inputString = inputString.replaceAll("\\p{C}", "?");
			
			inputString = inputString.replace("\0", "");
			// Comma-space pairs are removed, e.g. "a, b" becomes "ab".
			inputString = inputString.replace(", ", "");
		}
		
		return inputString;
		
	}

	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		
		if(paymentProperties != null) {

			// Boolean.valueOf(String) is true only for "true" in any case, so a missing key or any
			// other value sets the flag to false; a null map leaves the previous value.
			Boolean allowInStorePaymentProperty = Boolean.valueOf(paymentProperties.get("allowInStorePayment"));

			allowInStorePayment = allowInStorePaymentProperty;

		}
		
	}

	/**
	 * Returns null, not the payment it was given.
	 */
	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParamsObject, FormaPagoEmpresa companyPaymentMethod)
			throws PaymentException {
		
		//Not implemented
		
		return null;
	}

	/**
	 * Refunds are settled in refund's own response, so no refund notification is expected.
	 */
	@Override
	public boolean refundIsNotified() {

		return false;
		
	}
	
}
