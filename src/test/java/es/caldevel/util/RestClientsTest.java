/*
 * Runs RestServiceClient and ApiCallsUtil against a local GatewayStandIn HTTP server. Its /echo
 * handler answers with a JSON record of the method, query, selected headers and body it received.
 * The assertions read that record back to check how each overload builds its request, and what it
 * returns for 2xx statuses, other statuses and an unreachable host. RestServiceClient keeps its
 * session token through a static setter, so each test clears that token and closes the server
 * afterwards.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.caldevel.datos.ClaveValor;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;

class RestClientsTest {

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own server, which
	 * close() shuts down.
	 */
	private final GatewayStandIn server;

	RestClientsTest() throws Exception {
		// /echo/<status> answers with that status and what it received; /token answers a session token for the credentials
		server = new GatewayStandIn()
				.handle("/echo", (r, approved) -> {
					JsonObject echo = new JsonObject();
					echo.addProperty("method", r.method());
					echo.addProperty("query", r.query());
					echo.addProperty("authorization", r.header("Authorization"));
					echo.addProperty("contentType", r.header("Content-Type"));
					echo.addProperty("apiKey", r.header("X-Api-Key"));
					echo.addProperty("body", r.body());
					// The status comes from the path. "/echo/402" leaves "/402", then "402", and
					// is answered with status 402; a plain "/echo" leaves an empty string and is
					// answered with 200.
					String status = r.path().substring("/echo".length()).replace("/", "");
					return Reply.json(status.isEmpty() ? 200 : Integer.parseInt(status), echo.toString());
				})
				.handle("/token", (r, approved) -> new Reply(200, "text/plain", "tk" + Integer.toHexString(r.header("Authorization").hashCode())));
	}

	@AfterEach
	void close() {
		// The token set here outlives the client, so clearing it keeps one test's session out of
		// the next test.
		RestServiceClient.setToken("");
		server.close();
	}

	private static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	@Test
	void restServiceClientCallsWithBasicAndBearerTokensAndJsonBodies() {
		// The constructor logs in immediately, so the last request the server saw is the token
		// call, made with a Basic header.
		RestServiceClient client = new RestServiceClient(server.url() + "/token", "taquilla", "secreto");
		assertEquals("Basic dGFxdWlsbGE6c2VjcmV0bw==", server.last().header("Authorization"));
		String session = "tk" + Integer.toHexString("Basic dGFxdWlsbGE6c2VjcmV0bw==".hashCode());

		JsonObject get = json(client.call(server.url() + "/echo?ref=a+b", RestServiceClient.Type.GET));
		assertEquals("GET", get.get("method").getAsString());
		// The "+" in "a+b" arrives as "%2B", so the server reads a literal plus sign instead of a
		// space.
		assertEquals("ref=a%2Bb", get.get("query").getAsString());
		// Later calls carry the session token, still under the Basic scheme.
		assertEquals("Basic " + session, get.get("authorization").getAsString());

		// The cast to Object selects the overload that serializes the object to JSON, which gives
		// {"importe":10}.
		JsonObject post = json(client.call(server.url() + "/echo", RestServiceClient.Type.POST, (Object) Map.of("importe", 10)));
		assertEquals("POST", post.get("method").getAsString());
		assertEquals("application/json", post.get("contentType").getAsString());
		assertEquals("{\"importe\":10}", post.get("body").getAsString());

		// This overload returns a ClaveValor holding the HTTP status as its name and the response
		// body as its value.
		ClaveValor put = client.call(server.url() + "/echo/202", RestServiceClient.Type.PUT, Map.of("X-Api-Key", "k1"), "{\"a\":1}");
		assertEquals("202", put.getNombre());
		assertEquals("PUT", json(put.getValor()).get("method").getAsString());
		assertEquals("k1", json(put.getValor()).get("apiKey").getAsString());

		assertEquals("GET", json(client.call(server.url() + "/echo", RestServiceClient.Type.GET, Map.of(), "").getValor()).get("method").getAsString());
		assertEquals("GET", json(client.call(server.url() + "/echo", RestServiceClient.Type.GET, "", Map.of())).get("method").getAsString());

		// A non-2xx status is still returned together with its body, not as null.
		ClaveValor refused = client.call(server.url() + "/echo/402", RestServiceClient.Type.POST, Map.of(), "{\"b\":2}");
		assertEquals("402", refused.getNombre());
		assertEquals("{\"b\":2}", json(refused.getValor()).get("body").getAsString());

		// When two strings are passed, the second one is sent as a Bearer token.
		JsonObject bearer = json(client.call(server.url() + "/echo/201", RestServiceClient.Type.POST, "{}", "jwt1"));
		assertEquals("Bearer jwt1", bearer.get("authorization").getAsString());
	}

	@Test
	void restServiceClientPostsFormsAndGetsWithHeaders() {
		JsonObject form = json(RestServiceClient.call(server.url() + "/echo",
				new String[][] { { "X-Api-Key", "k2" } }, new String[][] { { "entityId", "8a82" }, { "amount", "10.50 USD" } }));
		assertEquals("POST", form.get("method").getAsString());
		assertEquals("k2", form.get("apiKey").getAsString());
		// Form pairs are URL-encoded and joined with "&", so "10.50 USD" becomes "10.50+USD".
		assertEquals("entityId=8a82&amount=10.50+USD", form.get("body").getAsString());

		List<NameValuePair> params = List.of(new BasicNameValuePair("token", "t 1"));
		// With these arguments the pairs go into the query string, with spaces encoded as "+", and
		// the form content type is still sent.
		JsonObject query = json(RestServiceClient.call(server.url() + "/echo", params, null, true));
		assertEquals("token=t+1", query.get("query").getAsString());
		assertEquals("application/x-www-form-urlencoded", query.get("contentType").getAsString());

		assertEquals("GET", json(RestServiceClient.call(server.url() + "/echo", Map.of("X-Api-Key", "k3"))).get("method").getAsString());
		// This GET overload returns null for a 404 instead of the response body.
		assertNull(RestServiceClient.call(server.url() + "/echo/404", Map.of("X-Api-Key", "k3")));
	}

	@Test
	void apiCallsUtilSendsGetPostAndDeleteWithJson() throws Exception {
		JsonObject get = json(ApiCallsUtil.callGetMethod(server.url() + "/echo?id=7", "application/json", "Basic abc"));
		assertEquals("GET", get.get("method").getAsString());
		assertEquals("Basic abc", get.get("authorization").getAsString());

		JsonObject getJson = json(ApiCallsUtil.doHttpGetJsonCall(server.url() + "/echo", Map.of("X-Api-Key", "k4"), "{\"ignored\":1}"));
		assertEquals("GET", getJson.get("method").getAsString());
		assertEquals("k4", getJson.get("apiKey").getAsString());
		// The body passed to the GET call is not sent.
		assertEquals("", getJson.get("body").getAsString());

		// A 400 status still yields the body, and the non-ASCII characters come back unchanged.
		JsonObject post = json(ApiCallsUtil.doHttpPostJsonCall(server.url() + "/echo/400", null, "{\"nombre\":\"Peñalara\"}"));
		assertEquals("POST", post.get("method").getAsString());
		assertEquals("{\"nombre\":\"Peñalara\"}", post.get("body").getAsString());

		JsonObject form = json(ApiCallsUtil.callPostMethod(server.url() + "/echo", "application/x-www-form-urlencoded", null, null, "a=1&b=2"));
		assertEquals("a=1&b=2", form.get("body").getAsString());

		assertEquals("DELETE", json(ApiCallsUtil.doHttpDeleteJsonCall(server.url() + "/echo", Map.of())).get("method").getAsString());

		// The try-with-resources closes the server straight away, leaving a URL with nothing
		// listening; a POST to it returns null.
		String closed;
		try (GatewayStandIn gone = new GatewayStandIn()) {
			closed = gone.url();
		}
		assertNull(ApiCallsUtil.doHttpPostJsonCall(closed + "/echo", null, "{}"));
	}
}
