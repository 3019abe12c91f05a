/*
 * Holds the values carried by an entry or consumption barcode: venue acronym, session date, sale
 * id, line sequence and whether it is an entry. All five come in through the constructor and there
 * are no setters, so the object does not change after construction, and Joda-Time DateTime is
 * itself immutable.
 */
package es.caldevel.datos;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Datos contenidos en un código de barras de entrada/consumición (ver CodigoBarrasUtil).
 */
public class DatosCodigoBarras implements Serializable {

	private static final long serialVersionUID = -2297340905618273356L;

	private String acronimoRecinto;
	private DateTime fechaSesion;
	private Integer idVenta;
	private Integer nSeq;
	private Boolean esEntrada;

	/**
	 * Accepts null for any argument and validates nothing, so each getter returns exactly what was
	 * passed.
	 */
	public DatosCodigoBarras(String acronimoRecinto, DateTime fechaSesion, Integer idVenta, Integer nSeq, Boolean esEntrada) {
		this.acronimoRecinto = acronimoRecinto;
		this.fechaSesion = fechaSesion;
		this.idVenta = idVenta;
		this.nSeq = nSeq;
		this.esEntrada = esEntrada;
	}

	public String getAcronimoRecinto() {
		return acronimoRecinto;
	}

	public DateTime getFechaSesion() {
		return fechaSesion;
	}

	public Integer getIdVenta() {
		return idVenta;
	}

	public Integer getnSeq() {
		return nSeq;
	}

	public Boolean getEsEntrada() {
		return esEntrada;
	}
}
