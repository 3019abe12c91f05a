package es.caldevel.datos;

/**
 * Perfiles de usuario de backoffice.
 */
public enum Perfiles {
	ADMINISTRADOR
}
