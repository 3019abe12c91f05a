/*
 * Pairs a language code with its native name, both as plain mutable strings that are null until
 * set.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class Language implements Serializable {

	private static final long serialVersionUID = 8838005052439903211L;

	private String lang;
	private String nativeName;

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getNativeName() {
		return nativeName;
	}

	public void setNativeName(String nativeName) {
		this.nativeName = nativeName;
	}
}
