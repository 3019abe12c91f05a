/*
 * Supplies the development settings of the Entorno family: the id dev flagged as development, euro
 * amounts, the es-ES locale, a demo banknote list, Joda-Time display patterns, and helpers that
 * render dates, ISO strings and numbers as text. All state is static. The static block configures
 * both NumberFormat instances during class initialization, before any method can use them. Money
 * is rounded and printed with two decimals, with the symbol after the number. Quantities print
 * with three decimals, which are cut when they are all zero. Only formateaFechaDiaMesAnoCorto
 * prints through another class's formatters, those of EntornoMX.
 */
package es.caldevel.util.entorno;

import es.caldevel.datos.Billete;
import es.caldevel.util.UtilTicketing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EntornoDEV extends Entorno {


    /**
     * Identificativo del entorno
     */
    private static final String ENTORNO = "dev";

    /**
     * Indicador de entorno de desarrollo
     */
    private static final Boolean ES_DESARROLLO = true;

    /**
     * Moneda de simulación en el entorno
     */
    private static final String MONEDA = "€";

    /**
     * Moneda de simulación en el entorno en html
     */
    private static final String MONEDA_HTML = "&euro;";


    /**
     * Relación de billetes para el simulador de la demo
     */
    private static final Billete[] BILLETES = new Billete[] {
            new Billete(5, "#80CBC4"),
            new Billete(10, "#F48FB1"),
            new Billete(20, "#90CAF9"),
            new Billete(50, "#FFA726")
    };


    /**
     * Idioma por defecto del entorno
     */
    private static final Locale IDIOMA_ENTORNO = new Locale("es", "ES");

    /**
     * Formato de visualización con fecha/hora
     */
    public static final DateTimeFormatter FORMATO_FECHA_HORA = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");

    /**
     * Formato de visualización con fecha/dia de la semana/hora
     */
    public static final DateTimeFormatter FORMATO_FECHA_DIA_HORA = DateTimeFormat.forPattern("EEEE, dd/MM/yyyy HH:mm");

    /**
     * Formato de visualización con fecha/dia de la semana
     */
    public static final DateTimeFormatter FORMATO_FECHA_DIA = DateTimeFormat.forPattern("EEEE, dd/MM/yyyy");

    /**
     * Formato visualización con fecha/hora/dia de la semana
     */
    public static final DateTimeFormatter FORMATO_FECHA_HORA_DIA = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm EEEE");

    /**
     * Formato visualización fecha
     */
    public static final DateTimeFormatter FORMATO_FECHA = DateTimeFormat.forPattern("dd/MM/yyyy");

    /**
     * Formato visualización hora
     */
    public static final DateTimeFormatter FORMATO_HORA = DateTimeFormat.forPattern("HH:mm");

    /**
     * Formato visualización inicial del día de la semana
     */
    public static final DateTimeFormatter FORMATO_DIA_SEMANA = DateTimeFormat.forPattern("EEE");

    /**
     * Formato visualización del día de la semana
     */
    public static final DateTimeFormatter FORMATO_DIA_SEMANA_LARGO = DateTimeFormat.forPattern("EEEE");

    /**
     * Formato visualización literal del mes de una fecha
     */
    public static final DateTimeFormatter FORMATO_MES_TEXTO = DateTimeFormat.forPattern("MMM");

    /**
     * Formato visualización literal del mes de una fecha
     */
    public static final DateTimeFormatter FORMATO_MES_TEXTO_LARGO = DateTimeFormat.forPattern("MMMM");

    /**
     * Formato visualización de un dia de una fecha
     */
    public static final DateTimeFormatter FORMATO_DIA = DateTimeFormat.forPattern("dd");

    /**
     * Formato visualización del año de una fecha
     */
    public static final DateTimeFormatter FORMATO_ANO = DateTimeFormat.forPattern("yyyy");

    /**
     * Formatos derivados de los anteriores para el API de formatters
     */
    private static final DateTimeFormatter FORMATO_HORA_SEGUNDOS = DateTimeFormat.forPattern("HH:mm:ss");
    /**
     * Reached only through the getters below. Because no locale is set on these patterns, weekday
     * and month names print in the JVM default locale rather than IDIOMA_ENTORNO.
     */
    private static final DateTimeFormatter FORMATO_MES_DIA = DateTimeFormat.forPattern("dd/MM");
    private static final DateTimeFormatter FORMATO_DIA_SEMANA_FECHA = DateTimeFormat.forPattern("EEE dd/MM/yyyy");
    private static final DateTimeFormatter FORMATO_DIA_SEMANA_MES_DIA = DateTimeFormat.forPattern("EEE dd/MM");



    //---------------------------------------------------------------------------
    //--------------------   DATOS PARA USO INTERNO --------------------
    //---------------------------------------------------------------------------

    /**
     * Cantidad de decimales que se imprimen en un importe monetario
     */
    private static int MONEDA_NUM_DECIMALES = 2;

    /**
     * Formato importes monetarios
     */
    private static final NumberFormat FORMATO_MONEDA = NumberFormat.getInstance(IDIOMA_ENTORNO);

    /**
     * Cantidad de decimales que se imprimen en millares
     */
    private static int CANTIDAD_NUM_DECIMALES = 3;

    /**
     * Formato cantidades para pintado
     */
    private static final NumberFormat FORMATO_CANTIDAD = NumberFormat.getInstance(IDIOMA_ENTORNO);

    /**
     * Hora de inicio del horario de un día
     */
    private static int HORA_INICIO_DIA = 5;


    static {
        // Runs after the fields above in textual order, so the decimal counts are already set.
        // Money gets exactly two decimals: 3 prints with two zero decimals, 0.456 rounds to 0.46,
        // and 0.5 keeps its leading zero. Quantities get exactly three decimals.
        FORMATO_MONEDA.setMaximumFractionDigits(MONEDA_NUM_DECIMALES);
        FORMATO_MONEDA.setMinimumFractionDigits(MONEDA_NUM_DECIMALES);
        FORMATO_MONEDA.setMinimumIntegerDigits(1);
        FORMATO_CANTIDAD.setMaximumFractionDigits(CANTIDAD_NUM_DECIMALES);
        FORMATO_CANTIDAD.setMinimumFractionDigits(CANTIDAD_NUM_DECIMALES);
        FORMATO_CANTIDAD.setMinimumIntegerDigits(1);
    }


    /**
     * Returns the constant dev.
     */
    @Override
    public String getIdEntorno() { return ENTORNO; }

    @Override
    public DateTimeFormatter getTimeFormatter() { return FORMATO_HORA; }

    @Override
    public DateTimeFormatter getTimeSecondsFormatter() { return FORMATO_HORA_SEGUNDOS; }

    @Override
    public DateTimeFormatter getDateFormatter() { return FORMATO_FECHA; }

    @Override
    public DateTimeFormatter getDateTimeFormatter() { return FORMATO_FECHA_HORA; }

    /**
     * These three long-date getters share the single dd/MM/yyyy HH:mm EEEE formatter, so one
     * pattern change affects all of them.
     */
    @Override
    public DateTimeFormatter getLongDateFormatter() { return FORMATO_FECHA_HORA_DIA; }

    @Override
    public DateTimeFormatter getLongDateTimeFormatter() { return FORMATO_FECHA_HORA_DIA; }

    @Override
    public DateTimeFormatter getLongDateTimeWithDayFormatter() { return FORMATO_FECHA_HORA_DIA; }

    @Override
    public DateTimeFormatter getDateWithWeekdayFormatter() { return FORMATO_DIA_SEMANA_FECHA; }

    @Override
    public DateTimeFormatter getWeekdayMonthDayFormatter() { return FORMATO_DIA_SEMANA_MES_DIA; }

    @Override
    public DateTimeFormatter getMonthDayFormatter() { return FORMATO_MES_DIA; }

    @Override
    public DateTimeFormatter getLongWeekdayDateTimeFormatter() { return FORMATO_FECHA_DIA_HORA; }

    @Override
    public DateTimeFormatter getShortMonthFormatter() { return FORMATO_MES_TEXTO; }

    /**
     * Returns true here, unlike the other environment settings.
     */
    public Boolean getEsDesarrollo() { return ES_DESARROLLO; }

    public Locale getIdiomaDefecto() { return IDIOMA_ENTORNO; }

    public String getMoneda() { return MONEDA; }

    public String getMonedaHtml() { return MONEDA_HTML; }

    /**
     * Hands out the static array itself, so writes by one caller are visible to all.
     */
    public Billete[] getBilletes() {
        return BILLETES;
    }

    public NumberFormat getFormatoMoneda() {
        return FORMATO_MONEDA;
    }

    public NumberFormat getFormatoCantidad() {
        return FORMATO_CANTIDAD;
    }

    /**
     * Formats on a clone of the shared formatter, because NumberFormat is not safe for concurrent
     * use. It then appends a space and the euro sign, so 1234.5 becomes the grouped number with
     * two decimals, then a space and the sign.
     */
    public String pintarMoneda(BigDecimal importe) {
        return new StringBuilder(((NumberFormat) FORMATO_MONEDA.clone()).format(importe)).
                append(' ').append(MONEDA).toString();
    }

    public String pintarMoneda(double importe) {
        return new StringBuilder(((NumberFormat) FORMATO_MONEDA.clone()).format(importe)).
                append(' ').append(MONEDA).toString();
    }

    /**
     * Appends the entity &euro; instead of the raw character, for text placed inside HTML markup.
     */
    public String pintarMonedaHtml(BigDecimal importe) {
        return new StringBuilder(((NumberFormat) FORMATO_MONEDA.clone()).format(importe)).
                append(' ').append(MONEDA_HTML).toString();
    }

    public String pintarMonedaHtml(double importe) {
        return new StringBuilder(((NumberFormat) FORMATO_MONEDA.clone()).format(importe)).
                append(' ').append(MONEDA_HTML).toString();
    }

    /**
     * Divides out the tax and rounds to cents. For example, 12.10 with tipoIva 21 gives 12.10 /
     * 1.21 = 10, returned as 10.00 with scale 2.
     */
    public BigDecimal calculaBaseImponible(double importe, double tipoIva) {
        BigDecimal baseImp = redondeaMoneda(importe / (1.0 + tipoIva / 100.0));
        return baseImp;
    }

    /**
     * Goes through double, so BigDecimal precision beyond a double is lost before rounding.
     */
    public BigDecimal calculaBaseImponible(BigDecimal importe, BigDecimal tipoIva) {
        return calculaBaseImponible(importe.doubleValue(), tipoIva.doubleValue());
    }

    /**
     * Converts the exact binary value of the double, which can sit just below or above a decimal
     * midpoint before rounding.
     */
    public BigDecimal redondeaMoneda(double importe) {
        return redondeaMoneda(new BigDecimal(importe));
    }

    /**
     * Rounds half-even to two places: 0.125 becomes 0.12 and 0.135 becomes 0.14.
     */
    public BigDecimal redondeaMoneda(BigDecimal importe) {
        return importe.setScale(MONEDA_NUM_DECIMALES, RoundingMode.HALF_EVEN);
    }

    public String formateaFechaHora(LocalDateTime fecha) {
        return FORMATO_FECHA_HORA.print(fecha);
    }

    public String formateaFechaDiaHora(LocalDateTime fecha) {
        return FORMATO_FECHA_DIA_HORA.print(fecha);
    }

    /**
     * Builds weekday, comma, day, a text looked up under key global.de, full month name, a text
     * under key global.del, and year, joined by spaces. Both texts are looked up through
     * UtilTicketing.getTextoIdioma with language es and country ES.
     */
    public String formateaFechaDiaHoraMes(LocalDateTime fecha) {
        return FORMATO_DIA_SEMANA_LARGO.print(fecha) + ", " +
                FORMATO_DIA.print(fecha) + " " +
                UtilTicketing.getTextoIdioma("global.de", "es", "ES") + " " +
                FORMATO_MES_TEXTO_LARGO.print(fecha) + " " +
                UtilTicketing.getTextoIdioma("global.del", "es", "ES") + " " +
                FORMATO_ANO.print(fecha);
    }

    /**
     * Uses EntornoMX's static formatters: short weekday, space, day, comma and space, short month,
     * slash, year.
     */
    public String formateaFechaDiaMesAnoCorto(LocalDateTime fecha) {
        return  EntornoMX.FORMATO_DIA_SEMANA.print(fecha) + " " +
                EntornoMX.FORMATO_DIA.print(fecha) + ", " +
                EntornoMX.FORMATO_MES_TEXTO.print(fecha) + "/" +
                EntornoMX.FORMATO_ANO.print(fecha);
    }



    public String formateaFechaDia(LocalDateTime fecha) {
        return FORMATO_FECHA_DIA.print(fecha);
    }

    public String formateaFechaHoraDia(LocalDateTime fecha) {
        return FORMATO_FECHA_HORA_DIA.print(fecha);
    }

    public String formateaFecha(LocalDateTime fecha) {
        return FORMATO_FECHA.print(fecha);
    }

    public String formateaHora(LocalDateTime fecha) {
        return FORMATO_HORA.print(fecha);
    }

    public int getHoraInicioDia() {
        return HORA_INICIO_DIA;
    }

    /**
     * Three fixed decimals guarantee at least five characters, so the substring is safe. When the
     * decimals are 000, the separator and the zeros are cut, so 7 returns as 7 while 7.25 keeps
     * its three decimals.
     */
    public String pintarCantidad(BigDecimal cantidad) {
        String sCantidad = FORMATO_CANTIDAD.format(cantidad);
        if (sCantidad.substring(sCantidad.length() - 3).equals("000"))
            sCantidad = sCantidad.substring(0, sCantidad.length() - 4);
        return sCantidad;
    }

    public String pintarCantidad(double cantidad) {
        String sCantidad = FORMATO_CANTIDAD.format(cantidad);
        if (sCantidad.substring(sCantidad.length() - 3).equals("000"))
            sCantidad = sCantidad.substring(0, sCantidad.length() - 4);
        return sCantidad;
    }

    /**
     * Reorders an ISO yyyy-MM-dd prefix into dd/MM/yyyy by position, checking only the two
     * hyphens. Null or malformed input returns an empty string.
     */
    public String convierteCadenaFechaIsoFechaLocal(String fechaIso) {
        if (fechaIso == null)
            return "";
        if (fechaIso.length() >= 10 && fechaIso.charAt(4) == '-' && fechaIso.charAt(7) == '-')
            return fechaIso.substring(8, 10) + '/' + fechaIso.substring(5, 7) + '/' + fechaIso.substring(0, 4);
        else
            return "";
    }

    /**
     * Requires at least 16 characters, hyphens at positions 4 and 7, T or a space at 10, and a
     * colon at 13. It returns HH:mm from characters 11 to 15, or an empty string.
     */
    public String convierteCadenaHoraIsoHoraLocal(String fechaIso) {
        if (fechaIso == null)
            return "";
        if (fechaIso.length() >= 16 && fechaIso.charAt(4) == '-' && fechaIso.charAt(7) == '-' && fechaIso.charAt(13) == ':' &&
                (fechaIso.charAt(10) == 'T' || fechaIso.charAt(10) == ' '))
            return fechaIso.substring(11, 16);
        else
            return "";
    }

    /**
     * Uses the same checks as the time-only variant and returns dd/MM/yyyy HH:mm.
     */
    public String convierteCadenaFechaHoraIsoFechaHoraLocal(String fechaIso) {
        if (fechaIso == null)
            return "";
        if (fechaIso.length() >= 16 && fechaIso.charAt(4) == '-' && fechaIso.charAt(7) == '-' && fechaIso.charAt(13) == ':' &&
                (fechaIso.charAt(10) == 'T' || fechaIso.charAt(10) == ' '))
            return fechaIso.substring(8, 10) + '/' + fechaIso.substring(5, 7) + '/' + fechaIso.substring(0, 4) +
                    ' ' + fechaIso.substring(11, 16);
        else
            return "";
    }

    /**
     * Returns dd/MM from a dd/MM/yyyy string. Only the length is checked.
     */
    public String getMesDiaFechaLocal(String fechaLocal) {
        if (fechaLocal == null || fechaLocal.length() < 10)
            return "";
        return fechaLocal.substring(0, 5);
    }

    /**
     * Returns the yyyy part at characters 6 to 9. Input under ten characters gives an empty
     * string.
     */
    public String getAnioFechaLocal(String fechaLocal) {
        if (fechaLocal == null || fechaLocal.length() < 10)
            return "";
        return fechaLocal.substring(6, 10);
    }

    /**
     * These three helpers use this class's own EEE, MMM and dd formatters, so names print in the
     * JVM default locale.
     */
    public String getDiaSemanaLocal(LocalDateTime fechaLocal) {
        return FORMATO_DIA_SEMANA.print(fechaLocal);
    }

    public String getMesLiteralLocal(LocalDateTime fechaLocal) {
        return FORMATO_MES_TEXTO.print(fechaLocal);
    }

    public String getDiaLocal(LocalDateTime fechaLocal) {
        return FORMATO_DIA.print(fechaLocal);
    }




}
