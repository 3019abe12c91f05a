/*
 * Pairs a document type with its number, both as strings, for nesting inside the token request;
 * neither is validated, and both stay null until set.
 */
package es.caldevel.datos.pago.decidir;

import java.io.Serializable;

/** Decidir: card_holder_identification (Gson: field names are the JSON keys). */
public class CardHolderIdentification implements Serializable {

	private static final long serialVersionUID = 3889521338961411446L;

	private String type;
	private String number;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
