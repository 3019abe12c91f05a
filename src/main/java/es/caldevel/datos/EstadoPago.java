/*
 * Payment status codes; each constant carries a distinct Integer, from 1 to 14 in declaration
 * order.
 */
package es.caldevel.datos;

/**
 * Estados de un pago (PagoVenta.getIdEstadoPago())
 */
public enum EstadoPago {

	INICIANDO_PAGO(1),
	PAYMENT_OK(2),
	PAYMENT_KO(3),
	PAYMENT_PENDING(4),
	PAYMENT_REDIRECTED(5),
	PAYMENT_BUYER_IDENTIFYSHOPPER(6),
	PAYMENT_BUYER_CHALLENGESHOPPER(7),
	PAYMENT_BUYER_AUTHENTICATIONFINISHED(8),
	PAYMENT_INSTORE_PENDING(9),
	PAYMENT_RECEIVED(10),
	INICIANDO_ANULACION(11),
	ANULACION_OK(12),
	ANULACION_KO(13),
	ANULACION_NO_REALZADA(14);

	/**
	 * The stored code is not the ordinal: INICIANDO_PAGO has ordinal 0 but code 1, so compare
	 * getIdEstadoPago() values, not ordinal().
	 */
	private final Integer idEstadoPago;

	EstadoPago(Integer idEstadoPago) {
		this.idEstadoPago = idEstadoPago;
	}

	public Integer getIdEstadoPago() {
		return idEstadoPago;
	}
}
