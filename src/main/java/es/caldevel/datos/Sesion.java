/*
 * Serializable session bean holding the celebration date as a Joda DateTime, a flag, and plain and
 * multilingual labels for the session and its promotional label. getFechaCelebracionStr derives
 * its text from fechaCelebracion on every call, so it always follows the latest
 * setFechaCelebracion.
 */
package es.caldevel.datos;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Sesion implements Serializable {

	private static final long serialVersionUID = -5129637704251843390L;

	private DateTime fechaCelebracion;
	/**
	 * Primitive, so false until set; it is only stored here, and nothing in this class picks
	 * between litSesion and litSesionMultiidioma from it.
	 */
	private boolean utilizaLitSesion;
	private String litSesion;
	private TextoMultiidioma litSesionMultiidioma;
	private String promotionalSessionLabel;
	private TextoMultiidioma promotionalSessionLabelMultiidioma;

	public DateTime getFechaCelebracion() {
		return fechaCelebracion;
	}

	public void setFechaCelebracion(DateTime fechaCelebracion) {
		this.fechaCelebracion = fechaCelebracion;
	}

	/**
	 * @return La fecha de celebración en formato ISO local (yyyy-MM-ddTHH:mm:ss.SSS), o null.
	 */
	public String getFechaCelebracionStr() {
		// toLocalDateTime keeps the wall-clock fields in the DateTime's own zone and drops the
		// offset, so the same instant held in two different zones prints as two different strings.
		return fechaCelebracion == null ? null : fechaCelebracion.toLocalDateTime().toString();
	}

	public boolean getUtilizaLitSesion() {
		return utilizaLitSesion;
	}

	public void setUtilizaLitSesion(boolean utilizaLitSesion) {
		this.utilizaLitSesion = utilizaLitSesion;
	}

	public String getLitSesion() {
		return litSesion;
	}

	public void setLitSesion(String litSesion) {
		this.litSesion = litSesion;
	}

	public TextoMultiidioma getLitSesionMultiidioma() {
		return litSesionMultiidioma;
	}

	public void setLitSesionMultiidioma(TextoMultiidioma litSesionMultiidioma) {
		this.litSesionMultiidioma = litSesionMultiidioma;
	}

	public String getPromotionalSessionLabel() {
		return promotionalSessionLabel;
	}

	public void setPromotionalSessionLabel(String promotionalSessionLabel) {
		this.promotionalSessionLabel = promotionalSessionLabel;
	}

	public TextoMultiidioma getPromotionalSessionLabelMultiidioma() {
		return promotionalSessionLabelMultiidioma;
	}

	public void setPromotionalSessionLabelMultiidioma(TextoMultiidioma promotionalSessionLabelMultiidioma) {
		this.promotionalSessionLabelMultiidioma = promotionalSessionLabelMultiidioma;
	}
}
