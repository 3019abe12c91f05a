package es.caldevel.util.payment.i7a;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.util.payment.PaymentMethodInterface;

/** Data as the app hands it to the gateways (i7a's gateway tests). */
public final class GatewayFixtures {

	public static final int ID_SALE = 4321;
	public static final String LOCATOR = "LOC4321";

	private GatewayFixtures() {
	}

	/** The company's payment method as it comes from JSON, for the given FormaPago. */
	public static FormaPagoEmpresa companyPaymentMethod(FormaPago formaPago, String json) {
		JsonObject fields = JsonParser.parseString(json).getAsJsonObject();
		fields.addProperty("idEmpresaFormaPago", 77);
		fields.addProperty("idFormaPago", formaPago.getIdFormaPago());
		return new Gson().fromJson(fields, FormaPagoEmpresa.class);
	}

	public static Comprador buyer() {
		Comprador buyer = new Comprador();
		buyer.setNombre("Ana");
		buyer.setApellidos("Ruiz");
		buyer.setEmail("ana@example.com");
		buyer.setNif("12345678Z");
		return buyer;
	}

	/** The sale being paid, with one order line. */
	public static Venta sale() {
		return new Gson().fromJson("{\"idVenta\":" + ID_SALE + ",\"localizador\":\"" + LOCATOR + "\",\"detalle\":[{}]}", Venta.class);
	}

	/** A new payment of the sale, with the booking locator the app adds. */
	public static PagoVenta newPayment(PaymentMethodInterface gateway, FormaPagoEmpresa companyPaymentMethod, String amount) {
		PagoVenta payment = gateway.createNewPayment(ID_SALE, 1, new BigDecimal(amount), companyPaymentMethod, 9);
		payment.addExtra("locator", LOCATOR);
		return payment;
	}

	/** A servlet request carrying the given parameters (name, value, ...); headers and remote address are fixed. */
	public static HttpServletRequest request(String... namesAndValues) {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return (HttpServletRequest) Proxy.newProxyInstance(GatewayFixtures.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return params.get(args[0]);
					case "getHeader":
						return "User-Agent".equals(args[0]) ? "Mozilla/5.0" : "text/html";
					case "getRemoteAddr":
						return "192.0.2.7";
					default:
						return null;
					}
				});
	}

	public static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}
}
