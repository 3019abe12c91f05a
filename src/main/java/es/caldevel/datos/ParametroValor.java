/*
 * Serializable name/value pair of strings; both start null and are stored exactly as set, with no
 * validation or trimming.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class ParametroValor implements Serializable {

	private static final long serialVersionUID = 3196327805139414870L;

	private String parametro;
	private String valor;

	public String getParametro() {
		return parametro;
	}

	public void setParametro(String parametro) {
		this.parametro = parametro;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
