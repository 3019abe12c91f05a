package es.caldevel.datos.api.openpay;

import java.io.Serializable;

/** Openpay webhook: card address (Gson: field names are the JSON keys). */
public class Address implements Serializable {

	private static final long serialVersionUID = 1739443552384596695L;

	private String city;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
