/*
 * Answers PayPal REST v1 calls from in-memory state, accepting any Basic or Bearer credentials and
 * taking success or failure from the approved flag instead of the buyer's account.
 */
package stubs.paypal;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.paypal.base.ConfigManager;

import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/**
 * PayPal REST v1 on the stand-in (register it for "/v1"): OAuth token, payment creation with its approval link,
 * execution after the buyer's approval (approved, or failed when declined) and refund of the sale (refused when
 * declined).
 */
public class PaypalHandler implements GatewayStandIn.Handler {

	private final String baseUrl;
	private final AtomicInteger ids = new AtomicInteger(100);
	private final Map<String, JsonObject> payments = new ConcurrentHashMap<>();

	public PaypalHandler(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** A stand-in answering as PayPal, with the REST SDK's own configuration ("service.EndPoint", "oauth.EndPoint") pointed at it. */
	public static GatewayStandIn standIn() throws Exception {
		GatewayStandIn standIn = new GatewayStandIn();
		standIn.handle("/v1", new PaypalHandler(standIn.url()));
		Properties sdkConfig = new Properties();
		sdkConfig.setProperty("service.EndPoint", standIn.url());
		sdkConfig.setProperty("oauth.EndPoint", standIn.url());
		ConfigManager.getInstance().load(sdkConfig);
		return standIn;
	}

	@Override
	public Reply answer(Request request, boolean approved) {
		String path = request.path();
		String auth = request.header("Authorization");
		if (path.equals("/v1/oauth2/token")) {
			// Any Basic header passes here, where PayPal refuses a client id and secret it does
			// not know.
			if (auth == null || !auth.startsWith("Basic ") || !request.body().contains("grant_type=client_credentials")) {
				return error(401, "invalid_client", "Client Authentication failed");
			}
			return Reply.json(200, "{\"scope\":\"https://uri.paypal.com/services/payments/payment\",\"access_token\":\"A21AA"
					+ ids.incrementAndGet() + "\",\"token_type\":\"Bearer\",\"app_id\":\"APP-STANDIN\",\"expires_in\":32400}");
		}
		if (auth == null || !auth.startsWith("Bearer ")) {
			return error(401, "AUTHENTICATION_FAILURE", "Authentication failed due to invalid authentication credentials");
		}
		JsonObject body = request.body().isEmpty() ? new JsonObject() : JsonParser.parseString(request.body()).getAsJsonObject();
		if (path.equals("/v1/payments/payment")) {
			String id = "PAY-" + ids.incrementAndGet();
			JsonObject payment = body.deepCopy();
			payment.addProperty("id", id);
			payment.addProperty("state", "created");
			JsonArray links = new JsonArray();
			links.add(link(baseUrl + "/cgi-bin/webscr?cmd=_express-checkout&token=EC-" + id, "approval_url", "REDIRECT"));
			links.add(link(baseUrl + "/v1/payments/payment/" + id + "/execute", "execute", "POST"));
			payment.add("links", links);
			payments.put(id, payment);
			return Reply.json(201, payment.toString());
		}
		String[] parts = path.split("/");
		if (path.startsWith("/v1/payments/payment/") && path.endsWith("/execute")) {
			JsonObject payment = payments.get(parts[4]);
			if (payment == null || !body.has("payer_id")) {
				return error(404, "INVALID_RESOURCE_ID", "The requested resource ID was not found");
			}
			JsonObject payerInfo = new JsonObject();
			payerInfo.addProperty("payer_id", body.get("payer_id").getAsString());
			// The payer's name is fixed in this stub, where PayPal returns the account holder's
			// own details.
			payerInfo.addProperty("first_name", "Ana");
			payerInfo.addProperty("last_name", "Ruiz");
			payment.getAsJsonObject("payer").add("payer_info", payerInfo);
			payment.addProperty("state", approved ? "approved" : "failed");
			if (approved) {
				JsonObject transaction = payment.getAsJsonArray("transactions").get(0).getAsJsonObject();
				JsonObject sale = new JsonObject();
				sale.addProperty("id", "SALE-" + parts[4]);
				sale.addProperty("state", "completed");
				sale.add("amount", transaction.get("amount"));
				sale.addProperty("parent_payment", parts[4]);
				JsonObject resource = new JsonObject();
				resource.add("sale", sale);
				JsonArray related = new JsonArray();
				related.add(resource);
				transaction.add("related_resources", related);
			} else {
				payment.addProperty("failure_reason", "PAYER_CANNOT_PAY");
			}
			return Reply.json(200, payment.toString());
		}
		// A refund is answered for any sale id, stored or not, where PayPal answers an unknown
		// sale with a not-found error.
		if (path.startsWith("/v1/payments/sale/") && path.endsWith("/refund")) {
			if (!approved) {
				return error(400, "TRANSACTION_REFUSED", "The request was refused");
			}
			JsonObject refund = new JsonObject();
			refund.addProperty("id", "REF-" + ids.incrementAndGet());
			refund.addProperty("state", "completed");
			refund.add("amount", body.get("amount"));
			refund.addProperty("sale_id", parts[4]);
			return Reply.json(201, refund.toString());
		}
		return error(404, "INVALID_RESOURCE_ID", "The requested resource ID was not found");
	}

	private static JsonObject link(String href, String rel, String method) {
		JsonObject link = new JsonObject();
		link.addProperty("href", href);
		link.addProperty("rel", rel);
		link.addProperty("method", method);
		return link;
	}

	private static Reply error(int status, String name, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("name", name);
		error.addProperty("message", message);
		error.addProperty("debug_id", "standin");
		return Reply.json(status, error.toString());
	}
}
