/*
 * Serializable class with no fields or methods beyond its serialVersionUID.
 */
package es.caldevel.datos.models;

import java.io.Serializable;

public class UserAuthMethodModel implements Serializable {

	private static final long serialVersionUID = 6414066446075793661L;
}
