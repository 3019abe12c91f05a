/*
 * Creates a Web Payment PagoVenta in the INICIANDO_PAGO state from the sale, the sequence, the
 * amount and the company's payment method, and needs no initialization. The card reference is the
 * last nine digits of the zero-padded sale id, then 'n', then the formatted sequence.
 */
package es.caldevel.util.pago;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.util.Constantes;
import es.caldevel.util.Formatos;

import java.math.BigDecimal;

import org.joda.time.DateTime;

/**
 * Librería específica para el uso de las tarjetas Web Payment
 */
public class WebPayUtil extends PagoBase implements PagoInterface {
    
    public static final char SEPARADOR_IDVENTA_NSEQ = 'n';

    @Override
    public void inicializa() throws Exception {
        //No Tiene
    }

    @Override
    public PagoVenta crearNuevoPago(Integer idVenta, Integer nSeq, BigDecimal importe, FormaPagoEmpresa formaPago, Integer idUsuario) {
        PagoVenta pv = new PagoVenta();

        pv.setFecha(DateTime.now());
        pv.setImporte(importe);
        pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
        pv.setIdEmpresaFormaPago(formaPago.getIdEmpresaFormaPago());
        pv.setIdFormaPago(formaPago.getIdFormaPago());
        pv.setNumComercio(formaPago.getNumComercio());
        pv.setTerminal(formaPago.getTerminal());
        pv.setRefPagoTarjeta(null);
        pv.setAutorizacion(null);
        pv.setIdUsuario(idUsuario);
        
        // Preparar el RefPago de tarjeta para que contenga el idVenta y el número de pago
        String sIdVenta = "000000000" + idVenta.toString();
        // For example, idVenta 42 gives "00000000042", which becomes "000000042". Longer ids keep
        // only their last nine digits.
        sIdVenta = sIdVenta.substring(sIdVenta.length() - 9);
        // The reference goes into refPagoTarjeta2, so refPagoTarjeta stays null as set above.
        pv.setRefPagoTarjeta2(sIdVenta + SEPARADOR_IDVENTA_NSEQ + Formatos.FORMATO_ENTERO_2.format(nSeq));

        pv.setIdVenta(idVenta);
        pv.setnSeq(nSeq);
        pv.setModificado(Boolean.TRUE);

        // The text date is printed from the same fecha value, so the two fields agree.
        pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));
        return pv;
    }
}
