/*
 * Holds one OAuth provider entry of a company, the element type of Empresa.getRedesSociales. It
 * keeps the provider name, key and secret as plain mutable strings, with no validation.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class EmpresaRedSocial implements Serializable {

	private static final long serialVersionUID = 3311042309278411310L;

	private String oauthProvider;
	private String oauthKey;
	private String oauthSecret;

	public String getOauthProvider() {
		return oauthProvider;
	}

	public void setOauthProvider(String oauthProvider) {
		this.oauthProvider = oauthProvider;
	}

	public String getOauthKey() {
		return oauthKey;
	}

	public void setOauthKey(String oauthKey) {
		this.oauthKey = oauthKey;
	}

	public String getOauthSecret() {
		return oauthSecret;
	}

	public void setOauthSecret(String oauthSecret) {
		this.oauthSecret = oauthSecret;
	}
}
