package es.caldevel.util.payment.i8b;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.caldevel.TestSettings;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.payment.PaymentMethodInterface;

/** What the web layer hands to the REST gateways in i8b's tests: company payment method, sale, buyer, payment, request, settings. */
public final class Checkout {

	public static final int ID_SALE = 1234;
	public static final String LOCATOR = "LOC1234";
	/** The payment reference the gateways build for sale 1234, payment 1. */
	public static final String REFERENCE = "000001234n01";

	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(DateTime.class, (JsonDeserializer<DateTime>) (json, type, context) -> DateTime.parse(json.getAsString()))
			.create();
	private static final Map<String, String> SAVED = new LinkedHashMap<>();

	private Checkout() {
	}

	/** The company's payment method as it comes from JSON (field names), for the given FormaPago. */
	public static FormaPagoEmpresa companyPaymentMethod(FormaPago formaPago, String json) {
		JsonObject fields = json(json);
		fields.addProperty("idEmpresaFormaPago", 31);
		fields.addProperty("idFormaPago", formaPago.getIdFormaPago());
		return GSON.fromJson(fields, FormaPagoEmpresa.class);
	}

	/** A sale of one ticket line (event 11, session 22) whose booking is released in two hours. */
	public static Venta sale(String total) {
		return GSON.fromJson("{idVenta:" + ID_SALE + ",localizador:'" + LOCATOR + "',importeTotal:" + total
				+ ",direccionIp:'192.0.2.10',detalle:[{idVenta:" + ID_SALE + ",idEvento:11,idSesion:22,litEvento:'Concierto',"
				+ "cantidad:1,importe:" + total + ",fechaLiberacionReserva:'" + DateTime.now().plusHours(2) + "'}]}", Venta.class);
	}

	public static Comprador buyer() {
		return GSON.fromJson("{nombre:'Ana',apellidos:'Ruiz',email:'ana@example.com',telefono:'0991234567',nif:'0912345678',"
				+ "poblacion:'Quito',pais:'EC',idioma:'es_EC',fechaAlta:'" + DateTime.now().minusDays(30) + "'}", Comprador.class);
	}

	/** A new payment of the sale as the app stores it: sequence 1 and the booking locator. */
	public static PagoVenta newPayment(PaymentMethodInterface gateway, FormaPagoEmpresa companyPaymentMethod, String amount) {
		PagoVenta payment = gateway.createNewPayment(ID_SALE, 1, new BigDecimal(amount), companyPaymentMethod, 9);
		payment.setnSeq(1);
		payment.addExtra("locator", LOCATOR);
		return payment;
	}

	/** A servlet request carrying the given parameters (name, value, ...). */
	public static HttpServletRequest request(String... namesAndValues) {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return (HttpServletRequest) Proxy.newProxyInstance(Checkout.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
	}

	/** What a gateway builds before a call to a host fixed in its code (its private request builder). */
	public static Object built(Object gateway, String method, Object... args) throws Exception {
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

	/** Sets a configuracion row, remembering the value it had for {@link #restoreSettings()}. */
	public static void setting(String key, String value) {
		if (!SAVED.containsKey(key)) {
			SAVED.put(key, ConfiguracionTicketing.getParametroConfig(key));
		}
		TestSettings.set(key, value);
	}

	public static void restoreSettings() {
		SAVED.forEach((key, value) -> {
			if (value == null) {
				TestSettings.remove(key);
			} else {
				TestSettings.set(key, value);
			}
		});
		SAVED.clear();
	}
}
