package es.caldevel.util.payment;

import com.pixel.sdk.base.Response;
import com.pixel.sdk.entities.TransactionResult;
import com.pixel.sdk.exceptions.InvalidCredentialsException;
import com.pixel.sdk.exceptions.InvalidTransactionTypeException;
import com.pixel.sdk.models.Item;
import com.pixel.sdk.models.Order;
import com.pixel.sdk.models.Settings;
import com.pixel.sdk.requests.SaleTransaction;
import com.pixel.sdk.requests.VoidTransaction;
import com.pixel.sdk.services.Transaction;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

/**
 * Cybersource gateway through its SDK. Sales and voids are answered synchronously, so no
 * notification, refresh or 3D-Secure step does any work here. The results of pay and refund are
 * written straight into the PagoVenta they receive.
 */
public class CybersourcePayment extends PaymentMethodBase {
	
	private static final String LOG_CLASS_NAME = "CybersourcePayment";
	
	/**
	 * Rebuilt by initCybersourceSdk at the start of every pay and refund, so each call uses the
	 * credentials of the paymentMethod passed to it, not those of an earlier call.
	 */
	private Settings cybersourceSettings;
	/**
	 * Holds request state between fetchPaymentPropertiesFromRequest and pay. pay sends whatever
	 * token and fingerprint were last read into this instance, so both calls must run on the same
	 * instance, for the same payment, in that order. If the form did not send a parameter, null is
	 * stored and sent.
	 */
	private String cardToken;
	private String customerFingerprint;
		
	public CybersourcePayment() {}
	
	/**
	 * Method that allows to do any payment-specific required preparation before start the payment process
	 * 
	 * @param FormaPagoEmpresa paymentMethod: company-specific configuration properties for this payment method
	 * @param Venta transaction: current transaction object
	 * @param Comprador buyer: contains information about the buyer and the transaction
	 * @param Evento event: contains information about the event
	 * @param Session session: contains other specific properties for the current TPV session
	 * @param HttpServletRequest request: contains information of the current HttpRequest
	 * @return the url to redirect the user to finish the required preparation before start the payment process 
	 *         (or NULL if it's not required)
	 */
	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa paymentMethod, Venta transaction, 
                                                  Comprador buyer, Evento event, Sesion session, 
                                                  HttpServletRequest request) throws PaymentException {
		// No redirect is needed before paying; the card token arrives with the payment form
		// itself.
		return null;
	}
	
	/**
	 * Method that allows to initialize a payment method and build all necessary properties for the payment
	 * 
	 * @return boolean result: true if the operation is success, false otherwise
	 */
	@Override
	public boolean initialize() {
		
		return true;
	}
	
	/**
	 * Method that allows to retrieve payment-specific properties from the request and include them into the payment data map.
	 * 
	 * @param PagoVenta payment: currentPayment 
	 * @param HttpServletRequest request: incoming request with response fields
	 * @return PagoVenta payment: includes extra properties from response
	 */
	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		
		// Get card token sent by the payment form
		this.cardToken = request.getParameter("cybersourceCardToken");
		
		// Get customer fingerprint
		this.customerFingerprint = request.getParameter("cybersourceCustomerFingerprint");
		
		return payment;
	}
	
	/**
	 * Method that allows to retrieve payment-specific properties from the payment response and include them into the payment data map.
	 * 
	 * @param FormaPagoEmpresa paymentMethod: company-specific configuration properties for this payment method
	 * @param PagoVenta payment: currentPayment 
	 * @param HttpServletRequest request: incoming request with response fields
	 * @return PagoVenta payment: includes extra properties from response
	 */
	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa paymentMethod, PagoVenta payment,  HttpServletRequest request) {
		
		return payment;
	}
	
	/**
	 * Method that allows to do any payment-specific additional data required before start the payment process.
	 * It will be mainly used in the authentication step to process browser information in order to complete
	 * the purchase and display data in the final verification step.
	 * 
	 * @param FormaPagoEmpresa paymentMethod: company-specific configuration properties for this payment method
	 * @param PagoVenta payment: currentPayment 
	 * @param Comprador buyer: contains information about the buyer and the transaction 
	 * @param JSONObject browserInfo: information about the browser used for the transaction 
	 *                                (used in case of payment methods that need 3D-Secure)
	 * @return PagoVenta payment: includes all data we need to execute the payment.
	 */
	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa paymentMethod, PagoVenta payment, 
				                      Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return payment;
	}
	
	/**
	 * Method that allows to do the 3D-Secure-like authentication method, when it's required by the payment method.
	 * 
	 * @param FormaPagoEmpresa paymentMethod: company-specific configuration properties for this payment method
	 * @param PagoVenta payment: currentPayment 
	 * @param Comprador buyer: contains information about the buyer and the transaction 
	 * @param JSONObject browserInfo: information about the browser used for the transaction 
	 *                                (used in case of payment methods that need 3D-Secure)
	 * @param venta: transaction that user want to pay
	 * @return PagoVenta payment: currentPayment with authentication data added
	 */
	@Override
	public PagoVenta authentication(FormaPagoEmpresa paymentMethod, PagoVenta payment, Comprador comprador, JSONObject browserInfo, Venta venta) throws PaymentException {
		// This gateway has no separate buyer-authentication step, so the status moves straight to
		// finished and the flow can go on to pay.
		payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		payment.setModificado(Boolean.TRUE);
		return payment;
	}
	
	/**
	 * Method that performs the payment against the Cybersource gateway
	 * 
	 * @param FormaPagoEmpresa paymentMethod: company-specific configuration properties for this payment method
	 * @param PagoVenta payment: currentPayment with authentication data added
	 * @param Comprador buyer: contains information about the buyer and the transaction 
	 * @param JSONObject browserInfo: information about the browser used for the transaction 
	 * @param venta: transaction that user wants to pay
	 * @return PagoVenta payment: currentPayment with payment data added
	 */
	@Override
	public PagoVenta pay(FormaPagoEmpresa paymentMethod, PagoVenta payment, 
						 Comprador buyer, JSONObject browserInfo, Venta transaction) throws PaymentException {
		
		String LOG_METHOD_NAME = "pay";
		PaymentMethodBase.logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Cybersource payment", payment, null, null);
		
		// Inicializamos el SDK de cybersource con las propiedades necesarias
		initCybersourceSdk(paymentMethod);
		
		// realizamos la transacción contra Cybersource
		requestTransaction(payment, paymentMethod, buyer, transaction);
		
		// Devolvemos el objeto pago con los resultados de la transacción
		return payment;
	}
	
	/**
	 * Método que se encarga de inicializar el SDK de Cybersource solamente con lo minimo necesario.<br>
	 * Este método no crea ninguna transacción ni pide ninguna otra información.
	 * 
	 * @param paymentMethod necesario para sacar las credenciales de la pasarela de pago
	 */
	private void initCybersourceSdk(FormaPagoEmpresa paymentMethod) {
		
		// Da de alta la configuración para el SDK de cybersource
		this.cybersourceSettings = new Settings();
		
		// Preparamos la configuración del SDK de cybersource en producción o en Sandbox
		if (paymentMethod.getIsTest()) {
			
			// Sandbox mode takes no endpoint or merchant credentials from paymentMethod, so
			// clave1, clave2 and numComercio are not read here in test mode.
			cybersourceSettings.setupSandbox();
		} else {
			
			// Codificamos la clave 2 a MD5
			String secretKey = encodeMD5(paymentMethod.getClave2());
			
			// Preparamos la configuración del sdk en función de las credenciales de producción del comercio.
			cybersourceSettings.setupEndpoint(paymentMethod.getClave1());
			// The SDK receives the MD5 form of clave2, while verifyPaymentHash in
			// requestTransaction receives clave2 as stored. Changing how clave2 is encoded here
			// does not change the hash check.
			cybersourceSettings.setupCredentials(paymentMethod.getNumComercio(),secretKey);
		}
	}
	
	/**
	 * Comprueba los datos del pago y los utiliza para enviar todos los datos necesarios a la pasarela de pago y obtener el resultado de la transacción.
	 * 
	 * @param payment pago actual que tiene toda la información sobre el cobro
	 * @param paymentMethod forma de pago a utilizar (necesaria para recuperar las credenciales correctas).
	 * @param buyer información del comprador
	 * @param transaction información de la venta
	 */
	private void requestTransaction(PagoVenta payment, FormaPagoEmpresa paymentMethod, Comprador buyer, Venta transaction) throws PaymentException {
	
		// Log lines from requestTransaction appear under this name.
		String LOG_METHOD_NAME = "createTransaction";
		
		// Preparamos todos los datos necesarios para enviar al cybersource:
		// - Order ID. Usamos el localizador de la venta + "n" + el número de pago.
		String orderId = new StringBuilder(transaction.getLocalizador()).append("n").append(payment.getnSeq()).toString();
		// - Importe del pago
		double amount = payment.getImporte().doubleValue();
		// - Debug: si no tenemos producción sobreescribimos el importe para que sea 1
		if (paymentMethod.getIsTest()) {
			
			amount = 1.0;
		}
		// - Item. Un único item con el importe total del pago
		Item item = new Item();
		// orderId is the sale locator, then "n", then the payment sequence. For example, locator
		// "ABC123" with nSeq 2 gives "ABC123n2", so each payment attempt of one sale sends its own
		// id. The locator must not be null: the StringBuilder constructor throws
		// NullPointerException, and this happens before the try block, so the exception leaves pay
		// unwrapped.
		item.code = orderId;
		item.title = "Tickets";
		// In test mode this is always 1.0, whatever the real importe. Otherwise it is importe
		// converted from BigDecimal to double.
		item.price = amount;
		// A single line with quantity 1 keeps the order total equal to amount.
		item.qty = 1;
		// - Order. Información sobre los ítems, comprador y IDs.
		Order orderDetails = new Order();
		orderDetails.id = orderId;
		orderDetails.currency = paymentMethod.getCurrencyCode();
		// The same null rule as for orderId applies to getNombre. A null getApellidos is appended
		// as the text "null".
		orderDetails.customer_name = new StringBuilder(buyer.getNombre()).append(" ").append(buyer.getApellidos()).toString();
		orderDetails.customer_email = buyer.getEmail();
		orderDetails.addItem(item);
		
		// - Creamos el objeto de la clase SaleTransaction desde la clase de pasarela de pago del SDK,
		SaleTransaction sale = new SaleTransaction();
		
		// se le pasa el objeto order que hemos generado en los pasos anteriores
		sale.setOrder(orderDetails);
		
		// se le carga el cardToken que hemos recuperado del formulario
		sale.setCardToken(this.cardToken);
		
		// se le carga el "customerFingerPrint", del mismo modo que el cardToken
		sale.customer_fingerprint = this.customerFingerprint;
		
		// Lanzamos el pago a cybersource y recibimos el resultado de la operación:
		Transaction service = new Transaction(cybersourceSettings);
		
		// Everything from doSale on sits inside this try, so any exception, checked or not,
		// reaches the caller as a PaymentException. The specific catches must stay before catch
		// (Exception), or they become unreachable and do not compile. Invalid credentials map to
		// ERR_GL_INVALID_PARAMETERS and everything else to ERR_PAY_COMMUNICATION. setModificado is
		// not reached on these paths.
		try {
			Response response = service.doSale(sale);
			
			// Validamos la response...
			if (TransactionResult.validateResponse(response)) {
				
				// Recuperamos el resultado de la transacción a partir de la respuesta de Cybersource
				TransactionResult result = TransactionResult.fromResponse(response);
				
				// se comprueba que la respuesta obtenida es válida
				if (result != null) {
					
					// Validamos el hash de la respuesta (solo fuera del modo de pruebas)
					boolean paymentHashVerified = paymentMethod.getIsTest();
					// paymentHashVerified starts as true only in test mode, so the hash check is
					// skipped only there. In production a failed hash turns even an approved
					// response into PAYMENT_KO.
					if (!paymentHashVerified) {
						
						// The hash is checked against sale.order_id, the field of the sale object,
						// with clave2 as stored.
						paymentHashVerified = service.verifyPaymentHash(result.payment_hash, sale.order_id, paymentMethod.getClave2());
					}
					
					if (paymentHashVerified && result.response_approved) {
						
						logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource payment completed succesfully", payment, null, null);
						payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
						
					} else {
						
						logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource payment was denied by merchant", payment, null, null);
						// For a denied or unverified result, the gateway's reason and code are
						// kept as extras.
						payment.addExtra("responseReason", result.response_reason);
						payment.addExtra("responseCode", result.response_code);
						payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
					}
					
					// relacionamos el payment y la transaction con los parámetros que hemos recibido de cybersource
					payment.setRefPagoTarjeta(result.payment_uuid);
					// Set for approved and denied outcomes alike, together with refPagoTarjeta
					// above. refund sends refPagoTarjeta as the payment_uuid to void.
					payment.setRefPagoTarjeta2(result.transaction_id);
					payment.setAutorizacion(result.transaction_auth);
					
				} else {
					
					// A valid response that yields no TransactionResult is treated as denied, and
					// no gateway references are stored in this case.
					logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource payment was denied by merchant", payment, null, null);
					payment.addExtra("response", response.message);
					payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				}
				
			} else {
				
				// si la respuesta no es válida, dejamos el estado como PAYMENT_KO
				// y escribimos el mensaje de respuesta para tenerlo controlado.
				payment.addExtra("message", response.message);
				// Any response that fails validation ends as PAYMENT_KO, with only the SDK message
				// kept.
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			}
			
			// Reached only when no exception was thrown; all three outcomes above mark the payment
			// as modified.
			payment.setModificado(Boolean.TRUE);
			
		} catch (InvalidCredentialsException e) {
		
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource credentials are not valid for this merchant", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_GL_INVALID_PARAMETERS, e);
			
		} catch (InvalidTransactionTypeException e) {
		
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error communicating with Cybersource endpoint. Invalid transaction type", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
			
		} catch (Exception e) {
		
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Generic exception with Cybersource endpoint.", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}
	}
	
	/**
	 * Allows to cancel the payment authorization to automatically do a refund return in TPV.
	 * 
	 * @param FormaPagoEmpresa paymentMethod: company-specific configuration properties for this payment method
	 * @param PagoVenta payment: currentPayment
	 * @return PagoVenta payment: includes all data we need to return to our payment method.
	 */
	@Override
	public PagoVenta refund(FormaPagoEmpresa paymentMethod, PagoVenta payment) throws PaymentException {
		
		String LOG_METHOD_NAME = "refund";
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Cybersource refund request", payment, null, null);
		
		// Inicializamos el SDK de cybersource con las propiedades necesarias
		initCybersourceSdk(paymentMethod);

		// Preparamos la petición de repago a Cybersource con todos los datos que necesitamos informar
		VoidTransaction void_tx = new VoidTransaction();
		// - añadimos el Payment UUID,
		void_tx.payment_uuid = payment.getRefPagoTarjeta();
		// - añadimos un texto genérico de la razón del repago (void_reason)
		void_tx.void_reason = "Tickets cancellation";

		// Lanzamos el repago a Cybersource
		Transaction service = new Transaction(cybersourceSettings);
		
		// The void targets refPagoTarjeta, which pay filled with the payment_uuid of the sale.
		try {
			Response response = service.doVoid(void_tx);
			
			// Validamos la respuesta
			if (TransactionResult.validateResponse(response)) {
				
				// Realizamos el post-proceso de la respuesta
				TransactionResult result = TransactionResult.fromResponse(response);
				if (result.response_approved) {
					
					logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource refund was completed succesfully", payment, null, null);
					payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
					
				} else {
					
					logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource refund was denied by merchant", payment, null, null);
					payment.addExtra("refundDeniedCode", result.response_code);
					payment.addExtra("refundDeniedReason", result.response_reason);
					payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
				}
				
				// relacionamos el payment y la transaction con los parámetros que hemos recibido de cybersource
				payment.setRefPagoTarjeta(result.payment_uuid);
				// After the void, these references describe the void response and overwrite those
				// stored by pay, in both the approved and the denied case.
				payment.setRefPagoTarjeta2(result.transaction_id);
				payment.setAutorizacion(result.transaction_auth);
				payment.setModificado(Boolean.TRUE);
			} else {
				
				// si la respuesta no es válida, dejamos el estado como ANULACION_KO
				// y escribimos el mensaje de respuesta para tenerlo controlado.
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Cybersource refund response is not valid", payment, null, null);
				payment.addExtra("message", response.message);
				// Unlike in pay, an invalid response here is logged before the payment is marked
				// ANULACION_KO.
				payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
				payment.setModificado(Boolean.TRUE);
			}

		} catch (InvalidCredentialsException e) {
			
			// Only InvalidCredentialsException is translated here, and to ERR_PAY_COMMUNICATION
			// rather than the ERR_GL_INVALID_PARAMETERS used by pay. Any other exception from the
			// void call leaves refund as thrown.
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error communicating with Cybersource endpoint for refund. Commerce has invalid credentials", payment, e, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}
		
		return payment;
	}
	
	/**
	 * Method that allows to process the incoming URL associated to the asynchronous response from TPV,
	 * extract the information and complete the payment data.
	 * 
	 * @param PagoVenta payment: currentPayment
	 * @param HttpServletRequest request
	 * @return Boolean: it returns TRUE if current payment must be notified (or false in other case)
	 */
	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		return null;
	}
	
	/**
	 * It includes any particularity we need to process any additional data
	 * related to the current payment before send it to the TPV.
	 * 
	 * @param Integer paymentStatus: current payment status
	 * @return String containing URL to send to the TPV
	 */
	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		return null;
	}
	
	/**
	 * Process information about the browser that uses the customer to do the transaction.
	 * It will be used in case of payment methods that use additional authentication steps.
	 * 
	 * @param request: incoming HTTP request.
	 * @param payment: current payment action (replay to a payment or a new pay action)
	 * @return JSONObject containing browser information (or null if product doesn't need additional authentication steps)
	 */
	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		return null;
	}
	
	/**
	 * Receives the payment method properties; not used by this payment method.
	 * 
	 * @param Map of the key <= value properties loaded from company payment method
	 */
	@Override
	public void setPaymentProperties(Map<String, String> newProperties) {
	}
	
	/**
	 * Method that allows to check if our last payment for the selected transaction is OK and confirm it back to bank gateway in order to receive money.<br>
	 * This operation is mandatory in any bank gateway than doesn't work with automatic confirmation by URL.
	 * 
	 * @param paymentMethod: payment method for current company
	 * @param payment: last payment associated to current transaction
	 * @param buyer: current buyer
	 * @param browserInfo: current browser info object used by current user
	 * @return the same payment updated with the information obtained in the checking process
	 */
	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa paymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return null;
	}
	
	/**
	 * Method that allows to process the incoming URL associated to the asynchronous notification from TPV,
	 * extract the information and complete the payment data.
	 * 
	 * @param PagoVenta payment: currentPayment
	 * @param HttpServletRequest request
	 * @param incomingParams: object with all incoming request params already processed
	 * @param paymentMethod: payment methods for current company
	 * @return PagoVenta payment: payment completed with notification data
	 */
	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa paymentMethod) throws PaymentException {
		return null;
	}
	
	/**
	 * Method that allows process a refund notification and do any extra action. Mainly to refresh data if the notification data doesn't match with the data we have stored in the payment.
	 * 
	 * @param PagoVenta payment: currentPayment
	 * @param HttpServletRequest request
	 * @param incomingParams: object with all incoming request params already processed
	 * @param paymentMethod: payment methods for current company
	 * @return PagoVenta payment: payment completed with notification data
	 */
	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa paymentMethod) throws PaymentException {
		return null;
	}
	
	/**
	 * Indicates if a payment method requires a notification step to receive the confirmation of refund requests asynchronously
	 * 
	 * @return true if this payment method returns a result in refund operations, false otherwise
	 */
	@Override
	public boolean refundIsNotified() {
		// The refund outcome is known when refund returns, so no refund notification is awaited.
		return false;
	}
	
	/**
	 * Indicates if a payment method requires a notification step to receive the result of the payment request asynchronously
	 * 
	 * @return true if this payment method returns a result in payment operations, false otherwise
	 */
	@Override
	public boolean hasToWaitForNotification() {
		
		// Likewise, the sale result is final when pay returns.
		return false;
	}
	
	/**
	 * Method to normalize an amount
	 * @param number amount to format
	 * @return the amount formatted with the pattern "#,###.00"
	 */
	private static String normalizeAmount(BigDecimal number) {
		
		// Example: 1234.5 gives "1,234.50" with comma grouping and a dot decimal separator. 0.5
		// gives ".50", because "#" prints no leading zero. Separators follow the default locale,
		// and rounding is HALF_EVEN, so 2.345 gives "2.34".
		String pattern = "#,###.00";
		DecimalFormat decimalFormat = new DecimalFormat(pattern);
		return decimalFormat.format(number);
	}

	/**
	 * Method that allows to refresh payment info against bank gateway to check the correct authorization or refund completion in case the notification from bank gateway has failed
	 * 
	 * @param payment: last payment associated to current transaction
	 * @param paymentMethod: payment method for current company
	 * @return the same payment updated with the information obtained in the refresh process
	 */
	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa paymentMethod) throws PaymentException {
		// TODO REFRESH IMPLEMENTATION FOR CYBERSOURCE
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa paymentMethod, DateTime executionTime) {
		// TODO REFRESH IMPLEMENTATION FOR CYBERSOURCE
		return null;
	}
}
