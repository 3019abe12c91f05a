/*
 * Groups a sale's lines into a nested totals tree, and handles card-payment tasks: masking card
 * numbers, voiding payments through three gateways, and encrypting card fields. agrupaVenta first
 * sums each line into maps keyed by recinto, evento, sesion, zona and producto. It then links
 * those maps by parent ids into nested arrays under a single EmpresaAgrupada. Each void method
 * builds a gateway request from the PagoVenta and reports success as a Boolean; anulaPagoBanorte
 * also rewrites the payment's reference on approval. encryptCardDetails and decryptCardDetails
 * share cardCipher, which derives an AES key from a configured secret and the payment's ivKey
 * extra, so decryption needs the extra that encryption stored.
 */
package es.caldevel.util;

import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.Estado;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Usuario;
import es.caldevel.datos.Venta;
import es.caldevel.datos.pago.BanorteRespuesta;
import es.caldevel.datos.pago.RedsysBase;
import es.caldevel.datos.pago.RedsysPeticion;
import es.caldevel.datos.pago.RedsysRespuesta;
import es.caldevel.datos.ventaagrupada.DetalleVentaAgrupado;
import es.caldevel.datos.ventaagrupada.EmpresaAgrupada;
import es.caldevel.datos.ventaagrupada.EventoAgrupado;
import es.caldevel.datos.ventaagrupada.ImportesTotales;
import es.caldevel.datos.ventaagrupada.ProductoAgrupado;
import es.caldevel.datos.ventaagrupada.RecintoAgrupado;
import es.caldevel.datos.ventaagrupada.SesionAgrupada;
import es.caldevel.datos.ventaagrupada.ZonaAgrupada;
import es.caldevel.util.ClienteWebPay.ClientWebPayCancel;
import es.caldevel.util.pago.BanorteUtil;
import es.caldevel.util.RedsysUtil;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilidades para el calculo de valores de la venta.
 * 
 */
public class VentaUtil {

    /**
     * Name of the PagoVenta extra holding the Base64 random value used to derive that payment's
     * card key; encryptCardDetails creates it once and decryptCardDetails must be given the same
     * value.
     */
    private static final String IV_KEY = "ivKey";
    /**
     * Configuration parameter whose Base64 value is the HMAC secret used by cardCipher for every
     * payment.
     */
    private static final String CARD_DETAILS_KEY = "card_details_key";

    /**
     * Agrupa los elementos por Recintos, eventos, sesiones y zonas.
     * 
     * @param venta Objeto Venta.
     * 
     * @return Objeto Detalle de la venta agrupado.
     */
    public static DetalleVentaAgrupado agrupaVenta(Venta venta) {
        // Includes annulled lines, so the totals match every non-null line of the sale.
        return agrupaVenta(venta, true);
    }

    /**
     * Agrupa la venta; sin incluyeAnulados deja fuera las lineas anuladas.
     */
    public static DetalleVentaAgrupado agrupaVenta(Venta venta, boolean incluyeAnulados) {
        // Returns null only for a missing or empty detail array; if every line is skipped by the
        // filter, the method still returns a tree with an empty recintos array and untouched
        // totals.
        if (venta == null || venta.getDetalle() == null || venta.getDetalle().length == 0) {
            return null;
        }

        // Agrupamos los resultados por recintos, eventos, sesiones y zonas.
        DetalleVentaAgrupado detalleVenta = new DetalleVentaAgrupado();
        // Grand totals for the whole sale; every accepted line adds to this object as well as to
        // its recinto, evento, sesion and zona totals.
        ImportesTotales importesVenta = new ImportesTotales();
        EmpresaAgrupada empresa = new EmpresaAgrupada();
        // Work maps used to reuse one group object per id while scanning the lines; the second
        // phase links them into the tree by comparing parent ids.
        HashMap<Integer, RecintoAgrupado> recintos = new HashMap<Integer, RecintoAgrupado>();
        HashMap<Integer, EventoAgrupado> eventos = new HashMap<Integer, EventoAgrupado>();
        HashMap<Integer, SesionAgrupada> sesiones = new HashMap<Integer, SesionAgrupada>();
        // Zonas are keyed by "idSesion-idZona" because the same zone id may appear in several
        // sessions and must be totalled per session, e.g. session 7 zone 3 uses the key "7-3".
        HashMap<String, ZonaAgrupada> zonas = new HashMap<String, ZonaAgrupada>();
        // Productos are keyed by "idSesion-idZona-idProducto", so the same product in another zone
        // or session is a separate entry.
        HashMap<String, ProductoAgrupado> productos = new HashMap<String, ProductoAgrupado>();

        for (DetalleVenta dv : venta.getDetalle()) {
            // Null lines are always skipped; annulled lines are skipped only when incluyeAnulados
            // is false, by comparing the line's idEstado with the ANULADO state id.
            if (dv != null && (incluyeAnulados || !Estado.ANULADO.getIdEstado().equals(dv.getIdEstado()))) {
                // Amounts are tax-inclusive: a line with importe 10.00 and iva 2.10 adds 12.10 to
                // every level.
                BigDecimal importe = dv.getImporte().add(dv.getIva());
                // The commission also adds its own VAT, e.g. 1.00 plus 0.21 gives 1.21.
                BigDecimal comision = dv.getImporteComisionUsuario().add(dv.getIvaComisionUsuario());
                RecintoAgrupado recinto = recintos.get(dv.getIdRecinto());
                // A group object is created with empty totals and its ids and label taken from the
                // first line that mentions its id; later lines with that id only add to its
                // totals.
                if (recinto == null) {
                    recinto = new RecintoAgrupado();
                    recinto.setImportes(new ImportesTotales());
                    recinto.setIdRecinto(dv.getIdRecinto());
                    recinto.setLitRecinto(dv.getLitRecinto());
                }
                EventoAgrupado evento = eventos.get(dv.getIdEvento());
                if (evento == null) {
                    evento = new EventoAgrupado();
                    evento.setImportes(new ImportesTotales());
                    evento.setIdRecinto(dv.getIdRecinto());
                    evento.setIdEvento(dv.getIdEvento());
                    evento.setLitEvento(dv.getLitEvento());
                }
                SesionAgrupada sesion = sesiones.get(dv.getIdSesion());
                if (sesion == null) {
                    sesion = new SesionAgrupada();
                    sesion.setImportes(new ImportesTotales());
                    sesion.setIdEvento(dv.getIdEvento());
                    sesion.setIdSesion(dv.getIdSesion());
                    sesion.setLitSesion(dv.getLitSesion());
                }
                // The zone key must be built the same way here and in the put below, or each line
                // would create a new zone.
                ZonaAgrupada zona = zonas.get(dv.getIdSesion() + "-" + dv.getIdZona());
                if (zona == null) {
                    zona = new ZonaAgrupada();
                    zona.setImportes(new ImportesTotales());
                    zona.setIdSesion(dv.getIdSesion());
                    zona.setIdZona(dv.getIdZona());
                    zona.setLitZona(dv.getLitZona());
                }
                // Same composite key as in the final put; both must match for quantities to
                // accumulate on one product.
                ProductoAgrupado producto = productos.get(dv.getIdSesion() + "-" + dv.getIdZona() + "-"
                        + dv.getIdProducto());
                if (producto == null) {
                    producto = new ProductoAgrupado();
                    producto.setIdSesion(dv.getIdSesion());
                    producto.setIdZona(dv.getIdZona());
                    producto.setIdProducto(dv.getIdProducto());
                    // importe, comision, esEntrada and idEstado come from the first line of the
                    // product only and are not summed; only numero grows with each line.
                    producto.setImporte(importe);
                    producto.setComision(comision);
                    producto.setEsEntrada(dv.getEsEntrada());
                    producto.setLitProducto(dv.getLitProducto());
                    producto.setIdEstado(dv.getIdEstado());
                }
                // Sale-level totals include both tickets and other products; the esEntrada branch
                // below adds the split totals.
                importesVenta.setImporteTotal(importesVenta.getImporteTotal().add(importe));
                importesVenta.setComisionTotal(importesVenta.getComisionTotal().add(comision));

                recinto.getImportes().setImporteTotal(recinto.getImportes().getImporteTotal().add(importe));
                recinto.getImportes().setComisionTotal(recinto.getImportes().getComisionTotal().add(comision));

                evento.getImportes().setImporteTotal(evento.getImportes().getImporteTotal().add(importe));
                evento.getImportes().setComisionTotal(evento.getImportes().getComisionTotal().add(comision));

                sesion.getImportes().setImporteTotal(sesion.getImportes().getImporteTotal().add(importe));
                sesion.getImportes().setComisionTotal(sesion.getImportes().getComisionTotal().add(comision));

                zona.getImportes().setImporteTotal(zona.getImportes().getImporteTotal().add(importe));
                zona.getImportes().setComisionTotal(zona.getImportes().getComisionTotal().add(comision));

                // Product quantity accumulates the line's cantidad, e.g. two lines of 2 and 3 give
                // numero 5.
                producto.setNumero(producto.getNumero().add(dv.getCantidad()));
                // Barcode, seat and row are overwritten on every line, so a product grouping
                // several lines keeps those of the last line processed.
                producto.setCodigoBarras(dv.getCodigoBarras());
                producto.setLitButaca(dv.getLitButaca());
                producto.setLitFila(dv.getLitFila());

                // esEntrada decides whether the line counts as a ticket or as another product;
                // each line feeds exactly one of the two groups of amount, commission and count
                // totals at all five levels.
                if (dv.getEsEntrada()) {
                    importesVenta.setImporteEntradasTotal(importesVenta.getImporteEntradasTotal().add(importe));
                    importesVenta.setComisionEntradasTotal(importesVenta.getComisionEntradasTotal().add(comision));
                    importesVenta.setNumeroEntradasTotal(importesVenta.getNumeroEntradasTotal().add(dv.getCantidad()));

                    recinto.getImportes().setImporteEntradasTotal(
                            recinto.getImportes().getImporteEntradasTotal().add(importe));
                    recinto.getImportes().setComisionEntradasTotal(
                            recinto.getImportes().getComisionEntradasTotal().add(comision));
                    recinto.getImportes().setNumeroEntradasTotal(
                            recinto.getImportes().getNumeroEntradasTotal().add(dv.getCantidad()));

                    evento.getImportes().setImporteEntradasTotal(
                            evento.getImportes().getImporteEntradasTotal().add(importe));
                    evento.getImportes().setComisionEntradasTotal(
                            evento.getImportes().getComisionEntradasTotal().add(comision));
                    evento.getImportes().setNumeroEntradasTotal(
                            evento.getImportes().getNumeroEntradasTotal().add(dv.getCantidad()));

                    sesion.getImportes().setImporteEntradasTotal(
                            sesion.getImportes().getImporteEntradasTotal().add(importe));
                    sesion.getImportes().setComisionEntradasTotal(
                            sesion.getImportes().getComisionEntradasTotal().add(comision));
                    sesion.getImportes().setNumeroEntradasTotal(
                            sesion.getImportes().getNumeroEntradasTotal().add(dv.getCantidad()));

                    zona.getImportes().setImporteEntradasTotal(zona.getImportes().getImporteEntradasTotal().add(importe));
                    zona.getImportes().setComisionEntradasTotal(
                            zona.getImportes().getComisionEntradasTotal().add(comision));
                    zona.getImportes().setNumeroEntradasTotal(zona.getImportes().getNumeroEntradasTotal().add(
                            dv.getCantidad()));
                }
                else {
                    importesVenta.setImporteProductosTotal(importesVenta.getImporteProductosTotal().add(importe));
                    importesVenta.setComisionProductosTotal(importesVenta.getComisionProductosTotal().add(comision));
                    importesVenta.setNumeroProductosTotal(importesVenta.getNumeroProductosTotal().add(dv.getCantidad()));

                    recinto.getImportes().setImporteProductosTotal(
                            recinto.getImportes().getImporteProductosTotal().add(importe));
                    recinto.getImportes().setComisionProductosTotal(
                            recinto.getImportes().getComisionProductosTotal().add(comision));
                    recinto.getImportes().setNumeroProductosTotal(
                            recinto.getImportes().getNumeroProductosTotal().add(dv.getCantidad()));

                    evento.getImportes().setImporteProductosTotal(
                            evento.getImportes().getImporteProductosTotal().add(importe));
                    evento.getImportes().setComisionProductosTotal(
                            evento.getImportes().getComisionProductosTotal().add(comision));
                    evento.getImportes().setNumeroProductosTotal(
                            evento.getImportes().getNumeroProductosTotal().add(dv.getCantidad()));

                    sesion.getImportes().setImporteProductosTotal(
                            sesion.getImportes().getImporteProductosTotal().add(importe));
                    sesion.getImportes().setComisionProductosTotal(
                            sesion.getImportes().getComisionProductosTotal().add(comision));
                    sesion.getImportes().setNumeroProductosTotal(
                            sesion.getImportes().getNumeroProductosTotal().add(dv.getCantidad()));

                    zona.getImportes().setImporteProductosTotal(
                            zona.getImportes().getImporteProductosTotal().add(importe));
                    zona.getImportes().setComisionProductosTotal(
                            zona.getImportes().getComisionProductosTotal().add(comision));
                    zona.getImportes().setNumeroProductosTotal(
                            zona.getImportes().getNumeroProductosTotal().add(dv.getCantidad()));
                }

                // Putting the objects back registers the ones created for this line; for existing
                // entries it stores the same reference again.
                recintos.put(dv.getIdRecinto(), recinto);
                eventos.put(dv.getIdEvento(), evento);
                sesiones.put(dv.getIdSesion(), sesion);
                zonas.put(dv.getIdSesion() + "-" + dv.getIdZona(), zona);
                productos
                        .put(dv.getIdSesion() + "-" + dv.getIdZona() + "-" + dv.getIdProducto(), producto);
            }
        }

        RecintoAgrupado recinto;
        EventoAgrupado evento;
        SesionAgrupada sesion;
        ZonaAgrupada zona;
        // Second phase: builds the nested arrays by scanning the child maps once per parent, so
        // order inside each array follows HashMap iteration, not the order of the sale lines.
        ArrayList<RecintoAgrupado> listaRecintos = new ArrayList<RecintoAgrupado>();
        ArrayList<EventoAgrupado> listaEventos = null;
        ArrayList<SesionAgrupada> listaSesiones = null;
        ArrayList<ZonaAgrupada> listaZonas = null;
        ArrayList<ProductoAgrupado> listaProductos = null;

        Set<Entry<Integer, RecintoAgrupado>> setRecintos = recintos.entrySet();
        Iterator<Entry<Integer, RecintoAgrupado>> iteratorRecintos = setRecintos.iterator();

        Set<Entry<Integer, EventoAgrupado>> setEventos = eventos.entrySet();
        Iterator<Entry<Integer, EventoAgrupado>> iteratorEventos = null;

        Set<Entry<Integer, SesionAgrupada>> setSesiones = sesiones.entrySet();
        Iterator<Entry<Integer, SesionAgrupada>> iteratorSesiones = null;

        Set<Entry<String, ZonaAgrupada>> setZonas = zonas.entrySet();
        Iterator<Entry<String, ZonaAgrupada>> iteratorZonas = null;

        Set<Entry<String, ProductoAgrupado>> setProductos = productos.entrySet();
        Iterator<Entry<String, ProductoAgrupado>> iteratorProductos = null;

        // For each recinto, a fresh iterator over all eventos selects those whose idRecinto equals
        // the recinto key; the same pattern repeats for sesiones by idEvento and zonas by
        // idSesion.
        while (iteratorRecintos.hasNext()) {
            listaEventos = new ArrayList<EventoAgrupado>();
            iteratorEventos = setEventos.iterator();
            Entry<Integer, RecintoAgrupado> entryRecinto = iteratorRecintos.next();
            recinto = entryRecinto.getValue();

            while (iteratorEventos.hasNext()) {
                Entry<Integer, EventoAgrupado> entryEvento = iteratorEventos.next();
                // An evento is attached only to the recinto recorded from its first line, so each
                // evento appears under one recinto.
                if (entryEvento.getValue().getIdRecinto().equals(entryRecinto.getKey())) {
                    evento = entryEvento.getValue();
                    listaSesiones = new ArrayList<SesionAgrupada>();
                    iteratorSesiones = setSesiones.iterator();
                    while (iteratorSesiones.hasNext()) {
                        Entry<Integer, SesionAgrupada> entrySesion = iteratorSesiones.next();
                        if (entrySesion.getValue().getIdEvento().equals(entryEvento.getKey())) {
                            sesion = entrySesion.getValue();
                            listaZonas = new ArrayList<ZonaAgrupada>();
                            iteratorZonas = setZonas.iterator();
                            while (iteratorZonas.hasNext()) {
                                Entry<String, ZonaAgrupada> entryZona = iteratorZonas.next();
                                if (entryZona.getValue().getIdSesion().equals(entrySesion.getKey())) {
                                    zona = entryZona.getValue();
                                    listaProductos = new ArrayList<ProductoAgrupado>();
                                    iteratorProductos = setProductos.iterator();
                                    while (iteratorProductos.hasNext()) {
                                        Entry<String, ProductoAgrupado> entryProducto = iteratorProductos.next();
                                        // Products have no parent-id link to a zona object, so
                                        // they are matched on both idSesion and idZona, mirroring
                                        // the composite map key.
                                        if (entryProducto.getValue().getIdSesion().equals(zona.getIdSesion())
                                                && entryProducto.getValue().getIdZona().equals(zona.getIdZona())) {
                                            listaProductos.add(entryProducto.getValue());
                                        }
                                    }
                                    // The array is sized from the list, so a zona with no products
                                    // gets an empty array rather than null; the same holds for the
                                    // zona, sesion, evento and recinto arrays below.
                                    ProductoAgrupado[] arrProductos = new ProductoAgrupado[listaProductos.size()];
                                    if (!listaProductos.isEmpty()) {
                                        arrProductos = listaProductos.toArray(arrProductos);
                                    }
                                    zona.setProductos(arrProductos);
                                    listaZonas.add(zona);
                                }
                            }
                            ZonaAgrupada[] arrZonas = new ZonaAgrupada[listaZonas.size()];
                            if (!listaZonas.isEmpty()) {
                                arrZonas = listaZonas.toArray(arrZonas);
                            }
                            sesion.setZonas(arrZonas);
                            listaSesiones.add(sesion);
                        }
                    }
                    SesionAgrupada[] arrSesiones = new SesionAgrupada[listaSesiones.size()];
                    if (!listaSesiones.isEmpty()) {
                        arrSesiones = listaSesiones.toArray(arrSesiones);
                    }
                    evento.setSesiones(arrSesiones);
                    listaEventos.add(evento);
                }
            }
            EventoAgrupado[] arrEventos = new EventoAgrupado[listaEventos.size()];
            if (!listaEventos.isEmpty()) {
                arrEventos = listaEventos.toArray(arrEventos);
            }
            recinto.setEventos(arrEventos);
            listaRecintos.add(recinto);
        }
        // Recintos with no matching eventos still appear, with an empty eventos array.
        RecintoAgrupado[] arrRecintos = new RecintoAgrupado[listaRecintos.size()];
        if (!listaRecintos.isEmpty()) {
            arrRecintos = listaRecintos.toArray(arrRecintos);
        }
        empresa.setRecintos(arrRecintos);
        // The tree always has exactly one EmpresaAgrupada, which carries only the recintos; the
        // grand totals go on the DetalleVentaAgrupado itself.
        EmpresaAgrupada[] arrEmpresas = new EmpresaAgrupada[1];
        arrEmpresas[0] = empresa;
        detalleVenta.setImportes(importesVenta);
        detalleVenta.setEmpresas(arrEmpresas);

        return detalleVenta;
    }

    /**
     * Enmascara la tarjeta para su grabacion, oculta los 6 primeros y los 
     * 4 ultimos.
     * 
     * @param tarjeta tarjeta sin enmascarar
     * @return tarjeta enmascarada
     */
    public static String enmascaraTarjeta(String tarjeta) {
        String resultado = "";
        // Numbers of 10 characters or fewer, and null, return an empty string.
        if (tarjeta != null && tarjeta.length() > 10) {
            // For "1234567890123456", substring(6, 12) keeps "789012", giving "******789012****"
            // with the same length as the input.
            resultado = "******" + tarjeta.substring(6, tarjeta.length() - 4) + "****";
        }
        return resultado;
    }

    /**
     * Enmascara la tarjeta, muestra los 6 primeros y desde la posicion 12
     * en adelante.
     *
     * @param tarjeta tarjeta sin enmascarar
     * @return tarjeta enmascarada
     */
    public static String enmascaraTarjetaInv(String tarjeta) {
        String resultado = "";
        // Requires more than 12 characters; shorter numbers and null return an empty string.
        if (tarjeta != null && tarjeta.length() > 12) {
            // Keeps the first six and everything from index 12, e.g. "1234567890123456" becomes
            // "123456******3456".
            resultado = tarjeta.substring(0, 6) + "******" + tarjeta.substring(12);
        }
        return resultado;
    }

    /**
     * Anula una operación de pago de payworks.
     *
     * @param pago Objeto PagoVenta a anular
     * @param formaPagoBanorte Bean con las claves de autenticación de la anulación
     * @param usuario Usuario que anula
     * @return Boolean true si ha anulado OK. False en caso contrario.
     */
    public static Boolean anulaPagoBanorte(PagoVenta pago, FormaPagoEmpresa formaPagoBanorte, Usuario usuario) {

        // The absolute value is sent, so a negative refund amount such as -25.5 is passed as
        // "25.5".
        String importe = String.valueOf(Math.abs(pago.getImporte().doubleValue()));

        // The PayWorks request is sent as name/value pairs; merchant, terminal and reference come
        // from the payment, the credentials from clave1 and clave2 of the payment method, and the
        // mode from the banorte_modo_operacion parameter.
        String[][] parametros = {{"MERCHANT_ID", pago.getNumComercio()},
                {"USER", formaPagoBanorte.getClave1()},
                {"PASSWORD", formaPagoBanorte.getClave2()},
                {"CMD_TRANS", BanorteUtil.BanorteTipoOperacion.ANULACION.getValue()},
                {"REFERENCE", pago.getRefPagoTarjeta()},
                {"TERMINAL_ID", pago.getTerminal()},
                {"AMOUNT", importe},
                {"MODE", ConfiguracionTicketing.getParametroConfig("banorte_modo_operacion")},
                {"ENTRY_MODE", "MANUAL"}};
        BanorteRespuesta respuestaAnulacion = BanorteUtil.llamadaPayWorks(parametros);
        boolean anulacionOk = false;

        if (respuestaAnulacion != null) {
            String referencia = respuestaAnulacion.getReferencia();
            // Success requires the response result to equal the Aprobada value; a null response
            // leaves the result false and nothing is logged.
            anulacionOk = respuestaAnulacion.getResultadoPayw().equals(BanorteUtil.BanorteResultado.Aprobada.getValue());
            if (anulacionOk) {
                // On approval the original card reference is kept in the refOriginal extra before
                // the payment's reference and authorization are replaced by those of the void, so
                // the caller gets back a payment that points to the void operation.
                pago.addExtra("refOriginal", pago.getRefPagoTarjeta());
                pago.setRefPagoTarjeta(referencia);
                pago.setAutorizacion(respuestaAnulacion.getCodigoAut());
            }

            // A missing user is logged as -1; the attempt is logged whatever the result, as long
            // as a response arrived.
            int idUsuario = (usuario != null ? usuario.getIdUsuario().intValue() : -1);
            LogTicketing.LOGGER_TICKETING.debug("[VentaUti.anulaPagoBanorte]: El  usuario " + idUsuario
                    + " a realizado un intento de anulación de Banorte con resultado " + respuestaAnulacion);
        }

        return anulacionOk;
    }

    /**
     * Anula una operación de pago de Redsys.
     *
     * @param pago obj
     * @param formaPagoRedsys bean con las claves de autenticación de la anulación
     * @param usuario Usuario
     * @return true si ha anulado OK. false en caso contrario.
     */
    public static Boolean anulaPagoRedsys(PagoVenta pago, FormaPagoEmpresa formaPagoRedsys, Usuario usuario) {

        RedsysPeticion peticion = new RedsysPeticion();
        // Redsys takes the amount in cents without sign: -12.34 becomes -1234.0, rounds to -1234
        // and is sent as "1234".
        String importe = String.valueOf(Math.abs(Math.round(pago.getImporte().doubleValue() * 100)));

        peticion.setDsMerchantAmount(importe);
        peticion.setDsMerchantCurrency(ConfiguracionTicketing.getParametroConfig("redsys_moneda"));
        peticion.setDsMerchantLanguage(ConfiguracionTicketing.getParametroConfig("redsys_lenguaje"));
        peticion.setDsMerchantMerchantcode(pago.getNumComercio());
        peticion.setUrl(ConfiguracionTicketing.getParametroConfig("redsys_url_operacion"));
        peticion.setDsMerchantOrder(pago.getRefPagoTarjeta());
        peticion.setDsMerchantTerminal(pago.getTerminal());
        // The void is requested as the DEVOLUCION_AUTOMATICA transaction type over the original
        // order reference, with currency, language, URL and version read from configuration.
        peticion.setDsMerchantTransactiontype(RedsysBase.RedsysOperacion.DEVOLUCION_AUTOMATICA.value);
        peticion.setDsVersion(ConfiguracionTicketing.getParametroConfig("redsys_version"));
        // Only clave1 of the payment method is used, as the signing password for the request.
        peticion.setPassword(formaPagoRedsys.getClave1());

        RedsysRespuesta respuesta = RedsysUtil.operacionRedsys(peticion);
        // Success is decided solely by the response's isOperacionCorrecta flag; a null response
        // counts as failure.
        boolean anulacionOk = (respuesta != null && respuesta.isOperacionCorrecta());

        return new Boolean(anulacionOk);
    }

    /**
     * Anula una operación de pago de WebPay.
     * 
     * @param pago Objeto PagoVenta a anular
     * @param importeOriginal importe a anular
     * 
     * @return Boolean true si ha anulado OK.
     * 
     */
    public static Boolean anulaPagoWebPay(PagoVenta pago, BigDecimal importeOriginal) {

        boolean anulacionOk = false;

        // Cliente de llamadas a WebPay
        ClientWebPayCancel cliente = new ClientWebPayCancel();
        // The cancel client receives the original amount separately from the payment and returns a
        // payment whose state reports the outcome.
        PagoVenta pagoResultado = cliente.cancelar(pago, importeOriginal);
        // Only the ANULACION_OK state counts as success; a null result or any other state returns
        // false.
        if (pagoResultado != null
                && pagoResultado.getIdEstadoPago().intValue() == EstadoPago.ANULACION_OK.getIdEstadoPago().intValue()) {
            anulacionOk = true;
        }

        return anulacionOk;

    }

    /**
     * Cifra un dato de la tarjeta (AES/CBC) con un vector propio, que va delante del dato cifrado, y la clave que se
     * obtiene del parámetro card_details_key de la configuración y del extra ivKey del pago (aleatorio, creado al
     * cifrar el primero).
     *
     * @param pago pago al que pertenece el dato
     * @param dato dato sin cifrar
     * @return dato cifrado en Base64
     */
    public static String encryptCardDetails(PagoVenta pago, String dato) {
        if (dato == null) {
            return null;
        }
        // The ivKey extra is created once per payment, from 32 random bytes, and reused for every
        // later field of the same payment, so all of them share one derived key.
        if (pago.getExtra(IV_KEY) == null) {
            byte[] ivKey = new byte[32];
            new SecureRandom().nextBytes(ivKey);
            pago.addExtra(IV_KEY, Base64.getEncoder().encodeToString(ivKey));
        }
        // A new 16-byte IV is generated for every call, so encrypting the same value twice gives
        // different outputs.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        try {
            byte[] cifrado = cardCipher(Cipher.ENCRYPT_MODE, pago.getExtra(IV_KEY), iv).doFinal(dato.getBytes(StandardCharsets.UTF_8));
            // The result is Base64 of the IV followed by the ciphertext; decryptCardDetails relies
            // on this layout to split them back apart.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cifrado.length).put(iv).put(cifrado).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Descifra un dato de la tarjeta cifrado con encryptCardDetails.
     *
     * @param ivKey extra ivKey del pago
     * @param dato dato cifrado en Base64
     * @return dato sin cifrar
     */
    public static String decryptCardDetails(String ivKey, String dato) {
        if (dato == null) {
            return null;
        }
        // The first 16 decoded bytes are the IV and the rest is the ciphertext, matching the
        // layout written by encryptCardDetails.
        byte[] bytes = Base64.getDecoder().decode(dato);
        try {
            // Decryption only succeeds with the same ivKey value and configured secret used for
            // encryption; a wrong key or a corrupted value raises a GeneralSecurityException,
            // rethrown as IllegalStateException.
            return new String(cardCipher(Cipher.DECRYPT_MODE, ivKey, Arrays.copyOf(bytes, 16)).doFinal(bytes, 16, bytes.length - 16),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cardCipher(int mode, String ivKey, byte[] iv) throws GeneralSecurityException {
        // The AES key is not stored anywhere: it is derived on each call as HMAC-SHA256 of the
        // payment's decoded ivKey, keyed with the decoded configuration secret.
        Mac mac = Mac.getInstance("HmacSHA256");
        // The card_details_key parameter must be valid Base64, since it is decoded before use as
        // the HMAC key.
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(ConfiguracionTicketing.getParametroConfig(CARD_DETAILS_KEY)), "HmacSHA256"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Only the first 16 bytes of the 32-byte HMAC output are used, giving an AES-128 key; CBC
        // with PKCS5 padding needs the 16-byte IV passed in.
        cipher.init(mode, new SecretKeySpec(mac.doFinal(Base64.getDecoder().decode(ivKey)), 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
