/*
 * Holds two seat blocks together with two double scores and a ticket count, as a serializable
 * bean. Values go in and out only through its getters and setters, and nothing here computes the
 * scores or checks the blocks.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class ParBloqueButacas implements Serializable {

	private static final long serialVersionUID = -5503435074372837798L;

	private BloqueButacas bloque1;
	private BloqueButacas bloque2;
	/**
	 * calidad and incompatibilidad are stored as given; no range or relation between them is
	 * enforced here.
	 */
	private double calidad;
	private double incompatibilidad;
	private int numeroEntradas;

	public BloqueButacas getBloque1() {
		return bloque1;
	}

	public void setBloque1(BloqueButacas bloque1) {
		this.bloque1 = bloque1;
	}

	public BloqueButacas getBloque2() {
		return bloque2;
	}

	public void setBloque2(BloqueButacas bloque2) {
		this.bloque2 = bloque2;
	}

	public double getCalidad() {
		return calidad;
	}

	public void setCalidad(double calidad) {
		this.calidad = calidad;
	}

	public double getIncompatibilidad() {
		return incompatibilidad;
	}

	public void setIncompatibilidad(double incompatibilidad) {
		this.incompatibilidad = incompatibilidad;
	}

	public int getNumeroEntradas() {
		return numeroEntradas;
	}

	public void setNumeroEntradas(int numeroEntradas) {
		this.numeroEntradas = numeroEntradas;
	}
}
