/*
 * Serializable holder for identity claims: subject, audience, email, given and family names, and a
 * profile id extension, each kept as a string. Field names keep the claim spelling with
 * underscores because Gson maps JSON keys to field names, so renaming a field breaks its mapping.
 */
package es.caldevel.datos.api.laliga;

import java.io.Serializable;

/** Claims of the LaLiga SSO access token (JWT body; Gson: field names are the JSON keys). */
public class LaLigaCustomerInfo implements Serializable {

	private static final long serialVersionUID = 3283504794315334565L;

	private String sub;
	private String aud;
	private String email;
	private String given_name;
	private String family_name;
	/**
	 * Any claim missing from the token leaves its field null.
	 */
	private String extension_UserProfileId;

	public String getSub() {
		return sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	public String getAud() {
		return aud;
	}

	public void setAud(String aud) {
		this.aud = aud;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGiven_name() {
		return given_name;
	}

	public void setGiven_name(String given_name) {
		this.given_name = given_name;
	}

	public String getFamily_name() {
		return family_name;
	}

	public void setFamily_name(String family_name) {
		this.family_name = family_name;
	}

	public String getExtension_UserProfileId() {
		return extension_UserProfileId;
	}

	public void setExtension_UserProfileId(String extension_UserProfileId) {
		this.extension_UserProfileId = extension_UserProfileId;
	}
}
