/*
 * Session level of the grouped sales tree, between EventoAgrupado and ZonaAgrupada. It holds the
 * session id, the owning event's id, a label, the session's totals and its zones.
 */
package es.caldevel.datos.ventaagrupada;

import java.io.Serializable;

public class SesionAgrupada implements Serializable {

	private static final long serialVersionUID = -4346988536557462122L;

	private Integer idSesion;
	/**
	 * Parent ids are repeated down the tree: ZonaAgrupada and ProductoAgrupado also keep an
	 * idSesion.
	 */
	private Integer idEvento;
	private String litSesion;
	private ImportesTotales importes;
	private ZonaAgrupada[] zonas;

	public Integer getIdSesion() {
		return idSesion;
	}

	public void setIdSesion(Integer idSesion) {
		this.idSesion = idSesion;
	}

	public Integer getIdEvento() {
		return idEvento;
	}

	public void setIdEvento(Integer idEvento) {
		this.idEvento = idEvento;
	}

	public String getLitSesion() {
		return litSesion;
	}

	public void setLitSesion(String litSesion) {
		this.litSesion = litSesion;
	}

	public ImportesTotales getImportes() {
		return importes;
	}

	public void setImportes(ImportesTotales importes) {
		this.importes = importes;
	}

	public ZonaAgrupada[] getZonas() {
		return zonas;
	}

	public void setZonas(ZonaAgrupada[] zonas) {
		this.zonas = zonas;
	}
}
