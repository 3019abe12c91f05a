/*
 * Read-only billing address (street, town, province, postal code, district), the element type of
 * Comprador.getDatosFacturacion; with no setters or constructor, its fields are filled outside
 * these methods, for instance by deserialization.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class CompradorFacturacion implements Serializable {

	private static final long serialVersionUID = -1753062294811740456L;

	private String direccion;
	private String poblacion;
	private String provincia;
	private String cp;
	private String distrito;

	public String getDireccion() {
		return direccion;
	}

	public String getPoblacion() {
		return poblacion;
	}

	public String getProvincia() {
		return provincia;
	}

	public String getCp() {
		return cp;
	}

	public String getDistrito() {
		return distrito;
	}
}
