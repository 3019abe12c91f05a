/*
 * Creates card-payment attempts for a sale and sends them to the Adyen REST service to authorise,
 * complete 3D Secure, refund or cancel them; it also computes HMAC-SHA256 signatures over sorted
 * key/value pairs. A typical flow starts with iniciaNuevoPago, which appends a PagoVenta built by
 * crearNuevoPago. That attempt is then sent by create3dSecurePayment or authoriseApple. When the
 * bank asks for a redirect, authorise3dSecurePayment completes the payment with the MD and PaRes.
 * devolverPago and cancelarPago later use the stored refPagoTarjeta2 as the original reference.
 * Every call builds a new HttpClient from the FormaPagoEmpresa credentials and the configured base
 * URL, converts the BigDecimal amount to minor units through esMonedaSinCentimos, and writes
 * state, response, authorisation code and extras back into the PagoVenta it was given.
 */
package es.caldevel.util.pago;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.BaseEncoding;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Constantes;
import es.caldevel.util.Formatos;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.UtilTicketing;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds no instance state: only crearNuevoPago (from PagoInterface) needs an instance, and
 * iniciaNuevoPago creates one just to call it, while every other operation is static.
 */
public class AdyenUtil implements PagoInterface{
	private static final String LOG_CLASS_NAME = "AdyenUtil";
	/**
	 * Currencies whose amounts are sent as whole units instead of being multiplied by 100;
	 * esMonedaSinCentimos matches them with a case-sensitive equals.
	 */
	private static final String[] MONEDAS_SIN_CENTIMOS = new String[]{"JPY", "IDR"}; 

	//Posibles estados de operación

	/**
	 * <b>Estado para transacción autorizada</b> {@value}
	 */
	public static final String TRANSACTION_STATUS_AUTHORISED = "AUTHORISATION";
	/**
	 * <b>Estado para transacción de devolución</b> {@value}
	 */
	public static final String TRANSACTION_STATUS_REFUND = "REFUND";
	/**
	 * <b>Estado para transacción autorizada</b> {@value}
	 */
	public static final String TRANSACTION_STATUS_AUTHORISED_RETURN_PAYMENT = "AUTHORISED";
	/**
	 * <b>Estado para transacción declinada</b> {@value}
	 */
	public static final String TRANSACTION_STATUS_DECLINED = "DECLINED";
	/**
	 * <b>Estado para transacción pendiente </b> {@value}
	 */
	public static final String TRANSACTION_STATUS_PENDING = "PENDING";
	/**
	 * <b>Estado para transacción cancelada</b> {@value}
	 */
	public static final String TRANSACTION_STATUS_CANCELLED = "CANCELLED";
	/**
	 * <b>Estado para transacción refusada</b> {@value}
	 */
	public static final String TRANSACTION_STATUS_REFUSED = "REFUSED";

	/**
	 * Path suffix appended to the configured "adyen_rest_url_service" base for first-step
	 * authorisations, used by both card and Apple Pay payments.
	 */
	private static final String REST_SERVICES_AUTORIZATION = "authorise";
	/**
	 * Servicio de pago para autorizar operaciones 3D Secure
	 */
	public static final String REST_SERVICES_AUTORIZATION_3D = "authorise3d";
	/**
	 * Suffix for refunds, which carry an amount; the cancel suffix on the next line is used for
	 * cancellations, which carry none.
	 */
	private static final String REST_SERVICES_REFUND = "refund";
	private static final String REST_SERVICES_CANCEL = "cancel";
	/**
	 * <b>Estado para transacción autorizada</b> {@value}
	 */
	private static final String REST_STATUS_AUTORIZATION = "Authorised";
	/**
	 * JSON key shared by the amount objects of payment and refund requests.
	 */
	private static final String CURRENCY = "currency";
	
	/**
	 * Joins the nine-digit sale id to the suffix of a card reference; crearNuevoPago upper-cases
	 * any 'n' in the random part, so this is the only lowercase n in a reference it builds.
	 */
	public static final char SEPARADOR_IDVENTA_NSEQ = 'n';
	
	/**
	 * Inicializa el servicio de pago
	 */
	@Override
	public void inicializa() throws Exception {}

	/**
	 * Builds a new, unsaved attempt in INICIANDO_PAGO state, copying merchant number and terminal
	 * from the company payment method. The card reference is the sale id, left-padded with zeros
	 * and cut to its last nine characters, then 'n', then five random alphanumerics; for idVenta
	 * 1234 this gives "000001234n" followed by something like "A7KQ2". No gateway call is made
	 * here.
	 */
	@Override
	public PagoVenta crearNuevoPago(Integer idVenta, Integer nSeq, BigDecimal importe, 
										FormaPagoEmpresa formaPago, Integer idUsuario) {
		PagoVenta pv = new PagoVenta();
		pv.setFecha(DateTime.now());
		pv.setImporte(importe);
		pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
		pv.setIdEmpresaFormaPago(formaPago.getIdEmpresaFormaPago());
		pv.setIdFormaPago(formaPago.getIdFormaPago());
		pv.setNumComercio(formaPago.getNumComercio());
		pv.setTerminal(formaPago.getTerminal());
		// References and authorisation start empty; the authorise calls fill them from the gateway
		// response.
		pv.setRefPagoTarjeta(null);
		pv.setAutorizacion(null);
		pv.setIdUsuario(idUsuario);
		
		//Montamos la referencia de pago tarjeta uniendo 
		//el id de la venta y una cadena aleatoria de 5 caracteres
		String sIdVenta = new StringBuilder("000000000").append(idVenta.toString()).toString(); //Se rellena con 0 para tener 9 dígitos
		// Padding with nine zeros and keeping the last nine characters yields a fixed width for
		// ids of up to nine digits.
		sIdVenta =  sIdVenta.substring(sIdVenta.length() - 9);
		String randomString = UtilTicketing.getCadenaAlfanumAleatoria("", 5); //Los 5 últimos caracteres son alfanuméricos aleatorios
		// Keeps the separator unique inside the reference, since the random part may contain a
		// lowercase n.
		randomString = randomString.replaceAll("n", "N");
		pv.setRefPagoTarjeta( new StringBuilder(sIdVenta).append(SEPARADOR_IDVENTA_NSEQ).append(randomString).toString());
		pv.setIdVenta(idVenta);
		pv.setnSeq(nSeq);
		// Flags the object as modified and stores the creation time as an ISO string alongside the
		// DateTime.
		pv.setModificado(true);
		pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));
		return pv;
	}

	/**
	 * Returns true only when the code exactly matches an entry of MONEDAS_SIN_CENTIMOS; a null
	 * code throws NullPointerException because equals is called on it.
	 */
	public static boolean esMonedaSinCentimos(String currency) {
		for (String moneda: MONEDAS_SIN_CENTIMOS) {
			if (currency.equals(moneda)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same field assignments as crearNuevoPago, but applied to an existing PagoVenta, which is
	 * returned. It therefore resets the state to INICIANDO_PAGO and generates a fresh random card
	 * reference on each call.
	 */
	public static PagoVenta updatePay(PagoVenta pv, Integer idVenta, Integer nSeq, BigDecimal importe, FormaPagoEmpresa formaPago, Integer idUsuario) {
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
		
		//Montamos la referencia de pago tarjeta uniendo 
		//el id de la venta y una cadena aleatoria de 5 caracteres
		String sIdVenta = new StringBuilder("000000000").append(idVenta.toString()).toString(); //Se rellena con 0 para tener 9 dígitos
		sIdVenta =  sIdVenta.substring(sIdVenta.length() - 9);
		String randomString = UtilTicketing.getCadenaAlfanumAleatoria("", 5); //Los 5 últimos caracteres son alfanuméricos aleatorios
		randomString = randomString.replaceAll("n", "N");
		pv.setRefPagoTarjeta( new StringBuilder(sIdVenta).append(SEPARADOR_IDVENTA_NSEQ).append(randomString).toString());
		pv.setIdVenta(idVenta);
		pv.setnSeq(nSeq);
		pv.setModificado(true);
		pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));
		return pv;
	}
	
	/**
	 * Calcula la firma a añadir a una transacción
	 * @param pago
	 * @param formaPagoEmpresa
	 * @param countryCode
	 * @param idioma
	 * @param comprador
	 * @param sessionValidity
	 * @param resUrl
	 * @return
	 */
	public static String getSignature(PagoVenta pago, FormaPagoEmpresa formaPagoEmpresa, String countryCode, String idioma, Comprador comprador, String sessionValidity, String resUrl) {
		// Assembles the form fields of a hosted-payment session, signs them in sorted key order
		// and returns the Base64 HMAC, or null when the MAC cannot be set up.
		String signature = null;
		//La clave HMAC en hexadecimal se guarda en la forma de pago de la empresa
		String HMAC_KEY = formaPagoEmpresa.getClave1();
		
		// Every field put here takes part in the signature, so the signed set must match exactly
		// the fields the form sends.
		Map<String, String> pairs = new HashMap<String, String>();
		pairs.put("countryCode", countryCode);
		pairs.put("shopperLocale", idioma);
		pairs.put("merchantReference", pago.getRefPagoTarjeta()); 
		pairs.put("merchantAccount", formaPagoEmpresa.getNumComercio());
		pairs.put("sessionValidity", sessionValidity);
		// The ship-before date is the ISO date of the payment's own timestamp.
		pairs.put("shipBeforeDate", Formatos.formatIsoDate(pago.getFecha().toLocalDateTime()));
		// resURL is signed only when a result URL is supplied.
		if (resUrl != null) {
			pairs.put("resURL", resUrl);
		}
		//Para el yen japonés y la rupia indonesia los importes en Adyen se manejan sin decimales. En nuestra BBDD tienen 2 decimales.
		if (esMonedaSinCentimos(formaPagoEmpresa.getCurrencyCode())) {
			// Amount in minor units: 12.50 in a currency with cents is sent as "1250", while
			// 1500.00 JPY is sent as "1500"; Math.round rounds the double to the nearest integer.
			pairs.put("paymentAmount", Integer.toString((int)Math.round(pago.getImporte().doubleValue())));
		} else {
			pairs.put("paymentAmount", Integer.toString((int)Math.round(pago.getImporte().doubleValue() * 100)));
		}
		pairs.put("currencyCode", formaPagoEmpresa.getCurrencyCode());
		// The skin code is stored in clave2 of the company payment method, just as the hex HMAC
		// key is stored in clave1.
		pairs.put("skinCode", formaPagoEmpresa.getClave2());
		// Brand code and shopper details are signed only when the payment method has a non-empty
		// terminal value.
		if (formaPagoEmpresa.getTerminal() != null && formaPagoEmpresa.getTerminal().length() > 0){
			pairs.put("brandCode", formaPagoEmpresa.getTerminal());
			pairs.put("shopperEmail", comprador.getEmail());
			
			String name = comprador.getNombre();
			String surName = comprador.getApellidos();
			String phoneNumber = null;
			// Names longer than 50 characters are cut to their first 49 characters; shorter names
			// pass unchanged, and null stays null.
			if (comprador.getNombre() != null && comprador.getNombre().length() > 50) {
				name = comprador.getNombre().substring(0, 49);
			}
			if (comprador.getApellidos() != null && comprador.getApellidos().length() > 50) {
				surName = comprador.getApellidos().substring(0, 49);
			}
			if (comprador.getTelefono() != null) {
				// The country prefix is kept only when prefix plus number is shorter than 12
				// characters; "+34" with "600111222" makes 12, so only "600111222" is sent. A null
				// prefix likewise yields just the number.
				phoneNumber = (comprador.getPhoneCountryCode()!=null && 
								(comprador.getPhoneCountryCode() + comprador.getTelefono()).length() < 12 
								?comprador.getPhoneCountryCode():"") +comprador.getTelefono();
			}
			pairs.put("shopper.firstName", name);
			pairs.put("shopper.lastName", surName);
			if (phoneNumber != null) {
				pairs.put("shopper.telephoneNumber", phoneNumber);
			}
		}
		
		// TreeMap orders keys by natural String order, which is case-sensitive, so uppercase keys
		// sort before lowercase ones; the signing string depends on this order.
		SortedMap<String, String> sortedPairs = new TreeMap<String, String>(pairs);
		
		String claves = "";
		String valores = "";
		
		for (Map.Entry<String, String> entry: sortedPairs.entrySet()) {
			String valor = entry.getValue();
			
			// A null value still contributes its key and an empty value, so the key count and the
			// value count stay equal.
			if (valor == null) {
				valor = "";
			} else {
				// Each colon in a value becomes backslash-colon, so "10:30" is signed as "10\:30"
				// and cannot be confused with the field separator.
				valor = valor.replaceAll(":", "\\\\:");
			}
			
			// The escaped value is written back only into the sorted copy; the caller's data is
			// untouched.
			entry.setValue(valor);
			String clave = entry.getKey();
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSignature", clave + " => " + valor, LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador, null, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
			
			// Keys and values are accumulated separately, each followed by a colon.
			claves += clave + ":";
			valores += valor + ":";
		}
		
		// Drops the trailing colon of the values only; the trailing colon of the keys separates
		// the two halves. For {a=1, b=x:y} the string is "a:b:1:x\:y".
		if(valores.length() > 1) {
			valores = valores.substring(0, valores.length() - 1);
		}
		
		String signingString = claves + valores;
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSignature", "Pre-shaded. signingString = " + signingString, LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador, null, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
			
		// The key must be hex text in Guava's uppercase base16 alphabet with an even length;
		// otherwise decode throws IllegalArgumentException, which is not caught here.
		byte[] binaryHmacKey = BaseEncoding.base16().decode(HMAC_KEY);
		SecretKeySpec signingKey = new SecretKeySpec(binaryHmacKey, "HmacSHA256");
		Mac mac;
		// Algorithm and key failures are logged and turned into a null return, so callers must
		// check for null before using the signature.
		try {
			mac = Mac.getInstance("HmacSHA256");
			mac.init(signingKey);
		} catch (NoSuchAlgorithmException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getSignature", "NoSuchAlgorithmException. ", LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador, null, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
			return null;
		} catch (InvalidKeyException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getSignature", "NoSuchAlgorithmException. ", LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador, null, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
			return null;
		}
		// The signing string is hashed as UTF-8 and the MAC bytes are returned Base64-encoded.
		byte[] binaryHmac = mac.doFinal(signingString.getBytes(Charset.forName("UTF8")));
		signature = Base64.getEncoder().encodeToString(binaryHmac);
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSignature", "Signature generated. signature = " + signature, LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador, null, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));		
		return signature;
	}
	
	/**
	 * Genera un signature a partir de pares de clave valor y una clave HMAC
	 * @param pairs
	 * @param hmacKey
	 * @return
	 */
	public static String getSignature(Map<String, String> pairs, String hmacKey){
	// Signs an arbitrary map with a hex HMAC key using the same sorted keys:values layout and the
	// same colon escaping as the overload above.
	String signature = null;
	String HMAC_KEY = hmacKey;
	
	// Sorting happens on a copy, so the caller's map keeps its own order and unescaped values.
	SortedMap<String, String> sortedPairs = new TreeMap<String, String>(pairs);
	String claves = "";
	String valores = "";
	
	for (Map.Entry<String, String> entry: sortedPairs.entrySet()) {
		String valor = entry.getValue();
		// Unlike the other overload, an entry whose value is null is skipped completely, so
		// neither its key nor a value enters the signing string.
		if (valor == null) {
			valor = "";
			continue;
		}
		valor = valor.replaceAll(":", "\\\\:");
		entry.setValue(valor);
		String clave = entry.getKey();
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSignature", clave + " => " + valor, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
		
		claves += clave + ":";
		valores += valor + ":";
	}
	
	if(valores.length() > 1) {
		valores = valores.substring(0, valores.length() - 1);
	}
	
	String signingString = claves + valores;
	LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSignature", "Pre-shaken. signingString= " + signingString, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);

	// The same uppercase, even-length hex requirement applies; a malformed key makes decode throw
	// instead of returning null.
	byte[] binaryHmacKey = BaseEncoding.base16().decode(HMAC_KEY);
	SecretKeySpec signingKey = new SecretKeySpec(binaryHmacKey, "HmacSHA256");
	Mac mac;
	try {
		mac = Mac.getInstance("HmacSHA256");
		mac.init(signingKey);
	} catch (NoSuchAlgorithmException e) {
		LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getSignature", "NoSuchAlgorithmException. ", LogTicketing.ActivityLog.PAYMENT, null, null, null, e, null);
		// Setup failures return null rather than throwing.
		return null;
	} catch (InvalidKeyException e) {
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSignature", "NoSuchAlgorithmException. ", LogTicketing.ActivityLog.PAYMENT, null, null, null, e, null);
		return null;
	}
	// UTF-8 bytes of the signing string are hashed, and the result is Base64-encoded.
	byte[] binaryHmac = mac.doFinal(signingString.getBytes(Charset.forName("UTF8")));
	signature = Base64.getEncoder().encodeToString(binaryHmac);
	LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSignature", "Signature generated. signature = " + signature, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
	
	return signature;
	}


	/**
	 * Passes -1 so the built client has no connection time-to-live.
	 */
	private static HttpClient initClient(String user, String pwd){
		return initClient(user, pwd, -1);
	}
	
	/**
	 * Devuelve un HttpClient para accesos a servicios REST de Adyen
	 * 
	 * @param user
	 * @param pwd
	 * @param secondsToLive
	 * @return
	 */
	public static HttpClient initClient(String user, String pwd, int secondsToLive) {
		// Basic credentials from the payment method are registered for AuthScope.ANY, so they
		// apply to any host and port the client contacts.
		CredentialsProvider provider = new BasicCredentialsProvider();
		UsernamePasswordCredentials credentials
		  = new UsernamePasswordCredentials(user, pwd);
		provider.setCredentials(AuthScope.ANY, credentials);

		HttpClient client = null;
		// A time-to-live is set only for positive values; zero or negative builds a client with
		// default connection lifetime.
		if (secondsToLive > 0) {
			client = HttpClientBuilder.create().setDefaultCredentialsProvider(provider).setConnectionTimeToLive(secondsToLive, TimeUnit.SECONDS).build();
		} else {
			client = HttpClientBuilder.create().setDefaultCredentialsProvider(provider).build();
		}
		return client;
	}

	/**
	 * Builds the log context map: the order id is always present, while the session id and buyer
	 * id are added only when non-null. The venta argument must not be null.
	 */
	private static HashMap<String, Object> logContext(String sessionId, Venta venta, Comprador comprador) {
		HashMap<String, Object> ctx = new HashMap<String, Object>();
		if (sessionId != null) {
			ctx.put("_session_id", sessionId);
		}
		ctx.put("_order_id", venta.getIdVenta());
		if (comprador != null) {
			ctx.put("_buyer_id", comprador.getIdComprador());
		}
		return ctx;
	}
	/**
	 * Realiza un pago con los datos de tarjeta cifrados. Si el banco requiere
	 * autenticación 3D Secure, deja en el pago los datos para redirigir al comprador.
	 * @param venta
	 * @param pago
	 * @param fpe
	 * @param browserInfo
	 * @param telephoneNumber
	 * @param token
	 * @param sessionId
	 * @param numInstallments
	 * @return
	 * @throws Exception
	 */
	public static PagoVenta create3dSecurePayment(Venta venta, PagoVenta pago, FormaPagoEmpresa fpe, JSONObject browserInfo,
			String telephoneNumber, String token, String sessionId, Integer numInstallments) throws Exception {
		// Sends an authorise request carrying encrypted card data and interprets the reply. A
		// non-200 status marks the payment KO. A RedirectShopper result stores the 3D Secure data
		// for the next step; any other result sets OK or KO from resultCode.
		final String LOG_FUNCTION_NAME = "create3dSecurePayment";

		ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();
		
		// The endpoint is the configured base URL with "authorise" appended by plain
		// concatenation.
		String apiUrl = ConfiguracionTicketing.getParametroConfig("adyen_rest_url_service")
				+ REST_SERVICES_AUTORIZATION;

		// USO REST
		HttpClient client = initClient(fpe.getUsuario(), fpe.getPassword());

		JSONObject paymentRequest = new JSONObject();
		paymentRequest.put("merchantAccount", fpe.getNumComercio());
		paymentRequest.put("reference", pago.getRefPagoTarjeta());
		// Shopper IP, email, the sale locator as shopperReference, and a zero fraud offset are
		// sent only when the sale has a buyer.
		Comprador comprador = venta.getComprador();
		if (comprador != null) {
			if (venta.getDireccionIp() != null) {
				paymentRequest.put("shopperIP", venta.getDireccionIp());
			}
			if (comprador.getEmail() != null) {
				paymentRequest.put("shopperEmail", comprador.getEmail());
			}
			paymentRequest.put("shopperReference", venta.getLocalizador());
			paymentRequest.put("fraudOffset", "0");
		}

		if (sessionId != null && !sessionId.isEmpty()) {
			paymentRequest.put("sessionId", sessionId);
		}
		// An explicit telephone number takes precedence; otherwise the buyer's phone is used when
		// it is non-empty.
		if (telephoneNumber != null && telephoneNumber.length() > 0) {
			paymentRequest.put("telephoneNumber", telephoneNumber);
		} else if (comprador != null && comprador.getTelefono() != null
				&& comprador.getTelefono().length() > 0) {
			paymentRequest.put("telephoneNumber", comprador.getTelefono());
		}

		JSONObject additionalData = new JSONObject();
		// The token is the encrypted card JSON, so no card data is held in plain form here.
		additionalData.put("card.encrypted.json", token);
		paymentRequest.put("additionalData", additionalData);

		JSONObject amount = new JSONObject();
		amount.put(CURRENCY, fpe.getCurrencyCode());

		// Same minor-unit conversion as the signature: whole units for currencies without cents,
		// otherwise amount times 100, rounded.
		if (esMonedaSinCentimos(fpe.getCurrencyCode())) {
			amount.put("value", Integer.toString((int)Math.round(pago.getImporte().doubleValue())));
		} else {
			amount.put("value", Integer.toString((int)Math.round(pago.getImporte().doubleValue() * 100)));
		}
		paymentRequest.put("amount", amount);
		
		if (comprador != null) {
			// Starts true and becomes false when postal code, city or country is missing; the
			// address is sent only when it stays true.
			boolean billingAddressNotComplete = true;
			JSONObject billingAddress = new JSONObject();
			// A billing address is considered only when the buyer has a non-empty street.
			if (comprador.getDireccion() != null && comprador.getDireccion().length() > 0) {
				if (comprador.getDireccion() != null) {
					billingAddress.put("street", comprador.getDireccion());
				} else {
					billingAddressNotComplete = false;
					billingAddress.put("street", "");
				}
				// House number is always sent empty; the street field carries the full address
				// line.
				billingAddress.put("houseNumberOrName", "");
	
				if (comprador.getCp() != null) {
					billingAddress.put("postalCode", comprador.getCp());
				} else {
					billingAddressNotComplete = false;
					billingAddress.put("postalCode", "");
				}
	
				if (comprador.getPoblacion() != null) {
					billingAddress.put("city", comprador.getPoblacion());
				} else {
					billingAddressNotComplete = false;
					billingAddress.put("city", "");
				}
	
				if (comprador.getPais() != null) {
					// Country codes are upper-cased before sending.
					billingAddress.put("country", comprador.getPais().toUpperCase());
				} else {
					billingAddressNotComplete = false;
					billingAddress.put("country", "");
				}
				String strUseBillingAddress = ConfiguracionTicketing.getParametroConfig("adyen_send_address_info");
				// Only the exact config value "false" disables sending the address; any other
				// value, or no value, allows it.
				boolean noUseBillingAddress = (strUseBillingAddress != null && strUseBillingAddress.equals("false"));
				if (!noUseBillingAddress && billingAddressNotComplete) {
					paymentRequest.put("billingAddress", billingAddress);
				}
			}
	
			// When a buyer exists, the shopper name is always sent with a fixed gender of UNKNOWN.
			JSONObject shopper = new JSONObject();
			shopper.put("firstName", comprador.getNombre());
			shopper.put("gender", "UNKNOWN");
			shopper.put("lastName", comprador.getApellidos());
			paymentRequest.put("shopperName", shopper);
		}
		if (browserInfo != null) {
			paymentRequest.put("browserInfo", browserInfo);
		}

		//Configuración de diferimiento de pagos Adyen
		if (config.getAdyenUseInstallments() && numInstallments != null && numInstallments > 1) {
			JSONObject installments = new JSONObject();
			installments.put("value", numInstallments.toString());
			paymentRequest.put("installments", installments);
		}
		
		HttpPost httpRequest = new HttpPost(apiUrl);

		httpRequest.addHeader("Content-Type", "application/json");
		httpRequest.setEntity(new StringEntity(paymentRequest.toString(),
				StandardCharsets.UTF_8));

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_FUNCTION_NAME,
				"Request => " + paymentRequest.toString() + " for the session: " + sessionId,
				LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador, venta, pago, null, logContext(sessionId, venta, comprador));
		// Network and I/O errors from execute are not caught and propagate to the caller.
		HttpResponse httpResponse = client.execute(httpRequest);

		String paymentResponse = EntityUtils.toString(httpResponse.getEntity(),
				StandardCharsets.UTF_8);
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_FUNCTION_NAME,
				"Response => " + paymentResponse + " for the session: " + sessionId,
				LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador, venta, pago, null, logContext(sessionId, venta, comprador));

		// Codificación de la respuesta en JSON
		JSONParser parser = new JSONParser();
		// Starts as an empty object, so a body that fails to parse leaves every lookup below
		// returning null.
		JSONObject paymentResult = new JSONObject();

		try {
			// A body that parses to something other than an object fails the cast and is logged by
			// the generic catch.
			paymentResult = (JSONObject) parser.parse(paymentResponse);
		} catch (ParseException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_FUNCTION_NAME, 
					"ParseException. Failed to pause the return payment " + (comprador == null ? " for the session: " + sessionId : " for the buyer: " + comprador.getIdComprador()),
					LogTicketing.ActivityLog.PAYMENT, null, null,null, comprador, venta, pago, e, logContext(sessionId, venta, comprador));
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_FUNCTION_NAME, 
					"Exception Failed to pause the return payment " + (comprador == null ? " for the session: " + sessionId : " for the buyer: " + comprador.getIdComprador()),
					LogTicketing.ActivityLog.PAYMENT, null, null,null, comprador, venta, pago, e, logContext(sessionId, venta, comprador));
		}

		//Rechazada por Código de estado de la petición no es correcto OK
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			String faultString = paymentResult.get("errorType") + " "
					+ paymentResult.get("errorCode") + " "
					+ paymentResult.get("message");
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_FUNCTION_NAME, "Rechazado. " + faultString,
					LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador, venta, pago, null, logContext(sessionId, venta, comprador));
			pago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			pago.setRespuesta(faultString);
			 
		}
		// The result fields are read only when the payment has not just been marked KO.
		if (pago.getIdEstadoPago().intValue() != EstadoPago.PAYMENT_KO.getIdEstadoPago().intValue()) {
			//Información en caso de necesitar redireccionar al comprador al banco para 3D Secure
			if (paymentResult.get("resultCode").equals("RedirectShopper")) {
				pago.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
				pago.addExtra("IssuerUrl",  ((String)paymentResult.get("issuerUrl")));
				pago.addExtra("PaReq",  ((String)paymentResult.get("paRequest")));
				String md = (String)paymentResult.get("md");
				pago.addExtra("MD", md);
				pago.setRefPagoTarjeta2(pago.getRefPagoTarjeta());
				pago.setRefPagoTarjeta(md);
			} else {
				// pspReference ends up in refPagoTarjeta2, which devolverPago and cancelarPago
				// later send as originalReference.
				String pspReference = (String) paymentResult.get("pspReference");
				String response = (String) paymentResult.get("resultCode");
				String autorization = (String) paymentResult.get("authCode");
				String refusalReason = (String) paymentResult.get("refusalReason");
				// Only an exact "Authorised" result code counts as success; any other value, or
				// none, is KO.
				if (response != null && response.equals(REST_STATUS_AUTORIZATION)) {
					pago.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				} else {
					pago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				}
				
				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "realizarPago", 
						" Payment Result: "
						+ "\n\t\t pspReference: " + pspReference 
						+ "\n\t\t resultCode: " + response 
						+ "\n\t\t authCode: " + autorization
						+ "\n\t\t refusalReason: " + refusalReason,
						LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador, venta, pago, null, logContext(sessionId, venta, comprador));
				pago.setRefPagoTarjeta2(pspReference);
				pago.setRespuesta(response);
				pago.setAutorizacion(autorization);
				pago.addExtra("refusalReason", refusalReason);
			}
		}
		return pago;
	}
	
	/**
	 * Completa la autenticación 3D Secure de un pago enviando el MD y el PaRes
	 * devueltos por el banco al servicio authorise3d.
	 * @param venta
	 * @param pago
	 * @param fpe
	 * @param browserInfo
	 * @param md
	 * @param paRes
	 * @return
	 * @throws Exception
	 */
	public static PagoVenta authorise3dSecurePayment(Venta venta, PagoVenta pago, FormaPagoEmpresa fpe, JSONObject browserInfo,
			String md, String paRes) throws Exception {
		final String LOG_FUNCTION_NAME = "authorise3dSecurePayment";
		// Second step of 3D Secure: posts the MD and PaRes returned by the bank to the
		// "authorise3d" endpoint.
		String apiUrl = ConfiguracionTicketing.getParametroConfig("adyen_rest_url_service") 
																					+ REST_SERVICES_AUTORIZATION_3D;
		
		//USO REST
		HttpClient client = initClient(fpe.getUsuario(), fpe.getPassword());
		
		JSONObject paymentRequest = new JSONObject();
		// The merchant account is taken from the payment, which crearNuevoPago copied from the
		// payment method, rather than from fpe.
		paymentRequest.put("merchantAccount", pago.getNumComercio());
		paymentRequest.put("md", md);
		paymentRequest.put("paResponse", paRes);
		// Shopper IP and browser info are put even when null.
		paymentRequest.put("shopperIP", venta.getDireccionIp());
		paymentRequest.put("browserInfo", browserInfo);

		HttpPost httpRequest = new HttpPost(apiUrl);

		httpRequest.addHeader("Content-Type", "application/json");
		httpRequest.setEntity(new StringEntity(paymentRequest.toString(), StandardCharsets.UTF_8));

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_FUNCTION_NAME,
				"Request => " + paymentRequest.toString(), 
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		
		HttpResponse httpResponse = client.execute(httpRequest);

		String paymentResponse = EntityUtils.toString(httpResponse.getEntity(),
				StandardCharsets.UTF_8);
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_FUNCTION_NAME,
				"Response => " + paymentResponse, 
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));

		//Codificación de la respuesta en JSON
		
		JSONParser parser = new JSONParser();
		// Starts empty, so a parse failure leaves every result field null and the payment ends as
		// KO.
		JSONObject paymentResult = new JSONObject();

		try {
			paymentResult = (JSONObject) parser.parse(paymentResponse);
			
		} catch (ParseException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_FUNCTION_NAME, 
					"ParseException. Failed to parse the poago back.",
					LogTicketing.ActivityLog.PAYMENT, null, null,null, null, venta, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		} catch (Exception e) {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_FUNCTION_NAME, 
					"Exception Failed to parse the poago back.",
					LogTicketing.ActivityLog.PAYMENT, null, null,null, null, venta, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		}
		
		// No HTTP status check is made here; the outcome depends only on resultCode.
		String pspReference = (String) paymentResult.get("pspReference");
		String response = (String) paymentResult.get("resultCode");
		String autorization = (String) paymentResult.get("authCode");
		String refusalReason = (String) paymentResult.get("refusalReason");
		// An exact "Authorised" sets PAYMENT_OK; anything else, including a missing code, sets
		// PAYMENT_KO.
		if (response != null && response.equals(REST_STATUS_AUTORIZATION)) {
			pago.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
		} else {
			pago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_FUNCTION_NAME, 
				 "[AdyenUtil.realizarPago]: Payment Result: "
				+ "\n\t\t pspReference: " + pspReference 
				+ "\n\t\t resultCode: " + response 
				+ "\n\t\t authCode: " + autorization
				+ "\n\t\t refusalReason: " + refusalReason,
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		// pspReference replaces refPagoTarjeta2, which had held the original merchant reference
		// since the redirect step.
		pago.setRefPagoTarjeta2(pspReference);
		pago.setRespuesta(response);
		pago.setAutorizacion(autorization);
		pago.addExtra("refusalReason", refusalReason);
		return pago;
	}
	/**
	 * Pago Apple Pay
	 * @param venta
	 * @param fpe
	 * @param token
	 * @return
	 * @throws Exception
	 *  
	 */
	public static Venta authoriseApple(Venta venta, FormaPagoEmpresa fpe, String token) throws Exception {
		// Authorises an Apple Pay token against the last payment of the sale and returns the same
		// sale with that payment updated.
		String apiUrl = ConfiguracionTicketing.getParametroConfig("adyen_rest_url_service") 
																					+ REST_SERVICES_AUTORIZATION;
		
		//USO REST
		HttpClient client = initClient(fpe.getUsuario(), fpe.getPassword());

		// Uses the last element of the payments array, which is where iniciaNuevoPago appends a
		// new attempt; an empty array throws here.
		PagoVenta pago = venta.getPago()[venta.getPago().length - 1];
		JSONObject paymentRequest = new JSONObject();
		paymentRequest.put("merchantAccount", fpe.getNumComercio());
		paymentRequest.put("reference", pago.getRefPagoTarjeta());

		JSONObject additionalData = new JSONObject();
		// The wallet token is sent as payment.token in additionalData, in place of encrypted card
		// JSON.
		additionalData.put("payment.token", token);
		paymentRequest.put("additionalData", additionalData);
		
		JSONObject amount = new JSONObject();
		amount.put(CURRENCY, fpe.getCurrencyCode());
		
		// Same minor-unit conversion as the other payment requests.
		if (esMonedaSinCentimos(fpe.getCurrencyCode())) {
			amount.put("value", Integer.toString((int)Math.round(pago.getImporte().doubleValue())));
		} else {
			amount.put("value", Integer.toString((int)Math.round(pago.getImporte().doubleValue() * 100)));
		}
		
		paymentRequest.put("amount", amount);
 
		HttpPost httpRequest = new HttpPost(apiUrl);

		httpRequest.addHeader("Content-Type", "application/json");
		httpRequest.setEntity(new StringEntity(paymentRequest.toString(),StandardCharsets.UTF_8));

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "authoriseApple",
				"Request => " + paymentRequest.toString(), 
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		HttpResponse httpResponse = client.execute(httpRequest);
 
		String paymentResponse = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "authoriseApple",
				"Response => " + paymentResponse, 
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		
		//Codificación de la respuesta en JSON
		JSONParser parser = new JSONParser();
		JSONObject paymentResult = new JSONObject();
		// A body that cannot be parsed leaves the result empty, and the payment is marked KO
		// below.
		try {
			paymentResult = (JSONObject) parser.parse(paymentResponse);
		} catch (ParseException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "authoriseApple", 
					"ParseException. Fallo al parsear el poago de vuelta.",
					LogTicketing.ActivityLog.PAYMENT, null, null,null, null, venta, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "authoriseApple", 
					"Exception Failed to parse the poago back.",
					LogTicketing.ActivityLog.PAYMENT, null, null,null, null, venta, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		}
		String pspReference = (String) paymentResult.get("pspReference");
		String response = (String) paymentResult.get("resultCode");
		String autorization = (String) paymentResult.get("authCode");
		String refusalReason = (String) paymentResult.get("refusalReason");
		// Success requires resultCode to be exactly "Authorised"; there is no separate HTTP status
		// check.
		if (response != null && response.equals(REST_STATUS_AUTORIZATION)) {
			pago.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "authoriseApple", "Register KO payment.", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		} else {
			pago.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "authoriseApple", "Register KO payment.", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		}
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "authoriseApple", 
				 "Payment Result: "
				+ "\n\t\t pspReference: " + pspReference 
				+ "\n\t\t resultCode: " + response 
				+ "\n\t\t authCode: " + autorization
				+ "\n\t\t refusalReason: " + refusalReason,
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		pago.setRefPagoTarjeta2(pspReference);
		pago.setRespuesta(response);
		pago.setAutorizacion(autorization);
		pago.addExtra("refusalReason", refusalReason);
		// Along with the individual fields, the full response JSON is kept as an extra on the
		// payment.
		pago.addExtra("json", paymentResult.toJSONString());
		pago.setModificado(true);

		return venta;
	}
	
	/**
	 * Realiza la devolución de un pago por el REST de Adyen
	 * @param pago
	 * @param fpe
	 * @param importe
	 * @return
	 * @throws Exception
	 */
	//REST
	public static  PagoVenta devolverPago(PagoVenta pago, FormaPagoEmpresa fpe, BigDecimal importe) throws Exception{
		//REST
		String apiUrl = ConfiguracionTicketing.getParametroConfig("adyen_rest_url_service")
				+ REST_SERVICES_REFUND; 

		// Refunds an authorised payment for the given amount, using refPagoTarjeta2 as the
		// original gateway reference.
		HttpClient client = initClient(fpe.getUsuario(), fpe.getPassword());
		JSONObject modificationRequest = new JSONObject();

		modificationRequest.put("merchantAccount", fpe.getNumComercio());
		modificationRequest.put("originalReference", pago.getRefPagoTarjeta2());
		//Nos guardamos la referencia original con la que se hizo el pago
		pago.addExtra("originalReference", pago.getRefPagoTarjeta2());
		
		//Montamos la referencia del pago según el idVenta y el secuencial de nseq
		String sIdVenta = new StringBuilder("000000000").append(pago.getIdVenta().toString()).toString(); //Se rellena con 0 para tener 9 dígitos
		sIdVenta =  sIdVenta.substring(sIdVenta.length() - 9);
		
		// The new merchant reference is the nine-digit sale id, then 'n', then the "lastNseq"
		// extra formatted by FORMATO_ENTERO_2. That extra must be present and numeric, or
		// Integer.valueOf throws NumberFormatException before any request is sent.
		String nuevaReferencia = new StringBuilder(sIdVenta).append(SEPARADOR_IDVENTA_NSEQ).append(Formatos.FORMATO_ENTERO_2.format(Integer.valueOf(pago.getExtra("lastNseq")))).toString();
		pago.setRefPagoTarjeta(nuevaReferencia);
		
		modificationRequest.put("reference", pago.getRefPagoTarjeta());
		JSONObject modificationAmount = new JSONObject();
		modificationAmount.put(CURRENCY, fpe.getCurrencyCode());
		// Math.abs makes the sent value positive even when the refund amount is negative; 12.50
		// becomes "1250", while 1500 JPY becomes "1500".
		if (esMonedaSinCentimos(fpe.getCurrencyCode())) {
			modificationAmount.put("value", Integer.toString((int)Math.round(Math.abs(importe.doubleValue()))));
		} else {
			modificationAmount.put("value", Integer.toString((int)Math.round(Math.abs(importe.doubleValue()) * 100)));
		}
		modificationRequest.put("modificationAmount", modificationAmount);
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "cancelarPago", "request: " + apiUrl + " \n" 
																		+ modificationRequest.toString(), 
							LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		
		HttpPost httpRequest = new HttpPost(apiUrl);

		httpRequest.addHeader("Content-Type", "application/json");
		httpRequest.setEntity(new StringEntity(modificationRequest.toString(), StandardCharsets.UTF_8));

		// I/O errors from execute propagate; parse problems are only logged below.
		HttpResponse httpResponse = client.execute(httpRequest);

		String cancelResponse = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "cancelarPago", "Response: " + apiUrl + " \n" + cancelResponse, 
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		//Codificación de la respuesta en JSON
		JSONParser parser = new JSONParser();
		try {
			JSONObject modificationResult = (JSONObject) parser.parse(cancelResponse);
			// A non-200 status sets ANULACION_KO, and a 200 sets ANULACION_OK, so refunds and
			// cancellations share the same pair of states.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				String faultString = modificationResult.get("errorType") + " "
						+ modificationResult.get("errorCode") + " "
						+ modificationResult.get("message");
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cancelarPago", "Rejected. " + faultString, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, null);
				pago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			} else {
				pago.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
			}
			
			String pspReference = (String) modificationResult.get("pspReference");
			// Modification replies carry their outcome under "response", unlike authorisations,
			// which use "resultCode".
			String response = (String) modificationResult.get("response");
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "cancelarPago", "Modification Result:", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "cancelarPago", "[pspReference: " + pspReference, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "cancelarPago", "response: " + response , LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
			// Overwrites the authorisation pspReference with the refund's one; the original
			// remains only in the "originalReference" extra.
			pago.setRefPagoTarjeta2(pspReference);
			pago.setRespuesta(response);
			
		} catch (ParseException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cancelarPago", "ParseException. Failed to pause the return cancellation.",
					LogTicketing.ActivityLog.PAYMENT, null, null,null, null, null, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cancelarPago", "Exception Failed to pause the return cancellation.",
					LogTicketing.ActivityLog.PAYMENT, null, null,null, null, null, pago, e, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		}
			
		return pago;	
	}
	
	/**
	 * Cancels an authorised payment by its original gateway reference. It follows the same steps
	 * as devolverPago but sends no amount and posts to the "cancel" endpoint.
	 */
	public static  PagoVenta cancelarPago(PagoVenta pago, FormaPagoEmpresa fpe) throws Exception{
		//REST
		String apiUrl = ConfiguracionTicketing.getParametroConfig("adyen_rest_url_service")
				+ REST_SERVICES_CANCEL; 

		HttpClient client = initClient(fpe.getUsuario(), fpe.getPassword());
		JSONObject modificationRequest = new JSONObject();

		modificationRequest.put("merchantAccount", fpe.getNumComercio());
		// The original reference is saved as an extra first, because refPagoTarjeta2 is replaced
		// by the cancellation's pspReference below.
		modificationRequest.put("originalReference", pago.getRefPagoTarjeta2());
		//Nos guardamos la referencia original con la que se hizo el pago
		pago.addExtra("originalReference", pago.getRefPagoTarjeta2());
		//Montamos la referencia del pago según el idVenta y el secuencial de nseq
		String sIdVenta = new StringBuilder("000000000").append(pago.getIdVenta().toString()).toString(); //Se rellena con 0 para tener 9 dígitos
		sIdVenta =  sIdVenta.substring(sIdVenta.length() - 9);
		
		// Built as in devolverPago, this reference also needs a numeric "lastNseq" extra to avoid
		// NumberFormatException.
		String nuevaReferencia = new StringBuilder(sIdVenta).append(SEPARADOR_IDVENTA_NSEQ).append(Formatos.FORMATO_ENTERO_2.format(Integer.valueOf(pago.getExtra("lastNseq")))).toString();
		
		pago.setRefPagoTarjeta(nuevaReferencia);
		modificationRequest.put("reference", pago.getRefPagoTarjeta());
		//Una anulación no lleva importe
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "cancelarPago", "Request: " + apiUrl + " \n" 
																		+ modificationRequest.toString(), 
							LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, null);
		HttpPost httpRequest = new HttpPost(apiUrl);
		
		httpRequest.addHeader("Content-Type", "application/json");
		httpRequest.setEntity(new StringEntity(modificationRequest.toString(), StandardCharsets.UTF_8));

		// I/O errors from execute propagate to the caller.
		HttpResponse httpResponse = client.execute(httpRequest);

		String cancelResponse = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "cancelarPago", "Response: " + apiUrl + " \n" + cancelResponse, 
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, null);
		//Codificación de la respuesta en JSON
		JSONParser parser = new JSONParser();
		try {
			JSONObject modificationResult = (JSONObject) parser.parse(cancelResponse);
			// A non-200 status sets ANULACION_KO; a 200 sets ANULACION_OK.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				String faultString = modificationResult.get("errorType") + " "
						+ modificationResult.get("errorCode") + " "
						+ modificationResult.get("message");
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cancelarPago", "Rejected " + faultString, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
				pago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			} else {
				pago.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
			}
			Object oPspReference = modificationResult.get("pspReference");
			Object oResponse = modificationResult.get("response");
			
			String pspReference = oPspReference != null?(String) oPspReference: null; //Si vuelve la respuesta sin psReference no salta la excepción
			String response = oResponse != null?(String) oResponse: null; //Si vuelve la respuesta sin resultado no salta la excepción
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "cancelarPago", "Modification Result:", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, null);
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "cancelarPago", "pspReference: " + pspReference, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, null);
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "cancelarPago", "response: " + response , LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pago, null, null);
			// On a successful parse both values are stored, even when null.
			pago.setRefPagoTarjeta2(pspReference);
			pago.setRespuesta(response);
			
		} catch (ParseException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cancelarPago", "ParseException. Fallo al parsear la cancelación de vuelta.",
					LogTicketing.ActivityLog.PAYMENT, null, null,null, null, null, pago, e, null);
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cancelarPago", "Exception. Fallo al parsear la cancelación de vuelta.",
					LogTicketing.ActivityLog.PAYMENT, null, null,null, null, null, pago, e, null);
		}
		return pago;
	}
	/**
	 * Crea un nuevo intento de pago de una venta ya existente en la BBDD.
	 * No se llega a llamar al servicio del banco.
	 * @param venta
	 * @param formaPagoEmpresa
	 * @param importe
	 * @return
	 */
	public static Venta iniciaNuevoPago(Venta venta, FormaPagoEmpresa formaPagoEmpresa, BigDecimal importe) {
		// Returns null when there is no sale or the sale has no detail lines; nothing is created
		// in that case.
		if (venta == null || venta.getDetalle() == null || venta.getDetalle().length == 0) {
			return null;
		}
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "inicializaVenta", 
				"Entering to pay through" + formaPagoEmpresa + " la compra: " + venta.getIdVenta(), 
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, venta, null, null, null);
		
		Integer idVenta = venta.getIdVenta();
		
		//2. Obtenemos el método de pago a usar 
		if (formaPagoEmpresa == null) {
			//No existe un método de pago válido
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "inicializaVenta", 
					"No payment found" + formaPagoEmpresa + ". ID venta: " + idVenta, 
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, venta, null, null, null);
			// A missing payment method also yields null, and the sale is left unchanged.
			return null;
		}
		
		/*** Paso previo: obtenemos el último nSeq de los almacenados en la venta y le sumamos 1 para el nuevo registro ***/
		int nSeq = 1;
		PagoVenta[] listaPagos;
		// Copies the existing payments into an array one slot longer, leaving the last slot free
		// for the new attempt.
		if (venta.getPago() != null && venta.getPago().length != 0) {
			//Ampliamos la lista de pagos en una unidad
			listaPagos = Arrays.copyOf(venta.getPago(), venta.getPago().length + 1);
			
			//buscamos el mayor nSeq de cualquier objeto pago
			for (PagoVenta pv: venta.getPago()) {
				// Sequence becomes one more than the highest existing nSeq; for payments with nSeq
				// 1 and 3 it is 4.
				if (pv.getnSeq().intValue() >= nSeq) {
					nSeq = pv.getnSeq().intValue() + 1;
				}
			}
		} else {
			//Creamos una lista de pagos única
			listaPagos = new PagoVenta[1]; 
		}
		
		//Iniciamos el servicio de pago
		PagoInterface pagoUtil = new AdyenUtil();
		
		//3. Creamos el intento de pago
		PagoVenta pago = pagoUtil.crearNuevoPago(venta.getIdVenta(), nSeq, importe, formaPagoEmpresa, -formaPagoEmpresa.getIdEmpresa());		
		// The computed sequence is used only inside crearNuevoPago, which also receives the
		// negated company id as user id; the appended payment is then left with a null nSeq.
		pago.setnSeq(null);
		listaPagos[listaPagos.length-1] = pago; //Lo añadimos al final de la array de pagos
		// The extended array replaces the sale's payments, so a following authoriseApple call
		// finds the new attempt in the last position.
		venta.setPago(listaPagos);
		
		// Returns the same sale object that was passed in, now holding the extra payment.
		return venta;
	}
}
