/*
 * Name/value string pair, used for example as one extra entry of PagoVenta; both parts may be
 * null, and the no-argument constructor leaves them so.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class ClaveValor implements Serializable {

	private static final long serialVersionUID = -4820731154216637301L;

	private String nombre;
	private String valor;

	public ClaveValor() {
	}

	public ClaveValor(String nombre, String valor) {
		this.nombre = nombre;
		this.valor = valor;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
