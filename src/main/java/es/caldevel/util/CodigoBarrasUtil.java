package es.caldevel.util;

import es.caldevel.datos.DatosCodigoBarras;
import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.Recinto;
import es.caldevel.datos.Sesion;

import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;

/**
 * Clase de utilidades para generar o recuperar los datos de un codigo de barras de una entrada/consumicion adquirida
 * por un cliente.
 *
 * El codigo de barras tiene 16 caracteres:
 * 	 1) Los 3 primeros corresponden al acronimo del recinto.
 *   2) Los 12 siguientes corresponden a una version en formato base64 de 9 bytes:
 *      2.1) 3 bytes para la fecha de la sesion, variable "fecha". La fecha obtenida se comprime dividiendola por 32768 (2^15).
 *          1 byte más significativo para fecha[0]
 *          1 byte intermedio para fecha[1]
 *          1 byte menos significativo para fecha[2]
 *      2.2) 4 bytes para el idVenta, variable "id".
 *          1 byte más significativo para id[0]
 *          1 byte intermedio para id[1]
 *          1 byte intermedio para id[2]
 *          1 byte menos significativo para id[3]
 *      2.3) 1 byte con los 8 bits de menor peso del nSeq, variable "n".
 *      2.4) 1 byte más: los 4 bits de menor peso guardan los bits de mayor peso del nSeq (n), los 3 siguientes
 *           un numero aleatorio y el bit mas significativo indica el tipo de registro "esEntrada".
 *  3) Ultimo caracter para el checksum : se realiza la operacion XOR entre los nibbles de los 9 bytes anteriores
 *                                        y una parte de los nibbles del acronimo del recinto.
 */
public class CodigoBarrasUtil {

    /**
     * Fecha inicial mínima, en este caso, 13-may-2014
     */
    private static final long MINIMA_FECHA_MILLISEGUNDOS = 1400000000000L;

    /**
     * Valor para la compresion de la fecha en el codigo de barras.
     * La fecha en milisegundos es dividida por 2^15, para obtener una compresion de 3bytes.
     * Ignoramos los 15 bits menos significativos.
     */
    private static final int DIVISOR_FECHA = 15;

    /**
     * Maximo error en la fechaSesion obtenida en el codigo de barras
     * por redondear la fecha a los milisegundos mas significativos.
     */
    public static final long MAX_ERROR_FECHA = 1L << DIVISOR_FECHA;

    /**
     * Media del error en la fechaSesion obtenida en el codigo de barras
     * por redondear la fecha a los milisegundos mas significativos.
     */
    public static final long MEDIA_ERROR_FECHA = MAX_ERROR_FECHA  >>> 1;

    /**
     * Margen de error maximo (en milisegundos) de la fecha de la sesion, utilizado para la comparacion
     * entre fechas al validar un codigo de barras.
     */
    public static final long MARGEN_ERROR_FECHA = 0x80000000L;

    /**
     * Constante para poder utilizar el doble filtro para eliminar posible extension de signo.
     */
    private static final long FILTRO_BYTE_LONG = 0xFFL;

    /**
     * Constante para poder utilizar el doble filtro para eliminar posible extension de signo.
     */
    private static final int FILTRO_BYTE_INT = 0xFF;

    /**
     * Constante para poder utilizar el doble filtro para eliminar posible extension de signo.
     */
    private static final int FILTRO_MEDIO_BYTE_INT = 0x0F;

    /**
     * Constructor privado : no se deben generar instancias de esta clase.
     */
    private CodigoBarrasUtil() {}

    /**
     * Metodo que genera el codigo de barras de un DetalleVenta u otro DetalleTarifaAcceso.
     *
     * @param dv detalle de una entrada/consumicion
     * @param recinto datos del recinto donde tiene validez
     * @param sesion de la entrada/consumicion
     * @return el codigo de barras asociado
     */
    public static String generaCodigoBarras(DetalleVenta dv, Recinto recinto, Sesion sesion) {
        DatosCodigoBarras datosCodigo = new DatosCodigoBarras(recinto.getAcronimoRecinto(), sesion.getFechaCelebracion(), dv.getIdVenta(), dv.getnSeq(), dv.getEsEntrada());

        return generaCodigoBarras(datosCodigo);
    }

    /**
     * Metodo para obtener el codigo de barras de unos datos determinados.
     *
     * @param datosCodigo con los datos
     * @return el codigo de barras generado o null
     */
    public static String generaCodigoBarras(DatosCodigoBarras datosCodigo) {
        // Debemos validar que no vengan datos a null :
        if (datosCodigo.getAcronimoRecinto() != null && datosCodigo.getAcronimoRecinto().length() == 3
         && datosCodigo.getFechaSesion() != null && datosCodigo.getIdVenta() != null
         && datosCodigo.getnSeq() != null && datosCodigo.getEsEntrada() != null) {

            StringBuilder codigo = new StringBuilder(datosCodigo.getAcronimoRecinto());
            //Obtenemos la fecha normalizada y comprimida
            long fechaComprimida = (datosCodigo.getFechaSesion().getMillis() - MINIMA_FECHA_MILLISEGUNDOS) >>> DIVISOR_FECHA;
            byte[] bytesCodigo = new byte[9];

            int randomNum;
            bytesCodigo[0] = (byte) (fechaComprimida >>> 16);
            bytesCodigo[1] = (byte) (fechaComprimida >>> 8);
            bytesCodigo[2] = (byte) fechaComprimida;

            int idVentaCodigo = datosCodigo.getIdVenta();
            bytesCodigo[3] = (byte) (idVentaCodigo >>> 24);
            bytesCodigo[4] = (byte) (idVentaCodigo >>> 16);
            bytesCodigo[5] = (byte) (idVentaCodigo >>> 8);
            bytesCodigo[6] = (byte) idVentaCodigo;

            int nSeqCodigo = datosCodigo.getnSeq();
            // Utilizamos todos los 8 bits del primero y parte del segundo byte.
            bytesCodigo[7] = (byte) nSeqCodigo;
            // En los siguientes 3 bits introducimos un numero aleatorio entre [1..7]
            randomNum = new Random().nextInt(7) + 1;
            // Del ultimo byte estamos utilizando el primer nibble (4 bits) para los bits de mayor peso de nSeqCodigo
            // y utilizaremos el segundo nibble para guardar la esEntrada, "esEntrada" en el bit mas significativo y
            // los 3 siguientes a utilizar como numero aleatorio
            bytesCodigo[8] = (byte) (((nSeqCodigo >>> 8) & FILTRO_MEDIO_BYTE_INT)
                                                     | ((randomNum << 4) & 0x70));

            if (datosCodigo.getEsEntrada()) {
                // Activamos el bit mas significativo
                bytesCodigo[8] |= 0x80;
            } else {
                // Desactivamos el bit mas significativo
                bytesCodigo[8] &= 0x7F;
            }

            // Utilizaremos el String para obtener los 12 caracteres
            String datos = Base64.encodeBase64String(bytesCodigo);
            codigo.append(datos);

            try {
                // Introducimos el checksum en la posicion 15
                codigo.append(calculaChecksumCodigoBarras(datosCodigo.getAcronimoRecinto(), bytesCodigo));
            } catch (Exception e) {
                return null;
            }
            return codigo.toString();
        }
        return null;
    }

    /**
     * Metodo para generar el caracter del checksum que aparecera en la posicion 16 del codigo de barras.
     *
     * @param acronimoRecinto del recinto
     * @param codigo bytes del codigo de barras
     * @return el ultimo caracter del codigo de barras, checksum
     */
    public static final char calculaChecksumCodigoBarras(String acronimoRecinto, byte[] codigo) throws Exception {
        int checksum;
        if (acronimoRecinto == null || acronimoRecinto.length() != 3 || codigo == null || codigo.length != 9) {
            throw new Exception("[calculaChecksumCodigoBarras] error en los datos indicados: " + acronimoRecinto + " - " + (codigo == null ? "null" : Integer.toString(codigo.length)));
        }

        byte[] bytesRecinto = acronimoRecinto.getBytes("ISO-8859-1");

        // Obtenemos el valor XOR entre los nible hexdecimales de los bytes
        checksum = ((codigo[0] >>> 4) & 0xF) ^ (codigo[0] & 0xF)
                 ^ ((codigo[1] >>> 4) & 0xF) ^ (codigo[1] & 0xF)
                 ^ ((codigo[2] >>> 4) & 0xF) ^ (codigo[2] & 0xF)
                 ^ ((codigo[3] >>> 4) & 0xF) ^ (codigo[3] & 0xF)
                 ^ ((codigo[4] >>> 4) & 0xF) ^ (codigo[4] & 0xF)
                 ^ ((codigo[5] >>> 4) & 0xF) ^ (codigo[5] & 0xF)
                 ^ ((codigo[6] >>> 4) & 0xF) ^ (codigo[6] & 0xF)
                 ^ ((codigo[7] >>> 4) & 0xF) ^ (codigo[7] & 0xF)
                 ^ ((codigo[8] >>> 4) & 0xF) ^ (codigo[8] & 0xF)
                 // Cogemos una parte del acronimo para verificar que coincide con el recinto
                 ^ ((bytesRecinto[0] >>> 4) & 0xF) ^ (bytesRecinto[0] & 0xF)
                 ^ ((bytesRecinto[1] >>> 4) & 0xE) ^ (bytesRecinto[1] & 0xE)
                 ^ ((bytesRecinto[2] >>> 4) & 0xD) ^ (bytesRecinto[2] & 0xD) ;

        if (checksum < 10) {
            return (char) ('0' + checksum);
        } else {
            return (char) ('A' + checksum - 10);
        }
    }

    /**
     * Metodo para validar el codigo de barras indicado y en su caso, devolver sus datos en la lista de parametros.
     *
     * @param codigo de barras
     * @return los datos extraidos el codigo de barras o null si no corresponde
     */
    public static final DatosCodigoBarras validaCodigoBarras(String codigo) {

        if (codigo == null || codigo.length() != 16) {
            return null;
        }

        String recinto = codigo.substring(0, 3);
        String b64 = codigo.substring(3, 15);
        char checksum = codigo.charAt(15);

        byte[] bytesCodigo = Base64.decodeBase64(b64);
        if (bytesCodigo == null || bytesCodigo.length != 9) {
            return null;
        }

        try {
            char checksumCalculado = calculaChecksumCodigoBarras(recinto, bytesCodigo);
            if (checksum != checksumCalculado) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        // Doble filtro para eliminar posible extension de signo
        long fechaComprimida = ((bytesCodigo[0] & FILTRO_BYTE_LONG) << 16) | ((bytesCodigo[1] & FILTRO_BYTE_LONG) << 8) | (bytesCodigo[2] & FILTRO_BYTE_LONG);

        DateTime fechaSesion = getFechaCodigoBarras(fechaComprimida);

        // Doble filtro para eliminar posible extension de signo
        Integer idVenta = ((bytesCodigo[3] & FILTRO_BYTE_INT) << 24) | ((bytesCodigo[4] & FILTRO_BYTE_INT) << 16) | ((bytesCodigo[5] & FILTRO_BYTE_INT) << 8) | (bytesCodigo[6] & FILTRO_BYTE_INT);

        // Doble filtro para eliminar posible extension de signo
        Integer nSeq = ((bytesCodigo[8] & FILTRO_MEDIO_BYTE_INT) << 8) | (bytesCodigo[7] & 0xFF);

        // El ultimo byte del codigo contiene el tipo de registro en el bit mas significativo
        Boolean esEntrada = (bytesCodigo[8] & FILTRO_BYTE_INT) >>> 7 == 0 ? Boolean.FALSE : Boolean.TRUE;

        return new DatosCodigoBarras(recinto, fechaSesion, idVenta, nSeq, esEntrada);
    }

    /**
     * Metodo que devuelve la fecha de celebracion de la sesion
     *
     * @param fechaCodigoBarras fecha comprimida extraida del codigo de barras
     * @return la fecha de celebracion de la sesion
     */
    public static DateTime getFechaCodigoBarras(long fechaCodigoBarras) {
        long fechaMillis = (fechaCodigoBarras << DIVISOR_FECHA) + MINIMA_FECHA_MILLISEGUNDOS + MEDIA_ERROR_FECHA;
        DateTime fechaSesion = new DateTime(fechaMillis).withMillisOfSecond(0);

        int segundos = fechaSesion.getSecondOfMinute();
        fechaSesion = fechaSesion.withSecondOfMinute(0);

        if (segundos > 30) {
            fechaSesion = fechaSesion.plusMinutes(1);
        }

        return fechaSesion;
    }
}
