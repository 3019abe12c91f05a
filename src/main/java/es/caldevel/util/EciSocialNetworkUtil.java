package es.caldevel.util;

import com.google.gson.Gson;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EmpresaRedSocial;
import es.caldevel.datos.api.eci.EciUserToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.Level;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class EciSocialNetworkUtil {
	private static final String LOG_CLASS_NAME = "EciUtil";

	public static String getUrlSocialOauth(EmpresaRedSocial redSocial, String urlBase) throws UnsupportedEncodingException {

		StringBuilder returnUrl = new StringBuilder();

		//Le añadimos la url de ECI para loguear
		returnUrl.append(ConfiguracionTicketing.getParametroConfig("eci_login_url_my_account"));

		//Le añadimos el tipo de respuesta a esperar
		returnUrl.append("?response_type=code");

		//Le pasmos el client_id que es la clave key de la app de eci que tenemos en base de datos
		returnUrl.append("&client_id=" + redSocial.getOauthKey());

		//Le pasamos la url donde eci nos puede devolver el código de la autorización para la aplicación de los permisos al usuario
		returnUrl.append("&redirect_uri=" + URLEncoder.encode(urlBase + ConfiguracionTicketing.getParametroConfig("eci_login_url_return"), StandardCharsets.UTF_8.name()));

		//Le pasamos la url donde eci debe devolver al usuario una vez autenticado
		returnUrl.append("&back_to=" + URLEncoder.encode(urlBase + ConfiguracionTicketing.getParametroConfig("eci_login_back_to"), StandardCharsets.UTF_8.name()));
		
		return returnUrl.toString();
	}

	public static String getUrlLogout(EmpresaRedSocial redSocial, Locale locale, String url) {

		StringBuilder returnUrl = new StringBuilder();

		//Le añadimos la url de ECI para desconectar
		returnUrl.append(ConfiguracionTicketing.getParametroConfig("eci_logout"));

		//Le añadimos el tipo de respuesta a esperar
		returnUrl.append("?response_type=code");

		//Le pasmos el client_id que es la clave key de la app de eci que tenemos en base de datos
		returnUrl.append("&client_id=" + redSocial.getOauthKey());

		//Le pasamos la url donde ECI devuelve al usuario al estar desconectado
		returnUrl.append("&post_logout_redirect_uri=" + url);

		returnUrl.append("&locale=" + locale.getCountry());
		
		return returnUrl.toString();
	}

	public static EciUserToken authorizationCode(EmpresaRedSocial redSocial, String code, String urlBase) {

		String grantType = "authorization_code";

		String clientID = redSocial.getOauthKey();
		String clientSecret = redSocial.getOauthSecret();

		String url = ConfiguracionTicketing.getParametroConfig("eci_login_url_oauth");

		StringBuilder redirect_uri = new StringBuilder();
		redirect_uri.append(urlBase).append(ConfiguracionTicketing.getParametroConfig("eci_login_url_return"));

		List<NameValuePair> lstParams = new ArrayList<>();
		lstParams.add(new BasicNameValuePair("grant_type", grantType));
		lstParams.add(new BasicNameValuePair("code", code));
		lstParams.add(new BasicNameValuePair("redirect_uri", redirect_uri.toString()));
		lstParams.add(new BasicNameValuePair("client_id", clientID));
		lstParams.add(new BasicNameValuePair("client_secret", clientSecret));

		String json = RestServiceClient.call(url, lstParams);

		Gson gson = new Gson();
		EciUserToken userToken = gson.fromJson(json, EciUserToken.class);

		return userToken;
	}

	public static Comprador getUserData(EciUserToken userToken) throws ParseException {

		Comprador buyer = new Comprador();

		String url = ConfiguracionTicketing.getParametroConfig("eci_login_url_customers_api");

		Map<String, String> header = new HashMap<>();
		header.put("Authorization", userToken.getToken_type() + " " + userToken.getAccess_token());

		String json = RestServiceClient.call(url, header);

		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "getUserData",
				"json response " + json, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, null,
				null);

		JSONParser parser = new JSONParser();
		JSONObject jsonBuyer = new JSONObject();
		JSONObject document = new JSONObject();
		JSONArray addresses = new JSONArray();
		JSONArray phones = new JSONArray();
		JSONArray emails = new JSONArray();

		jsonBuyer = (JSONObject) parser.parse(json);

		buyer.setOauthId((String) jsonBuyer.get("sub"));
		buyer.setCustomCompr1((String) jsonBuyer.get("uatg"));
		buyer.setUsername((String) jsonBuyer.get("sub"));
		buyer.setNombre((String) jsonBuyer.get("given_name"));
		buyer.setApellidos((String) jsonBuyer.get("family_name"));
		document = (JSONObject) jsonBuyer.get("document");
		addresses = (JSONArray) jsonBuyer.get("addresses");
		phones = (JSONArray) jsonBuyer.get("phones");
		emails = (JSONArray) jsonBuyer.get("emails");

		if (document != null) {
			buyer.setNif((String) document.get("number"));
		}
		if (addresses != null) {
			for (Object address : addresses) {
				JSONObject addressObj = (JSONObject) address;
				buyer.setCp((String) addressObj.get("postal_code"));
			}
		}
		if (phones != null) {
			for (Object phone : phones) {
				JSONObject phoneObj = (JSONObject) phone;
				buyer.setTelefono((String) phoneObj.get("country_prefix") + (String) phoneObj.get("number"));
			}
		}
		if (emails != null && !emails.isEmpty()) {
			JSONObject emailObj = (JSONObject) emails.get(0);
			buyer.setEmail((String) emailObj.get("email"));
		}
		
		return buyer;
	}
}
