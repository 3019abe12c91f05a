/*
 * Holds two string values, valor and valor2, with getters only; they are filled outside these
 * methods, for instance by deserialization.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class IdValor implements Serializable {

	private static final long serialVersionUID = 6094518620374021533L;

	private String valor;
	private String valor2;

	public String getValor() {
		return valor;
	}

	public String getValor2() {
		return valor2;
	}
}
