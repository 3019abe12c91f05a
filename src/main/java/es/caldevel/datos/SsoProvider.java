package es.caldevel.datos;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Proveedor de inicio de sesión único (OAuth2/OpenID Connect, flujo authorization code).
 */
public class SsoProvider implements Serializable {

	private static final long serialVersionUID = 1859360223180649217L;

	private String ssoProvider;
	private String clientIdWeb;
	/** Endpoint de autorización (login) del proveedor. */
	private String urlLogin;
	/** Endpoint de obtención del token. */
	private String urlApi;

	public String getSsoProvider() {
		return ssoProvider;
	}

	public void setSsoProvider(String ssoProvider) {
		this.ssoProvider = ssoProvider;
	}

	public String getClientIdWeb() {
		return clientIdWeb;
	}

	public void setClientIdWeb(String clientIdWeb) {
		this.clientIdWeb = clientIdWeb;
	}

	public String getUrlLogin() {
		return urlLogin;
	}

	public void setUrlLogin(String urlLogin) {
		this.urlLogin = urlLogin;
	}

	public String getUrlApi() {
		return urlApi;
	}

	public void setUrlApi(String urlApi) {
		this.urlApi = urlApi;
	}

	/**
	 * URL de login del proveedor a la que se redirige al comprador.
	 *
	 * @param returnUrlRedirected si la URL de retorno se ha guardado bajo returnUrlKey (se envía como state)
	 * @param returnUrlKey clave de la URL de retorno guardada
	 * @param returnUrl URL a la que el proveedor devuelve el código (redirect_uri)
	 * @return la URL de autorización
	 */
	public String generateUrl(boolean returnUrlRedirected, String returnUrlKey, String returnUrl) {
		if (urlLogin == null) {
			return "";
		}
		StringBuilder url = new StringBuilder(urlLogin)
				.append(urlLogin.indexOf('?') < 0 ? '?' : '&')
				.append("client_id=").append(encode(clientIdWeb))
				.append("&response_type=code")
				.append("&scope=").append(encode("openid " + clientIdWeb + " offline_access"));
		if (returnUrl != null) {
			url.append("&redirect_uri=").append(encode(returnUrl));
		}
		if (returnUrlRedirected && returnUrlKey != null) {
			url.append("&state=").append(encode(returnUrlKey));
		}
		return url.toString();
	}

	private static String encode(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
