/*
 * Describes one seat as a float position (x, y) and a double quality score, all zero until set,
 * with plain getters and setters.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class Butaca implements Serializable {

	private static final long serialVersionUID = 1036765674999506045L;

	private float x;
	private float y;
	private double calidad;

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
}
