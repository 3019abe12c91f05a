package es.caldevel.datos.pago.decidir;

import java.io.Serializable;

/** Decidir: response of POST payments and refunds (Gson: field names are the JSON keys). */
public class RespuestaEjecucionPago implements Serializable {

	private static final long serialVersionUID = 6488255561890694923L;

	private Long id;
	private String status;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
