/*
 * Implements a pay-in-store payment method against a remote gateway: it gets a security token,
 * registers a payment order, and later polls that order's status. Control flows as authentication,
 * then pay, then checkNotification, which refreshPayment also calls on a schedule. authentication
 * calls getAuthToken and stores the token in the payment extras under "token". pay reads that
 * token, posts the order with customer data, amount and expiration date, keeps the returned order
 * code as the card reference and sets the state to in-store pending. checkNotification queries the
 * order with the same token and code and sets the state to OK or KO. All shared state lives in the
 * PagoVenta, so authentication must run before pay, and pay before any check.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ApiCallsUtil;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Constantes;
import es.caldevel.util.Currencies;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.LogTicketing.ActivityLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Most overridden hooks just pass the payment through or return null or a constant. The gateway is
 * contacted only by authentication, pay and checkNotification, the last also reached through
 * refreshPayment.
 */
public class TicketPagoTuEnlacePayment extends PaymentMethodBase {
	private static final String LOG_CLASS_NAME = "TicketPagoTuEnlacePayment";
	
	/**
	 * Path segments are appended straight after the configured base URL with no separator added,
	 * so the base must end in '/'. For example, base + "Security/" + "Authenticate".
	 */
	private static final String AUTHENTICATION_PATH = "Security/";
	private static final String AUTHENTICATION_METHOD = "Authenticate";
	private static final String CALLS_PATH = "PagosTuEnlace/";
	private static final String PAY_ORDER_METHOD = "PaymentOrderRecord";
	private static final String GET_ORDER_METHOD = "GetOrder";
	/**
	 * Order statuses that GetOrder may return. checkNotification accepts only these two, and only
	 * the paid one moves a payment to OK.
	 */
	private static final String ORDER_STATUS_REGISTERED = "Activo";
	private static final String ORDER_STATUS_PAID = "Pagado";
	
	/**
	 * Keys for the extra map attached to log entries.
	 */
	private static final String COMPANY_PAYMENT_METHOD_KEY = "companyPaymentMethod";
	private static final String PAYMENT_KEY = "payment";
	
	/**
	 * Used both to read the token from the authentication result and as the payment extra that
	 * carries it between calls.
	 */
	private static final String TOKEN_KEY = "token";
	
	/**
	 * Top-level keys of the gateway JSON responses parsed in this class.
	 */
	private static final String SUCCESS_KEY = "success";
	private static final String RESULT_KEY = "result";
	
	/**
	 * Fallback interval used by getRefreshMinutes when the configured value is absent or not a
	 * valid integer.
	 */
	private static final Integer DEFAULT_REFRESH_MINUTES = 60;
	
	/**
	 * Obtiene la url para realizar las peticiones según estemos en modo test o no.
	 * @param companyPaymentMethod Medio de pago de la empresa a utilizar
	 * @return url de TicketPago-TuEnlacePago.
	 */
	private static String getUrl(FormaPagoEmpresa companyPaymentMethod) {
		// Every URL builder starts from this base, so the test flag redirects all gateway calls at
		// once. The chosen base is logged at INFO on each call.
		String LOG_METHOD_NAME = "getUrl";
		String url;
		if (companyPaymentMethod.getIsTest()) {
			url = ConfiguracionTicketing.getParametroConfig("ticketpago_tuenlace_payment_url_sandbox");
		} else {
			url = ConfiguracionTicketing.getParametroConfig("ticketpago_tuenlace_payment_url");			
		}
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, new StringBuilder("url to pay ").append(url).toString(), ActivityLog.PAYMENT, (String)null, (String)null, null, (Comprador) null, (Venta) null, (PagoVenta) null, (Exception) null, null);
		return url;
	}
	
	/**
	 * Obtiene la url para realizar la llamada a autenticación.
	 * @param companyPaymentMethod Medio de pago de la empresa a utilizar
	 * @param user Nombre de usuario
	 * @param pwd Contraseña
	 * @return url para utilizar.
	 * @throws UnsupportedEncodingException
	 */
	private static String getAuthenticationUrl(FormaPagoEmpresa companyPaymentMethod, String user, String pwd) throws UnsupportedEncodingException {
		// Credentials travel as UTF-8 URL-encoded query parameters, so a space becomes '+'. A null
		// user or password is sent as an empty value.
		return new StringBuilder(getUrl(companyPaymentMethod)).append(AUTHENTICATION_PATH).append(AUTHENTICATION_METHOD).append(new StringBuilder("?username=").append(user != null ? URLEncoder.encode(user, "UTF-8") : "").append("&password=").append(pwd != null ? URLEncoder.encode(pwd, "UTF-8") : "").toString()).toString();
	}
	
	/**
	 * Obtiene la url para realizar la llamada de registro de órdenes de pago.
	 * @param companyPaymentMethod Medio de pago de la empresa a utilizar
	 * @return url para utilizar.
	 */
	private static String getPaymentUrl(FormaPagoEmpresa companyPaymentMethod) {
		// The order data goes in the POST body, so this URL carries no query string.
		return new StringBuilder(getUrl(companyPaymentMethod)).append(CALLS_PATH).append(PAY_ORDER_METHOD).toString();
	}
	
	/**
	 * Obtiene la url para realizar la llamada de de obtención del estado de la orden de pago.
	 * @param companyPaymentMethod Medio de pago de la empresa a utilizar
	 * @param orderCode Código de la orden de pago obtenido al registrar el pago
	 * @return url para utilizar.
	 */
	private static String getGetOrderUrl(FormaPagoEmpresa companyPaymentMethod, String orderCode) {
		// orderCode is appended as is, without encoding; null becomes an empty parameter.
		return new StringBuilder(getUrl(companyPaymentMethod)).append(CALLS_PATH).append(GET_ORDER_METHOD).append(new StringBuilder("?orderCode=").append(orderCode != null ? orderCode : "").toString()).toString();
	}

	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event, Sesion session, HttpServletRequest request) throws PaymentException {
		// Nothing is prepared before initialization; gateway work starts in authentication.
		return null;
	}

	@Override
	public boolean initialize() {
		return true;
	};
	
	@Override
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount, FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
		String LOG_METHOD_NAME = "createNewPayment";
		 // Creation is delegated to the base class; this override only adds a log entry with the
		 // company payment method.
		 PagoVenta pv = super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
		 LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "TicketPago-TuEnlacePago Payment created.", ActivityLog.PAYMENT, (String)null, (String)null, null, 
				 (Comprador) null, (Venta) null, (PagoVenta) pv, (Exception) null, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
		return pv;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		// The gateway's answers are read by the calls in pay and checkNotification, not from
		// servlet requests, so both fetch hooks return the payment unchanged.
		return payment;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
		return payment;
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, 
			Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return payment;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, 
			JSONObject browserInfo, Venta order) throws PaymentException {
		String LOG_METHOD_NAME = "authentication";
		// A token is requested only when the payment is neither pending nor pending in store. A
		// payment that already has an order keeps its stored token and state and is returned
		// untouched.
		if (!EstadoPago.PAYMENT_PENDING.getIdEstadoPago().equals(payment.getIdEstadoPago()) && !EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago().equals(payment.getIdEstadoPago())) {
			// Se obtiene el token para el resto de llamadas
			try {
				// A null token, from missing credentials or an unsuccessful answer, leaves the
				// payment without a token and in its previous state. pay then logs an
				// authentication error and leaves it KO.
				String authToken = getAuthToken(companyPaymentMethod);
				if (authToken != null) {
					// pay and checkNotification read this extra back for their Bearer header.
					payment.addExtra(TOKEN_KEY, authToken);
					payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
					payment.setModificado(true);
				}
			} catch (Exception e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception getting auth token for TicketPago-TuEnlacePago calls.", ActivityLog.PAYMENT, (String)null, (String)null, null, 
						(Comprador) buyer, (Venta) order, (PagoVenta) payment, (Exception) e, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
				// Any failure here, whether network, parsing or casts, is logged and reported as a
				// null payment instead of an exception.
				return null;
			}			
		}
		return payment;
	}
	
	/**
	 * Obtiene el token necesario para realizar las llamadas
	 * @param companyPaymentMethod Medio de pago de la empresa a utilizar
	 * @return token necesario para realizar las llamadas
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws ParseException
	 */
	private static String getAuthToken(FormaPagoEmpresa companyPaymentMethod) throws IOException, URISyntaxException, ParseException {
		// Credentials come from the company payment method; a null or empty user or password skips
		// the call and returns null.
		String user = companyPaymentMethod.getUsuario();
		String pwd = companyPaymentMethod.getPassword();
		if (user != null && !user.isEmpty() && pwd != null && !pwd.isEmpty()) {
			String authData = ApiCallsUtil.callGetMethod(getAuthenticationUrl(companyPaymentMethod, user, pwd), null, null);
			JSONParser jsonParser = new JSONParser();
			// The answer is expected to be an object holding a boolean "success" and a "result"
			// object that contains "token".
			JSONObject jsonResponse = (JSONObject) jsonParser.parse(authData);
			Boolean success = (Boolean) jsonResponse.get(SUCCESS_KEY);
			JSONObject result = (JSONObject) jsonResponse.get(RESULT_KEY);
			String token = (String) result.get(TOKEN_KEY);
			// The token is returned only when success is true and the token is non-empty;
			// otherwise the method falls through to null.
			if (success && token != null && !token.isEmpty()) {
				return token;
			}
		}
		return null;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, 
			JSONObject browserInfo, Venta order) throws PaymentException {
		String LOG_METHOD_NAME = "pay";
		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Making payment with TicketPago-TuEnlacePago", ActivityLog.PAYMENT, (String)null, (String)null, null, 
				(Comprador) buyer, (Venta) order, (PagoVenta) payment, (Exception) null, null);
		// A null company payment method or payment returns null without calling the gateway or
		// logging an error.
		if (companyPaymentMethod != null && payment != null) {
			try {
				// Ponemos el estado por defecto
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				// 			Obtenemos el token de seguridad
				String token = payment.getExtra(TOKEN_KEY);
				// Requires the token stored by authentication and a buyer NIF of exactly 10
				// characters. Otherwise the authentication error below is logged and the payment
				// stays KO.
				if (token != null && !token.isEmpty() && buyer != null && buyer.getNif() != null && buyer.getNif().length() == 10) {
					// Informamos los datos
					DateTime bookingReleaseDate = order.getDetalle()[0].getFechaLiberacionReserva();
					DateTime inStoreReleaseDate = bookingReleaseDate;
					// With a positive informed margin, expiration is the earlier of now + margin
					// and the booking release. For example, now 10:00, margin 30, release 10:20
					// gives 10:20; with a release at 11:00 it gives 10:30. A null or non-positive
					// margin keeps the booking release date.
					if (companyPaymentMethod.getPagoTiendaMargenInformado() != null && companyPaymentMethod.getPagoTiendaMargenInformado() > 0) {
						// Calculamos la fecha que corresponda desde ahora (now)
						inStoreReleaseDate = DateTime.now().plusMinutes(companyPaymentMethod.getPagoTiendaMargenInformado()); 
						// Y nos quedamos con la más temprana entre esta fecha y la reserva (bookingReleaseDate)
						if (inStoreReleaseDate.isAfter(bookingReleaseDate)) {
							inStoreReleaseDate = bookingReleaseDate;
						}
					}
					// Informamos las fechas en ISO_DATETIME_FORMAT
					String bookingReleaseDateStr = Constantes.ISO_DATETIME_FORMAT.print(bookingReleaseDate);
					String inStoreReleaseDateStr = Constantes.ISO_DATETIME_FORMAT.print(inStoreReleaseDate);
					// Both margins are logged, but only the informed margin affects the expiration
					// date.
					LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Calculating inStoreReleaseDate.", ActivityLog.PAYMENT, (String)null, (String)null, null, 
							(Comprador) buyer, (Venta) order, (PagoVenta) payment, (Exception) null, LogTicketing.newMap("ReleaseBookingDate", order.getDetalle()[0].getFechaLiberacionReserva().toString(), 
									"Informed margin", companyPaymentMethod.getPagoTiendaMargenInformado(), "Effective margin", companyPaymentMethod.getPagoTiendaMargenReal(), 
									"inStoreReleaseDate", inStoreReleaseDate.toString(), "inStoreReleaseDateStr", inStoreReleaseDateStr));
					// Información del cliente			
					HashMap<String, String> mapCustomer = new HashMap<String, String>();
					mapCustomer.put("identification", buyer.getNif());
					// trim drops the separator when the surname is empty, so "Ana" plus "" becomes
					// "Ana".
					mapCustomer.put("fullName", new StringBuilder(String.valueOf(buyer.getNombre())).append(" ").append(buyer.getApellidos()).toString().trim());
					// The birth date is sent only when its string is longer than 8 characters;
					// otherwise the key is omitted.
					if (buyer.getFechaNacimientoStr() != null && buyer.getFechaNacimientoStr().length() > 8) {
						mapCustomer.put("birthDate", buyer.getFechaNacimientoStr());
					}					
					mapCustomer.put("homeAddress", buyer.getPoblacion());
					mapCustomer.put("email", buyer.getEmail());
					mapCustomer.put("cellPhone", buyer.getTelefono());
					// Información de la orden
					HashMap<String, Object> mapPayment = new HashMap<String, Object>();
					mapPayment.put("companyId", companyPaymentMethod.getNumComercio());
					mapPayment.put("description", order.getDetalle()[0].getLitEvento());
					// The amount is sent as text produced by the shared bank-call currency format,
					// not as a JSON number.
					mapPayment.put("amount", Currencies.formatBankCallsCurrency().format(payment.getImporte()));
					mapPayment.put("expirationDate", inStoreReleaseDateStr);
					mapPayment.put("customer", new JSONObject(mapCustomer));
					// Guardamos valores informados en el payment
					payment.addExtra("bookingReleaseDate", bookingReleaseDateStr);
					payment.addExtra("expirationDate", inStoreReleaseDateStr);
					// Realizamos la llamada
					JSONObject jsonPayment = new JSONObject(mapPayment);
					String paymentRequestJson = jsonPayment.toJSONString();
					// Guardamos valores informados en el payment
					payment.addExtra("paymentRequest", paymentRequestJson); 
					Map<String, String> headers = new HashMap<String, String>();
					// The header name is "Bearer" and its value is the bare token, the same form
					// checkNotification uses.
					headers.put("Bearer", token);					 
					String payData = ApiCallsUtil.doHttpPostJsonCall(getPaymentUrl(companyPaymentMethod), headers, paymentRequestJson);  
					// Guardamos la respuesta recibida para revisión posterior
					payment.addExtra("paymentResponse", payData);
					// Procesamos el json
					JSONParser jsonParser = new JSONParser();
					// The expected answer has "success", a "message" object with code and
					// description, and a "result" object with "orderCode". The message fields are
					// stored whether or not the call succeeded.
					JSONObject jsonResponse = (JSONObject) jsonParser.parse(payData);
					Boolean success = (Boolean) jsonResponse.get(SUCCESS_KEY);
					JSONObject message = (JSONObject) jsonResponse.get("message");
					String messageCode = (String) message.get("code");
					String messageDescription = (String) message.get("description");
					payment.addExtra("messageCode", messageCode);
					payment.addExtra("messageDescription", messageDescription);
					if (success != null && success) {					
						JSONObject result = (JSONObject) jsonResponse.get(RESULT_KEY);
						String orderCode = (String) result.get("orderCode");
						// Si obtenemos orderCode podemos continuar, en caso contrario: error
						if (orderCode != null && !orderCode.isEmpty()) {
							// guardamos el código de la orden
							payment.setRefPagoTarjeta2(payment.getRefPagoTarjeta());
							payment.setRefPagoTarjeta(orderCode);
							// y también la ponemos el localizador externo para referencia global
							order.setLocalizadorExterno(orderCode);
							// Se ha generado la orden
							payment.setIdEstadoPago(EstadoPago.PAYMENT_INSTORE_PENDING.getIdEstadoPago());
							// The first refresh is scheduled from now. This relies on the
							// bookingReleaseDate extra stored above; a null result means no
							// refresh is scheduled.
							DateTime nextRefreshDate = getNextRefreshDate(payment, companyPaymentMethod, DateTime.now()); 
							payment.setNextRefreshDate(nextRefreshDate);
						} else {
							// A successful answer without an order code leaves the payment KO.
							LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error getting orderCode in TicketPago-TuEnlacePago.", ActivityLog.PAYMENT, 
									new StringBuilder("Missing data received. messageCode=").append(messageCode).append(", messageDescription = ").append(messageDescription).append(", orderCode = ").append(orderCode).toString(), 
									(String) null, null, 
									(Comprador) buyer, (Venta) order, (PagoVenta) payment, (Exception) null, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
						}						
					} else {
						LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error with response for TicketPago-TuEnlacePago.", ActivityLog.PAYMENT, 
								new StringBuilder("Missing data received. messageCode=").append(messageCode).append(", messageDescription = ").append(messageDescription).toString(), 
								(String) null, null, 
								(Comprador) buyer, (Venta) order, (PagoVenta) payment, (Exception) null, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
					}				
				} else {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error getting authentication in TicketPago-TuEnlacePago.", ActivityLog.PAYMENT, (String)null, (String)null, null, 
							(Comprador) buyer, (Venta) order, (PagoVenta) payment, (Exception) null, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
				}				
			} catch (ParseException e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception parsing payment response with TicketPago-TuEnlacePago", ActivityLog.PAYMENT, (String)null, (String)null, null, 
						(Comprador) buyer, (Venta) order, (PagoVenta) payment, (Exception) e, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
				// Parse errors and any other exception both surface as ERR_PAY_DENIED with the
				// original message. The state keeps whatever was set before the failure.
				throw new PaymentException(ErrorCode.ERR_PAY_DENIED, e.getMessage());
			} catch (Exception e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception paying with TicketPago-TuEnlacePago", ActivityLog.PAYMENT, (String)null, (String)null, null, 
						(Comprador) buyer, (Venta) order, (PagoVenta) payment, (Exception) e, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
				throw new PaymentException(ErrorCode.ERR_PAY_DENIED, e.getMessage());
			}
			// Reached only when both inputs are non-null, so the payment is flagged modified
			// whatever the outcome.
			payment.setModificado(true);
			return payment;
		} 		
		
		return null;
	}
	
	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
		if (companyPaymentMethod != null && payment != null) {
			// The gateway is not contacted; the refund is recorded directly with the ANULACION_KO
			// state.
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			payment.setModificado(true);
			return payment;
		}
		return null;
	}
	
	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		return null;
	}
	
	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		return null;
	}
	
	@Override
	public void setPaymentProperties (Map<String, String> paymentProperties) {}

	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		// No callback parameters are validated for this method.
		return true;
	}
	
	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, 
			Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return payment;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams,
			 FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		String LOG_METHOD_NAME = "checkNotification";
		try {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Checking Notification", ActivityLog.PAYMENT, "Checking Notification for payment:" + payment.toString(), (String) null, null, (Comprador) null, (Venta) null, (PagoVenta) payment, (Exception) null, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
			// 			Obtenemos el token de seguridad
			String token = payment.getExtra(TOKEN_KEY);
			// 			Obtenemos orderCode con el que se envió el pago
			String orderCode = payment.getRefPagoTarjeta();
			// This stays true unless GetOrder answers with success. A missing token or order code,
			// an empty response or an unsuccessful answer all reach the KO branch below.
			boolean errorGettingOrder = true;
			if(token != null && !token.isEmpty() && orderCode != null && !orderCode.isEmpty()) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Bearer", token);
				// 			Realizamos la llamada getOrder para obtener el orderStatus y comprobarlo
				String orderData = ApiCallsUtil.doHttpGetJsonCall(getGetOrderUrl(companyPaymentMethod, orderCode), headers, null);
				if(orderData != null && !orderData.isEmpty()) {
					JSONParser jsonParser = new JSONParser();
					JSONObject jsonResponse = (JSONObject) jsonParser.parse(orderData);
					Boolean success = (Boolean) jsonResponse.get(SUCCESS_KEY);
					if(success != null && success) {
						errorGettingOrder = false;
						JSONObject result = (JSONObject) jsonResponse.get(RESULT_KEY);
						// 			Se comprueba el estado (Pagado o Activo), el código de la orden y que el importe cubra el del pago
						String orderStatus = (String) result.get("orderStatus");
						String receivedOrderCode = (String) result.get("orderCode");
						// Se recibe un número
						Number receivedAmountNumber = (Number) result.get("amount");
						Double receivedAmount = receivedAmountNumber != null ? Double.valueOf(receivedAmountNumber.doubleValue()) : null;
						// && binds tighter than ||, so this is an error when the status is neither
						// paid nor active, the code is missing or different, or the amount is
						// missing or below the payment. For example, an amount of 40.0 for a
						// payment of 49.99 gives KO, while 50.0 passes.
						if(!ORDER_STATUS_PAID.equals(orderStatus) && !ORDER_STATUS_REGISTERED.equals(orderStatus) || receivedOrderCode == null || !receivedOrderCode.equals(orderCode) || receivedAmount == null || receivedAmount < payment.getImporte().doubleValue()) {
							LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error received wrong payment data for TicketPago-TuEnlacePago payment", ActivityLog.PAYMENT, 
									"TicketPago-TuEnlacePago payment -- Error with data received. orderStatus=" + orderStatus + ", orderCode=" + receivedOrderCode + ", " + receivedAmount, 
									(String) null, null, (Comprador) null, 
									(Venta) null, (PagoVenta) payment, (Exception) null, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod, PAYMENT_KEY, payment));
							payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
							payment.setModificado(true);
						} else if(ORDER_STATUS_PAID.equals(orderStatus)) {
							payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
							payment.setModificado(true);
						}
					}
				}
			}
			// The message mentions token and order code, but this branch also covers empty or
			// unsuccessful GetOrder answers.
			if(errorGettingOrder) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error empty token or inexistent orderCode for TicketPago-TuEnlacePago payment", ActivityLog.PAYMENT, 
						(String) null, (String) null, null, (Comprador) null, 
						(Venta) null, (PagoVenta) payment, (Exception) null, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod, PAYMENT_KEY, payment));
				payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				payment.setModificado(true);
			}
	
			return payment;
		} catch (ParseException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception parsing notification response with TicketPago-TuEnlacePago", ActivityLog.PAYMENT, (String) null, (String) null, null, (Comprador) null, (Venta) null, (PagoVenta) payment, (Exception) e, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
			// Parse and other failures become ERR_PAY_COMMUNICATION without touching the state
			// here; refreshPayment turns them into KO.
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e.getMessage());
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception checking notification with TicketPago-TuEnlacePago", ActivityLog.PAYMENT, (String) null, (String) null, null, (Comprador) null, (Venta) null, (PagoVenta) payment, (Exception) e, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
			throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION, e.getMessage());
		}
	}


	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request,
			Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return null;
	}

	@Override
	public boolean refundIsNotified() {
		return false;
	}

	@Override
	public boolean hasToWaitForNotification() {
		// The status is not pushed by the gateway; refreshPayment reads it by calling
		// checkNotification.
		return false;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		String LOG_METHOD_NAME = "refreshPayment";
		PagoVenta checkedPayment = null;
		try {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Async payment refresh", ActivityLog.PAYMENT, (String) null, (String) null, null, (Comprador) null, (Venta) null, (PagoVenta) payment, (Exception) null, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
			// No request or parameters are passed, because checkNotification relies only on the
			// stored token and order code.
			checkedPayment = checkNotification(payment, null, null, companyPaymentMethod);
		} catch (PaymentException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception checking notification", ActivityLog.PAYMENT, (String) null, (String) null, null, (Comprador) null, (Venta) null, (PagoVenta) payment, (Exception) e, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));
			// Instead of propagating, a failed check marks the same payment KO and returns it.
			checkedPayment = payment;
			checkedPayment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			checkedPayment.setModificado(true);
		}
		return checkedPayment;
	}
	
	private static int getRefreshMinutes() {
		String LOG_METHOD_NAME = "getRefreshMinutes";
		// A configured value replaces the 60-minute default. A non-numeric value is logged at INFO
		// and the default is kept. A configured 0 makes the division in getNextRefreshDate throw,
		// which that method catches, returning null.
		int refreshMinutes = DEFAULT_REFRESH_MINUTES;
		try {						
			String refreshMinutesStr = ConfiguracionTicketing.getParametroConfig("ticketpago_tuenlace_payment_async_refresh_minutes");
			if (refreshMinutesStr != null) {
				refreshMinutes = Integer.valueOf(refreshMinutesStr);
			}
		} catch (Exception e) {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error casting refresh minutes", ActivityLog.PAYMENT, (String) null, (String) null, null, (Comprador) null, (Venta) null, (PagoVenta) null, (Exception) e, null);
		}
		return refreshMinutes;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
		String LOG_METHOD_NAME = "getNextRefreshDate";
		DateTime nextRefreshDate = null;
		try {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Getting next refresh date", 
					ActivityLog.PAYMENT, (String)null, (String)null, null, (Comprador) null, 
					(Venta) null, (PagoVenta) payment, (Exception) null, 
					LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod));			
			DateTime paymentDate = payment.getFecha();
			// This parses the extra written by pay. A missing or malformed value throws, is caught
			// below and gives a null date.
			DateTime bookingReleaseDate = Constantes.ISO_DATETIME_FORMAT.parseDateTime(payment.getExtra("bookingReleaseDate"));
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Checking dates", 
					ActivityLog.PAYMENT, (String)null, (String)null, null, (Comprador) null, 
					(Venta) null, (PagoVenta) payment, (Exception) null, 
					LogTicketing.newMap("excutionTime", executionTime.toString(), "paymentDate", paymentDate.toString(), 
							"bookingReleaseDate", bookingReleaseDate.toString()));
			// 60 minutos por defecto pero sobreescribible desde configuración
			int refreshMinutes = getRefreshMinutes();
			// Once the booking release is before the execution time, no date is computed and null
			// is returned, which stops further refreshes. An equal time still computes one.
			if (!bookingReleaseDate.isBefore(executionTime)){
				// Calcular cuantos intervalos de refreshMinutes minutos han pasado desde la creación				
				// Diferencia en millisegundos
				long diffMillis = executionTime.getMillis() - paymentDate.getMillis();
				long diffMinutes = (diffMillis / 1000 / 60);
				// Intervalos transcurridos
				int nIntervals = (int) diffMinutes / refreshMinutes;
				// nextRefreshDate es ese numero de intervalos más uno construidos desde la fecha de creación
				nextRefreshDate = paymentDate.plusMinutes(refreshMinutes * (nIntervals + 1));
				if (nextRefreshDate.isAfter(bookingReleaseDate)) {
					nextRefreshDate = bookingReleaseDate;
				}
			} 
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error Getting refresh date", ActivityLog.PAYMENT, 
					(String)null, (String)null, null, (Comprador) null, (Venta) null, 
					(PagoVenta) payment, (Exception) e, LogTicketing.newMap(COMPANY_PAYMENT_METHOD_KEY, companyPaymentMethod,
							PAYMENT_KEY, payment, "excutionTime", executionTime.toString()));
		}
		// Null means no further refresh, either because the booking release has passed or because
		// an error occurred.
		return nextRefreshDate;
	}
	
	@Override
	public String getExternalReference(PagoVenta payment) {
		// After a successful pay this is the gateway order code; before that it is whatever card
		// reference the payment already had.
		return payment.getRefPagoTarjeta();
	}	
}
