/*
 * Serializable zone bean with a single-language label and a multilingual label; the two are
 * independent fields, stored as set and null until then.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class Zona implements Serializable {

	private static final long serialVersionUID = -1127797556694393957L;

	private String litZona;
	private TextoMultiidioma litZonaMultiidioma;

	public String getLitZona() {
		return litZona;
	}

	public void setLitZona(String litZona) {
		this.litZona = litZona;
	}

	public TextoMultiidioma getLitZonaMultiidioma() {
		return litZonaMultiidioma;
	}

	public void setLitZonaMultiidioma(TextoMultiidioma litZonaMultiidioma) {
		this.litZonaMultiidioma = litZonaMultiidioma;
	}
}
