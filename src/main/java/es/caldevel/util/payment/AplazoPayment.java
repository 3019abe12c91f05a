/*
 * Connects the ticketing payment flow to an external loan-based payment service over REST.
 * Authentication stores a token in the payment's extras. Pay then posts the cart as a loan request
 * and stores the redirect URL, loan id and loan token, and the buyer is sent to that URL. The
 * outcome is read back through checkPaymentConfirmation, either directly or when a webhook
 * notification arrives, and refunds post the cart reference and amount and map the returned
 * status. The PagoVenta object carries all state between calls, while the instance holds only the
 * callback base URL; calls to the service catch and log their exceptions, so callers mostly see
 * failures through the payment status left on the object.
 */
package es.caldevel.util.payment;

import com.google.gson.Gson;

import es.caldevel.datos.ClaveValor;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.TipoPrecio;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.LogTicketing.ActivityLog;
import es.caldevel.util.RestServiceClient;
import es.caldevel.util.RestServiceClient.Type;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Many base-class hooks do nothing here: request and response parsing return the payment as given,
 * and several others return fixed null, true or false values.
 */
public class AplazoPayment extends PaymentMethodBase {

	private static final String	LOG_CLASS_NAME                  			= "AplazoPayment";

	// SandBox Aplazo API url
	private static final String	SANDBOX_URL									= "https://api.aplazo.dev";
	/**
	 * The API host serves authentication and loan creation, while the merchant host serves refunds
	 * and status checks; getPaymentUrlToUse picks between them and between sandbox and configured
	 * hosts.
	 */
	private static final String	SANDBOX_MERCHANT_URL						= "https://merchant.aplazo.dev";
	
	// Aplazo API endpoints
	private static final String	AUTHENTICATION_ENDPOINT						= "/api/auth";
	private static final String	LOAN_ENDPOINT								= "/api/loan";
	/**
	 * Ends with the query parameter name, so the loan id is appended right after it.
	 */
	private static final String	LOAN_STATUS_ENDPOINT						= "/api/v1/loan/status?loan_id=";
	private static final String REFUND_ENDPOINT             				= "/api/loan/refund-from-cart";
	/**
	 * The loan id goes between these two parts and the cart reference after the second, giving a
	 * query of the form ?loanId=<loan>&cartId=<cart>.
	 */
	private static final String CHECK_REFUND_ENDPOINT_1             			= "/api/v1/merchant/refund/status?loanId=";
	private static final String CHECK_REFUND_ENDPOINT_2             			= "&cartId=";
	
	/**
	 * Action name that getActionAditionalData hands back once the payment is in the redirected
	 * state.
	 */
	private static final String	REDIRECT_TO_MERCHANT_URL					= "redirectAplazoPayment";
	
	/**
	 * Compared with the name part of the ClaveValor returned by the REST client, used as the HTTP
	 * status text; any other code, such as 201, counts as not successful.
	 */
	private static final String	SUCCESS_CODE								= "200";
	/**
	 * Serves three roles: the field read from the authentication response, the key under which the
	 * token is kept in the payment extras, and, uppercased, the header name on loan and refund
	 * requests.
	 */
	private static final String	AUTHORIZATION               				= "Authorization";
	/**
	 * These three names are both the fields read from the loan response and the keys under which
	 * their values are stored in the payment extras.
	 */
	private static final String	REDIRECT_URL                                = "url";
	private static final String	LOAN_ID               						= "loanId";
	private static final String	LOAN_TOKEN               					= "loanToken";
	/**
	 * Both the constant and the response value are uppercased before comparing, so the loan status
	 * match ignores case.
	 */
	private static final String	PAYMENT_SUCCESS_RESPONSE               		= "ACTIVO";
	private static final String	PAYMENT_NOT_COMPLETED_RESPONSE              = "NO CONFIRMADO";
	/**
	 * Either of these refund states is recorded as a successful cancellation; the comparison also
	 * ignores case.
	 */
	private static final String	REFUND_SUCCESS_RESPONSE						= "Approved";
	private static final String	REFUND_PENDING_RESPONSE						= "Requested";

	/**
	 * Base for the success and error callback URLs. It stays null until setPaymentProperties
	 * receives a map with an urlBase entry, so that call is expected before pay builds the loan
	 * body.
	 */
	private String baseUrl;
	
	/**
	 * Does no preparation and returns null; the exchange with the service starts at
	 * authentication.
	 */
	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa formaPagoEmpresa, Venta venta, Comprador comprador, Evento evento, Sesion sesion, HttpServletRequest request) throws PaymentException {
		return null;
	}

	@Override
	public boolean initialize() {
		return true;
	}

	/**
	 * No request parameters are read; the payment is returned as given, as in the response variant
	 * below.
	 */
	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta pago, HttpServletRequest request) {
		return pago;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa formaPagoEmpresa, PagoVenta pago, HttpServletRequest request) {
		return pago;
	}

	/**
	 * No additional data is added; null is returned.
	 */
	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa formaPagoEmpresa, PagoVenta pago, Comprador comprador, JSONObject browserInfo) throws PaymentException {
		return null;
	}

	/**
	 * Exchanges the merchant credentials for a token and stores it in the payment extras, where
	 * later requests read it for their authorization header. Only a 200 answer changes the
	 * payment. Any other code, or an exception from the call or the parsing, leaves the payment as
	 * it was and returns it.
	 */
	@Override
	public PagoVenta authentication(FormaPagoEmpresa formaPagoEmpresa, PagoVenta pago, Comprador comprador, JSONObject browserInfo, Venta venta) throws PaymentException {
		final String LOG_METHOD_NAME = "authentication";
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Authentication started", ActivityLog.PAYMENT,
				null, null, null, null, null, pago, null, null);

		// Init url
		StringBuilder url = new StringBuilder();
		// Authentication uses the API host, not the merchant host.
		url.append(getPaymentUrlToUse(formaPagoEmpresa, Boolean.TRUE));
		url.append(AUTHENTICATION_ENDPOINT);

		// Save all params
		Map<String, String> headers = new HashMap<String, String>();

		// Init client
		RestServiceClient client = new RestServiceClient();

		// Build payment body
		String body = buildAuthenticationBody(formaPagoEmpresa);

		try {
			// The body carries the API token, so only the merchant id is logged
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Authentication request started",
					ActivityLog.PAYMENT, null, null, null, comprador, venta, pago, null,
					LogTicketing.newMap("merchantId", formaPagoEmpresa.getNumComercio()));

			// Get the response from the call
			ClaveValor authenticationResponse = client.call(url.toString(), Type.POST, headers, body);

			// The response carries the authorization token, so only the status code is logged
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Authentication request response",
					ActivityLog.PAYMENT, null, null, null, comprador, venta, pago, null,
					LogTicketing.newMap("authenticationResponseCode",
							authenticationResponse != null ? authenticationResponse.getNombre() : null));

			// Check response
			if (authenticationResponse != null && authenticationResponse.getNombre() != null
					&& SUCCESS_CODE.equals(authenticationResponse.getNombre())) {
				// Parse JSON value
				JSONParser parser = new JSONParser();
				// If the response lacks the Authorization field, the toString below throws a
				// NullPointerException, which the catch logs, leaving the payment unchanged.
				JSONObject token = (JSONObject) parser.parse(authenticationResponse.getValor());

				// Add token to the extra list of the payment object
				pago.addExtra(AUTHORIZATION, token.get(AUTHORIZATION).toString());
				// The status only advances after a token was stored, so a payment still in its
				// earlier status after this call has no token saved.
				pago.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
				pago.setModificado(Boolean.TRUE);
			}

		} catch (Exception e) {
			// Log error and return payment
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Error when getting the authentication token", ActivityLog.PAYMENT, null, null, null, comprador,
					venta, pago, e, null);

		}

		return pago;
	}
	
	/**
	 * Chooses one of four hosts. Test mode uses the fixed sandbox API or merchant host, and
	 * otherwise the matching configuration parameter is read. For example, a test payment method
	 * with isApi false gets the sandbox merchant host.
	 */
	private static String getPaymentUrlToUse(FormaPagoEmpresa formaPagoEmpresa, Boolean isApi) {
		String url = "";
		
	    if (formaPagoEmpresa.getIsTest()) {
	    	 if (isApi) {
	    		 url = SANDBOX_URL;
	    	 } else {
	    		 url = SANDBOX_MERCHANT_URL;
	    	 }
	        
	    } else {
	    	 if (isApi) {
	    		 url = ConfiguracionTicketing.getParametroConfig("aplazo_url");
	    	 } else {
	    		 url = ConfiguracionTicketing.getParametroConfig("aplazo_merchant_url");
	    	 }
	    }
	  
		return url;
	}
	
	/**
	 * Sends the payment method's password as the API token and its merchant number as the merchant
	 * id.
	 */
	private static String buildAuthenticationBody(FormaPagoEmpresa formaPagoEmpresa) {
		// Store values to the JSON object
		HashMap<String, String> bodyParams = new HashMap<String, String>();
		bodyParams.put("apiToken", formaPagoEmpresa.getPassword());
		bodyParams.put("merchantId", formaPagoEmpresa.getNumComercio());
		
		return  new JSONObject(bodyParams).toJSONString();
	}
	
	/**
	 * Posts the cart as a loan request, with the token stored by authentication as the header. On
	 * a 200 answer it stores the redirect URL, loan id and loan token and moves the payment to the
	 * redirected state. Any other code leaves the payment untouched. Exceptions are logged with
	 * the exception also serialized to JSON.
	 */
	@Override
	public PagoVenta pay(FormaPagoEmpresa formaPagoEmpresa, PagoVenta pago, Comprador comprador, JSONObject browserInfo, Venta venta) throws PaymentException {
		final String LOG_METHOD_NAME = "pay";
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Payment started", ActivityLog.PAYMENT,
				null, null, null, comprador, venta, pago, null, null);

		// Init url
		StringBuilder url = new StringBuilder();
		url.append(getPaymentUrlToUse(formaPagoEmpresa, Boolean.TRUE));
		url.append(LOAN_ENDPOINT);

		// Fill headers for the request
		Map<String, String> headers = new HashMap<String, String>();
		// The header name is sent uppercased here and in refund, while the status checks send it
		// in its original case.
		headers.put(AUTHORIZATION.toUpperCase(), pago.getExtra(AUTHORIZATION));

		// Init client
		RestServiceClient client = new RestServiceClient();

		// Build payment body
		String body = buildLoanBody(formaPagoEmpresa, pago, venta, comprador);

		try {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Payment request started",
					ActivityLog.PAYMENT, null, null, null, comprador, venta, pago, null,
					LogTicketing.newMap("paymentRequestBody", body));

			// Get the response from the call
			ClaveValor paymentResponse = client.call(url.toString(), Type.POST, headers, body);

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Payment request response",
					ActivityLog.PAYMENT, null, null, null, comprador, venta, pago, null,
					LogTicketing.newMap("paymentResponse", paymentResponse));

			// Check response
			if (paymentResponse != null && paymentResponse.getNombre() != null
					&& SUCCESS_CODE.equals(paymentResponse.getNombre())) {
				// Parse JSON value
				JSONParser parser = new JSONParser();
				JSONObject response = (JSONObject) parser.parse(paymentResponse.getValor());

				// Process response
				processPaymentResponse(pago, response);
			}

		} catch (Exception e) {
			// Gson serializes the exception's fields, so the log holds more than the message and
			// class.
			Gson gson = new Gson();
			String exceptionJson = gson.toJson(e);
			
			// Log error and return payment
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Error when getting the payment redirect url", ActivityLog.PAYMENT, null, null, null, comprador,
					venta, pago, e, LogTicketing.newMap("exceptionDetails", exceptionJson, "exceptionMessage",
							e.getMessage(), "exceptionClass", e.getClass().toGenericString()));

		}

		return pago;
	}
	/**
	 * Builds the loan request JSON from the cart total and reference, the callback URLs, buyer
	 * data, product lines, and fixed zero-valued discount and tax entries. If any step throws, the
	 * error is logged and the body is still returned with only the fields put before the failure,
	 * and pay posts it as it is.
	 */
	private String buildLoanBody(FormaPagoEmpresa formaPagoEmpresa, PagoVenta pago, Venta venta, Comprador comprador) {
		final String LOG_METHOD_NAME = "buildLoanBody";

		// Use a JSONObject to store the loan body
		JSONObject loanBody = new JSONObject();

		// setScale(2) without a rounding mode only pads, so 12.5 is sent as 12.50; an amount with
		// more than two decimals throws and lands in the catch.
		try {
			// totalPrice
			loanBody.put("totalPrice", pago.getImporte().setScale(2));
			
			// shopId
			loanBody.put("shopId", formaPagoEmpresa.getBusinessName());
			
			// cartId
			loanBody.put("cartId", pago.getRefPagoTarjeta());

			// urls
			String errorURL = buildCallbackUrl(formaPagoEmpresa, pago.getRefPagoTarjeta(), baseUrl, "KO");

			// Both callbacks are built from the card reference and baseUrl and differ only in the
			// OK or KO flag passed.
			loanBody.put("successUrl", buildCallbackUrl(formaPagoEmpresa, pago.getRefPagoTarjeta(), baseUrl, "OK"));
			loanBody.put("errorUrl", errorURL);
			// The cart URL reuses the error callback.
			loanBody.put("cartUrl", errorURL);
			// The webhook uses the application base URL from configuration rather than baseUrl,
			// with the provider key as the last path segment.
			loanBody.put("webHookUrl", (ConfiguracionTicketing.getInstance().getUrlBase() + "/api2/v2/paymentNotifications/" + "aplazo"));

			// Buyer
			JSONObject buyerJSON = new JSONObject();
			buyerJSON.put("addressLine", comprador.getDireccion());
			buyerJSON.put("email", comprador.getEmail());
			buyerJSON.put("firstName", comprador.getNombre());
			buyerJSON.put("lastName", comprador.getApellidos());
			buyerJSON.put("phone", comprador.getTelefono());
			buyerJSON.put("postalCode", comprador.getCp());

			loanBody.put("buyer", buyerJSON);
			
			// Products
			JSONArray products = new JSONArray();
			JSONObject product;
			// Only one shipping object is sent. If the sale has several shipping lines, each
			// overwrites the previous price and title, so the last one wins.
			JSONObject shipping = new JSONObject();
			Boolean wasShippingFilled = Boolean.FALSE;
			
			for (DetalleVenta dv : venta.getDetalle()) {
				// Shipping lines go to the shipping object, the rest are sent as products
				if (dv.getIdPriceType().equals(TipoPrecio.DOMESTIC_SHIPPING.getIdTipoPrecio()) 
						|| dv.getIdPriceType().equals(TipoPrecio.INTERNATIONAL_SHIPPING.getIdTipoPrecio())) {
					// Populate shipping info
					shipping.put("price", dv.getImporteTotal().floatValue());
					// Shipping sends its price as a float, while product prices keep the
					// two-decimal value.
					shipping.put("title", dv.getLitProducto());
					wasShippingFilled = Boolean.TRUE;
					
				} else {
					product = new JSONObject();
					product.put("count", dv.getCantidad());
					product.put("description", dv.getLitProducto());
					// The product id and the quantity as count go with the line's getImporteTotal
					// value; the image URL is always empty.
					product.put("id", dv.getIdProducto());
					product.put("imageUrl", "");
					product.put("price", dv.getImporteTotal().setScale(2));
					product.put("title", dv.getLitProducto());

					products.put(product);
				}
			}
			
			loanBody.put("products", products);			
			
			// discount
            JSONObject discount = new JSONObject();
			// Discount, taxes and the shipping default are sent with the string "0.0" as price,
			// not a number, and an empty title.
			discount.put("price", "0.0");
			discount.put("title", "");
			
            loanBody.put("discount", discount);

			// shipping
            
            if (!wasShippingFilled) {
            	 // Without a shipping line the shipping object is still sent, with zero price and
            	 // an empty title.
            	 shipping.put("price", "0.0");
                 shipping.put("title", "");
            }
           

            loanBody.put("shipping", shipping);

            // taxes
            JSONObject taxes = new JSONObject();
            taxes.put("price", "0.0");
            taxes.put("title", "");
            
            loanBody.put("taxes", taxes);

		} catch (Exception e) {
			// Handle error
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when building the loan body",
					ActivityLog.PAYMENT, null, null, null, comprador, venta, pago, e, null);

		}
		// Return body
		return loanBody.toJSONString();
	}
	
	/**
	 * Copies the redirect URL, loan id and loan token from the loan response into the payment
	 * extras and sets the redirected status. The loan id is what the status checks later query by.
	 * A missing field throws before the status is set; pay's catch logs it, and any fields copied
	 * earlier stay stored.
	 */
	private void processPaymentResponse(PagoVenta pago, JSONObject response) {
		// url
		pago.addExtra(REDIRECT_URL, response.get(REDIRECT_URL).toString());
		
		// loanId
		pago.addExtra(LOAN_ID, response.get(LOAN_ID).toString());
		
		// loanToken
		pago.addExtra(LOAN_TOKEN, response.get(LOAN_TOKEN).toString());

		// Set status
		pago.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
		
		pago.setModificado(Boolean.TRUE);
	}

	/**
	 * Posts a refund of the whole payment amount to the merchant host, keyed by the cart
	 * reference. On a 200 answer the refund id is stored as the second card reference and the
	 * returned status decides between ANULACION_OK and ANULACION_KO; any other code gives
	 * ANULACION_KO. Both branches flag the payment as modified, but an exception, for instance
	 * from a missing refundStatus field, skips that and leaves the status as it was.
	 */
	@Override
	public PagoVenta refund(FormaPagoEmpresa formaPagoEmpresa, PagoVenta pago) throws PaymentException {
		final String LOG_METHOD_NAME = "refund";

		// Init url
		StringBuilder url = new StringBuilder();
		url.append(getPaymentUrlToUse(formaPagoEmpresa, Boolean.FALSE));
		url.append(REFUND_ENDPOINT);

		// Fill headers for the request
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(AUTHORIZATION.toUpperCase(), pago.getExtra(AUTHORIZATION));

		// Build the body
		String body = buildRefundBody(pago);

		// Init client
		RestServiceClient client = new RestServiceClient();

		try {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Refund request started",
					ActivityLog.PAYMENT, null, null, null, null, null, pago, null,
					LogTicketing.newMap("refundRequestBody", body));

			// Get the response from the call
			ClaveValor refundResponse = client.call(url.toString(), Type.POST, headers, body);

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Refund response", ActivityLog.PAYMENT,
					null,
					null, null, null, null, pago, null, LogTicketing.newMap("refundResponse", refundResponse));

			// Check response
			if (refundResponse != null && refundResponse.getNombre() != null
					&& SUCCESS_CODE.equals(refundResponse.getNombre())) {
				// Parse JSON value
				JSONParser parser = new JSONParser();

				// The body is parsed once per field. The refundId must be a JSON integer, since
				// json-simple returns whole numbers as Long and any other type fails the cast.
				String refundStatus = ((String) ((JSONObject) parser.parse(refundResponse.getValor())).get("refundStatus")).toUpperCase();
				String refundId = ((Long) ((JSONObject) parser.parse(refundResponse.getValor())).get("refundId")).toString();

				// The refund id is stored before the status check, so checkRefundStatus can later
				// find this refund by id.
				pago.setRefPagoTarjeta2(refundId);
				// Check status
				 checkRefundResponse(pago, refundStatus);

			} else {
				// Set refund status as failed
				pago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());

			}
			pago.setModificado(Boolean.TRUE);
		} catch (Exception e) {
			// Handle exception
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when refunding the payment",
					ActivityLog.PAYMENT, null, null, null, null, null, pago, e, null);

		}

		return pago;
	}
	
	/**
	 * abs() makes the amount positive, so a payment stored as -25.00 requests a refund of 25.00.
	 */
	private String buildRefundBody(PagoVenta pago) {
		JSONObject refundBody = new JSONObject();

		// cartId
		refundBody.put("cartId", pago.getRefPagoTarjeta());

		// totalAmount
		refundBody.put("totalAmount", pago.getImporte().abs());

		// reason
		refundBody.put("reason", "Refund");

		return refundBody.toJSONString();
	}
	
	/**
	 * Expects the status already uppercased. APPROVED or REQUESTED gives ANULACION_OK, so a refund
	 * still in the requested state is recorded as successful too. Any other value, including null,
	 * gives ANULACION_KO.
	 */
	private void checkRefundResponse(PagoVenta pago, String refundStatus) {
		final String LOG_METHOD_NAME = "checkRefundResponse";
		try {
			// Check the status of the refund
			if (REFUND_SUCCESS_RESPONSE.toUpperCase().equals(refundStatus)
					|| REFUND_PENDING_RESPONSE.toUpperCase().equals(refundStatus)) {
				pago.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());

			} else {
				// Set refund status as failed
				pago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());

			}

		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Error when checking the refund response status", ActivityLog.PAYMENT, null, null, null, null, null,
					pago, e,
					null);
		}
	}
	
	/**
	 * Queries the merchant host for refunds by the stored loan id and cart reference. It then
	 * scans the returned array for the entry whose numeric id matches the refund id saved by
	 * refund, and applies its status through checkRefundResponse. With no match or an empty
	 * response the payment is left as it was, and this method never sets the modified flag.
	 */
	private void checkRefundStatus(FormaPagoEmpresa formaPagoEmpresa, PagoVenta pago) {
		final String LOG_METHOD_NAME = "checkRefundStatus";

		// Init url
		StringBuilder url = new StringBuilder();
		url.append(getPaymentUrlToUse(formaPagoEmpresa, Boolean.FALSE));
		url.append(CHECK_REFUND_ENDPOINT_1).append(pago.getExtra(LOAN_ID)).append(CHECK_REFUND_ENDPOINT_2)
				.append(pago.getRefPagoTarjeta());

		// Fill headers for the request
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(AUTHORIZATION, pago.getExtra(AUTHORIZATION));

		try {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Refund status request started",
					ActivityLog.PAYMENT, null, null, null, null, null, pago, null,
					LogTicketing.newMap(LOAN_ID, pago.getExtra(LOAN_ID), "cartId", pago.getRefPagoTarjeta()));

			// Get the response from the call
			String checkRefundStatusResponse = RestServiceClient.call(url.toString(), headers);

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Refund status request response",
					ActivityLog.PAYMENT, null, null, null, null, null, pago, null,
					LogTicketing.newMap("refundRequestBody", checkRefundStatusResponse));

			if (checkRefundStatusResponse != null && checkRefundStatusResponse.length() > 0) {
				// Parse JSON value
				JSONArray refundStatusArray = new JSONArray(checkRefundStatusResponse);
				for (int i = 0; i < refundStatusArray.length(); i++) {
					// Each element is cast to an org.json object; a non-object element throws and
					// ends the search through the catch.
					org.json.JSONObject refundStatus = (org.json.JSONObject) refundStatusArray.get(i);

					// The ids are compared as text, so 123 in the response matches a stored "123".
					if (pago.getRefPagoTarjeta2().equals(Long.toString(refundStatus.getLong("id")))) {
						// Check status
						checkRefundResponse(pago, refundStatus.getString("status").toUpperCase());
						return;
					}
				}
			}

		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Error when checking the refund status", ActivityLog.PAYMENT, null, null, null, null, null, pago, e,
					null);
		}
	}

	/**
	 * Only the redirected state has an action; every other status gives an empty string.
	 */
	@Override
	public String getActionAditionalData(Integer idEstadoPago) {
		if (idEstadoPago.equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago())) {
			return REDIRECT_TO_MERCHANT_URL;
		}
		return "";
	}

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta pago) {
		return null;
	}

	/**
	 * A null map leaves baseUrl as it was, while a map without urlBase sets it to null.
	 */
	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		if (paymentProperties != null) {
			baseUrl = paymentProperties.get("urlBase");
		}
	}

	/**
	 * Always accepts the request parameters as valid.
	 */
	@Override
	public Boolean checkParameterResult(PagoVenta pago, HttpServletRequest request) {
		return Boolean.TRUE;
	}

	/**
	 * Reads the loan status from the merchant host, using the loan id stored by pay and the token
	 * from authentication, and passes any non-empty body to checkPaymentStatus. A null or empty
	 * response leaves the payment unchanged, and exceptions are logged rather than thrown.
	 */
	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa formaPagoEmpresa, PagoVenta pago, Comprador comprador, JSONObject browserInfo) throws PaymentException {
		final String LOG_METHOD_NAME = "checkPaymentConfirmation";

		// Init url
				StringBuilder url = new StringBuilder();
				url.append(getPaymentUrlToUse(formaPagoEmpresa, Boolean.FALSE));
				url.append(LOAN_STATUS_ENDPOINT);
				url.append(pago.getExtra(LOAN_ID));
				// Fill headers for the request
				Map<String, String> headers = new HashMap<String, String>();
				headers.put(AUTHORIZATION, pago.getExtra(AUTHORIZATION));

				try {
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Check payment confirmation started", ActivityLog.PAYMENT, null,
							null,
							null, comprador, null, pago, null, LogTicketing.newMap(LOAN_ID, pago.getExtra(LOAN_ID)));

					// Get the response from the call
					String orderStatusResponse = RestServiceClient.call(url.toString(), headers);

					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Check payment confirmation response", ActivityLog.PAYMENT, null,
							null,
							null, comprador, null, pago, null, LogTicketing.newMap("orderStatusResponse", orderStatusResponse));

					if (orderStatusResponse != null && orderStatusResponse.length() > 0) {
						checkPaymentStatus(orderStatusResponse, pago);
					}

				} catch (Exception e) {
					// Log errors
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
							"Error when checking the payment confirmation", ActivityLog.PAYMENT, null, null, null,
							comprador, null, pago, e, null);

				}

		return pago;
	}
	
	/**
	 * Maps the uppercased status field: ACTIVO to PAYMENT_OK, NO CONFIRMADO to PAYMENT_PENDING,
	 * anything else to PAYMENT_KO, then flags the payment as modified. An empty status is logged
	 * and returns without change. A missing status field throws on the uppercase call and is
	 * logged by the catch, also without change.
	 */
	private void checkPaymentStatus(String orderStatusResponse, PagoVenta pago) {
		final String LOG_METHOD_NAME = "checkPaymentStatus";
		try {
			// Obtain the status from the response
			JSONParser parser = new JSONParser();
			String orderStatus = ((String) ((JSONObject) parser.parse(orderStatusResponse)).get("status")).toUpperCase();

			if (orderStatus == null || orderStatus.length() == 0) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"The payment status retrieved was null or empty", ActivityLog.PAYMENT, null, null, null, null,
						null, pago, null,
						null);
				return;
			}
			if (PAYMENT_SUCCESS_RESPONSE.toUpperCase().equals(orderStatus)) {
				pago.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());

			} else if (PAYMENT_NOT_COMPLETED_RESPONSE.toUpperCase().equals(orderStatus)) {
				// The user has not completed the payment, we leave it as pending
				pago.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());

			} else {
				pago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			}
			pago.setModificado(Boolean.TRUE);
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Error when checking the payment status", ActivityLog.PAYMENT, null, null, null, null, null, pago,
					e,
					null);
			
		}
	}

	/**
	 * The notification content is only logged. The status comes from a fresh query through
	 * checkPaymentConfirmation, using the loan id already on the payment. Null or empty params
	 * return the payment without querying.
	 */
	@Override
	public PagoVenta checkNotification(PagoVenta pago, HttpServletRequest request, Object params, FormaPagoEmpresa formaPagoEmpresa) throws PaymentException {
		final String LOG_METHOD_NAME = "checkNotification";
		if (params == null || params.toString().length() == 0) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"The notification params were null or empty", ActivityLog.PAYMENT, null, null, null, null, null,
					pago, null,
					null);
			return pago;
		}
		String notificationParams = params.toString();

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "checkNotification started", ActivityLog.PAYMENT,
				null, null, null, null, null, pago, null, LogTicketing.newMap("notificationParams", notificationParams));
		// Obtain the status of the loan from Aplazo
		checkPaymentConfirmation(formaPagoEmpresa, pago, null, null);

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
				"The payment status after the notification check is " + pago.getIdEstadoPago().toString(),
				ActivityLog.PAYMENT, null, null, null, null, null, pago, null,
				null);

		return pago;
	}

	/**
	 * Refund notifications are not processed and null is returned, in line with refundIsNotified
	 * reporting false.
	 */
	@Override
	public PagoVenta checkRefundNotification(PagoVenta pago, HttpServletRequest request, Object params, FormaPagoEmpresa formaPagoEmpresa) throws PaymentException {
		return null;
	}

	@Override
	public boolean refundIsNotified() {
		return false;
	}

	/**
	 * Reports that the flow needs no wait for the webhook before going on.
	 */
	@Override
	public boolean hasToWaitForNotification() {
		return false;
	}

	/**
	 * No periodic refresh is done; this and getNextRefreshDate both return null.
	 */
	@Override
	public PagoVenta refreshPayment(PagoVenta pago, FormaPagoEmpresa formaPago) throws PaymentException {
		return null;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta pago, FormaPagoEmpresa formaPagoEmpresa, DateTime executionDate) {
		return null;
	}

}
