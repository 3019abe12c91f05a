/*
 * Keeps an event title both as one string and as a TextoMultiidioma of per-language texts. The two
 * are set independently, so updating one leaves the other unchanged; Evento inherits both.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class EventoBase implements Serializable {

	private static final long serialVersionUID = -5081173442576309926L;

	private String litEvento;
	private TextoMultiidioma litEventoMultiidioma;

	public String getLitEvento() {
		return litEvento;
	}

	public void setLitEvento(String litEvento) {
		this.litEvento = litEvento;
	}

	public TextoMultiidioma getLitEventoMultiidioma() {
		return litEventoMultiidioma;
	}

	public void setLitEventoMultiidioma(TextoMultiidioma litEventoMultiidioma) {
		this.litEventoMultiidioma = litEventoMultiidioma;
	}
}
