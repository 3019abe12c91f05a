/*
 * Serializable product bean with a plain label and multilingual texts for the label, the
 * description, the thank-you page message, the email message and the legal-information URL.
 * Looking up the text for a language is done through each TextoMultiidioma.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class Producto implements Serializable {

	private static final long serialVersionUID = -3774607636335974279L;

	/**
	 * Single-language label kept beside litProductoMultiidioma; the two are independent fields,
	 * and setting one does not update the other.
	 */
	private String litProducto;
	private TextoMultiidioma litProductoMultiidioma;
	private TextoMultiidioma descripcion;
	private TextoMultiidioma messageThankYouPage;
	private TextoMultiidioma messageEmail;
	/**
	 * Held as multilingual text rather than one string, so a different URL can be stored per
	 * language.
	 */
	private TextoMultiidioma urlLegalInformation;

	public String getLitProducto() {
		return litProducto;
	}

	public void setLitProducto(String litProducto) {
		this.litProducto = litProducto;
	}

	public TextoMultiidioma getLitProductoMultiidioma() {
		return litProductoMultiidioma;
	}

	public void setLitProductoMultiidioma(TextoMultiidioma litProductoMultiidioma) {
		this.litProductoMultiidioma = litProductoMultiidioma;
	}

	public TextoMultiidioma getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(TextoMultiidioma descripcion) {
		this.descripcion = descripcion;
	}

	public TextoMultiidioma getMessageThankYouPage() {
		return messageThankYouPage;
	}

	public void setMessageThankYouPage(TextoMultiidioma messageThankYouPage) {
		this.messageThankYouPage = messageThankYouPage;
	}

	public TextoMultiidioma getMessageEmail() {
		return messageEmail;
	}

	public void setMessageEmail(TextoMultiidioma messageEmail) {
		this.messageEmail = messageEmail;
	}

	public TextoMultiidioma getUrlLegalInformation() {
		return urlLegalInformation;
	}

	public void setUrlLegalInformation(TextoMultiidioma urlLegalInformation) {
		this.urlLegalInformation = urlLegalInformation;
	}
}
