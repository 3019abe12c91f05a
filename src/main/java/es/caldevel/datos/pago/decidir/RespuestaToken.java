package es.caldevel.datos.pago.decidir;

import java.io.Serializable;

/** Decidir: response of POST tokens (Gson: field names are the JSON keys). */
public class RespuestaToken implements Serializable {

	private static final long serialVersionUID = 631200871636111610L;

	private String id;
	private String bin;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBin() {
		return bin;
	}

	public void setBin(String bin) {
		this.bin = bin;
	}
}
