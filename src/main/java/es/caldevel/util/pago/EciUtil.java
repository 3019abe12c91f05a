/*
 * Connects the ticketing sale flow to an external payment and customer-account service over HTTP,
 * reading every endpoint from ConfiguracionTicketing. For a payment, crearNuevoPago builds the
 * local PagoVenta, login gets a client-credentials token, and setBasket posts the basket with that
 * token, then stores the returned order identifiers and redirect URL on the same PagoVenta. For a
 * refund, refund logs in by itself and posts the request built by
 * convertPagoVentaToEciRefundRequest. For sales on the configured POS channel it also calls a POS
 * credit-note URL. A separate customer sign-in follows the OAuth authorization-code flow:
 * getUrlSocialOauth, then authorizationCode, then getUserData, with getUrlLogout to end the
 * session; all money values are sent as integer hundredths.
 */
package es.caldevel.util.pago;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.EmpresaCanal;
import es.caldevel.datos.EmpresaRedSocial;
import es.caldevel.datos.Estado;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.datos.api.eci.EciUserToken;
import es.caldevel.datos.pago.eci.EciItemRefundRequest;
import es.caldevel.datos.pago.eci.EciRefundRequest;
import es.caldevel.util.ApiCallsUtil;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Constantes;
import es.caldevel.util.Formatos;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.RestServiceClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Apart from the two interface overrides, every method is static and keeps no state between calls,
 * so the only shared data is what callers pass in, mostly the PagoVenta that each step fills in.
 */
public class EciUtil extends PagoBase implements PagoInterface {

	/**
	 * Source tag passed to every LogTicketing call in this class.
	 */
	private static final String LOG_CLASS_NAME = "EciUtil";

	/** Constructor por defecto */
	public EciUtil() {
	}

	/**
	 * Inicializar datos
	 * 
	 * @throws Exception
	 */
	@Override
	public void inicializa() throws Exception {
	}

	/**
	 * Construye un nuevo pago para la venta
	 * 
	 * @param idVenta
	 * @param nSeq
	 * @param importe
	 * @param formaPago
	 * @param idUsuario
	 * @return Nuevo OBJeto pagoVenta
	 */
	@Override
	public PagoVenta crearNuevoPago(Integer idVenta, Integer nSeq, BigDecimal importe, FormaPagoEmpresa formaPago, Integer idUsuario) {
		// Each new payment starts in INICIANDO_PAGO with no card reference or authorization; the
		// reference is set below from the sale id.
		PagoVenta pv = new PagoVenta();
		pv.setFecha(DateTime.now());
		pv.setImporte(importe);
		pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
		pv.setIdEmpresaFormaPago(formaPago.getIdEmpresaFormaPago());
		pv.setIdFormaPago(formaPago.getIdFormaPago());
		pv.setNumComercio(formaPago.getNumComercio());
		pv.setTerminal(formaPago.getTerminal());
		pv.setRefPagoTarjeta(null);
		pv.setAutorizacion(null);
		pv.setIdUsuario(idUsuario);

		// rellenamos con ceros hasta completar 9 posiciones
		String sIdVenta = "000000000" + idVenta.toString();
		// Keeps only the last nine characters, so short ids are left-padded with zeros and longer
		// ids lose their leading digits. For example, 12345 becomes "000012345" and 1234567890
		// becomes "234567890".
		sIdVenta = sIdVenta.substring(sIdVenta.length() - 9);
		// When nSeq is null the suffix is the single character "0" and not a formatted number. A
		// sale 12345 with no sequence gives the reference "000012345n0".
		String strNseq = "0";
		if (nSeq != null) {
			strNseq = Formatos.FORMATO_ENTERO_2.format(nSeq);
		}
		// This local reference is replaced by the provider's orderId once setBasket gets a
		// successful response.
		pv.setRefPagoTarjeta(sIdVenta + 'n' + strNseq);
		pv.setIdVenta(idVenta);
		pv.setnSeq(nSeq);
		pv.setModificado(Boolean.TRUE);
		// Keeps a text copy of the date in the ISO format from Constantes, printed from the same
		// DateTime set above so both fields match.
		pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));

		return pv;
	}
	
	/**
	 * Gets an OAuth client-credentials token, using the payment method's merchant number as client
	 * id and its first key as the secret. Returns a ready "token_type access_token" Authorization
	 * value, or null when the HTTP exchange throws IOException.
	 */
	public static String login(FormaPagoEmpresa fpe) {
		  
		String token = null;
		
		String grantType = "client_credentials";
		String clientID = fpe.getNumComercio();
		String clientSecret = fpe.getClave1();
		String url = ConfiguracionTicketing.getParametroConfig("eci_url_oauth");
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "login", "url " + url, LogTicketing.ActivityLog.PAYMENT,null,null,null,null, null);
		
		HttpsURLConnection httpConn = null;
		BufferedReader in = null;
		
		try {
			
			StringBuilder data = new StringBuilder();
			// The body is a form-urlencoded string, so each value is URL-encoded in UTF-8 before
			// it is joined with "&".
			data.append("grant_type=" + URLEncoder.encode(grantType, StandardCharsets.UTF_8.name()));
			data.append("&client_id=" + URLEncoder.encode(clientID, StandardCharsets.UTF_8.name()));
			data.append("&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8.name()));

			// Logs the same parameters with the secret replaced by asterisks, so the credential
			// never reaches the log.
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "login", "data grant_type=" + grantType + "&client_id=" + clientID + "&client_secret=****", LogTicketing.ActivityLog.PAYMENT,null,null,null,null, null);
			
			byte[] byteArray = data.toString().getBytes(StandardCharsets.UTF_8);
			// The length is counted on the UTF-8 bytes, not the characters, because Content-Length
			// must match exactly what is written to the stream.
			int contentLength = byteArray.length;
			
			URL request = new URL(url);
			httpConn = (HttpsURLConnection) request.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	
			httpConn.setRequestProperty("Content-Length", String.valueOf(contentLength));
			httpConn.setDoOutput(true);
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "login", "Properties OK ", LogTicketing.ActivityLog.PAYMENT,null,null,null,null, null);
		
			OutputStream postStream = httpConn.getOutputStream();
			postStream.write(byteArray, 0, contentLength);
			// The request body must be written and closed before getInputStream, which sends the
			// request and waits for the response.
			postStream.close();
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "login", "Write data", LogTicketing.ActivityLog.PAYMENT,null,null,null,null, null);

			InputStreamReader reader = new InputStreamReader(httpConn.getInputStream());
			in = new BufferedReader(reader);

			// Only the first line of the response is parsed, so the JSON object is expected on a
			// single line.
			String json = in.readLine();
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "login", "Json String received", LogTicketing.ActivityLog.PAYMENT,null,null,null,null, null);
			
			Gson gson = new Gson();
			Type mapType = new TypeToken<Map<String, String>>() {}.getType();
			Map<String, String> ser = gson.fromJson(json, mapType);

			// Builds the Authorization header value, for example "Bearer abc123". If either field
			// is absent, Java string concatenation puts the text "null" in its place.
			token = ser.get("token_type") + " " + ser.get("access_token");

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "login", "Access Token obtained, type = " + ser.get("token_type"), LogTicketing.ActivityLog.PAYMENT,null,null,null,null, null);
			
		} catch (IOException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "login","IOException.  fail recovering the token ", LogTicketing.ActivityLog.PAYMENT,null,null,null,e, null);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "login","IOException. I fail by closing the Input session. ", LogTicketing.ActivityLog.PAYMENT,null,null,null,e, null);
				}
			}

			// Disconnect runs in finally, so the connection is released on success and after an
			// IOException alike.
			if (httpConn != null)
				httpConn.disconnect();
		}
		return token;
	}
	
	/**
	 * Posts the buyer, the sale lines and the return URLs as a JSON basket. On a 2xx reply it
	 * copies the provider's ids and redirect URL onto pago and returns it; otherwise pago is
	 * returned in PAYMENT_KO. The token must be the full Authorization value, such as the one
	 * login returns.
	 */
	public static PagoVenta setBasket(Venta venta, PagoVenta pago, Comprador comprador, String urlBase, String token, EmpresaCanal empresaCanal, FormaPagoEmpresa formaPago) {

		HttpClient client = HttpClientBuilder.create().build();
		JSONObject paymentRequest = new JSONObject();
		// profile
		JSONObject profile = new JSONObject();
		// The buyer's email is sent as the profile id.
		profile.put("id", comprador.getEmail());
		profile.put("name", comprador.getNombre());
		profile.put("surname", comprador.getApellidos());
		profile.put("phoneNumber", comprador.getTelefono());
		paymentRequest.put("profile", profile);
		paymentRequest.put("externalOrderId", venta.getLocalizador());
		paymentRequest.put("currencyCode", formaPago.getCurrencyCode());
		JSONArray items = new JSONArray();
			
		// Stays -1 when the sale has no detail lines. Otherwise it is read once, on the first
		// line, from the minutes_reserva_compra_internet setting.
		long expirationTime = -1;
		
		for (DetalleVenta detalle : venta.getDetalle()) {
			JSONObject item = new JSONObject();
			item.put("lineNumber", detalle.getnSeq());

			// Se crea Reference distinta para cada tipo de mercado. Se utiliza el importeComisionUsuario
			String reference = "0000000000";
			// Lines with zero user commission use the second key as reference, and all others use
			// the third, so each market type gets its own reference. The initial "0000000000" is
			// always overwritten by one of the two branches.
			if (detalle.getImporteComisionUsuario().doubleValue() == 0) {
				reference = formaPago.getClave2();
			} else {
				reference = formaPago.getClave3();
			}
			item.put("reference", reference);

			item.put("type", "PRODUCT");
			item.put("externalReference", String.valueOf(detalle.getIdProducto()));
			item.put("quantity", detalle.getCantidad());
			item.put("description", detalle.getLitEvento() + " - " + detalle.getLitRecinto() + " - " + detalle.getLitSesion());
			// Amounts go in hundredths, rounded to the nearest unit: an importe of 15.50 is sent
			// as 1550.
			item.put("amount", Math.round(detalle.getImporte().doubleValue() * 100.0));
			item.put("amountWithTax", Math.round(detalle.getImporteTotal().doubleValue() * 100.0));
			
			// IVA 21%
			item.put("tax", 21);
			item.put("taxCode", "1");

			items.add(item);

			if (expirationTime == -1) {
				expirationTime = Long.parseLong(ConfiguracionTicketing.getParametroConfig("minutos_reserva_compra_internet"));
			}
		}
		paymentRequest.put("items", items);

		paymentRequest.put("externalCustomProperties", null);

		paymentRequest.put("totalAmount", Math.round(venta.getImporteTotal().doubleValue() * 100.0));
		// Both totals come from the same importeTotal, so they are always equal in the request.
		paymentRequest.put("totalAmountWithTax", Math.round(venta.getImporteTotal().doubleValue() * 100.0));
		
		paymentRequest.put("expirationTime", expirationTime);

		// The success URL carries only the locator. The failure and cancel URLs go back to
		// checkout and differ only in the vieneDePagoKO flag, true for a failed payment and false
		// for a cancelled one.
		paymentRequest.put("okUrl", urlBase + "eciReturnPayment?localizador=" + venta.getLocalizador());
		paymentRequest.put("koUrl", urlBase + "checkout?vieneDePagoKO=true&nSeq=" + pago.getnSeq() + "&localizador=" + venta.getLocalizador());
		paymentRequest.put("cancelUrl",	urlBase + "checkout?vieneDePagoKO=false&nSeq=" + pago.getnSeq() + "&localizador=" + venta.getLocalizador());

		try {
			String url = ConfiguracionTicketing.getParametroConfig("eci_url_basket");
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.addHeader("Content-Type", "application/json");

			httpRequest.addHeader("Authorization", token);
			
			String cadena = paymentRequest.toString();
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "setBasket", "Request => " + cadena,LogTicketing.ActivityLog.PAYMENT,null,null,null,comprador,venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", venta.getIdVenta())));
			httpRequest.setEntity(new StringEntity(cadena, StandardCharsets.UTF_8));
			HttpResponse httpResponse = client.execute(httpRequest);
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "setBasket", "httpResponse => " + httpResponse, LogTicketing.ActivityLog.PAYMENT,null,null,null,comprador,venta, pago,null, Maps.newHashMap(ImmutableMap.of("_order_id", venta.getIdVenta())));
			
			String paymentResponsetext = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "setBasket", "Response => " + paymentResponsetext, LogTicketing.ActivityLog.PAYMENT,null,null,null,comprador,venta, pago,null, Maps.newHashMap(ImmutableMap.of("_order_id", venta.getIdVenta())));
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Any status outside 200–299 marks the payment PAYMENT_KO and returns before the body
			// is parsed, so no provider ids are stored.
			if (statusCode < 200 || statusCode >= 300) {
				pago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				return pago;
			}

			JSONParser parser = new JSONParser();
			JSONObject paymentResult = new JSONObject();
			
			paymentResult = (JSONObject) parser.parse(paymentResponsetext);

			// orderId overwrites the local reference built by crearNuevoPago. The uuid and the
			// redirect URL the buyer must be sent to are kept as extras.
			pago.setRefPagoTarjeta2((String) paymentResult.get("externalOrderId")); 
			pago.setRefPagoTarjeta((String) paymentResult.get("orderId")); 
			pago.addExtra("uuid", (String) paymentResult.get("uuid")); 
			pago.addExtra("redirectUrl", (String) paymentResult.get("redirectUrl")); 

		} catch (ParseException e) {
			// Error parsing the return
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "setBasket", "ParseException. Failed to parse the return of the payment.", LogTicketing.ActivityLog.PAYMENT,null,null,null,comprador,venta,pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", venta.getIdVenta())));
			// Parse errors and any other exception, including network failures, leave the payment
			// in PAYMENT_KO and return the same pago object.
			pago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "setBasket", "Exception Failed to pause the return of the payment.", LogTicketing.ActivityLog.PAYMENT,null,null,null,comprador,venta,pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", venta.getIdVenta())));
			pago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());

		}
		return pago;
	}
	
	/**
	 * Anula el pago del reembolso
	 * 
	 * @param venta
	 * @param pago
	 * @param empresaFormaPago
	 * @return
	 */
	public static PagoVenta refund(Venta venta, PagoVenta pago, FormaPagoEmpresa empresaFormaPago) {

		HttpClient client = HttpClientBuilder.create().build();
		String url = ConfiguracionTicketing.getParametroConfig("eci_url_refund");

		// Transformar pagoVenta en objeto de tipo EciRefundRequest
		EciRefundRequest refundData = convertPagoVentaToEciRefundRequest(venta, pago, empresaFormaPago);
		
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.addHeader("Content-Type", "application/json");
		String token = login(empresaFormaPago);
		httpRequest.addHeader("Authorization", token);
		Gson gson = new Gson();
		// The request is serialised with Gson from the EciRefundRequest object, so its JSON keys
		// follow that class's field names.
		String cadena = gson.toJson(refundData);
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "refund", "Request => " + cadena, LogTicketing.ActivityLog.PAYMENT,null,null,null,null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		httpRequest.setEntity(new StringEntity(cadena, StandardCharsets.UTF_8));

		try {
			// Se deja el pago a estado anulacion KO
			pago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());

			HttpResponse httpResponse = client.execute(httpRequest);
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "refund", "httpResponse => " + httpResponse, LogTicketing.ActivityLog.PAYMENT,null,null,null,null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));

			String refundResponsetext = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "refund", "Response => " + refundResponsetext, LogTicketing.ActivityLog.PAYMENT,null,null,null,null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));

			JSONParser parser = new JSONParser();
			JSONObject refundResult = new JSONObject();
			JSONArray payments = new JSONArray();
			
			refundResult = (JSONObject) parser.parse(refundResponsetext);
			
			String status = (String) refundResult.get("status");
			// Only a status of exactly "OK" moves the payment to ANULACION_OK; any other value, or
			// a missing one, keeps ANULACION_KO while the remaining fields are still copied.
			if (status != null && status.equals("OK")) {
				pago.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
			}

			// Response fields are cast straight to String, so each one must be a JSON string or
			// absent. A missing Code or description shows as the text "null" in the response text.
			pago.setRespuesta((String) refundResult.get("Code") + " - " + (String) refundResult.get("description")); 
			pago.addExtra("currencyCode", (String) refundResult.get("currencyCode")); 
			pago.setRefPagoTarjeta((String) refundResult.get("orderId"));
			pago.setRefPagoTarjeta2((String) refundResult.get("refundSaleTransactionId"));  
			pago.addExtra("externalOrderId", (String) refundResult.get("externalOrderId")); 
			pago.addExtra("saleTransactionId", (String) refundResult.get("saleTransactionId")); 
			pago.addExtra("refundSaleTransactionId", (String) refundResult.get("refundSaleTransactionId")); 
			pago.addExtra("externalCustomProperties", (String) refundResult.get("externalCustomProperties")); 
			pago.addExtra("refundDate", (String) refundResult.get("refundDate")); 
			pago.addExtra("refundTime", (String) refundResult.get("refundTime")); 

			payments = (JSONArray) refundResult.get("payments");
			
			// Each returned payment is stored whole as JSON under numbered keys starting at 1:
			// payment_1, payment_2 and so on.
			int iCont = 1;
			if (payments != null) {
				for (Object paymentObj : payments) {
					JSONObject payment = (JSONObject) paymentObj;
					pago.addExtra("payment_"+(iCont++), payment.toJSONString());
				}
			}

			
			// Si es canal TPV enviamos el abono para que lo registre
			String posRefundUrl = null;
			String posRefundData = null;
			// Only the first detail line's channel is compared, so the sale must have at least one
			// line. The channel id comes from the eci_mkp_tpv_channel_id setting.
			if (venta.getDetalle()[0].getIdCanalVenta() == Integer.parseInt(ConfiguracionTicketing.getParametroConfig("eci_mkp_tpv_channel_id"))) {
				// Uses the saleTransactionId extra stored just above from the refund response to
				// identify the basket at the POS.
				posRefundUrl = "http://tpv.example/abono?idCesta=" + pago.getExtra("saleTransactionId");
				
				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "refund", "Sending POS request to refund. Request => " + posRefundUrl, LogTicketing.ActivityLog.PAYMENT,null,null,null,null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));

				// The POS reply is only logged; it does not change the payment state.
				posRefundData = ApiCallsUtil.callGetMethod(posRefundUrl, null, null);
				
				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "refund", "Received POS refund data: " + posRefundData, LogTicketing.ActivityLog.PAYMENT,null,null,null,null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
			}

		} catch (IOException e) {
			// Error parsing the return
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "refund", "IOException. Failed to parse the return of the refund.", LogTicketing.ActivityLog.PAYMENT,null,null,null,null, venta, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		} catch (ParseException e) {
			// Error parsing the return
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "refund", "ParseException. Failed to parse the return of the refund.", LogTicketing.ActivityLog.PAYMENT,null,null,null,null, venta, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		} catch (URISyntaxException e) {
			// Comes from the POS call; by this point the refund state has already been set from
			// the provider's reply.
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "refund", "URISyntaxException. Failed to send the POS call.", LogTicketing.ActivityLog.PAYMENT,null,null,null,null, venta, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		}
		return pago;
	}

	/**
	 * Maps the sale and its payment onto the provider's refund format. It reads orderId from
	 * refPagoTarjeta and the sale transaction from refPagoTarjeta2, and includes annulled lines
	 * until the amount to refund is covered.
	 */
	private static EciRefundRequest convertPagoVentaToEciRefundRequest(Venta venta, PagoVenta pago,	FormaPagoEmpresa formaPago) {

		EciRefundRequest refund = new EciRefundRequest();

		EciItemRefundRequest[] itemsRefund = null;
		refund.setOrderId(pago.getRefPagoTarjeta());
		refund.setExternalOrderId(venta.getLocalizador());
		String saleTransactionId = pago.getRefPagoTarjeta2();
		refund.setSaleTransactionId(saleTransactionId);
		refund.setCurrencyCode(formaPago.getCurrencyCode());
		// The payment amount may be negative for a refund, so its absolute value is used: -30.00
		// becomes 3000 for both totals.
		refund.setTotalAmount(Math.round(Math.abs(pago.getImporte().doubleValue() * 100.0)));
		refund.setTotalAmountWithTax(Math.round(Math.abs(pago.getImporte().doubleValue() * 100.0)));
		refund.setExternalCustomProperties(null);
		
		List<EciItemRefundRequest> listItem = new ArrayList<EciItemRefundRequest>();
		EciItemRefundRequest itemRefund = null;
		// Solo se incluyen las lineas anuladas hasta cubrir el importe a devolver
		BigDecimal importePendiente = pago.getImporte().abs();
		for (DetalleVenta detalle : venta.getDetalle()) {
			// Annulled lines are taken in order while some amount is still pending, and the check
			// runs before each subtraction. For a 30.00 refund over annulled lines of 20, 15 and
			// 10, the first two are included (30 → 10 → -5) and the third is skipped, so the lines
			// may add up to more than the total.
			if (detalle.getIdEstado().equals(Estado.ANULADO.getIdEstado()) && importePendiente.doubleValue() > 0) {
				importePendiente = importePendiente.subtract(detalle.getImporteTotal().abs());
				// Se crea Reference distinta para cada tipo de mercado. Se utiliza el importeComisionUsuario
				String reference = "0000000000";
				// Uses the same commission-based choice of reference as setBasket, so each
				// refunded line matches the reference it was sold under.
				if (detalle.getImporteComisionUsuario().doubleValue() == 0) {
					reference = formaPago.getClave2();
				} else {
					reference = formaPago.getClave3();
				}
				itemRefund = new EciItemRefundRequest();
				itemRefund.setoC(null);
				itemRefund.setOmnistoreRaw(null);
				itemRefund.setReference(reference);
				itemRefund.setExternalReference(String.valueOf(detalle.getIdProducto()));
				itemRefund.setType("PRODUCT");
				itemRefund.setQuantity(detalle.getCantidad().longValue());
				// Unlike the basket description, this one leaves out the venue and keeps only
				// event and session.
				itemRefund.setDescription(detalle.getLitEvento() + " - " + detalle.getLitSesion());
				itemRefund.setLineNumber(detalle.getnSeq().longValue());
				// Line amounts are not made absolute, so they keep the sign stored on the detail
				// line.
				itemRefund.setAmount(Math.round(detalle.getImporte().doubleValue() * 100.0));
				itemRefund.setAmountWithTax(Math.round(detalle.getImporteTotal().doubleValue() * 100.0));
				
				// IVA 21%
				itemRefund.setTax(21.0F);
				itemRefund.setTaxCode("03");

				listItem.add(itemRefund);

			}
		}
		// When no line qualifies, items stays null rather than an empty array.
		if (!listItem.isEmpty()) {
			itemsRefund = new EciItemRefundRequest[listItem.size()];
			itemsRefund = listItem.toArray(itemsRefund);
		}
		refund.setItems(itemsRefund);
		
		return refund;
	}

	/**
	 * Builds the URL that starts the authorization-code sign-in. redirect_uri and back_to are
	 * URL-encoded because they are full URLs inside a query string, while client_id is appended as
	 * it is.
	 */
	public static String getUrlSocialOauth(EmpresaRedSocial redSocial, String urlBase)
			throws UnsupportedEncodingException {
		StringBuilder returnUrl = new StringBuilder();
		returnUrl.append(ConfiguracionTicketing.getParametroConfig("eci_login_url_my_account"));
		returnUrl.append("?response_type=code");
		returnUrl.append("&client_id=" + redSocial.getOauthKey());
		returnUrl.append("&redirect_uri=" + URLEncoder.encode(
				urlBase + ConfiguracionTicketing.getParametroConfig("eci_login_url_return"), StandardCharsets.UTF_8.name()));
		returnUrl.append("&back_to=" + URLEncoder.encode(
				urlBase + ConfiguracionTicketing.getParametroConfig("eci_login_back_to"), StandardCharsets.UTF_8.name()));

		return returnUrl.toString();
	}

	/**
	 * Builds the logout URL from the configured endpoint; none of the values is URL-encoded, so
	 * url is placed in the query exactly as passed.
	 */
	public static String getUrlLogout(EmpresaRedSocial redSocial, Locale locale, String url) {
		StringBuilder returnUrl = new StringBuilder();
		returnUrl.append(ConfiguracionTicketing.getParametroConfig("eci_logout"));
		returnUrl.append("?response_type=code");
		returnUrl.append("&client_id=" + redSocial.getOauthKey());
		returnUrl.append("&post_logout_redirect_uri=" + url);
		// Sends only the country part of the locale, not the language.
		returnUrl.append("&locale=" + locale.getCountry());

		return returnUrl.toString();
	}

	/**
	 * Exchanges the code received on the return URL for a user token, using the social network's
	 * OAuth key and secret. The JSON reply is mapped by Gson onto EciUserToken, and the result is
	 * whatever RestServiceClient.call returns.
	 */
	public static EciUserToken authorizationCode(EmpresaRedSocial redSocial, String code, String urlBase) {

		String grantType = "authorization_code";
		String clientID = redSocial.getOauthKey();
		String clientSecret = redSocial.getOauthSecret();
		String url = ConfiguracionTicketing.getParametroConfig("eci_login_url_oauth");
		StringBuilder redirect_uri = new StringBuilder();
		redirect_uri.append(urlBase).append(ConfiguracionTicketing.getParametroConfig("eci_login_url_return"));
		List<NameValuePair> lstParams = new ArrayList<NameValuePair>();
		lstParams.add(new BasicNameValuePair("grant_type", grantType));
		lstParams.add(new BasicNameValuePair("code", code));
		lstParams.add(new BasicNameValuePair("redirect_uri", redirect_uri.toString()));
		lstParams.add(new BasicNameValuePair("client_id", clientID));
		lstParams.add(new BasicNameValuePair("client_secret", clientSecret));

		String json = RestServiceClient.call(url, lstParams);

		Gson gson = new Gson();
		EciUserToken userToken = gson.fromJson(json, EciUserToken.class);
		
		return userToken;
	}

	public static Comprador getUserData(EciUserToken userToken) {
		Comprador buyer = new Comprador();
		String url = ConfiguracionTicketing.getParametroConfig("eci_login_url_customers_api");
		Map<String, String> header = new HashMap<String, String>();
		// The Authorization value is built the same way as in login, token type then a space then
		// the access token.
		header.put("Authorization", userToken.getToken_type() + " " + userToken.getAccess_token());
		String json = RestServiceClient.call(url, header);
		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "getUserData", "json response " + json, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, null, null);

		JSONParser parser = new JSONParser();
		JSONObject jsonBuyer = new JSONObject();
		JSONObject document = new JSONObject();
		JSONArray addresses = new JSONArray();
		JSONArray phones = new JSONArray();
		JSONArray emails = new JSONArray();
		try {
			// If parsing fails, the ParseException is logged and the buyer is returned empty, with
			// no error state set.
			jsonBuyer = (JSONObject) parser.parse(json);
			
			// The subject claim fills both the OAuth id and the username.
			buyer.setOauthId((String) jsonBuyer.get("sub")); 
			buyer.setCustomCompr1((String) jsonBuyer.get("uatg")); 
			buyer.setUsername((String) jsonBuyer.get("sub")); 
			buyer.setNombre((String) jsonBuyer.get("given_name")); 
			buyer.setApellidos((String) jsonBuyer.get("family_name")); 

			document = (JSONObject) jsonBuyer.get("document");
			addresses = (JSONArray) jsonBuyer.get("addresses");
			phones = (JSONArray) jsonBuyer.get("phones");
			emails = (JSONArray) jsonBuyer.get("emails");
			
			if (document != null) {
				buyer.setNif((String) document.get("number"));
			}
			if (addresses != null) {
				// Each address overwrites the previous one, so the last address's postal code is
				// the one kept.
				for (Object address : addresses) {
					JSONObject addressObj = (JSONObject) address;
					buyer.setCp((String) addressObj.get("postal_code"));
				}
			}
			if (phones != null) {
				for (Object phone : phones) {
					JSONObject phoneObj = (JSONObject) phone;
					// Prefix and number are joined with no separator, and again the last phone in
					// the list wins.
					buyer.setTelefono((String) phoneObj.get("country_prefix")+(String) phoneObj.get("number"));
				}
			}
			// Only the first email in the list is used, and only when the list is present and not
			// empty.
			if (emails != null && !emails.isEmpty()) {
				JSONObject emailObj = (JSONObject) emails.get(0);
				buyer.setEmail((String) emailObj.get("email"));
			}
			
		} catch (ParseException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getUserData", "ParseException. Error to parse json.", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, e, null);
		}

		return buyer;
	}


}
