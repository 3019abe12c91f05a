/*
 * Groups a block of seats with its own float position, a quality score, a ticket count and its
 * Butaca array. numeroEntradas is stored apart from the array, so it holds whatever the caller
 * sets rather than the array length, and getButacas returns the stored array itself.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class BloqueButacas implements Serializable {

	private static final long serialVersionUID = 6750245114298591752L;

	private float x;
	private float y;
	private double calidad;
	private int numeroEntradas;
	private Butaca[] butacas;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public double getCalidad() {
		return calidad;
	}

	public void setCalidad(double calidad) {
		this.calidad = calidad;
	}

	public int getNumeroEntradas() {
		return numeroEntradas;
	}

	public void setNumeroEntradas(int numeroEntradas) {
		this.numeroEntradas = numeroEntradas;
	}

	public Butaca[] getButacas() {
		return butacas;
	}

	public void setButacas(Butaca[] butacas) {
		this.butacas = butacas;
	}
}
