/*
 * Contract for payment back ends: an implementation prepares itself, then builds PagoVenta records
 * for a sale's numbered payments.
 */
package es.caldevel.util.pago;

import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;

import java.math.BigDecimal;

public interface PagoInterface {
	
	public void inicializa() throws Exception;
	
	public PagoVenta crearNuevoPago(Integer idVenta, Integer nSeq, BigDecimal importe, FormaPagoEmpresa formaPago,Integer idUsuario);
}
