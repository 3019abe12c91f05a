// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// services.Transaction. Sales and voids are POSTed as JSON to the Settings' endpoint with the merchant
// key and secret hash in the x-auth-key / x-auth-hash headers; the JSON answer becomes a Response.
package com.pixel.sdk.services;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.pixel.sdk.base.Response;
import com.pixel.sdk.exceptions.InvalidCredentialsException;
import com.pixel.sdk.exceptions.InvalidTransactionTypeException;
import com.pixel.sdk.models.Settings;
import com.pixel.sdk.requests.SaleTransaction;
import com.pixel.sdk.requests.VoidTransaction;

public class Transaction {

	private static final String SALE_PATH = "/api/v2/transaction/sale";
	private static final String VOID_PATH = "/api/v2/transaction/void";
	private static final int TIMEOUT_MS = 60000;

	private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

	private final Settings settings;

	public Transaction(Settings settings) {
		this.settings = settings;
	}

	/** Card sale; only tokenized-card sales are supported */
	public Response doSale(SaleTransaction transaction) throws InvalidCredentialsException, InvalidTransactionTypeException {
		if (transaction.card_token == null || transaction.card_token.trim().isEmpty()) {
			throw new InvalidTransactionTypeException("Only card token sales are supported: the sale has no card token");
		}
		return post(SALE_PATH, transaction);
	}

	public Response doVoid(VoidTransaction transaction) throws InvalidCredentialsException {
		return post(VOID_PATH, transaction);
	}

	/**
	 * Check the payment_hash of an answer: md5 hex of "orderId|merchant key|secret", as PixelPay's SDKs do
	 */
	public boolean verifyPaymentHash(String hash, String orderId, String secret) {
		if (hash == null || orderId == null || secret == null) {
			return false;
		}
		String expected = Settings.md5(orderId + "|" + settings.getAuthKey() + "|" + secret);
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), hash.trim().toLowerCase().getBytes(StandardCharsets.US_ASCII));
	}

	private Response post(String path, Object transaction) throws InvalidCredentialsException {
		String endpoint = settings == null ? null : settings.getEndpoint();
		if (isEmpty(endpoint) || isEmpty(settings.getAuthKey()) || isEmpty(settings.getAuthHash())) {
			throw new InvalidCredentialsException("The merchant endpoint, key or secret hash is not set");
		}
		String url = endpoint.replaceAll("/+$", "") + path;

		HttpPost post = new HttpPost(url);
		post.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build());
		post.setHeader("x-auth-key", settings.getAuthKey());
		post.setHeader("x-auth-hash", settings.getAuthHash());
		post.setHeader("Accept", "application/json");
		post.setEntity(new StringEntity(GSON.toJson(toBody(transaction)), ContentType.APPLICATION_JSON));

		Response response = new Response();
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse httpResponse = client.execute(post)) {
			response.status = httpResponse.getStatusLine().getStatusCode();
			String body = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
			readBody(response, body);
		} catch (IOException e) {
			response.status = 0;
			response.success = false;
			response.message = "Could not reach " + url + ": " + e;
		}
		return response;
	}

	private static void readBody(Response response, String body) {
		try {
			JsonElement json = JsonParser.parseString(body);
			if (json.isJsonObject()) {
				JsonObject object = json.getAsJsonObject();
				response.success = object.has("success") && !object.get("success").isJsonNull() && object.get("success").getAsBoolean();
				response.message = object.has("message") && !object.get("message").isJsonNull() ? object.get("message").getAsString() : null;
				if (object.has("data") && object.get("data").isJsonObject()) {
					response.data = GSON.fromJson(object.get("data"), new TypeToken<Map<String, Object>>() { }.getType());
				}
				return;
			}
		} catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
			// not a JSON answer: reported below
		}
		response.success = false;
		response.message = "Unexpected answer (HTTP " + response.status + "): " + body;
	}

	/** The request's public instance fields (subclass fields included), nulls left out */
	private static Map<String, Object> toBody(Object transaction) {
		Map<String, Object> body = new LinkedHashMap<>();
		for (Field field : transaction.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
				continue;
			}
			try {
				field.setAccessible(true);
				Object value = field.get(transaction);
				if (value != null) {
					body.put(field.getName(), value);
				}
			} catch (IllegalAccessException | RuntimeException e) {
				throw new IllegalStateException("Cannot read field " + field.getName(), e);
			}
		}
		return body;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
