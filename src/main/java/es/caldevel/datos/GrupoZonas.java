/*
 * Names a group of zones with a plain label and a multi-language TextoMultiidioma label, the same
 * two-field pattern as EventoBase; setting one does not touch the other.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class GrupoZonas implements Serializable {

	private static final long serialVersionUID = -1469103152689862357L;

	private String litGrupoZonas;
	private TextoMultiidioma litGrupoZonasMultiidioma;

	public String getLitGrupoZonas() {
		return litGrupoZonas;
	}

	public void setLitGrupoZonas(String litGrupoZonas) {
		this.litGrupoZonas = litGrupoZonas;
	}

	public TextoMultiidioma getLitGrupoZonasMultiidioma() {
		return litGrupoZonasMultiidioma;
	}

	public void setLitGrupoZonasMultiidioma(TextoMultiidioma litGrupoZonasMultiidioma) {
		this.litGrupoZonasMultiidioma = litGrupoZonasMultiidioma;
	}
}
