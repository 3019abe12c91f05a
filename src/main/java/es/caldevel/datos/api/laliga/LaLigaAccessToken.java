package es.caldevel.datos.api.laliga;

import java.io.Serializable;

/** Token response of the LaLiga SSO provider (Gson: field names are the JSON keys). */
public class LaLigaAccessToken implements Serializable {

	private static final long serialVersionUID = -8907186339906318643L;

	private String access_token;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
}
