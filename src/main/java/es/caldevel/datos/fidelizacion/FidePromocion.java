/*
 * Serializable loyalty promotion bean with a plain label and a multilingual card label.
 */
package es.caldevel.datos.fidelizacion;

import es.caldevel.datos.TextoMultiidioma;

import java.io.Serializable;

public class FidePromocion implements Serializable {

	private static final long serialVersionUID = 9189972639984108940L;

	private String litPromocion;
	/**
	 * Independent of litPromocion; setting one does not fill the other, and lookups by language go
	 * through TextoMultiidioma.
	 */
	private TextoMultiidioma litPromotionCardMultiidioma;

	public String getLitPromocion() {
		return litPromocion;
	}

	public void setLitPromocion(String litPromocion) {
		this.litPromocion = litPromocion;
	}

	public TextoMultiidioma getLitPromotionCardMultiidioma() {
		return litPromotionCardMultiidioma;
	}

	public void setLitPromotionCardMultiidioma(TextoMultiidioma litPromotionCardMultiidioma) {
		this.litPromotionCardMultiidioma = litPromotionCardMultiidioma;
	}
}
