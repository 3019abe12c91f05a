/*
 * Pairs a language code with its display label, the element type of Empresa.getActiveLanguages;
 * both are plain mutable strings.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class CompanyLanguage implements Serializable {

	private static final long serialVersionUID = 3735560228246590448L;

	private String lang;
	private String label;

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
