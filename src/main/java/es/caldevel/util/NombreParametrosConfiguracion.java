/*
 * Holds configuration parameter names as constants; the class cannot be instantiated.
 */
package es.caldevel.util;

public class NombreParametrosConfiguracion {

	public static final String ECI_SETTINGS = "eci_settings";

	private NombreParametrosConfiguracion() {
	}
}
