/*
 * REST client for the CardConnect gateway that sends JSON requests for authorisation, capture and
 * refund. The three public methods differ only in the endpoint name, and each delegates to send.
 * send PUTs the JSON with a Basic Authorization header that is built once in the constructor, then
 * parses the reply. Failures of the call are logged and reported as null rather than thrown.
 */
package es.caldevel.util.payment.clients;

import es.caldevel.util.LogTicketing;
import es.caldevel.util.RestServiceClient;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Level;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Cliente REST de CardConnect (CardPointe Gateway): https://&lt;site&gt;.cardconnect.com/cardconnect/rest/
 * con autenticación Basic y JSON de entrada y salida.
 */
public class CardConnectRestClient {

	private static final String LOG_CLASS_NAME = "CardConnectRestClient";

	private static final String ENDPOINT_AUTH = "auth";
	private static final String ENDPOINT_CAPTURE = "capture";
	private static final String ENDPOINT_REFUND = "refund";

	private final String baseUrl;
	private final String authorization;

	/**
	 * @param site subdominio de CardConnect del comercio (p. ej. "fts" o "fts-uat")
	 * @param user usuario de la API
	 * @param password contraseña de la API
	 */
	public CardConnectRestClient(String site, String user, String password) {
		// The base URL ends with a slash, so send only appends an endpoint name such as auth.
		this.baseUrl = "https://" + site + ".cardconnect.com/cardconnect/rest/";
		// The header value is computed once and reused on every call, so the credentials cannot
		// change after construction.
		this.authorization = "Basic " + RestServiceClient.encodeBasicAuth(user, password);
	}

	public JSONObject authorizeTransaction(JSONObject request) {
		return send(ENDPOINT_AUTH, request);
	}

	public JSONObject captureTransaction(JSONObject request) {
		return send(ENDPOINT_CAPTURE, request);
	}

	public JSONObject refundTransaction(JSONObject request) {
		return send(ENDPOINT_REFUND, request);
	}

	/**
	 * PUT del JSON al endpoint indicado.
	 * @return JSON de respuesta, o null si la llamada falla o la respuesta no es un objeto JSON
	 */
	private JSONObject send(String endpoint, JSONObject request) {
		final String LOG_METHOD_NAME = "send";
		final String url = baseUrl + endpoint;

		HttpPut httpPut = new HttpPut(url);
		httpPut.addHeader("Authorization", authorization);
		httpPut.addHeader("Accept", "application/json");
		httpPut.setEntity(new StringEntity(request.toJSONString(), ContentType.APPLICATION_JSON));

		// try-with-resources closes both the response and the client. A new client is built for
		// every call, so no connection pool is shared between calls.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse httpResponse = httpClient.execute(httpPut)) {

			final int status = httpResponse.getStatusLine().getStatusCode();
			// A response without an entity gives a null body, which the check below treats as a
			// failure.
			final String body = httpResponse.getEntity() != null ? EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8) : null;

			// Non-2xx statuses and empty bodies are logged together with the body and return null,
			// without any attempt to parse the reply.
			if (status < 200 || status >= 300 || body == null || body.isEmpty()) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "CardConnect call failed: " + url + ", status " + status,
						LogTicketing.ActivityLog.PAYMENT, "Response: " + body, null, null, null, null);
				return null;
			}

			Object response = new JSONParser().parse(body);
			// Valid JSON that is not an object, such as an array, is logged and falls through to
			// the final null.
			if (response instanceof JSONObject) {
				return (JSONObject) response;
			}
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Unexpected CardConnect response: " + url,
					LogTicketing.ActivityLog.PAYMENT, "Response: " + body, null, null, null, null);

		} catch (Exception e) {
			// Network, I/O and JSON parse errors all end here and also return null.
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error calling CardConnect: " + url,
					LogTicketing.ActivityLog.PAYMENT, null, null, null, e, null);
		}
		return null;
	}
}
