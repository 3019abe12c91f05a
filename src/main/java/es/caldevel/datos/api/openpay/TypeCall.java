package es.caldevel.datos.api.openpay;

/** Openpay webhook event types (the "type" of a Notification). */
public enum TypeCall {

	CHARGE_SUCCEEDED("charge.succeeded");

	private final String name;

	private TypeCall(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
