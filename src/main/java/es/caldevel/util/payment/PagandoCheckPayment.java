/*
 * Runs a card payment against a remote REST payment gateway in stages that share state through
 * instance fields. The request handler first copies browser tokens into fields, authentication
 * then records the gateway user id on the buyer and registers the tokenized card to obtain a card
 * id, and pay only assembles the order request and stores it with the ids and access token in the
 * payment extras, marking the payment as redirected. After the redirect, an encrypted body token
 * is posted to create the order, and processResponse turns each gateway code into OK, a 3-D Secure
 * challenge holding the order id, or KO. A challenged payment is finished by replaying the stored
 * request with that order id, while refund fetches a fresh bearer token and posts a refund built
 * from the stored extras. Calls must come in that order on one instance, since later steps read
 * fields and extras written by earlier ones.
 */
package es.caldevel.util.payment;

import static es.caldevel.util.LogTicketing.newMap;

import com.google.gson.Gson;

import es.caldevel.datos.ClaveValor;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.datos.payment.pagandocheck.PagandoCheckCreateOrderRequest;
import es.caldevel.datos.payment.pagandocheck.PagandoCheckRegisterUserRequest;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.exceptions.TicketingException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.LogTicketing.ActivityLog;
import es.caldevel.util.RestServiceClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * One instance carries the state of one payment flow: request parameters, the card id and the
 * buyer and order are kept in fields between calls, so a method called before the step that fills
 * its fields sees null there.
 */
public class PagandoCheckPayment extends PaymentMethodBase
{
	
	private static final String	LOG_CLASS_NAME						= "PagandoCheckPayment";
	private static final String	URL_PATH_AUTHENTICATION				= "get-token";
	private static final String	URL_PATH_CREATE_ORDER				= "orders/create-order";
	private static final String	URL_PATH_REFUND						= "orders/refund-order";
	private static final String	URL_PATH_REGISTER_CLIENT			= "users/user";
	private static final String	URL_PATH_ADD_CARD					= "payment_methods/add_card";
	private static final String	URL_PATH_PAY_ORDER					= "orders/pay-order";
	/**
	 * Each gateway reply carries a "code" field; the caller of processResponse passes the code it
	 * expects as success, and NEEDS_3DS_AUTH_CODE is accepted by every step as a challenge rather
	 * than a failure.
	 */
	private static final String	TOKEN_SUCCESS_RESPONSE_CODE	= "0";
	private static final String 	USER_SUCCESS_RESPONSE_CODE 	= "1";
	private static final String 	CARD_SUCCESS_RESPONSE_CODE 	= "33";
	private static final String 	PAYMENT_SUCCESS_RESPONSE_CODE  	= "66";
	private static final String   	REFUND_RESPONSE_SUCCES_CODE		= "69";
	private static final String   	NEEDS_3DS_AUTH_CODE		= "71";
	private static final String	AUTHENTICATION_METHOD_BEARER		= "Bearer";
	/**
	 * Key under which the gateway user id is stored in the buyer's external-id JSON by
	 * addBuyerExternalId.
	 */
	private static final String 	PAGANDO_CHECK_USER_ID_KEY 			= "PagandoCheckUserId";
	private static final String 	PAGANDO_CHECK_COULD_NOT_PROCCESS_GET_TOKEN_ERROR_MESSAGE 	= "Couldn't process PagandoCheck get token response";
	private static final String 	PAGANDO_CHECK_GET_TOKEN_ERROR_MESSAGE  = "PagandoCheck get token response error ";
	private static final String 	PAGANDO_CHECK_COULD_NOT_PROCCESS_REGISTER_CLIENT_ERROR_MESSAGE 	= "Couldn't process PagandoCheck register client response";
	private static final String 	PAGANDO_CHECK_REGISTER_CLIENT_ERROR_MESSAGE  = "PagandoCheck register client response error ";
	private static final String 	PAGANDO_CHECK_COULD_NOT_PROCCESS_REGISTER_CARD_ERROR_MESSAGE 	= "Couldn't process PagandoCheck register card response";
	private static final String 	PAGANDO_CHECK_REGISTER_CARD_ERROR_MESSAGE  = "PagandoCheck register card response error ";
	private static final String 	PAGANDO_CHECK_COULD_NOT_PROCCESS_PAYMENT_ERROR_MESSAGE 	= "Couldn't process PagandoCheck payment response";
	private static final String 	PAGANDO_CHECK_PAYMENT_ERROR_MESSAGE  = "PagandoCheck payment response error ";
	private static final String 	PAGANDO_CHECK_COULD_NOT_PROCCESS_REFUND_ERROR_MESSAGE 	= "Couldn't process PagandoCheck refund response";
	private static final String 	PAGANDO_CHECK_REFUND_ERROR_MESSAGE  = "PagandoCheck refund response error ";
	private static final String 	PAGANDO_CHECK_COULD_NOT_PROCCESS_3DS_PAYMENT_ERROR_MESSAGE 	= "Couldn't process PagandoCheck 3DS payment response";
	private static final String 	PAGANDO_CHECK_3DS_PAYMENT_ERROR_MESSAGE  = "PagandoCheck 3DS payment response error ";
	/**
	 * Action names returned by getActionAditionalData for the challenged and redirected statuses
	 * respectively.
	 */
	private static final String 	PAGANDO_CHECK_3DS_REDIRECT  			= "redirectPagandoCheckPayment";
	private static final String 	PAGANDO_CHECK_TOKENIZATION_REDIRECT  			= "redirectPagandoCheckTokenizationPayment";
	private static final String 	ORDER_SUCCES_CODE  = "SUCCESS_ORDER";
	/**
	 * Compared only in refund with the status part (getNombre) of the client's reply, before the
	 * body is parsed.
	 */
	private static final String 	SUCCESSFUL_CONNECTION_CODE = "200";
	/**
	 * These five fields are filled from request parameters in the last branch of
	 * fetchPaymentPropertiesFromRequest and are read later by authentication, registerCard, pay
	 * and buildPaymentRequest.
	 */
	private String afToken;
	private String token;
	/**
	 * Set by registerCard from the gateway reply and then copied into the order request and the
	 * payment extras by pay.
	 */
	private String cardId;
	private String userId;
	private String cardToken;
	private String pin;
	/**
	 * Encrypted order payload posted by the browser after the redirect; payWithBodyToken sends it
	 * as the "data" field.
	 */
	private String bodyToken;
	/**
	 * Shared header map; registerCard writes the Authorization entry into it, so a later call
	 * through it reuses the last token written.
	 */
	private final Map<String, String>	headers	= new HashMap<String, String>();
	/**
	 * Replaced by a new client in registerCard and payWithBodyToken; the other calls use local
	 * clients.
	 */
	RestServiceClient 					client	= null;
	/**
	 * Result of Boolean.valueOf on the "3DSResult" parameter; it is only read right after being
	 * set.
	 */
	private Boolean 					response3DSAuthSuccessful;
	/**
	 * Buyer and order are kept by authentication so that fetchPaymentPropertiesFromRequest can
	 * pass them on to payWithBodyToken on a later request.
	 */
	private Comprador buyer;
	private Venta order;
	
	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event, Sesion session, HttpServletRequest request) throws PaymentException
	{
		return null;
	}
	
	@Override
	public boolean initialize()
	{
		return true;
	}
	
	/*
	* (non-Javadoc)
	* 
	* @see es.caldevel.util.payment.PaymentMethodBase#fetchPaymentPropertiesFromRequest(es.caldevel.datos.PagoVenta,
	* javax.servlet.http.HttpServletRequest)
	*/
	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request)
	{
		final String LOG_METHOD_NAME = "fetchPaymentPropertiesFromRequest";
		
		// The stored status chooses the branch: redirected means the browser is returning with the
		// order payload, challenged means it is returning from 3-D Secure, and any other status
		// means the first form post carrying tokens.
		if (payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago()))
		{
			// Must be stored before payWithBodyToken runs, because that method reads the field
			// rather than a parameter.
			bodyToken = request.getParameter("bodyToken");
			try
			{
				// A failure inside the payment call sets KO in payWithBodyToken before it throws;
				// here the exception is only logged and the payment is returned with whatever
				// status was set.
				payWithBodyToken(payment, buyer, order);
			} catch (PaymentException e)
			{
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
            		"Error when paying the authenticated order",
            				ActivityLog.PAYMENT, null, null, null, null, null, null, e, newMap("payment", payment.toString()));
			}
		}
		else if (payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago()))
		{
			// Boolean.valueOf yields true only for the text "true" in any case, so a missing or
			// different parameter counts as a failed verification.
			response3DSAuthSuccessful = Boolean.valueOf(request.getParameter("3DSResult"));
			if (!response3DSAuthSuccessful)
			{
				// The stored request body includes the card PIN, so it is dropped from the extras
				// before the payment is closed as KO.
				List<ClaveValor> paymentExtras = removePinFromExtras(payment);
				payment.setExtra(paymentExtras);
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				payment.setModificado(Boolean.TRUE);
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
            		"The 3DS verification returned false",
            				ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("payment", payment.toString()));
			}
			else
			{
				// The method changes the same payment object, so its return value is not needed
				// here.
				payOrderAfter3DSecureAuthorization(payment);
			}
		}
		else
		{
			// Tokens posted by the browser form; they must arrive here before authentication and
			// pay, which read them from these fields.
			afToken = request.getParameter("pagandoCheckAFToken");
			token = request.getParameter("pagandoCheckBearerToken");
			userId = request.getParameter("pagandoCheckUserId");
			cardToken = request.getParameter("pagandoCheckCardToken");
			pin = request.getParameter("pagandoCheckPin");
		}
		return payment;
	}
	
	/**
	 * Removes the first extra named "requestBody", the serialized order request that holds the
	 * PIN, from the list returned by getExtra and returns that list for the caller to hand back to
	 * setExtra. The break after remove stops the loop once the list has shifted; an empty list is
	 * returned untouched.
	 */
	private List<ClaveValor> removePinFromExtras(PagoVenta payment)
	{
		List<ClaveValor> paymentExtras = payment.getExtra();
		
    	for (int i = 0; i < paymentExtras.size(); i++)
    	{
    		ClaveValor paymentExtra = paymentExtras.get(i);
    		
    		if ("requestBody".equals(paymentExtra.getNombre()))
    		{
    			paymentExtras.remove(i);
    			break;
    		}
    	}
    	
    	return paymentExtras;
	}

	private PagoVenta payOrderAfter3DSecureAuthorization(PagoVenta payment)
	{
		final String LOG_METHOD_NAME = "payOrderAfter3DSecureAuthorization";
		StringBuilder url = new StringBuilder().append(ConfiguracionTicketing.getParametroConfig("pagando_check_payment_url"));
		url.append(URL_PATH_PAY_ORDER);
		Map<String, String> orderHeaders = new HashMap<String, String>();
		// The access token stored by pay is sent as the Authorization header exactly as stored,
		// with no scheme prefix added here.
		orderHeaders.put("Authorization", payment.getExtra("accessToken"));
		String requestBody = "";
		try
		{
			// Rebuilds the original order request from the extras and adds the orderId that
			// processResponse saved when the gateway asked for a challenge; if this fails,
			// requestBody stays empty and the call below is still made.
			JSONObject payOrderRequest = parseJSON(payment.getExtra("requestBody"));
			payOrderRequest.put("orderId", payment.getExtra("orderId"));
			requestBody = payOrderRequest.toJSONString();
		} catch (Exception e)
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
            		"Error when creating the 3DS verified payment request",
            				ActivityLog.PAYMENT, null, null, null, null, null, null, e, newMap("payment", payment.toString()));
		}
		// The PIN-bearing request is removed from the extras before the call, so it is gone
		// whatever the outcome.
		List<ClaveValor> paymentExtras = removePinFromExtras(payment);
		payment.setExtra(paymentExtras);
		RestServiceClient payOrderClient = new RestServiceClient();
		try
		{
			// The request body carries the card PIN, so only the order id is logged
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
            		"Request to pay authenticated order",
            		ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("orderId", payment.getExtra("orderId")));
			ClaveValor payOrderResponse = payOrderClient.call(url.toString(), RestServiceClient.Type.POST, orderHeaders, requestBody);
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
            		"Response to pay authenticated order",
            		ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("getTokenResponse", payOrderResponse.toString()));
			// With PAYMENT_SUCCESS_RESPONSE_CODE expected, the payment becomes OK on that code, is
			// challenged again on NEEDS_3DS_AUTH_CODE, and becomes KO on any other code.
			processResponse(payOrderResponse, payment, PAGANDO_CHECK_COULD_NOT_PROCCESS_3DS_PAYMENT_ERROR_MESSAGE,
					PAGANDO_CHECK_3DS_PAYMENT_ERROR_MESSAGE, PAYMENT_SUCCESS_RESPONSE_CODE);
		} catch (Exception e)
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
            		"Error when paying the authenticated order",
            				ActivityLog.PAYMENT, null, null, null, null, null, null, e, newMap("payment", payment.toString()));
			// Any exception, from the network, JSON parsing or a missing field, ends the payment
			// as KO instead of propagating.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			payment.setModificado(Boolean.TRUE);
		}
		return payment;
	}
	
	/*
	* (non-Javadoc)
	* 
	* @see es.caldevel.util.payment.PaymentMethodBase#fetchPaymentPropertiesFromRespose(es.caldevel.datos.FormaPagoEmpresa,
	* es.caldevel.datos.PagoVenta, javax.servlet.http.HttpServletRequest)
	*/
	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request)
	{
		// No data is read from the gateway's return here; the payment comes back as received.
		return payment;
	}
	
	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException
	{
		return payment;
	}
	
	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException
	{
		final String LOG_METHOD_NAME = "authentication";
		this.buyer = buyer;
		this.order = order;
		// Returning statuses are skipped, so the card is not registered again when the flow
		// re-enters authentication after the redirect or the challenge.
		if (!payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago()) && !payment.getIdEstadoPago().equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago()))
		{
			// Without a configured user and password the payment is returned untouched: no card is
			// registered and the status does not change.
			if ((companyPaymentMethod.getUsuario() == null) || (companyPaymentMethod.getUsuario().isEmpty()) || (companyPaymentMethod.getPassword() == null)
					|| (companyPaymentMethod.getPassword().isEmpty()))
			{
				return payment;
			}
			if (buyer != null)
			{
				// userId comes from the "pagandoCheckUserId" request parameter captured earlier;
				// it is recorded on the buyer only when present.
				if (userId != null)
				{
					try
					{
						addBuyerExternalId(buyer, PAGANDO_CHECK_USER_ID_KEY, userId);
					} catch (ParseException e)
					{
						// A malformed external-id JSON is only logged, so the card registration
						// below still runs.
						LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
		        				"Error when adding PagandoCheck's user id to the user's external ids JSON",
		        						ActivityLog.PAYMENT, null, null, null, null, null, null, e, newMap("buyer", buyer));
						//no need to stop payment process
					}											
				}
			}
			// registerCard throws PaymentException on any failure, which leaves this method; a
			// non-success gateway code instead sets KO without throwing.
			registerCard(payment);
			// Only a payment that did not fail registration moves on to authentication-finished.
			if (!EstadoPago.PAYMENT_KO.getIdEstadoPago().equals(payment.getIdEstadoPago()))
			{
				payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
			}
			payment.setModificado(Boolean.TRUE);
		}
		return payment;
	}
	
	public String obtainToken(FormaPagoEmpresa companyPaymentMethod) throws PaymentException
	{
		final String LOG_METHOD_NAME = "obtainToken";
		StringBuilder url = new StringBuilder().append(ConfiguracionTicketing.getParametroConfig("pagando_check_payment_url"));
		url.append(URL_PATH_AUTHENTICATION);
		Map<String, String> headers = new HashMap<String, String>();
		// The header carries only the scheme word; the credentials travel in the JSON body built
		// by buildGetTokenRequest.
		headers.put("Authorization", AUTHENTICATION_METHOD_BEARER);
		RestServiceClient 		tokenClient = new RestServiceClient();
		JSONObject requestJson = buildGetTokenRequest(companyPaymentMethod);
		String requestBody = "";
		// buildGetTokenRequest returns null if building fails, in which case an empty body is
		// posted.
		if (requestJson != null)
		{
			requestBody = requestJson.toString();
		}
		// The request body holds the account password and is not logged
		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
				"Request to obtain token",
				ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
		String bearerToken = "";
		try
		{
			ClaveValor getTokenResponse = tokenClient.call(url.toString(), RestServiceClient.Type.POST, headers, requestBody);
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Response to obtain Token",
					ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("getTokenResponse", getTokenResponse));
			// No payment is passed because this step changes no payment status; the token is read
			// from data.token in the reply.
			JSONObject getTokenResult = processResponse(getTokenResponse, null, PAGANDO_CHECK_COULD_NOT_PROCCESS_GET_TOKEN_ERROR_MESSAGE, 
					PAGANDO_CHECK_GET_TOKEN_ERROR_MESSAGE, TOKEN_SUCCESS_RESPONSE_CODE);
			JSONObject getToken = (JSONObject) getTokenResult.get("data");
			bearerToken = (String) getToken.get("token");
		} catch (Exception e)
		{
			// Every failure, whether in the call, the parsing or reading data.token, becomes the
			// same PaymentException, and the original exception is not attached.
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, "Error when processing the get token response");
			
		}
		
		return bearerToken;
	}
	
	/**
	 * Builds a body of the form {"user": ..., "password": ...} from the company payment method;
	 * any exception is logged and null is returned.
	 */
	private static JSONObject buildGetTokenRequest(FormaPagoEmpresa companyPaymentMethod)
	{
		final String LOG_METHOD_NAME = "buildGetTokenRequest";
		JSONObject tokenRequest = null;
		try
		{
			Map<String, String> request = new HashMap<String, String>();
			request.put("user", companyPaymentMethod.getUsuario());
			request.put("password", companyPaymentMethod.getPassword());
			tokenRequest = new JSONObject(request);
		} catch (Exception e)
		{
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
    				"Error when building the get token request",
    						ActivityLog.PAYMENT, null, null, null, null, null, null, e, null);
		}
		
		return tokenRequest;
	}

	/**
	 * The client's reply pairs a status (getNombre) with a body (getValor). The method parses the
	 * body, reads its "code" and updates the payment for three cases: payment success sets OK
	 * after copying order data, NEEDS_3DS_AUTH_CODE sets the challenge status and keeps the order
	 * id, and any code other than the expected one or the challenge code sets KO. The parsed JSON
	 * is returned so callers can read their own "data" fields.
	 */
	private JSONObject processResponse(ClaveValor response, PagoVenta payment, String couldNotProccessMessage, 
    		String responseErrorMessage, String responseSuccessMessage) throws ParseException, TicketingException
    {
    	final String LOG_METHOD_NAME = "processResponse";
    	LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
    			"Entered processResponse method",
    			ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("response", response.toString()));
    	String responseCode = response.getNombre();
    	String responsePayload = response.getValor();
    	JSONObject getResultParsed = null;
    	// A missing status or body means the reply could not be processed; this throws instead of
    	// changing the status.
    	if (responseCode == null || responsePayload == null)
    	{
    		logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, couldNotProccessMessage, payment, null, null);
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
    	} else
    	{
    		getResultParsed = parseJSON(responsePayload);
    		// toString makes numeric and text codes compare the same way: a body {"code":33}
    		// parses to a Long whose text "33" matches CARD_SUCCESS_RESPONSE_CODE.
    		String responseStateCode = (getResultParsed.get("code").toString());
    		// This check runs whatever success code the caller expects, so a payment-success reply
    		// always copies the order data and sets OK.
    		if (PAYMENT_SUCCESS_RESPONSE_CODE.equals(responseStateCode))
    		{
    			addDataRetrievedToPayment(payment, getResultParsed);
    			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
    			payment.setModificado(Boolean.TRUE);
    		} else if (NEEDS_3DS_AUTH_CODE.equals(responseStateCode))
    		{ 
    			// For a challenge, the order id at data.object.id is kept as the "orderId" extra,
    			// which payOrderAfter3DSecureAuthorization adds to the replayed request.
    			JSONObject data = ((JSONObject) getResultParsed.get("data"));
    			JSONObject payOrderObject = ((JSONObject) data.get("object"));
    			String orderId = (String) payOrderObject.get("id");
    			payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago());
				payment.addExtra("orderId", orderId);
    			payment.setModificado(Boolean.TRUE);
    		}
    		
    		// Example: registerCard expects "33"; a reply of "33" leaves the status alone, "71"
    		// marks the payment challenged, and any other code logs the gateway message and sets
    		// KO.
    		if (!responseStateCode.equals(responseSuccessMessage) && !NEEDS_3DS_AUTH_CODE.equals(responseStateCode))
    		{
    			logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, responseErrorMessage + getResultParsed.get("message").toString(), payment, null, null);
	    		List<ClaveValor> paymentExtras = removePinFromExtras(payment);
				payment.setExtra(paymentExtras);
    			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
    			payment.setModificado(Boolean.TRUE);
    		}
    	}
    	return getResultParsed;
    }
    
    /**
     * Copies the gateway's order number and reference from data.data into the extras;
     * buildRefundRequest later reads "orderNumber" from them.
     */
    private void addDataRetrievedToPayment(PagoVenta payment, JSONObject getResultParsed) throws TicketingException
    {
    	final String LOG_METHOD_NAME = "addDataRetrievedToPayment";
    	LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
    			"Entered addDataRetrievedToPayment method",
    			ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("getResultParsed", getResultParsed.toString()));
    	try
    	{
        	JSONObject data = (JSONObject) getResultParsed.get("data");
        	JSONObject responseData = (JSONObject) data.get("data");
        	String orderNumber = String.valueOf(responseData.get("orderNumber"));
        	String reference = (String) responseData.get("reference");
        	
			// The order has now been paid, so the PIN-bearing request body is no longer kept in
			// the extras.
			List<ClaveValor> paymentExtras = removePinFromExtras(payment);
			payment.setExtra(paymentExtras);
        	
    		if (orderNumber != null)
        	{
        		payment.addExtra("orderNumber", orderNumber);
        		payment.setModificado(Boolean.TRUE);
        	}
    		
    		// An empty reference is not stored.
    		if (reference != null && reference.length() > 0)
        	{
        		payment.addExtra("reference", reference);
        		payment.setModificado(Boolean.TRUE);
        	}
    	} catch (Exception e)
    	{
    		LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
    				"Error when adding the data retrieved to the payment",
    						ActivityLog.PAYMENT, null, null, null, null, null, null, e, newMap("getResultParsed", getResultParsed.toString()));
    		throw new TicketingException(ErrorCode.ERR_PAY_COMMUNICATION, e);
    	}
    }
    
    /**
     * A null payload returns null without parsing; a payload whose top level is not a JSON object
     * makes the cast throw ClassCastException.
     */
    private static JSONObject parseJSON(String responsePayload) throws ParseException
    {
    	JSONObject response = null;
    	if (responsePayload != null)
        {
        	JSONParser parser = new JSONParser();
    		response = (JSONObject) parser.parse(responsePayload);
        }
    	return response;
    }
    
	public String registerClient(Comprador buyer, String token) throws PaymentException
	{
		final String LOG_METHOD_NAME = "registerClient";
		// A null buyer is rejected before any request is built.
		if (buyer == null)
		{
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
    				"Error when trying to register a buyer, the buyer recived was null",
    						ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("buyer", buyer));
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, "Error when registering the buyer");
		}
		StringBuilder url = new StringBuilder().append(ConfiguracionTicketing.getParametroConfig("pagando_check_payment_url"));
		url.append(URL_PATH_REGISTER_CLIENT);
		Map<String, String> clientHeaders = new HashMap<String, String>();
		// Unlike registerCard, this call adds the "Bearer " prefix to the token passed in.
		clientHeaders.put("Authorization", "Bearer " + token);
		RestServiceClient clientRegisterClient = new RestServiceClient();
		PagandoCheckRegisterUserRequest registerUserRequest = buildRegisterClientRequest(buyer);
		String requestBody = new Gson().toJson(registerUserRequest);
		String userIdRetrieved = "";
		try
		{
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Request to register a client",
					ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("registerClientRequest", requestBody));
			ClaveValor registerClientResponse = clientRegisterClient.call(url.toString(), RestServiceClient.Type.POST, clientHeaders, requestBody);
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Response to register a client",
					ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("registerClientResponse", registerClientResponse));
			// USER_SUCCESS_RESPONSE_CODE is expected, and the new id is read from data.userId; any
			// failure is rethrown as a single PaymentException.
			JSONObject getRegisterClientResponse = processResponse(registerClientResponse, null, PAGANDO_CHECK_COULD_NOT_PROCCESS_REGISTER_CLIENT_ERROR_MESSAGE,
					PAGANDO_CHECK_REGISTER_CLIENT_ERROR_MESSAGE, USER_SUCCESS_RESPONSE_CODE);
			
			JSONObject getClient = (JSONObject) getRegisterClientResponse.get("data");
			userIdRetrieved = (String) getClient.get("userId");
		} catch (Exception e)
		{
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, "Error when processing the client registration response");
		}
		
		return userIdRetrieved;
	}
	
    /**
     * Merges one id into the buyer's external-id JSON without overwriting an existing entry.
     * Example: with {"other":"7"} already stored and the key absent, the buyer ends up with both
     * entries; if the key is already present, or the key or id is null, nothing is written.
     */
    private void addBuyerExternalId(Comprador buyer, String externalSite, String id) throws ParseException
    {
    	Map<String, String> buyerExternalIdsMap = new HashMap<String, String>();
    	if (buyer.getExternalIdJson() != null)
    	{
    		JSONObject buyerExternalIds = null;
        	buyerExternalIds = parseJSON(buyer.getExternalIdJson());
        	
    		if (buyerExternalIds != null)
    		{
    			// The stored JSON is turned back into a map through Gson so the new entry can be
    			// added and the whole map written out again.
    			buyerExternalIdsMap = (Map<String, String>) new Gson().fromJson(buyerExternalIds.toString(), HashMap.class);
    		}
    	}
    	
    	if (!buyerExternalIdsMap.containsKey(externalSite) && externalSite != null && id != null)
    	{
    		buyerExternalIdsMap.put(externalSite, id);
			JSONObject buyerExternalIdsModified = new JSONObject(buyerExternalIdsMap);
			buyer.setExternalIdJson(buyerExternalIdsModified.toString());
    	}
    }
	
	/**
	 * Missing birth date and phone are replaced by an empty string and the numeric default
	 * respectively, and the second last name is always sent empty.
	 */
	private static PagandoCheckRegisterUserRequest buildRegisterClientRequest(Comprador buyer)
	{
		PagandoCheckRegisterUserRequest registerUserRequest = new PagandoCheckRegisterUserRequest();
		registerUserRequest.setEmail(buyer.getEmail());
		if (buyer.getFechaNacimientoStr() != null)
		{
			registerUserRequest.setBirthday(buyer.getFechaNacimientoStr());
		} else
		{
			registerUserRequest.setBirthday("");
		}
		registerUserRequest.setName(buyer.getNombre());
		registerUserRequest.setLastName(buyer.getApellidos());
		registerUserRequest.setSecondLastName("");
		registerUserRequest.setPhone(fillEmptyFieldsWithDefaultValues(buyer.getTelefono(), true));
		return registerUserRequest;
	}
	
	private void registerCard(PagoVenta payment) throws PaymentException
	{
		final String LOG_METHOD_NAME = "registerCard";
		StringBuilder url = new StringBuilder().append(ConfiguracionTicketing.getParametroConfig("pagando_check_payment_url"));
		url.append(URL_PATH_ADD_CARD);
		// The token from the request parameter goes into the shared header map as is, with no
		// scheme prefix.
		headers.put("Authorization", token);
		client = new RestServiceClient();
		JSONObject requestBody = null;
		try
		{
			// A null cardToken throws NullPointerException and an empty one throws explicitly; the
			// catch below wraps both in the same PaymentException, keeping the cause.
			if (cardToken.length() != 0)
			{
				requestBody = buildCardRequest();
			} else
			{
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, "Card token received was null");
			}
			
		} catch (Exception e)
		{
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, "Error when creating the card registration request's body", e);
		}
		// buildCardRequest returns null if building fails, and that case is also turned into a
		// PaymentException.
		if (requestBody != null)
		{
			try
			{
				LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Request to register a card",
						ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("requestBody", requestBody.toString()));
				ClaveValor getCardIdResponse = client.call(url.toString(), RestServiceClient.Type.POST, headers, requestBody.toString());
				LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Response to register a card",
						ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("getCardIdResponse", getCardIdResponse));
				// CARD_SUCCESS_RESPONSE_CODE is expected; a challenge or other code updates the
				// payment status through processResponse before the card id is read.
				JSONObject getCardIdResult = processResponse(getCardIdResponse, payment, PAGANDO_CHECK_COULD_NOT_PROCCESS_REGISTER_CARD_ERROR_MESSAGE,
						PAGANDO_CHECK_REGISTER_CARD_ERROR_MESSAGE, CARD_SUCCESS_RESPONSE_CODE);
			
				JSONObject getCardId = (JSONObject) getCardIdResult.get("data");
				// Kept in a field so that pay can copy it into the order request and into the
				// extras.
				cardId = (String) getCardId.get("cardId");
			} catch (Exception e)
			{
				throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, "Error when processing the card registration response");
			}
		} else
		{
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, "Card registration request is null");
		}
	}
	
	/**
	 * Wraps the encrypted card token; because the map holds strings, "encrypted" and "byJson" are
	 * sent as the text "true", not as JSON booleans.
	 */
	private JSONObject buildCardRequest()
	{
		final String LOG_METHOD_NAME = "buildCardRequest";
		JSONObject cardRequest = null;
		try
		{
			Map<String, String> request = new HashMap<String, String>();
			request.put("data", cardToken);
			request.put("encrypted", Boolean.toString(Boolean.TRUE));
			request.put("byJson", Boolean.toString(Boolean.TRUE));
			cardRequest = new JSONObject(request);
		} catch (Exception e)
		{
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
    				"Error when creating the card request",
    						ActivityLog.PAYMENT, null, null, null, null, null, null, e, null);
		}
		
		return cardRequest;
	}
	
	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException
	{
		final String LOG_METHOD_NAME = "pay";
		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
                "PagandoCheck pay method started", ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
		// With no payment method or payment there is nothing to build, and null is returned
		// instead of a payment.
		if (companyPaymentMethod == null || payment == null)
		{
			return null;
		}
		PagandoCheckCreateOrderRequest createOrderRequest;
		try
		{
			// No gateway call is made here. The request is serialized and stored together with the
			// ids and the access token, which the redirect, the 3-D Secure and the refund steps
			// read back from the extras.
			createOrderRequest = buildPaymentRequest(payment, buyer, order);
			String requestBody = new Gson().toJson(createOrderRequest);
			payment.addExtra("requestBody", requestBody);
			payment.addExtra("userId", userId);
			payment.addExtra("aftToken", afToken);
			payment.addExtra("cardId", cardId);
			payment.addExtra("accessToken", token);
			// The redirected status makes getActionAditionalData return the tokenization redirect,
			// and it sends the next request into the body-token branch of
			// fetchPaymentPropertiesFromRequest.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
		} catch (Exception e)
		{
			// This log reads the order stored by authentication, not the order parameter.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			payment.setModificado(Boolean.TRUE);
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
            		"Error when creating the order request",
            				ActivityLog.PAYMENT, null, null, null, null, null, payment, e, newMap("orderId", this.order.getIdVenta()));
		}
		return payment;
	}
	
	private void payWithBodyToken(PagoVenta payment, Comprador buyer, Venta order) throws PaymentException
	{
		final String LOG_METHOD_NAME = "payWithBodyToken";
		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
                "payWithBodyToken method started", ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
		if (payment == null)
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
            		"The payment received was null",
            				ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
		}
		// The Authorization header reuses the access token stored in the extras by pay.
		Map<String, String> payHeaders = new HashMap<String, String>();
		payHeaders.put("Authorization", payment.getExtra("accessToken"));
		StringBuilder url = new StringBuilder().append(ConfiguracionTicketing.getParametroConfig("pagando_check_payment_url"));
		url.append(URL_PATH_CREATE_ORDER);
		client = new RestServiceClient();
		// Same shape as the card request: the encrypted payload under "data", with the flags sent
		// as the text "true".
		HashMap<String,String> requestBody = new HashMap<String,String>();
		requestBody.put("data", bodyToken);
		requestBody.put("encrypted", Boolean.toString(Boolean.TRUE));
		requestBody.put("byJson", Boolean.toString(Boolean.TRUE));
		JSONObject paymentRequest = new JSONObject(requestBody);
		try
		{
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Request to make a payment",
					ActivityLog.PAYMENT, null, null, null, null, null, payment, null, newMap("paymentRequest", bodyToken));

			ClaveValor paymentResponse = client.call(url.toString(), RestServiceClient.Type.POST, payHeaders, paymentRequest.toString());
			
    		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
                    "Response to make a payment", ActivityLog.PAYMENT, null, null, null, null, null, payment, null, newMap("paymentResponse", paymentResponse));
			// processResponse sets OK, the challenge status with the order id, or KO depending on
			// the code returned.
			processResponse(paymentResponse, payment, PAGANDO_CHECK_COULD_NOT_PROCCESS_PAYMENT_ERROR_MESSAGE,
					PAGANDO_CHECK_PAYMENT_ERROR_MESSAGE, PAYMENT_SUCCESS_RESPONSE_CODE);
		} catch (Exception e)
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
            		"Payment failed",
            				ActivityLog.PAYMENT, null, null, null, null, null, payment, e, newMap("orderId", payment.getIdVenta()));
			// The status is set to KO before rethrowing, so the caller's logged catch still leaves
			// the payment failed.
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			throw new PaymentException(ErrorCode.ERR_PAY_DENIED, "Error when performing the payment");
		}
	}
	
	/**
	 * Reads the afToken, userId, cardId and pin fields, so it needs the request parameters and
	 * registerCard to have run first. Example: an amount of 25 is sent as the text "25.0", because
	 * the double value is converted with String.valueOf.
	 */
	private PagandoCheckCreateOrderRequest buildPaymentRequest(PagoVenta payment, Comprador buyer, Venta order)
	{
		PagandoCheckCreateOrderRequest createOrderRequest = new PagandoCheckCreateOrderRequest();
		createOrderRequest.setAftToken(afToken);
		createOrderRequest.setUserId(userId);
		createOrderRequest.setAmount(String.valueOf(payment.getImporte().doubleValue()));
		createOrderRequest.setCardId(cardId);
		createOrderRequest.setPin(pin);
		createOrderRequest.setConcept("Purchase " + order.getLocalizador());
		// Missing buyer address fields are filled with defaults; the zip code takes the numeric
		// default and the rest take the text one.
		createOrderRequest.setCountry(fillEmptyFieldsWithDefaultValues(buyer.getPais(), false));
		createOrderRequest.setState(fillEmptyFieldsWithDefaultValues(buyer.getProvincia(), false));
		createOrderRequest.setCity(fillEmptyFieldsWithDefaultValues(buyer.getPoblacion(), false));
		createOrderRequest.setDistrict(fillEmptyFieldsWithDefaultValues(buyer.getDistrito(), false));
		createOrderRequest.setZipCode(fillEmptyFieldsWithDefaultValues(buyer.getCp(), true));
		createOrderRequest.setStreet(fillEmptyFieldsWithDefaultValues(buyer.getDireccion(), false));
		// No exterior number is known here, so the numeric default is always sent.
		createOrderRequest.setNoExt(fillEmptyFieldsWithDefaultValues(null, true));
		createOrderRequest.setExpediteShipping(false);
		createOrderRequest.setItems(order.getDetalle());
		return createOrderRequest;
	}
	
	/**
	 * Example: null or "" with isNumeric true gives "12345", and with false gives "xxxx"; any
	 * other value, including one made only of spaces, is returned unchanged.
	 */
	private static String fillEmptyFieldsWithDefaultValues(String value, boolean isNumeric)
	{
		String alphaNumericDefault = "xxxx";
		String numericDefault = "12345";
		String valueToReturn = value;
		if (value == null || value.length() == 0)
		{
			if (isNumeric)
			{
				valueToReturn = numericDefault;
			} else
			{
				valueToReturn = alphaNumericDefault;
			}
		}
		return valueToReturn;
	}
	
	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException
	{
		final String LOG_METHOD_NAME = "refund";
		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
                "Try to refund payment", ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
		StringBuilder url = new StringBuilder().append(ConfiguracionTicketing.getParametroConfig("pagando_check_payment_url"));
		url.append(URL_PATH_REFUND);
		// Each refund fetches a new bearer token and overwrites the token field; a token failure
		// throws before the request is built.
		token = obtainToken(companyPaymentMethod);
    	Map<String, String> refundHeaders = new HashMap<String, String>();
    	refundHeaders.put("Authorization", "Bearer " + token);
    	
    	RestServiceClient refundClient = new RestServiceClient();
    	try
    	{
    		Map<String, String> refundMap = buildRefundRequest(payment);
    		JSONObject refundRequest = new JSONObject(refundMap);
    		String refundBody = refundRequest.toJSONString(); 
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"PagandoCheck refund request",
					ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("saleId", payment.getIdVenta(), "refundRequest", refundBody));
			ClaveValor refundResponse = refundClient.call(url.toString(), RestServiceClient.Type.POST, refundHeaders, refundBody);
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"PagandoCheck refund response",
					ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("saleId", payment.getIdVenta(), "refundResponse", refundResponse.getValor()));
			
    		// Only a reply whose status equals SUCCESSFUL_CONNECTION_CODE is parsed; any other
    		// status ends as refund KO without reading the body.
    		if (SUCCESSFUL_CONNECTION_CODE.equals(refundResponse.getNombre()))
			{
    			JSONObject refundResponseParsed = processResponse(refundResponse, payment, PAGANDO_CHECK_COULD_NOT_PROCCESS_REFUND_ERROR_MESSAGE,
					PAGANDO_CHECK_REFUND_ERROR_MESSAGE, REFUND_RESPONSE_SUCCES_CODE);
    			// processResponse has already set PAYMENT_KO on an unexpected code, so the code is
    			// checked again here and the refund status replaces it.
    			if (REFUND_RESPONSE_SUCCES_CODE.equals(refundResponseParsed.get("code").toString()))
				{
    				JSONObject data = ((JSONObject) refundResponseParsed.get("data"));
					// The gateway's refund reference from data.reference is kept as the card
					// payment reference.
					payment.setRefPagoTarjeta(data.get("reference").toString());
					payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
							"PagandoCheck refund was successful",
							ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("saleId", payment.getIdVenta()));
				} else
				{
					payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
							"PagandoCheck refund was denied",
							ActivityLog.PAYMENT, null, null, null, null, null, null, null, newMap("saleId", payment.getIdVenta()));
				}
				payment.setModificado(Boolean.TRUE);
			}
			else
			{
				payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"PagandoCheck refund was denied. Response not successful",
						ActivityLog.PAYMENT, "PagandoCheck refund was denied. Response " + refundResponse.getNombre(),  null, null, null, null, null, null,
						newMap("saleId", payment.getIdVenta()));
			}
    	}
    	catch (Exception e)
    	{
    		// Any exception is rethrown as a communication error, and the status is left as it was
    		// set before the failure.
    		LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
					"Error when refunding the PagandoCheck payment",
					ActivityLog.PAYMENT, null, null, null, null, null, null, e, newMap("saleId", payment.getIdVenta()));
    		throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
    	}
		return payment;
	}
	
	/**
	 * Every value comes from the extras written by pay and addDataRetrievedToPayment. The amount
	 * is made positive, so a payment of -25 is sent as "25.0"; on an exception the map filled so
	 * far is returned.
	 */
	private static HashMap buildRefundRequest(PagoVenta payment)
	{
		final String LOG_METHOD_NAME = "buildRefundRequest";
		HashMap<String, String> refundRequest = new HashMap<String, String>();
		try
		{
			refundRequest.put("aftToken", payment.getExtra("aftToken"));
			refundRequest.put("orderNumber", payment.getExtra("orderNumber"));
			refundRequest.put("userId", payment.getExtra("userId"));
			refundRequest.put("cardId", payment.getExtra("cardId"));
			refundRequest.put("amount", String.valueOf(Math.abs(payment.getImporte().doubleValue())));
		} catch (Exception e)
		{
			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
    				"Error when creating the refund request",
    						ActivityLog.PAYMENT, null, null, null, null, null, null, e, newMap("saleId", payment.getIdVenta()));
		}
		return refundRequest;
	}
	
	@Override
	public String getActionAditionalData(Integer paymentStatus)
	{
		// The redirected and challenged statuses map to the two redirect action names, and every
		// other status maps to an empty string.
		if (paymentStatus.equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago()))
		{
			return PAGANDO_CHECK_TOKENIZATION_REDIRECT;
		} else if (paymentStatus.equals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago()))
		{
			return PAGANDO_CHECK_3DS_REDIRECT;
		}
		return "";
	}
	
	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment)
	{
		// No browser information is collected for this gateway.
		return null;
	}
	
	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties)
	{
	}
	
	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request)
	{
		// Request parameters are accepted without checks; fetchPaymentPropertiesFromRequest reads
		// the ones it needs.
		return Boolean.TRUE;
	}
	
	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException
	{
		// Confirmation is handled by the redirect and challenge branches of
		// fetchPaymentPropertiesFromRequest, so the payment is returned as it is.
		return payment;
	}
	
	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException
	{
		// Payment notifications leave the payment unchanged.
		return payment;
	}
	
	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException
	{
		// Refund notifications leave the payment unchanged, since refund sets the final refund
		// status before it returns.
		return payment;
	}
	
	@Override
	public boolean refundIsNotified()
	{
		// refund sets its final status itself, so no refund notification is reported as expected.
		return false;
	}
	
	@Override
	public boolean hasToWaitForNotification()
	{
		// Payment results come straight from the gateway replies in this class, so no notification
		// wait is reported.
		return false;
	}
	
	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException
	{
		// No status refresh is requested from the gateway; the payment is returned as stored.
		return payment;
	}
	
	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime)
	{
		// Null is returned, so no later refresh date is given.
		return null;
	}
}
