/*
 * Serializable loyalty operation bean linking an operation id to a promotion id and an operation
 * type string. The Integer ids remain null until set, and tipoOperacion is free text with no
 * allowed values enforced here.
 */
package es.caldevel.datos.fidelizacion;

import java.io.Serializable;

public class FideOperacion implements Serializable {

	private static final long serialVersionUID = 5443989709050982551L;

	private Integer idFideOperacion;
	private Integer idPromocion;
	private String tipoOperacion;

	public Integer getIdFideOperacion() {
		return idFideOperacion;
	}

	public void setIdFideOperacion(Integer idFideOperacion) {
		this.idFideOperacion = idFideOperacion;
	}

	public Integer getIdPromocion() {
		return idPromocion;
	}

	public void setIdPromocion(Integer idPromocion) {
		this.idPromocion = idPromocion;
	}

	public String getTipoOperacion() {
		return tipoOperacion;
	}

	public void setTipoOperacion(String tipoOperacion) {
		this.tipoOperacion = tipoOperacion;
	}
}
