/*
 * Serializable type with no fields or methods beyond its serialization id.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class EmpresaCanal implements Serializable {

	private static final long serialVersionUID = -6582173841399133532L;
}
