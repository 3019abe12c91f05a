/*
 * Routes payment creation through one static PagoInterface implementation, which inicializa must
 * store before crearNuevoPago is called.
 */
package es.caldevel.util.pago;

import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;

import java.math.BigDecimal;

public class PagoUtil {
	
	/**
	 * Shared by every caller; stays null until inicializa runs, so an earlier crearNuevoPago
	 * throws NullPointerException.
	 */
	private static PagoInterface pago;
	
	public static void inicializa(PagoInterface implementacion)throws Exception{
		// Only stores the implementation; its own inicializa is not invoked here.
		pago = implementacion;
	}
	
	public static PagoVenta crearNuevoPago(Integer idVenta, Integer nSeq, BigDecimal importe, 
			FormaPagoEmpresa formaPagoRedsys,Integer idUsuario){
		return pago.crearNuevoPago(idVenta, nSeq, importe, formaPagoRedsys, idUsuario);
	}
}
