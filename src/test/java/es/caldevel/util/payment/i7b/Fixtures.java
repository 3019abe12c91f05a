package es.caldevel.util.payment.i7b;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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

/** The data the app hands to the SDK gateways (i7b's tests): company payment method, sale, buyer, request. */
public final class Fixtures {

	public static final int ID_SALE = 123;
	public static final String LOCATOR = "LOC123";

	private Fixtures() {
	}

	/** The company's payment method as it comes from JSON (field names), for the given FormaPago. */
	public static FormaPagoEmpresa companyPaymentMethod(FormaPago formaPago, String json) {
		JsonObject fields = json(json);
		fields.addProperty("idEmpresaFormaPago", 55);
		fields.addProperty("idFormaPago", formaPago.getIdFormaPago());
		return new Gson().fromJson(fields, FormaPagoEmpresa.class);
	}

	public static Venta sale(String total) {
		return new Gson().fromJson("{idVenta:" + ID_SALE + ",localizador:'" + LOCATOR + "',importeTotal:" + total
				+ ",direccionIp:'192.0.2.10'}", Venta.class);
	}

	public static Comprador buyer() {
		return new Gson().fromJson("{nombre:'Ana',apellidos:'Ruiz',email:'ana@example.com',telefono:'55123456',"
				+ "direccion:'Calle Mayor 1',cp:'06600',poblacion:'CDMX',provincia:'CMX',pais:'mx'}", Comprador.class);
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
		payment.setImporte(payment.getImporte().negate());
		return payment;
	}

	/** A servlet request carrying the given parameters (name, value, ...). */
	public static HttpServletRequest request(String... namesAndValues) {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return (HttpServletRequest) Proxy.newProxyInstance(Fixtures.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0])
						: "getServerName".equals(method.getName()) ? "tickets.example" : null);
	}

	public static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	/** The fields of a form-encoded body (Stripe's requests). */
	public static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
