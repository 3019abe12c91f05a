package es.caldevel.util.payment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;

/** What the web layer hands to the payment gateways and the util/pago helpers: company payment method, buyer, sale, payment, request. */
public final class PaymentFixtures {

	public static final int ID_SALE = 1234;
	public static final String LOCATOR = "LOC1234";
	/** The payment reference the gateways build for sale 1234, payment 1. */
	public static final String REFERENCE = "000001234n01";

	/**
	 * Fixture JSON writes Joda dates as their ISO text, so Gson needs this adapter to read them
	 * back into DateTime fields.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(DateTime.class, (JsonDeserializer<DateTime>) (json, type, context) -> DateTime.parse(json.getAsString()))
			.create();

	private PaymentFixtures() {
	}

	/** The company's payment method as it comes from the database: its fields in JSON over some defaults (formaPago null: idFormaPago in the JSON). */
	public static FormaPagoEmpresa companyPaymentMethod(FormaPago formaPago, String json) {
		// Gson's parser is lenient, so fixture JSON may use unquoted names and single quotes.
		JsonObject fields = json("{idEmpresaFormaPago:77,idEmpresa:3,businessName:'Teatro Prueba',numComercio:'999008881',terminal:'1'}");
		if (formaPago != null) {
			fields.addProperty("idFormaPago", formaPago.getIdFormaPago());
		}
		// Later keys replace earlier ones, so the caller's JSON overrides both the defaults and
		// the idFormaPago taken from formaPago.
		json(json).entrySet().forEach(e -> fields.add(e.getKey(), e.getValue()));
		return GSON.fromJson(fields, FormaPagoEmpresa.class);
	}

	private static String buyerJson() {
		// Registered thirty days before now, so the date is always in the past whenever the test
		// runs.
		return "{idComprador:42,nombre:'Ana',apellidos:'Ruiz',email:'ana@example.com',telefono:'0991234567',nif:'0912345678',"
				+ "direccion:'Calle Mayor 1',cp:'170150',poblacion:'Quito',provincia:'Pichincha',pais:'EC',idioma:'es_EC',fechaAlta:'"
				+ DateTime.now().minusDays(30) + "'}";
	}

	public static Comprador buyer() {
		return GSON.fromJson(buyerJson(), Comprador.class);
	}

	/** Sale 1234 of the buyer: one ticket line (event 11, session 22) for the total, its booking released in two hours. */
	public static Venta sale(String total) {
		// The booking is released two hours after now, so it is still held while a test runs.
		return GSON.fromJson("{idVenta:" + ID_SALE + ",localizador:'" + LOCATOR + "',importeTotal:" + total + ",direccionIp:'192.0.2.10',comprador:"
				+ buyerJson() + ",detalle:[{idVenta:" + ID_SALE + ",nSeq:1,idEstado:1,idCanalVenta:1,idProducto:5,idPriceType:0,idEvento:11,"
				+ "idSesion:22,litProducto:'Entrada general',litEvento:'Concierto',litRecinto:'Teatro',litSesion:'20:00',cantidad:1,importe:"
				+ total + ",importeTotal:" + total + ",fechaLiberacionReserva:'" + DateTime.now().plusHours(2) + "'}]}", Venta.class);
	}

	/** A new payment of the sale as the app stores it: sequence 1 and the booking locator. */
	public static PagoVenta newPayment(PaymentMethodInterface gateway, FormaPagoEmpresa companyPaymentMethod, String amount) {
		PagoVenta payment = gateway.createNewPayment(ID_SALE, 1, new BigDecimal(amount), companyPaymentMethod, 9);
		payment.setnSeq(1);
		payment.addExtra("locator", LOCATOR);
		return payment;
	}

	/** The refund of a payment as the app passes it: the same payment with the amount negated. */
	public static PagoVenta refundOf(PagoVenta payment) {
		// This changes the given payment itself and returns it, so the caller's payment also ends
		// up with the negated amount.
		payment.setImporte(payment.getImporte().negate());
		return payment;
	}

	/** A servlet request carrying the given parameters (name, value, ...); headers, remote address and server name are fixed. */
	public static HttpServletRequest request(String... namesAndValues) {
		Map<String, String[]> params = new LinkedHashMap<>();
		// Arguments come in name, value pairs: an odd count throws ArrayIndexOutOfBoundsException,
		// and a repeated name keeps its last value.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], new String[] { namesAndValues[i + 1] });
		}
		return (HttpServletRequest) Proxy.newProxyInstance(PaymentFixtures.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
					// Like the servlet API, an absent name gives null and a present one gives its
					// only value.
					case "getParameter" -> params.containsKey(args[0]) ? params.get(args[0])[0] : null;
					case "getParameterMap" -> params;
					// Any header other than User-Agent answers "text/html".
					case "getHeader" -> "User-Agent".equals(args[0]) ? "Mozilla/5.0" : "text/html";
					case "getRemoteAddr" -> "192.0.2.7";
					case "getServerName" -> "tickets.example";
					// Every other method returns null; for a method with a primitive return type,
					// the proxy then throws NullPointerException.
					default -> null;
				});
	}

	/** What a gateway builds before a call to a host fixed in its code (its private request builder). */
	public static Object built(Object gateway, String method, Object... args) throws Exception {
		// Only methods declared on the gateway's own class are searched. The first with this name
		// and arity wins, and the order of getDeclaredMethods is unspecified, so overloads of the
		// same arity are ambiguous.
		for (Method m : gateway.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(gateway, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	public static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	public static String toJson(Object bean) {
		return GSON.toJson(bean);
	}

	/** The fields of a form-encoded body. */
	public static Map<String, String> form(String body) {
		Map<String, String> fields = new LinkedHashMap<>();
		// An empty body yields one entry, "" mapped to null. A field without '=' maps to null, and
		// the limit of 2 keeps any later '=' inside the value.
		for (String field : body.split("&")) {
			String[] nameValue = field.split("=", 2);
			fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : null);
		}
		return fields;
	}
}
