/*
 * Keeps MercadoPago payments in memory and takes each outcome from the approved flag, not from
 * card data or funds. Unlike the real API, a pending ticket or PSE payment is settled the next
 * time it is fetched.
 */
package stubs.mercadopago;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;
import stubs.GatewayStandIn.Request;

/**
 * MercadoPago payments API (v1 and v2 SDKs) on the stand-in: POST /v1/payments, GET /v1/payments/{id},
 * POST /v1/payments/{id}/refunds. Cards are approved or rejected at once; tickets (oxxo, efecty) and PSE stay pending
 * with a voucher/bank URL until they are looked up again, when they are approved or cancelled/rejected.
 */
public class MercadoPagoHandler implements GatewayStandIn.Handler {

	private static final String PREFIX = "/v1/payments";

	private final AtomicLong ids = new AtomicLong(5000000);
	private final Map<Long, JsonObject> payments = new ConcurrentHashMap<>();

	@Override
	public Reply answer(Request request, boolean approved) {
		String auth = request.header("Authorization");
		// Any Bearer header or access_token parameter passes here, whatever its value, where
		// MercadoPago answers 401 to a token that is not valid.
		boolean hasToken = (auth != null && auth.startsWith("Bearer "))
				|| (request.query() != null && request.query().contains("access_token="));
		if (!hasToken) {
			return error(401, "unauthorized", "must provide your access_token");
		}
		String[] path = request.path().substring(PREFIX.length()).split("/");
		if ("POST".equals(request.method()) && path.length == 1) {
			return create(JsonParser.parseString(request.body()).getAsJsonObject(), approved);
		}
		JsonObject payment = path.length > 1 ? payments.get(Long.valueOf(path[1])) : null;
		if (payment == null) {
			return error(404, "not_found", "Payment not found");
		}
		if ("GET".equals(request.method()) && path.length == 2) {
			if ("pending".equals(payment.get("status").getAsString())) {
				boolean ticket = "ticket".equals(payment.get("payment_type_id").getAsString());
				settle(payment, approved, ticket ? "cancelled" : "rejected", "expired");
			}
			return GatewayStandIn.Reply.json(200, payment.toString());
		}
		if ("POST".equals(request.method()) && path.length == 3 && "refunds".equals(path[2])) {
			if (!approved) {
				return error(400, "bad_request", "The refund could not be processed");
			}
			JsonObject body = request.body().isEmpty() ? new JsonObject() : JsonParser.parseString(request.body()).getAsJsonObject();
			JsonObject refund = new JsonObject();
			refund.addProperty("id", ids.incrementAndGet());
			refund.addProperty("payment_id", payment.get("id").getAsLong());
			refund.add("amount", body.has("amount") ? body.get("amount") : payment.get("transaction_amount"));
			refund.addProperty("status", "approved");
			return GatewayStandIn.Reply.json(201, refund.toString());
		}
		return error(404, "not_found", "resource not found");
	}

	private Reply create(JsonObject body, boolean approved) {
		if (!body.has("transaction_amount") || !body.has("payment_method_id")) {
			return error(400, "bad_request", "transaction_amount and payment_method_id are required");
		}
		String method = body.get("payment_method_id").getAsString();
		JsonObject payment = new JsonObject();
		long id = ids.incrementAndGet();
		payment.addProperty("id", id);
		for (String field : new String[] { "transaction_amount", "description", "installments", "payment_method_id",
				"external_reference" }) {
			if (body.has(field)) {
				payment.add(field, body.get(field));
			}
		}
		if ("oxxo".equals(method) || "efecty".equals(method) || "pse".equals(method)) {
			payment.addProperty("payment_type_id", "pse".equals(method) ? "bank_transfer" : "ticket");
			payment.addProperty("status", "pending");
			payment.addProperty("status_detail", "pending_waiting_payment");
			JsonObject details = new JsonObject();
			details.addProperty("external_resource_url", "https://payments.example/" + method + "/" + id);
			payment.add("transaction_details", details);
		} else {
			payment.addProperty("payment_type_id", "credit_card");
			settle(payment, approved, "rejected", "cc_rejected_other_reason");
		}
		payments.put(id, payment);
		return GatewayStandIn.Reply.json(201, payment.toString());
	}

	private static void settle(JsonObject payment, boolean approved, String declinedStatus, String declinedDetail) {
		payment.addProperty("status", approved ? "approved" : declinedStatus);
		payment.addProperty("status_detail", approved ? "accredited" : declinedDetail);
		if (approved) {
			payment.addProperty("authorization_code", "AUT" + payment.get("id").getAsLong() % 1000000);
		}
	}

	private static Reply error(int status, String error, String message) {
		JsonObject body = new JsonObject();
		body.addProperty("message", message);
		body.addProperty("error", error);
		body.addProperty("status", status);
		return GatewayStandIn.Reply.json(status, body.toString());
	}
}
