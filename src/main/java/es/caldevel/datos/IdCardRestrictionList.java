/*
 * Pairs an identity document number with a zone id; idZona is a boxed Integer and stays null when
 * unset.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class IdCardRestrictionList implements Serializable {

	private static final long serialVersionUID = 3024780168388155171L;

	private String idCard;
	private Integer idZona;

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public Integer getIdZona() {
		return idZona;
	}

	public void setIdZona(Integer idZona) {
		this.idZona = idZona;
	}
}
