package es.caldevel.datos.pago;

import java.io.Serializable;

/** Input detail (key and type) that Adyen asks for a payment method. */
public class AdyenPaymentParameter implements Serializable {

	private static final long serialVersionUID = -3196725921109904760L;

	private String key;
	private String type;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
