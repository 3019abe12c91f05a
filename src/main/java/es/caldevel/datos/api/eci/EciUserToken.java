package es.caldevel.datos.api.eci;

import java.io.Serializable;

/** OAuth token returned by the ECI login (Gson: field names are the JSON keys). */
public class EciUserToken implements Serializable {

	private static final long serialVersionUID = 6733131366023003391L;

	private String access_token;
	private String token_type;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getToken_type() {
		return token_type;
	}

	public void setToken_type(String token_type) {
		this.token_type = token_type;
	}
}
