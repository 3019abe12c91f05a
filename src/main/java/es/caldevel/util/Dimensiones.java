package es.caldevel.util;

import java.io.Serializable;

/**
 * Ancho y alto (en píxeles) de una versión de imagen.
 */
public class Dimensiones implements Serializable {

	private static final long serialVersionUID = -2301596224785093476L;

	private int ancho;
	private int alto;

	public Dimensiones(int ancho, int alto) {
		this.ancho = ancho;
		this.alto = alto;
	}

	public int getAncho() {
		return ancho;
	}

	public int getAlto() {
		return alto;
	}
}
