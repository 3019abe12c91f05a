/*
 * Carries one row of a replicated table: its raw column values and two strings for the row,
 * valoresRegistro and valoresRegistroReplica. Tabla groups these rows in an array.
 */
package es.caldevel.datos.replica;

import java.io.Serializable;

public class Registro implements Serializable {

	private static final long serialVersionUID = -9029565540380721629L;

	/**
	 * Values are typed Object so any column type fits; the setter keeps the caller's array by
	 * reference and does not copy it.
	 */
	private Object[] valores;
	private String valoresRegistro;
	private String valoresRegistroReplica;

	public Object[] getValores() {
		return valores;
	}

	public void setValores(Object[] valores) {
		this.valores = valores;
	}

	public String getValoresRegistro() {
		return valoresRegistro;
	}

	public void setValoresRegistro(String valoresRegistro) {
		this.valoresRegistro = valoresRegistro;
	}

	public String getValoresRegistroReplica() {
		return valoresRegistroReplica;
	}

	public void setValoresRegistroReplica(String valoresRegistroReplica) {
		this.valoresRegistroReplica = valoresRegistroReplica;
	}
}
