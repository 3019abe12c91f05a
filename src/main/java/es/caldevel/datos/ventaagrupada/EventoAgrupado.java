/*
 * Event level of the grouped sales tree, between RecintoAgrupado and SesionAgrupada. It keeps its
 * own ids, label and totals and the sessions under it.
 */
package es.caldevel.datos.ventaagrupada;

import java.io.Serializable;

public class EventoAgrupado implements Serializable {

	private static final long serialVersionUID = 381408818839333935L;

	private Integer idEvento;
	/**
	 * The venue id is held here as well as in RecintoAgrupado.
	 */
	private Integer idRecinto;
	private String litEvento;
	/**
	 * Null until set; the zero defaults live inside ImportesTotales, not on this reference.
	 */
	private ImportesTotales importes;
	private SesionAgrupada[] sesiones;

	public Integer getIdEvento() {
		return idEvento;
	}

	public void setIdEvento(Integer idEvento) {
		this.idEvento = idEvento;
	}

	public Integer getIdRecinto() {
		return idRecinto;
	}

	public void setIdRecinto(Integer idRecinto) {
		this.idRecinto = idRecinto;
	}

	public String getLitEvento() {
		return litEvento;
	}

	public void setLitEvento(String litEvento) {
		this.litEvento = litEvento;
	}

	public ImportesTotales getImportes() {
		return importes;
	}

	public void setImportes(ImportesTotales importes) {
		this.importes = importes;
	}

	public SesionAgrupada[] getSesiones() {
		return sesiones;
	}

	public void setSesiones(SesionAgrupada[] sesiones) {
		this.sesiones = sesiones;
	}
}
