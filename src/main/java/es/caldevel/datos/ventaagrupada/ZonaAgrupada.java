/*
 * Zone level of the grouped sales tree, between SesionAgrupada and ProductoAgrupado. It holds the
 * zone id, the owning session id, a label, the zone totals and the product lines.
 */
package es.caldevel.datos.ventaagrupada;

import java.io.Serializable;

public class ZonaAgrupada implements Serializable {

	private static final long serialVersionUID = 7870983077074649986L;

	private Integer idZona;
	private Integer idSesion;
	private String litZona;
	private ImportesTotales importes;
	/**
	 * A fresh object holds null here, not an empty array, and the setter keeps the caller's array
	 * by reference.
	 */
	private ProductoAgrupado[] productos;

	public Integer getIdZona() {
		return idZona;
	}

	public void setIdZona(Integer idZona) {
		this.idZona = idZona;
	}

	public Integer getIdSesion() {
		return idSesion;
	}

	public void setIdSesion(Integer idSesion) {
		this.idSesion = idSesion;
	}

	public String getLitZona() {
		return litZona;
	}

	public void setLitZona(String litZona) {
		this.litZona = litZona;
	}

	public ImportesTotales getImportes() {
		return importes;
	}

	public void setImportes(ImportesTotales importes) {
		this.importes = importes;
	}

	public ProductoAgrupado[] getProductos() {
		return productos;
	}

	public void setProductos(ProductoAgrupado[] productos) {
		this.productos = productos;
	}
}
