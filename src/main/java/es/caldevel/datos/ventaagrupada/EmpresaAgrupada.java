/*
 * Company level of the grouped sales tree; unlike the other levels, it holds only its venues and
 * has no totals.
 */
package es.caldevel.datos.ventaagrupada;

import java.io.Serializable;

public class EmpresaAgrupada implements Serializable {

	private static final long serialVersionUID = -5552130355260357762L;

	private RecintoAgrupado[] recintos;

	public RecintoAgrupado[] getRecintos() {
		return recintos;
	}

	public void setRecintos(RecintoAgrupado[] recintos) {
		this.recintos = recintos;
	}
}
