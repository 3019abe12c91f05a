package es.caldevel.datos.api.openpay;

import java.io.Serializable;

/** Openpay webhook: payment method of a transaction (Gson: field names are the JSON keys). */
public class PaymentMethod implements Serializable {

	private static final long serialVersionUID = 4590918294016240934L;

	private String reference;

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
}
