package es.caldevel.datos;

import java.io.Serializable;

/**
 * Billete de la moneda del entorno (valor facial y color con el que se pinta).
 */
public class Billete implements Serializable {

	private static final long serialVersionUID = 4286411503328940117L;

	private int valor;
	private String color;

	public Billete(int valor, String color) {
		this.valor = valor;
		this.color = color;
	}

	public int getValor() {
		return valor;
	}

	public String getColor() {
		return color;
	}
}
