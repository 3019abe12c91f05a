/*
 * Read-only set of four string identifiers from a notification; with no setters, they are filled
 * only through reflection-based deserialization and stay null when absent.
 */
package es.caldevel.datos.payment.serfinsa;

import java.io.Serializable;

/** Serfinsa payment notification. */
public class Notification implements Serializable {

	private static final long serialVersionUID = -1566622676683807415L;

	private String referencia;
	private String numeroAutorizacion;
	private String codigo;
	private String transaccionId;

	public String getReferencia() {
		return referencia;
	}

	public String getNumeroAutorizacion() {
		return numeroAutorizacion;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getTransaccionId() {
		return transaccionId;
	}
}
