package es.caldevel.util.pago.i9a;

import java.util.HashSet;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.caldevel.TestSettings;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.Venta;

/** Data as the app hands it to the legacy payment helpers of util/pago (i9a's tests). */
public final class PagoFixtures {

	public static final int ID_SALE = 42;
	private static final Set<String> SETTINGS = new HashSet<>();

	private PagoFixtures() {
	}

	/** The company's payment method as it comes from JSON (company 3). */
	public static FormaPagoEmpresa companyPaymentMethod(String json) {
		JsonObject fields = json(json);
		fields.addProperty("idEmpresaFormaPago", 77);
		fields.addProperty("idEmpresa", 3);
		return new Gson().fromJson(fields, FormaPagoEmpresa.class);
	}

	public static Comprador buyer() {
		return new Gson().fromJson("{\"idComprador\":5,\"nombre\":\"Ana\",\"apellidos\":\"Ruiz\",\"email\":\"ana@example.com\","
				+ "\"telefono\":\"600100200\"}", Comprador.class);
	}

	/** Sale 42 (locator LOC42) of the buyer, with its total and its order lines as JSON. */
	public static Venta sale(String total, String detalle) {
		Gson gson = new Gson();
		JsonObject sale = json("{\"idVenta\":" + ID_SALE + ",\"localizador\":\"LOC42\",\"direccionIp\":\"192.0.2.7\","
				+ "\"importeTotal\":" + total + ",\"detalle\":" + detalle + "}");
		sale.add("comprador", gson.toJsonTree(buyer()));
		return gson.fromJson(sale, Venta.class);
	}

	/** Sets a configuracion row for this test class; {@link #removeSettings()} takes them away again. */
	public static void setting(String key, String value) {
		SETTINGS.add(key);
		TestSettings.set(key, value);
	}

	public static void removeSettings() {
		SETTINGS.forEach(TestSettings::remove);
		SETTINGS.clear();
	}

	public static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}
}
