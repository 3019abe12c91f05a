package es.caldevel.util.payment;

import com.pixel.sdk.base.Response;
import com.pixel.sdk.entities.TransactionResult;
import com.pixel.sdk.exceptions.InvalidCredentialsException;
import com.pixel.sdk.exceptions.InvalidTransactionTypeException;
import com.pixel.sdk.models.Billing;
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
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

/**
 * This class implements the Pixel Pay Payment Gateway API
 */
public class PixelPayPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "PixelPayPayment";
	/**
	 * This has nine digits, so it passes the 8-digit minimum enforced in preProcessBuyerData.
	 */
	private static final String DEFAULT_PHONE = "987654321";
	private static final String DEFAULT_ADDRESS = "Street ";
	private static final String DEFAULT_STATE = "HN-FM";

	/** Commerce's credentials for Pixel Pay */
	private Settings merchantSettings;
	/** Buyer's credit card token */
	private String cardToken;
	/** Buyer's credit card customer fingerprint */
	private String customerFingerprint;

	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event, Sesion session, HttpServletRequest httpReq) throws PaymentException {
		// Not needed in this payment method
		return null;
	}

	@Override
	public boolean initialize() {
		// No needed initialization
		return true;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta pago, HttpServletRequest httpReq) {
		// Get card token
		this.cardToken = httpReq.getParameter("pixelPayCardToken");
		this.customerFingerprint = httpReq.getParameter("pixelPayCustomerFingerprint");

		// Return payment
		return pago;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta pago, HttpServletRequest httpReq) {
		// There is no information to fetch
		return pago;
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta pago, Comprador comprador, JSONObject browserInfo) throws PaymentException {
		// There is no additional data
		return pago;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta pago, Comprador comprador, JSONObject browserInfo, Venta dadesVenta) throws PaymentException {

		// There is no need to authenticate:
		pago.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		// The status is advanced without any call to the gateway, so pay() may follow directly.
		pago.setModificado(true);
		// Return payment with new status
		return pago;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta pago, Comprador comprador, JSONObject browserInfo, Venta venta) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";

		// This is the authorization process:
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Pixel Pay payment", pago, null, null);

		// Initialize the Pixel Pay SDK
		initPixelPaySdk(companyPaymentMethod);

		// Prepare the request
		requestTransaction(pago, companyPaymentMethod, comprador, venta);

		return pago;
	}

	/**
	 * Initialize the Pixel Pay SDK Settings
	 *
	 * @param companyPaymentMethod The company's payment method data
	 */
	private void initPixelPaySdk(FormaPagoEmpresa companyPaymentMethod) {
		// Load the Pixel Pay SDK
		this.merchantSettings = new Settings();

		// Test mode uses the SDK sandbox and ignores the company keys. Live mode takes the
		// endpoint from Clave1, and the credentials from NumComercio plus the MD5 of Clave2.
		if (companyPaymentMethod.getIsTest()) {
			// In TEST environment we must call the setupSandbox method
			merchantSettings.setupSandbox();
		} else {
			// Encode password
			String secretKey = PaymentMethodBase.encodeMD5(companyPaymentMethod.getClave2());

			// Setup Settings using company's keys
			merchantSettings.setupEndpoint(companyPaymentMethod.getClave1());
			merchantSettings.setupCredentials(companyPaymentMethod.getNumComercio(), secretKey);
		}
	}

	/**
	 * Build the sale request, call the service and process the response
	 *
	 * @param payment Current payment to process
	 * @param companyPaymentMethod The company's payment method data
	 * @param buyer The buyer
	 * @param order The order being processed
	 *
	 * @throws PaymentException If a payment or parsing error occurrs
	 */
	private void requestTransaction(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, Comprador buyer, Venta order) throws PaymentException {
		final String LOG_METHOD_NAME = "createTransaction";

		// Order's ID will be the string generated from the order locator concatenated to the payment sequence
		String orderId =  new StringBuilder(order.getLocalizador())
							.append("n")
							.append(payment.getnSeq()).toString();

		// The amount is forced for the test environment
		double amount = payment.getImporte().doubleValue();
		// Sandbox charges always use an amount of 1, whatever the real amount is.
		if (companyPaymentMethod.getIsTest()) {
			amount = 1;
		}

		// Create the item (chart detail)
		Item item = new Item();
		item.code     = orderId; // The code must be the order id
		item.title    = "Tickets";
		item.price    = amount;
		item.qty      = 1;


		// Fill order
		Order orderDetails = new Order();
		orderDetails.id             = orderId;
		orderDetails.currency       = companyPaymentMethod.getCurrencyCode();
		orderDetails.customer_name  = new StringBuilder(buyer.getNombre()).append(" ").append(buyer.getApellidos()).toString();
		orderDetails.customer_email = buyer.getEmail();

		// Add the item to the order
		orderDetails.addItem(item);

		// Prepare the transaction, including the extra attribute "billing_ip"
		SaleTransactionWithIp sale= new SaleTransactionWithIp();

		// Get buyer's billing data as a Billing instance
		Billing billing = new Billing();
		// The buyer is run through preProcessBuyerData here, so phone, state, address and zip on
		// the Comprador itself may be rewritten before billing is filled. Every key read below
		// must be present as a string in that JSON, or getString throws and the generic catch
		// turns it into ERR_PAY_COMMUNICATION.
		org.json.JSONObject billingDataJson = new org.json.JSONObject(PixelPayPayment.getBuyerBillingDataJson(buyer));
		billing.address = billingDataJson.getString("address");
		billing.country = billingDataJson.getString("country");
		billing.zip = billingDataJson.getString("zip");
		billing.state = billingDataJson.getString("state");
		billing.city = billingDataJson.getString("city");
		billing.phone = billingDataJson.getString("phone");
		billing.country = billingDataJson.getString("country");

		sale.setBilling(billing, order.getDireccionIp());

		// Set order and card token
		sale.setOrder(orderDetails);
		// The card token and fingerprint are instance fields filled by
		// fetchPaymentPropertiesFromRequest. That call must run on this same instance before
		// pay(), or both are sent as null.
		sale.setCardToken(this.cardToken);
		sale.customer_fingerprint = this.customerFingerprint;

		// Connect to the Pixel Pay service
		Transaction service = new Transaction(merchantSettings);

		try {
			// Perform the transaction
			Response response = service.doSale(sale);

			// Process the response
			if(TransactionResult.validateResponse(response)) {
				// Success
				TransactionResult result = TransactionResult.fromResponse(response);

				// Verify hash and transaction
				if (result != null) {
					// In test mode the hash check is skipped entirely. Outside test mode, the hash
					// is checked against the sale's order_id using the raw Clave2, whereas the
					// credentials were set with its MD5.
					boolean paymentHashVerified = companyPaymentMethod.getIsTest();
					if (!paymentHashVerified) {
						paymentHashVerified = service.verifyPaymentHash(//validate hash received in response against the order id
								result.payment_hash, sale.order_id, companyPaymentMethod.getClave2());
					}
							// Check if the transaction was verified in the bank and approved or not:
							if (paymentHashVerified && result.response_approved) {
								// If everything is OK, the payment was correctly confirmed by the bank

								// Set OK payment results
								logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Pixel Pay payment completed succesfully", payment, null, null);
								payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
							}
							else {
								// The payment was denied by the bank

								// Set KO payment results
								logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Pixel Pay payment was denied by merchant", payment, null, null);
								payment.addExtra("responseReason", result.response_reason);
								payment.addExtra("responseCode", result.response_code);
								payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
							}

							// Set payment authorization and reference
							payment.setRefPagoTarjeta(result.payment_uuid);
							payment.setRefPagoTarjeta2(result.transaction_id);
							payment.setAutorizacion(result.transaction_auth);

				} else {
					// The payment was denied by the bank
					// Set KO payment results
					logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Pixel Pay payment was denied by merchant", payment, null, null);
					// A valid response that yields no TransactionResult is treated as a denial,
					// and only the raw message is kept.
					payment.addExtra("response", response.message);
					payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				}


			} else {
				// Error
				logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Pixel Pay payment didn't pass validations", payment, null, null);
				// A response that fails validation may be null, so its class and message are
				// recorded only when present.
				if (response != null) {
					payment.addExtra("response", response.getClass().getName());
					payment.addExtra("message", response.message);
				}
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			}

			// The local object is finished:
			payment.setModificado(true);

		  	// Catch communication errors
		} catch (InvalidCredentialsException ce) {
			// Merchant has incorrect credentials for Pixel Pay
			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Pixel Pay credentials are not valid for this merchant", payment, ce, null);
			// Bad credentials surface as a parameter error during pay, while refund reports them
			// as a communication error.
			throw new PaymentException(ErrorCode.ERR_GL_INVALID_PARAMETERS, ce);
		  } catch (InvalidTransactionTypeException ite) {
			  // Merchant's transaction type doesn't match the one that it's trying to use
			  logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error communicating with Pixel Pay endpoint. Invalid transaction type", payment, ite, null);
			  throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, ite);
		  }
			// Catch communication errors:
			catch (Exception e) {
			  // Every other failure, including JSON errors while building billing, is reported as
			  // a communication error.
			  logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Generic exception with Cybersource endpoint.", payment, e, null);
			  throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
		}
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta pago, Comprador comprador, JSONObject browserInfo) throws PaymentException {
		// Not needed: all auth data should be received while processing the payment
		return null;
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta pago) throws PaymentException {
		final String LOG_METHOD_NAME = "refund";

		// This is the refund process:
		logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Pixel Pay refund request", pago, null, null);

		// Initialize the Pixel Pay SDK
		initPixelPaySdk(companyPaymentMethod);

		// Prepare the VoidTransaction object:
		VoidTransaction void_tx = new VoidTransaction();

    	// Set the description of the void in the space indicated to do so:
    	void_tx.void_reason = "Tickets cancellation";

    	// Set the reference of the payment to void:
    	void_tx.payment_uuid = pago.getRefPagoTarjeta();

    	// Create the service entity using our settings:
    	Transaction service = new Transaction(merchantSettings);

    	try {
        	//Perform the void request:
        	Response response = service.doVoid(void_tx);

        	// Process the respose:
    		if(TransactionResult.validateResponse(response)) {
        		// Success

                TransactionResult result = TransactionResult.fromResponse(response);

                // Only response_approved decides between ANULACION_OK and ANULACION_KO. The void's
                // code and reason are kept only when it is denied.
                if (result.response_approved) {
                	// Refund OK:
                	logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Pixel Pay refund was completed succesfully", pago, null, null);
                	pago.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
                } else {
                	// Refund denied:
                	logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Pixel pay refund was denied by merchant", pago, null, null);
                	pago.addExtra("refundDeniedCode", result.response_code);
                	pago.addExtra("refundDeniedReason", result.response_reason);
                	pago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
                }

            	// Store references:
            	pago.setRefPagoTarjeta(result.payment_uuid);
            	pago.setRefPagoTarjeta2(result.transaction_id);
            	pago.setAutorizacion(result.transaction_auth);

			    // Marcar el pago como modificado:
			    pago.setModificado(true);

    		} else {
    			// Error
    			logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Pixel Pay refund didn't pass validations", pago, null, null);
    			// A response that fails validation may be null, so its class and message are
    			// recorded only when present.
    			if (response != null) {
    				pago.addExtra("response", response.getClass().getName());
    				pago.addExtra("message", response.message);
    			}
    			pago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
    			pago.setModificado(true);
    		}

    	// Catch communication errors:
        } catch (InvalidCredentialsException ce) {
    		  logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "InvalidCredentialsException: Error communicating with Pixel Pay endpoint for refund. Commerce has invalid credentials", pago, ce, null);
    		  throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, ce);
        } catch (Exception e) {
      		  logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception: Error communicating with Pixel Pay endpoint for refund. Commerce has invalid credentials", pago, e, null);
      		  throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e);
        }

		return pago;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest httpRequest, Object operationResultFromRequest, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Not implemented: no notifications for this type of payment
		return null;
	}

	@Override
	public String getActionAditionalData(Integer idEstadoPago) {
		// Not implemented: there is no additional data
		return null;
	}

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest httpReq, PagoVenta pago) {
		// Not implemented: there is no additional data
		return null;
	}

	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		// Not implemented
	}

	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest httpReq) {
		// Not implemented
		return null;
	}

	/**
	 * pay() sets the final status from the synchronous sale response, so no notification is
	 * awaited.
	 */
	@Override
	public boolean hasToWaitForNotification() {
		// Payments are secuential: we don't have to wait for notification to check payment status
		return false;
	}

	/**
	 * Two decimals with grouping separators
	 *
	 * @param amount The amount to format
	 * @return The amount with two decimals and grouping separators
	 */
	private static String normalizeAmount(BigDecimal amount) {
		// The integer part is optional, and the separators follow the default locale. In an
		// English locale 1234.5 gives "1,234.50" and 0.5 gives ".50".
		DecimalFormat df = new DecimalFormat("#,###.00");
		return df.format(amount);
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest httpRequest, Object operationResultFromRequest, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Not implemented
		return null;
	}

	@Override
	public boolean refundIsNotified() {
		// Not implemented
		return false;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta pago, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Not implemented
		return pago;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta pago, FormaPagoEmpresa companyPaymentMethod, DateTime reference) {
		// Not implemented
		return null;
	}


	/**
	 * This adds the buyer's IP as an extra public billing_ip field next to the standard billing
	 * data.
	 */
	class SaleTransactionWithIp extends SaleTransaction {
		public String billing_ip;
		public void setBilling(Billing billing, String billing_ip){
			super.setBilling(billing);
			this.billing_ip = billing_ip;
		}
	}

	/**
	 * Get the buyer's data fields as a JSON string
	 *
	 * @param buyer The buyer
	 * @return The buyer's data fields as a JSON string
	 */
	public static String getBuyerBillingDataJson(Comprador buyer) {
		// Pre process buyer's data to fix common problems
		buyer = PixelPayPayment.preProcessBuyerData(buyer);

		// Obtain the field values
		String address = buyer.getDireccion();
		// When the buyer has no country, the configured country_code is used. The value is
		// upper-cased before it is sent.
		String country = buyer.getPais() != null ? buyer.getPais() : ConfiguracionTicketing.getParametroConfig("country_code");
		String zip = buyer.getCp();
		// The empty-string fallbacks keep state and city as strings in the JSON.
		// preProcessBuyerData has already replaced a short or null state with DEFAULT_STATE.
		String state = buyer.getProvincia() != null ? buyer.getProvincia() : "" ;
		String city = buyer.getPoblacion() != null ? buyer.getPoblacion() : "";
		String phone = buyer.getTelefono();
		String stateCode = buyer.getStateCode() != null ? buyer.getStateCode() : "";

		// Add all the data fields
		JSONObject json = new JSONObject();
		json.put("address", address);
		json.put("city", city);
		json.put("country", country.toUpperCase());
		json.put("state", state.toUpperCase());
		json.put("zip", zip);
		json.put("phone", phone);
		// stateCode is written to the JSON but is not read when the Billing is built in
		// requestTransaction.
		json.put("stateCode", stateCode);

		// Return the JSON as a String
		return json.toJSONString();
	}

	/**
	 * Pre process the buyer's data to validate and fix some data format
	 * There are some transaction that could be denied because of providing some invalid fields,
	 * so we will try to fix any minor issue to obtain better payment results
	 *
	 * @return The buyer
	 */
	protected static Comprador preProcessBuyerData(Comprador buyer) {
		final String LOG_METHOD_NAME = "preProcessBuyerData";

		try {
			// Validate buyer
			if (buyer != null) {
				// Phone number must be numeric and at least 8 characters long
				if (buyer.getTelefono() == null || buyer.getTelefono().isEmpty()) {
					buyer.setTelefono(DEFAULT_PHONE);
				} else {
					String phoneNumber = buyer.getTelefono();
					// Every non-digit is stripped. "+504 123-45" becomes "50412345", which has 8
					// digits and is kept, while "12-34" becomes "1234" and is replaced with
					// DEFAULT_PHONE.
					phoneNumber = phoneNumber.replaceAll("[^0-9]","");
					if (phoneNumber.length() < 8) {
						phoneNumber = DEFAULT_PHONE;
					}
					buyer.setTelefono(phoneNumber);
				}

				// State is required to be at least 2 characters long
				if (buyer.getProvincia() == null || buyer.getProvincia().length() < 2) {
					buyer.setProvincia(DEFAULT_STATE);
				}

				// Address is required to be at least 3 characters long
				if (buyer.getDireccion() == null || buyer.getDireccion().length() < 3) {
					String address = buyer.getDireccion();
					if (address == null) {
						address = DEFAULT_ADDRESS;
					} else {
						address = new StringBuilder(DEFAULT_ADDRESS).append(address).toString();
					}
					buyer.setDireccion(address);
				}

				// Zip code must NOT be null
				if (buyer.getCp() == null) {
					// An empty string keeps zip a string in the billing JSON, so getString does
					// not fail on it.
					buyer.setCp("");
				}
			}
		} catch (NumberFormatException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "The buyer's phone number is too long", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, e, LogTicketing.newMap("Buyer's phone", buyer.getTelefono()));
			buyer.setTelefono(null);
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when pre processing the buyer's data", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, e, LogTicketing.newMap("Buyer's phone", buyer.getTelefono()));
		}

		return buyer;
	}
}
