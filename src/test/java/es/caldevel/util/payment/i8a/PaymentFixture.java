package es.caldevel.util.payment.i8a;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.caldevel.TestSettings;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.Venta;
import es.caldevel.util.ConfiguracionTicketing;

/** Sale, buyer, company payment method, request and settings as the web layer gives them to the gateways. */
public final class PaymentFixture {

	public static final int ID_SALE = 1234;
	public static final String LOCATOR = "LOC1234";

	private static final Gson GSON = new Gson();
	private static final String BUYER = "{idComprador:42,nombre:'Ana',apellidos:'Pérez',email:'ana@example.com',"
			+ "telefono:'600111222',direccion:'Calle Mayor 1',cp:'28001',poblacion:'Madrid',pais:'ES'}";

	private static final Map<String, String> SAVED = new LinkedHashMap<>();

	private PaymentFixture() {
	}

	/** The company's payment method as it comes from the database: its fields in JSON over some defaults */
	public static FormaPagoEmpresa companyPaymentMethod(FormaPago formaPago, String json) {
		JsonObject fields = JsonParser.parseString("{idEmpresaFormaPago:7,idEmpresa:3,businessName:'Teatro Prueba',"
				+ "numComercio:'999008881',terminal:'1',currencyCode:'EUR'}").getAsJsonObject();
		JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> fields.add(e.getKey(), e.getValue()));
		fields.addProperty("idFormaPago", formaPago.getIdFormaPago());
		return GSON.fromJson(fields, FormaPagoEmpresa.class);
	}

	public static Comprador buyer() {
		return GSON.fromJson(BUYER, Comprador.class);
	}

	/** A sale of one ticket line for the amount, its booking released in 15 minutes */
	public static Venta sale(BigDecimal amount) {
		Venta sale = GSON.fromJson("{idVenta:" + ID_SALE + ",localizador:'" + LOCATOR + "',importeTotal:" + amount
				+ ",direccionIp:'127.0.0.1',comprador:" + BUYER + ",detalle:[{idVenta:" + ID_SALE + ",nSeq:1,idProducto:5,"
				+ "idPriceType:0,litProducto:'Entrada general',litEvento:'Concierto',cantidad:1,importe:" + amount + "}]}", Venta.class);
		sale.getDetalle()[0].setFechaLiberacionReserva(DateTime.now().plusMinutes(15));
		return sale;
	}

	/** A request that carries only the given parameters (name, value, name, value...) */
	public static HttpServletRequest request(String... nameValues) {
		Map<String, String[]> params = new LinkedHashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], new String[] { nameValues[i + 1] });
		}
		return (HttpServletRequest) Proxy.newProxyInstance(PaymentFixture.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
					case "getParameter" -> params.containsKey(args[0]) ? params.get(args[0])[0] : null;
					case "getParameterMap" -> params;
					default -> null;
				});
	}

	/** The fields of a form-encoded body */
	public static Map<String, String> form(String body) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String field : body.split("&")) {
			String[] nameValue = field.split("=", 2);
			fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : null);
		}
		return fields;
	}

	/** Sets a configuracion row, remembering the value it had for {@link #restoreSettings()} */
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
