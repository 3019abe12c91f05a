package es.caldevel.datos;

/**
 * Tipos de precio especiales de una línea de venta.
 */
public enum TipoPrecio {
	GIFT_CARD(1),
	DOMESTIC_SHIPPING(2),
	INTERNATIONAL_SHIPPING(3);

	private final Integer idTipoPrecio;

	TipoPrecio(Integer idTipoPrecio) {
		this.idTipoPrecio = idTipoPrecio;
	}

	public Integer getIdTipoPrecio() {
		return idTipoPrecio;
	}
}
