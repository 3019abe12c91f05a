/*
 * Venue level of the grouped sales tree, below EmpresaAgrupada. It holds the venue id, a label,
 * the venue's totals and its events. EventoAgrupado also carries an idRecinto.
 */
package es.caldevel.datos.ventaagrupada;

import java.io.Serializable;

public class RecintoAgrupado implements Serializable {

	private static final long serialVersionUID = -3453011725500930514L;

	private Integer idRecinto;
	private String litRecinto;
	/**
	 * Null until set; the zero defaults live inside ImportesTotales, not here.
	 */
	private ImportesTotales importes;
	private EventoAgrupado[] eventos;

	public Integer getIdRecinto() {
		return idRecinto;
	}

	public void setIdRecinto(Integer idRecinto) {
		this.idRecinto = idRecinto;
	}

	public String getLitRecinto() {
		return litRecinto;
	}

	public void setLitRecinto(String litRecinto) {
		this.litRecinto = litRecinto;
	}

	public ImportesTotales getImportes() {
		return importes;
	}

	public void setImportes(ImportesTotales importes) {
		this.importes = importes;
	}

	public EventoAgrupado[] getEventos() {
		return eventos;
	}

	public void setEventos(EventoAgrupado[] eventos) {
		this.eventos = eventos;
	}
}
