/*
 * Exercises the single sign-on helpers of SsoProvidersUtil, EciSocialNetworkUtil and
 * RedesSocialesUtil against one GatewayStandIn that plays two identity providers. One is a token
 * endpoint returning an unsigned JWT built from canned claims; the other is an OAuth endpoint plus
 * a customer API that check the code, the client credentials and the bearer token. The
 * eci_login_url_* settings are set before all tests and removed after them, while the provider in
 * the first test carries its own URLs. Requests and sessions are JDK proxies answering only a few
 * calls, and return URLs go through a local Redis on port 6379.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.caldevel.TestSettings;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.Empresa;
import es.caldevel.datos.EmpresaRedSocial;
import es.caldevel.datos.SsoProvider;
import es.caldevel.datos.api.eci.EciUserToken;
import redis.clients.jedis.Jedis;
import stubs.GatewayStandIn;
import stubs.GatewayStandIn.Reply;

class SsoLoginTest {

	/** Accounts of the identity providers, by the authorization code each one was given. */
	private static final Map<String, String> LALIGA_ACCOUNTS = Map.of(
			"code-ana", "{\"sub\":\"u-1\",\"email\":\"ana@example.org\",\"given_name\":\"Ana\",\"family_name\":\"Ruiz\",\"extension_UserProfileId\":\"P-9\"}",
			"code-bea", "{\"sub\":\"u-2\",\"email\":\"bea.lopez@example.org\"}");
	/**
	 * Customer record returned by the customer API, with document, address, phone and e-mail
	 * nested as objects or arrays; the second test expects phone prefix and number joined into one
	 * string.
	 */
	private static final String ECI_CUSTOMER = "{\"sub\":\"e-5\",\"uatg\":\"U5\",\"given_name\":\"Luis\",\"family_name\":\"Gil\","
			+ "\"document\":{\"number\":\"12345678Z\"},\"addresses\":[{\"postal_code\":\"28001\"}],"
			+ "\"phones\":[{\"country_prefix\":\"+34\",\"number\":\"600111222\"}],\"emails\":[{\"email\":\"luis@example.org\"}]}";

	private static GatewayStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new GatewayStandIn()
				.handle("/laliga/token", (request, approved) -> {
					Map<String, String> form = form(request.body());
					String claims = LALIGA_ACCOUNTS.get(form.get("code"));
					// Answers invalid_grant unless the grant type is authorization_code and the
					// code belongs to a known account.
					if (!"authorization_code".equals(form.get("grant_type")) || claims == null) {
						return Reply.json(400, "{\"error\":\"invalid_grant\"}");
					}
					// Adds an aud claim equal to the client_id by replacing the closing brace;
					// this works only because the canned claims are flat JSON with a single
					// closing brace.
					claims = claims.replace("}", ",\"aud\":\"" + form.get("client_id") + "\"}");
					// The token has the form header.payload. with alg none and an empty signature
					// part, encoded as URL-safe Base64 without padding, as JWT uses.
					Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
					return Reply.json(200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + b64.encodeToString("{\"alg\":\"none\"}".getBytes())
							+ "." + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".\"}");
				})
				.handle("/eci/oauth", (request, approved) -> {
					Map<String, String> form = form(request.body());
					// Accepts only this one code together with the client id and secret the second
					// test configures; any other request gets 401.
					boolean ok = "code-luis".equals(form.get("code")) && "eci-app".equals(form.get("client_id"))
							&& "eci-secret".equals(form.get("client_secret"));
					return ok ? Reply.json(200, "{\"access_token\":\"at-luis\",\"token_type\":\"Bearer\"}") : Reply.json(401, "{}");
				})
				.handle("/eci/customers", (request, approved) -> "Bearer at-luis".equals(request.header("Authorization"))
						? Reply.json(200, ECI_CUSTOMER) : Reply.json(401, "{}"));
		TestSettings.set("eci_login_url_oauth", standIn.url() + "/eci/oauth");
		TestSettings.set("eci_login_url_customers_api", standIn.url() + "/eci/customers");
		// A relative return path, which the second test expects to see appended to the base URL
		// passed to authorizationCode.
		TestSettings.set("eci_login_url_return", "eciReturn");
	}

	@AfterAll
	static void stop() {
		for (String key : new String[] { "eci_login_url_oauth", "eci_login_url_customers_api", "eci_login_url_return" }) {
			TestSettings.remove(key);
		}
		standIn.close();
	}

	/**
	 * Decodes an x-www-form-urlencoded body. The limit of 2 keeps any '=' inside a value, and
	 * every pair must contain '='.
	 */
	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static HttpServletRequest request(String code, String sessionReturnUrl) {
		// The session answers only getAttribute for the exact key return_url_; every other call
		// returns null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(SsoLoginTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(p, m, a) -> "getAttribute".equals(m.getName()) && "return_url_".equals(a[0]) ? sessionReturnUrl : null);
		// Any getSession overload returns that session and getParameter("code") returns the code;
		// everything else is null, so the code under test sees no other request data.
		return (HttpServletRequest) Proxy.newProxyInstance(SsoLoginTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> "getSession".equals(m.getName()) ? session
						: "getParameter".equals(m.getName()) && "code".equals(a[0]) ? code : null);
	}

	// Comprador has setters only for the identity fields: read them as its JSON
	private static String fields(Comprador buyer, String... names) {
		// Gson leaves null fields out of the tree, so a missing field maps to null, which
		// Collectors.joining writes as the text null.
		JsonObject json = new Gson().toJsonTree(buyer).getAsJsonObject();
		return Arrays.stream(names).map(n -> json.has(n) ? json.get(n).getAsString() : null).collect(Collectors.joining("|"));
	}

	@Test
	void logsInWithLaLigaAndKeepsTheReturnUrlInRedis() throws Exception {
		SsoProvider laliga = new SsoProvider();
		laliga.setSsoProvider(SsoProvidersUtil.LALIGA);
		laliga.setClientIdWeb("web-1");
		laliga.setUrlLogin(standIn.url() + "/laliga/authorize");
		laliga.setUrlApi(standIn.url() + "/laliga/token");

		// A key that is unique for each run, so Redis entries left by earlier runs cannot answer
		// this test.
		String key = "k" + System.nanoTime();
		// Saved with a null first argument; the entry is then read back from Redis as return_url_
		// plus the key and must expire within 300 seconds.
		SsoProvidersUtil.saveReturnUrl(null, key, "https://shop.example/evento/7");
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			long ttl = jedis.ttl("return_url_" + key);
			assertTrue(ttl > 0 && ttl <= 300, "ttl " + ttl);
		}
		// The request carries no session URL, so this value can only come from Redis.
		assertEquals("https://shop.example/evento/7", SsoProvidersUtil.getSsoReturnUrl(key, request(null, null)));
		// For this provider the redirect is the base URL plus socialAuthSuccess; neither the key
		// nor the locator shows up in it.
		assertEquals("https://shop.example/socialAuthSuccess", SsoProvidersUtil.buildRedirectUrl("https://shop.example/", laliga, key, "LOC1"));
		// Only the prefix is checked: the authorize endpoint, the web client id and
		// response_type=code.
		assertTrue(SsoProvidersUtil.generateSsoProviderUrl(laliga, true, key, "https://shop.example/socialAuthSuccess")
				.startsWith(standIn.url() + "/laliga/authorize?client_id=web-1&response_type=code"));

		// Expected mapping: sub goes to oauthId, the given and family names to nombre and
		// apellidos, extension_UserProfileId to customCompr1, the aud web-1 to customCompr2, and
		// the provider name to oauthProvider.
		Comprador ana = SsoProvidersUtil.getBuyerDataFromResponse(laliga, SsoProvidersUtil.validateSsoResponse(request("code-ana", null), laliga));
		assertEquals("u-1|Ana|Ruiz|ana@example.org|P-9|web-1|laliga",
				fields(ana, "oauthId", "nombre", "apellidos", "email", "customCompr1", "customCompr2", "oauthProvider"));
		// without names in the token, the name is the e-mail's local part, and the surname the name
		Comprador bea = SsoProvidersUtil.getBuyerDataFromResponse(laliga, SsoProvidersUtil.validateSsoResponse(request("code-bea", null), laliga));
		assertEquals("bea.lopez|bea.lopez", bea.getNombre() + "|" + bea.getApellidos());
	}

	@Test
	void logsInWithElCorteIngles() throws Exception {
		EmpresaRedSocial eci = new EmpresaRedSocial();
		eci.setOauthProvider(RedesSocialesUtil.ECI);
		eci.setOauthKey("eci-app");
		eci.setOauthSecret("eci-secret");
		// The redirect_uri is read from the last request the GatewayStandIn recorded: the base URL
		// with the eciReturn setting appended.
		EciUserToken token = EciSocialNetworkUtil.authorizationCode(eci, "code-luis", "https://shop.example/");
		assertEquals("https://shop.example/eciReturn", form(standIn.last().body()).get("redirect_uri"));
		Comprador luis = EciSocialNetworkUtil.getUserData(token);
		// Expected mapping: the nested document number becomes nif, the first address's postal
		// code becomes cp, and prefix plus number become telefono.
		assertEquals("e-5|U5|Luis|Gil|12345678Z|28001|+34600111222|luis@example.org",
				fields(luis, "oauthId", "customCompr1", "nombre", "apellidos", "nif", "cp", "telefono", "email"));
	}

	@Test
	void buildsTheSocialLoginKeysOfACompany() {
		Empresa company = new Gson().fromJson("{\"redesSociales\":[{\"oauthProvider\":\"facebook\",\"oauthKey\":\"fb-k\",\"oauthSecret\":\"fb-s\"},"
				+ "{\"oauthProvider\":\"wechat\",\"oauthKey\":\"wx-k\",\"oauthSecret\":\"wx-s\"},{\"oauthProvider\":\"eci\",\"oauthKey\":\"e\"}]}", Empresa.class);
		// Each recognised network yields key = value lines, facebook also gets a fixed permissions
		// line, and the third entry, which has no secret, adds nothing.
		assertEquals("graph.facebook.com.consumer_key = fb-k\ngraph.facebook.com.consumer_secret = fb-s\n"
				+ "graph.facebook.com.custom_permissions = public_profile,email\napi.wechat.com.app_id = wx-k\napi.wechat.com.secret_key = wx-s\n",
				RedesSocialesUtil.generaConfiguracionRedesSocialesEmpresa(company));
		assertEquals("wx-k", RedesSocialesUtil.getSocialNetwork(company, RedesSocialesUtil.WECHAT).getOauthKey());
		// A network the company does not have gives null, not an empty object.
		assertNull(RedesSocialesUtil.getSocialNetwork(company, RedesSocialesUtil.TWITTER));
		// a key Redis does not hold falls back to the one kept in the session
		assertEquals("https://shop.example/old", RedesSocialesUtil.getReturnUrl("none" + System.nanoTime(), request(null, "https://shop.example/old")));
	}
}
