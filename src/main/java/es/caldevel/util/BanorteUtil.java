package es.caldevel.util;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.pago.BanorteRespuesta;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;

/**
 * Utilidades para tratar los elementos de comunicación con BANORTE.
 */
public class BanorteUtil {

    /** Carácter separador entre el idVenta y el numSeq en la ref Pago Banorte */
    public static final char SEPARADOR_IDVENTA_NSEQ = 'n';

    /** Enumerado para los resultados de las transacciones devueltos por Banorte */
    public enum BanorteResultado {

        Aprobada("A"), Declinada("D"), Rechazada("R"), SinRespuesta("T");

        public String value;

        private BanorteResultado(String value) {
            this.value = value;
        }
    }

    /** Enumerado para los tipos de tarjeta convenidos para el pago online en el programa */
    public enum BanorteTarjeta {

        VISA("VISA"), MASTERCARD("MC"), AMERICAN_EXPRESS("AMEX"), DINERS_CLUB("DINRS"), JCB("JCB"), NO_VALIDA(
                "ERROR");

        public String value;

        private BanorteTarjeta(String value) {
            this.value = value;
        }
    }

    /**
     * Enumerado para los tipos de operación convenidos para el pago online en el programa
     */
    public enum BanorteTipoOperacion {

        VENTA("AUTH"), ANULACION("REFUND");

        public String value;

        private BanorteTipoOperacion(String value) {
            this.value = value;
        }
    }

    /**
     * Método para crear un nuevo pago de venta asociado a un pago online con Payworks (Banorte).
     * 
     * @param idVenta Identificador de la venta
     * @param nSeq Número de secuencia de pagos de la venta
     * @param importe Importe del pago
     * @param formaPagoBanorte Forma de pago online del comercio
     * @param idUsuario Identificador del usuario
     * @return El objeto PagoVenta generado con el nuevo pago
     */
    public static PagoVenta crearNuevoPagoBanorte(Integer idVenta, Integer nSeq, BigDecimal importe,
            FormaPagoEmpresa formaPagoBanorte, Integer idUsuario) {

        PagoVenta pagoVenta = new PagoVenta();
        pagoVenta.setFecha(DateTime.now());
        pagoVenta.setImporte(importe);
        pagoVenta.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
        pagoVenta.setIdEmpresaFormaPago(formaPagoBanorte.getIdEmpresaFormaPago());
        pagoVenta.setIdFormaPago(formaPagoBanorte.getIdFormaPago());
        pagoVenta.setNumComercio(formaPagoBanorte.getNumComercio());
        pagoVenta.setTerminal(formaPagoBanorte.getTerminal());
        pagoVenta.setRefPagoTarjeta(null);
        pagoVenta.setAutorizacion(null);
        pagoVenta.setIdUsuario(idUsuario);

        // Se construye la referenciaPagoTarjeta -> idVenta (9 dígitos) + separador + numSeq
        String sIdVenta = new StringBuilder("000000000").append(idVenta.toString()).toString();
        // Keeps the last 9 characters: idVenta 1234 gives "000001234". A 10-digit id loses its
        // first digit (1234567890 gives "234567890").
        sIdVenta = sIdVenta.substring(sIdVenta.length() - 9);
        // The reference is the 9-character sale id, then 'n', then nSeq formatted with
        // Formatos.FORMATO_ENTERO_2.
        pagoVenta.setRefPagoTarjeta(new StringBuilder(String.valueOf(sIdVenta)).append(SEPARADOR_IDVENTA_NSEQ)
                .append(Formatos.FORMATO_ENTERO_2.format(nSeq)).toString());

        pagoVenta.setIdVenta(idVenta);
        pagoVenta.setnSeq(nSeq);
        pagoVenta.setModificado(Boolean.TRUE);

        // Must run after setFecha, because it formats the date just stored.
        pagoVenta.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pagoVenta.getFecha()));
        return pagoVenta;
    }

    /**
     * Devolver el tipo de tarjeta según el número recibido.
     * 
     * @param tarjeta Número de tarjeta
     * @return El tipo de tarjeta asociado
     */
    public static BanorteTarjeta getTipoTarjeta(String tarjeta) {
        if (tarjeta != null) {
            // Digits only: a '4' followed by at least 6 more digits, so 7 characters at least.
            // Spaces or dashes make the number NO_VALIDA.
            Pattern patronVisa = Pattern.compile("^4[0-9]{6,}$");
            Matcher encajaVida = patronVisa.matcher(tarjeta);

            // '5', then 1 to 5, then at least 5 more digits. Only VISA, MASTERCARD or NO_VALIDA
            // are ever returned here.
            Pattern patronMasterCard = Pattern.compile("^5[1-5][0-9]{5,}$");
            Matcher encajaMasterCard = patronMasterCard.matcher(tarjeta);

            if (encajaVida.find()) {
                return BanorteTarjeta.VISA;
            } else if (encajaMasterCard.find()) {
                return BanorteTarjeta.MASTERCARD;
            }
        }

        return BanorteTarjeta.NO_VALIDA;
    }

    /**
     * Realizar una llamada Pay Works con Banorte.
     * 
     * @param parametros Parametros a pasar a Pay Works
     * @return La respuesta con la información de Banorte
     */
    public static BanorteRespuesta llamadaPayWorks(String[][] parametros) {
        return llamadaPayWorks(parametros, null);
    }

    /**
     * Realizar una llamada Pay Works con Banorte.
     * 
     * @param parametros Parametros a pasar a Pay Works
     * @param strUrl Url del operación de Banorte
     * @return La respuesta con la información de Banorte
     */
    public static BanorteRespuesta llamadaPayWorks(String[][] parametros, String strUrl) {
        String urlB2P;
        BanorteRespuesta respuesta = null;
        urlB2P = strUrl;

        if (strUrl == null) {
            // With no URL given, the configured "banorte_url_operacion" is used.
            urlB2P = ConfiguracionTicketing.getParametroConfig("banorte_url_operacion");
        }

        // Only the first row is checked here. Any later row without exactly two elements is logged
        // and left out of the request.
        if (parametros != null && parametros.length != 0 && parametros[0].length == 2) {
            String[][] copiaParametros, resultado = null;
            String[] parametro;

            List<NameValuePair> urlParameters = new ArrayList<>();

            StringBuffer parametrosLog = new StringBuffer();

            copiaParametros = parametros;
            for (String[] element : copiaParametros) {
                parametro = element;
                if (parametro.length == 2) {
                    urlParameters.add(new BasicNameValuePair(parametro[0], parametro[1]));
                    // Card fields (names starting "CARD_") and the security code are sent but kept
                    // out of the log.
                    if (!parametro[0].startsWith("CARD_") && !parametro[0].equals("SECURITY_CODE")) {
                        parametrosLog.append("\n").append(parametro[0]).append(": ").append(parametro[1]);
                    }
                } else {
                    LogTicketing.LOGGER_PAGOS.error(new StringBuilder(
                            "[BanorteUtil.llamadaPayWorks]: Error pasando el parámetro ").append(parametro)
                    .toString());
                }
            }

            LogTicketing.LOGGER_PAGOS.info("[BanorteUtil.llamadaPayWorks]: url: " + urlB2P);
            LogTicketing.LOGGER_PAGOS.info("[BanorteUtil.llamadaPayWorks]: parametros \n "
                    + parametrosLog + " \n");

            HttpClient cliente = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(urlB2P);

            BufferedReader lector = null;

            try {
                post.setEntity(new UrlEncodedFormEntity(urlParameters));
                HttpResponse response = cliente.execute(post);
                LogTicketing.LOGGER_PAGOS.debug(new StringBuilder(
                        "[BanorteUtil.llamadaPayWorks]: Response Code -> ").append(
                                response.getStatusLine().getStatusCode()).toString());

                lector = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                // Se copian las cabeceras de la respuesta como parámetros
                resultado = new String[response.getAllHeaders().length][2];

                int iCont = 0;
                LogTicketing.LOGGER_PAGOS.debug("[BanorteUtil.llamadaPayWorks]: Respuesta... ");
                for (Header header : response.getAllHeaders()) {
                    resultado[iCont][0] = header.getName();
                    resultado[iCont++][1] = header.getValue();
                    LogTicketing.LOGGER_PAGOS.debug(new StringBuilder(
                            "[BanorteUtil.llamadaPayWorks]: Nombre -> ").append(header.getName()).append(
                                    ", valor -> ").append(header.getValue()).toString());
                }

                StringBuffer result = new StringBuffer();
                String line = "";
                while ((line = lector.readLine()) != null) {
                    // Lines are joined without separators.
                    result.append(line);
                }
                LogTicketing.LOGGER_PAGOS.debug(new StringBuilder(
                        "[BanorteUtil.llamadaPayWorks]: resultado -> ").append(result).toString());
                respuesta = procesaRespuestaBanorte(resultado);
                respuesta.setHtml(result.toString());

            } catch (UnsupportedEncodingException ex) {
                LogTicketing.LOGGER_PAGOS.error("[BanorteUtil.llamadaPayWorks]: UnsupportedEncodingException ",
                        ex);
            } catch (ClientProtocolException ex) {
                LogTicketing.LOGGER_PAGOS.error("[BanorteUtil.llamadaPayWorks]: ClientProtocolException ", ex);
            } catch (IOException ex) {
                LogTicketing.LOGGER_PAGOS.error("[BanorteUtil.llamadaPayWorks]: IOException ", ex);
            } finally {
                try {
                    if (lector != null) {
                        lector.close();
                    }
                } catch (IOException e) {
                    // Se ignora la excepción
                }
                cliente = null;
            }

            // Stays null when an I/O or protocol error was caught. It is also null for empty or
            // malformed input.
            return respuesta;

        }

        return null;
    }

    /**
     * Procesar la respuesta devuelta por Banorte.
     * 
     * @param parametros Parmámetros devueltos por Banorte
     * @return La respuesta procesada de Banorte
     */
    public static BanorteRespuesta procesaRespuestaBanorte(String[][] parametros) {
        // A null input gives null. Null rows and rows that are not name/value pairs are skipped.
        if (parametros != null) {
            BanorteRespuesta respuesta = new BanorteRespuesta();
            String[][] copiaParametros;
            copiaParametros = parametros;
            for (String[] element : copiaParametros) {
                String[] parametro = element;
                if (parametro != null && parametro.length == 2) {
                    // If a name is repeated, the later value overwrites the earlier one. Unknown
                    // names are only logged at debug level.
                    switch (parametro[0]) {
                    case "REFERENCIA":
                        respuesta.setReferencia(parametro[1]);
                        break;
                    case "ID_AFILIACION":
                        respuesta.setIdAfiliacion(parametro[1]);
                        break;
                    case "TEXTO":
                        respuesta.setTexto(parametro[1]);
                        break;
                    case "RESULTADO_PAYW":
                        respuesta.setResultadoPayw(parametro[1]);
                        break;
                    case "CODIGO_PAYW":
                        respuesta.setCodigoPayw(parametro[1]);
                        break;
                    case "CODIGO_AUT":
                        respuesta.setCodigoAut(parametro[1]);
                        break;
                    case "FECHA_REQ_CTE":
                        respuesta.setFechaReqCte(parametro[1]);
                        break;
                    case "FECHA_RSP_CTE":
                        respuesta.setFechaRspCte(parametro[1]);
                        break;
                    default:
                        LogTicketing.LOGGER_PAGOS.debug(new StringBuilder(
                                "[BanorteUtil.procesaRespuestaBanorte]: parámetro ").append(parametro[0])
                                .append(" sin asignar, valor ").append(parametro[1]).toString());
                        break;
                    }
                }
            }
            return respuesta;
        }

        return null;
    }

    /**
     * Preparar la lista de parametros de Banorte recibida para ser asociados al formulario de Servlet
     * para ser reenviada a la operación de Banorte.
     * 
     * @param parametrosEntrada Parametros a adaptar tal y como los espera Banorte
     * @return Los parametros procesados para Banorte
     */
    public static List<String[]> preparaParametrosEntradaPayworks(Map<String, String[]> parametrosEntrada) {
        List<String[]> listaParametros = new ArrayList<>();
        List<String[]> listaParametrosOcultos = new ArrayList<>();
        String[] parametro = null;
        StringBuilder sb = new StringBuilder("Parametros de resultado de pago banorte:\n");
        String cadenaLog;
        boolean incluyeParametro;
        // Only the first value of each request parameter is used. Form names are renamed to the
        // Payworks names, and all other fields are copied unchanged.
        for (Map.Entry<String, String[]> entry : parametrosEntrada.entrySet()) {
            parametro = new String[2];
            incluyeParametro = true;
            // mostramos el par de valores
            sb.append('\t').append(entry.getKey()).append(": ").append(entry.getValue()[0]).append('\n');
            switch (entry.getKey()) {
            case "Status":
                parametro[0] = "STATUS_3D";
                parametro[1] = entry.getValue()[0];
                break;
            case "Number":
                parametro[0] = "CARD_NUMBER";
                parametro[1] = entry.getValue()[0];
                break;
            case "Expires":
                parametro[0] = "CARD_EXP";
                parametro[1] = entry.getValue()[0];
                // The same pair is also sent. The hidden list only serves to mask its value in the
                // log.
                listaParametrosOcultos.add(parametro);
                break;
            case "Total":
                parametro[0] = "AMOUNT";
                parametro[1] = entry.getValue()[0];
                break;
            case "MerchantId":
                parametro[0] = "MERCHANT_ID";
                parametro[1] = entry.getValue()[0];
                break;
            // Parámetros que debemos excluir
            case "Reference3D":
                incluyeParametro = false;
                break;
            case "CardType":
                incluyeParametro = false;
                break;
            case "MerchantName":
                incluyeParametro = false;
                break;
            case "MerchantCity":
                incluyeParametro = false;
                break;

            case "idVenta":
                incluyeParametro = false;
                break;

            default:
                // El resto de parámetros se copian sin modificar
                parametro[0] = entry.getKey();
                parametro[1] = entry.getValue()[0];
                break;
            }

            if (incluyeParametro) {
                listaParametros.add(parametro);
            }

        }

        // The log text is built with the raw values and masked afterwards. replace masks every
        // occurrence of the value, including matching text in other fields.
        cadenaLog = sb.toString();
        try {
            if (parametrosEntrada.get("Number") != null) {
                cadenaLog = cadenaLog.replace(parametrosEntrada.get("Number")[0], VentaUtil
                        .enmascaraTarjeta(parametrosEntrada.get("Number")[0]));
            }
            for (String[] oculto : listaParametrosOcultos) {
                if (oculto[1] != null && !oculto[1].isEmpty()) {
                    cadenaLog = cadenaLog.replace(oculto[1], "****");
                }
            }

            LogTicketing.LOGGER_PAGOS
                    .debug(new StringBuilder(
                            "[BanorteUtil.preparaParametrosEntradaPayworks]: Parámetros recibidos -> ")
                            .append(cadenaLog).toString());
        } catch (Exception error) {
            // If masking fails, the log line is skipped but the parameter list is still returned.
            LogTicketing.LOGGER_PAGOS.error(new StringBuilder(
                    "[BanorteUtil.preparaParametrosEntradaPayworks]: Error al ocultar la tarjeta. error = ")
                    .append(error.getMessage()).toString());
        }

        return listaParametros;
    }

}
