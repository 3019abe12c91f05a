// Stand-in for the BBVA Bancomer Java client (mx.bbva.client), which no registry serves: the JSON-over-HTTP
// calls to <location>/v1/<merchantId>/..., Basic auth with the api key as user and an empty password.
package mx.bbva.client.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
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

import mx.bbva.client.exceptions.ServiceException;
import mx.bbva.client.exceptions.ServiceUnavailableException;

class HttpRestClient {

	private static final int TIMEOUT_MS = 60000;
	private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

	private final String baseUrl;
	private final String authorization;

	HttpRestClient(String location, String apiKey, String merchantId) {
		String root = location == null ? "" : location.replaceAll("/+$", "");
		this.baseUrl = root + "/v1/" + merchantId + "/";
		String user = (apiKey == null ? "" : apiKey) + ":";
		this.authorization = "Basic " + java.util.Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
	}

	Map<String, Object> post(String path, JsonObject body) throws ServiceException, ServiceUnavailableException {
		HttpPost post = new HttpPost(baseUrl + path);
		post.setEntity(new StringEntity(GSON.toJson(body), ContentType.APPLICATION_JSON));
		return execute(post);
	}

	Map<String, Object> get(String path) throws ServiceException, ServiceUnavailableException {
		return execute(new HttpGet(baseUrl + path));
	}

	private Map<String, Object> execute(HttpRequestBase request) throws ServiceException, ServiceUnavailableException {
		request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build());
		request.setHeader("Authorization", authorization);
		request.setHeader("Accept", "application/json");
		int status;
		String body;
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
			status = response.getStatusLine().getStatusCode();
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ServiceUnavailableException("BBVA API unreachable: " + request.getMethod() + " " + request.getURI(), e);
		}

		JsonObject json = null;
		try {
			JsonElement element = body.trim().isEmpty() ? null : JsonParser.parseString(body);
			json = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (JsonParseException e) {
			json = null;
		}
		if (status < 200 || status >= 300) {
			StringBuilder message = new StringBuilder("BBVA API error, HTTP ").append(status);
			if (json != null && json.has("description") && !json.get("description").isJsonNull()) {
				message.append(": ").append(json.get("description").getAsString());
				if (json.has("error_code") && !json.get("error_code").isJsonNull()) {
					message.append(" (error_code ").append(json.get("error_code").getAsString()).append(")");
				}
			} else {
				message.append(": ").append(body);
			}
			throw new ServiceException(message.toString());
		}
		if (json == null) {
			if (body.trim().isEmpty()) {
				return new LinkedHashMap<>();
			}
			throw new ServiceException("BBVA API answered HTTP " + status + " with no JSON object: " + body);
		}
		return GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
	}
}
