/*
 * Root of the grouped sales tree: the overall totals in importes and one EmpresaAgrupada per
 * company. Each company nests venues, events, sessions, zones and products.
 */
package es.caldevel.datos.ventaagrupada;

import java.io.Serializable;

public class DetalleVentaAgrupado implements Serializable {

	private static final long serialVersionUID = 8729653794958747965L;

	private ImportesTotales importes;
	private EmpresaAgrupada[] empresas;

	public ImportesTotales getImportes() {
		return importes;
	}

	public void setImportes(ImportesTotales importes) {
		this.importes = importes;
	}

	public EmpresaAgrupada[] getEmpresas() {
		return empresas;
	}

	public void setEmpresas(EmpresaAgrupada[] empresas) {
		this.empresas = empresas;
	}
}
