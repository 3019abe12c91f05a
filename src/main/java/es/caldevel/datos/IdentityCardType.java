package es.caldevel.datos;

/**
 * Tipos de documento de identidad (mismos valores que las constantes de IdentityCard).
 */
public class IdentityCardType {

	public static final Integer RUT = 1;

	private IdentityCardType() {
	}
}
