/*
 * Serializable venue bean with a numeric id and an acronym. idRecinto is an Integer, so it stays
 * null until set rather than defaulting to zero.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class Recinto implements Serializable {

	private static final long serialVersionUID = 3487878305601593972L;

	private Integer idRecinto;
	private String acronimoRecinto;

	public Integer getIdRecinto() {
		return idRecinto;
	}

	public void setIdRecinto(Integer idRecinto) {
		this.idRecinto = idRecinto;
	}

	public String getAcronimoRecinto() {
		return acronimoRecinto;
	}

	public void setAcronimoRecinto(String acronimoRecinto) {
		this.acronimoRecinto = acronimoRecinto;
	}
}
