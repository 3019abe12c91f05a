package es.caldevel.datos;

/**
 * Estados de una linea de venta (DetalleVenta.getIdEstado())
 */
public enum Estado {

	ANULADO(1);

	private final Integer idEstado;

	Estado(Integer idEstado) {
		this.idEstado = idEstado;
	}

	public Integer getIdEstado() {
		return idEstado;
	}
}
