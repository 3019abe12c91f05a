/*
 * Supplies the Chilean ("cl") settings of Entorno: fixed date and time formatters, two-decimal
 * money and three-decimal quantity number formats built once in static blocks on the es-CL locale,
 * a tax-base calculation rounded to money scale, and string helpers that rearrange ISO date and
 * time text. All state is static and shared by every instance. The money helpers format through a
 * clone of the shared formatter and then drop a zero fractional part. Some date helpers print with
 * formatters taken from EntornoMX and EntornoES instead of this class's own.
 */
package es.caldevel.util.entorno;

import es.caldevel.datos.Billete;
import es.caldevel.util.UtilTicketing;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EntornoCL extends Entorno {

	private final static String ENTORNO = "cl";
	private final static Boolean ES_DESARROLLO = false;
	private final static String MONEDA = "$";
	private final static String MONEDA_HTML = "$";
	/**
	 * getBilletes returns this same array, so a caller writing into it changes it for every later
	 * caller.
	 */
	private final static Billete[] BILLETES = {
		new Billete(1000, "#b2b397")
		,new Billete(2000, "#a991b7")
		,new Billete(5000, "#da96a4")
		,new Billete(10000, "#8fb2d9")
	};
	private final static Locale IDIOMA_ENTORNO = new Locale("es", "CL");
	/**
	 * Joda formatters are immutable and can be shared across threads. None of these sets a locale,
	 * so weekday and month names (EEE, EEEE, MMM, MMMM) come from the JVM default locale at print
	 * time, not from IDIOMA_ENTORNO.
	 */
	public static final DateTimeFormatter FORMATO_FECHA_HORA = DateTimeFormat
			.forPattern("dd/MM/yyyy HH:mm");
	public static final DateTimeFormatter FORMATO_FECHA_DIA_HORA = DateTimeFormat
			.forPattern("EEEE, dd/MM/yyyy HH:mm");
	public static final DateTimeFormatter FORMATO_FECHA_DIA = DateTimeFormat
			.forPattern("EEEE, dd/MM/yyyy");
	public static final DateTimeFormatter FORMATO_FECHA_HORA_DIA = DateTimeFormat
			.forPattern("dd/MM/yyyy HH:mm EEEE");
	public static final DateTimeFormatter FORMATO_FECHA = DateTimeFormat
			.forPattern("dd/MM/yyyy");
	public static final DateTimeFormatter FORMATO_HORA = DateTimeFormat
			.forPattern("HH:mm");
	public static final DateTimeFormatter FORMATO_DIA_SEMANA = DateTimeFormat
			.forPattern("EEE");
	public static final DateTimeFormatter FORMATO_DIA_SEMANA_LARGO = DateTimeFormat
			.forPattern("EEEE");
	public static final DateTimeFormatter FORMATO_MES_TEXTO = DateTimeFormat
			.forPattern("MMM");
	public static final DateTimeFormatter FORMATO_MES_TEXTO_LARGO = DateTimeFormat
			.forPattern("MMMM");
	public static final DateTimeFormatter FORMATO_DIA = DateTimeFormat
			.forPattern("dd");
	public static final DateTimeFormatter FORMATO_ANO = DateTimeFormat
			.forPattern("yyyy");
	/* formatos derivados de los anteriores para el API de formatters */
	private static final DateTimeFormatter FORMATO_HORA_SEGUNDOS = DateTimeFormat
			.forPattern("HH:mm:ss");
	private static final DateTimeFormatter FORMATO_MES_DIA = DateTimeFormat
			.forPattern("dd/MM");
	private static final DateTimeFormatter FORMATO_DIA_SEMANA_FECHA = DateTimeFormat
			.forPattern("EEE dd/MM/yyyy");
	private static final DateTimeFormatter FORMATO_DIA_SEMANA_MES_DIA = DateTimeFormat
			.forPattern("EEE dd/MM");
	/**
	 * Non-final, but read by the static block below when the class initializes, which runs after
	 * this line by textual order. Changing it later alters the scale used by redondeaMoneda but
	 * not FORMATO_MONEDA.
	 */
	private static int MONEDA_NUM_DECIMALES = 2; // para peso chileno
	private final static NumberFormat FORMATO_MONEDA = NumberFormat
			.getInstance(IDIOMA_ENTORNO);
	static {
		FORMATO_MONEDA.setMaximumFractionDigits(MONEDA_NUM_DECIMALES);
		FORMATO_MONEDA.setMinimumFractionDigits(MONEDA_NUM_DECIMALES);
		// Fixed two decimals and at least one integer digit mean 0.5 prints as 0,50 and 1500 as
		// 1.500,00 under es-CL. The trimming in pintarMoneda relies on this shape.
		FORMATO_MONEDA.setMinimumIntegerDigits(1);
	}
	private static int CANTIDAD_NUM_DECIMALES = 3;
	private final static NumberFormat FORMATO_CANTIDAD = NumberFormat
			.getInstance(IDIOMA_ENTORNO);
	static {
		FORMATO_CANTIDAD.setMaximumFractionDigits(CANTIDAD_NUM_DECIMALES);
		FORMATO_CANTIDAD.setMinimumFractionDigits(CANTIDAD_NUM_DECIMALES);
		// Always three fraction digits, so pintarCantidad can test the last three characters.
		FORMATO_CANTIDAD.setMinimumIntegerDigits(1);
	}
	/* inicio del día a la 5h. de la madrugada */
	private static int HORA_INICIO_DIA = 5;

	@Override
	public String getIdEntorno() {
		return ENTORNO;
	}

	@Override
	public DateTimeFormatter getTimeFormatter() {
		return FORMATO_HORA;
	}

	@Override
	public DateTimeFormatter getTimeSecondsFormatter() {
		return FORMATO_HORA_SEGUNDOS;
	}

	@Override
	public DateTimeFormatter getDateFormatter() {
		return FORMATO_FECHA;
	}

	@Override
	public DateTimeFormatter getDateTimeFormatter() {
		return FORMATO_FECHA_HORA;
	}

	@Override
	public DateTimeFormatter getLongDateFormatter() {
		// This getter and the two below all return the date, time and weekday pattern, so a caller
		// asking for a long date also gets the time.
		return FORMATO_FECHA_HORA_DIA;
	}

	@Override
	public DateTimeFormatter getLongDateTimeFormatter() {
		return FORMATO_FECHA_HORA_DIA;
	}

	@Override
	public DateTimeFormatter getLongDateTimeWithDayFormatter() {
		return FORMATO_FECHA_HORA_DIA;
	}

	@Override
	public DateTimeFormatter getDateWithWeekdayFormatter() {
		return FORMATO_DIA_SEMANA_FECHA;
	}

	@Override
	public DateTimeFormatter getWeekdayMonthDayFormatter() {
		return FORMATO_DIA_SEMANA_MES_DIA;
	}

	@Override
	public DateTimeFormatter getMonthDayFormatter() {
		return FORMATO_MES_DIA;
	}

	@Override
	public DateTimeFormatter getLongWeekdayDateTimeFormatter() {
		return FORMATO_FECHA_DIA_HORA;
	}

	@Override
	public DateTimeFormatter getShortMonthFormatter() {
		return FORMATO_MES_TEXTO;
	}

	/**
	 * @return the esDesarrollo
	 */
	public Boolean getEsDesarrollo() {
		return ES_DESARROLLO;
	}

	/**
	 * @return the idiomaDefecto
	 */
	public Locale getIdiomaDefecto() {
		return IDIOMA_ENTORNO;
	}

	/**
	 * @return the moneda
	 */
	public String getMoneda() {
		return MONEDA;
	}

	/**
	 * @return the monedaHtml
	 */
	public String getMonedaHtml() {
		return MONEDA_HTML;
	}

	/**
	 * @return the billetes
	 */
	public Billete[] getBilletes() {
		return BILLETES;
	}

	/**
	 * @return the formatoMoneda
	 */
	public NumberFormat getFormatoMoneda() {
		return FORMATO_MONEDA;
	}

	/**
	 * @return the formatoCantidad
	 */
	public NumberFormat getFormatoCantidad() {
		return FORMATO_CANTIDAD;
	}

	public String pintarMoneda(BigDecimal importe) {
		// NumberFormat is not thread-safe, so formatting a clone keeps concurrent callers off the
		// shared static instance. If the last two characters are 00, the decimal separator and
		// both zeros are cut: 1500 gives 1.500,00, then 1.500, returned as $1.500. 12.5 gives
		// 12,50 and is kept.
		String sMoneda = ((NumberFormat) FORMATO_MONEDA.clone()).format(importe);
		if (sMoneda.substring(sMoneda.length() - 2).equals("00")) {
			sMoneda = sMoneda.substring(0, sMoneda.length() - 3);
		}

		return MONEDA + sMoneda;
	}

	/**
	 * Same trimming as the BigDecimal overload, applied to the double as formatted by the cloned
	 * formatter.
	 */
	public String pintarMoneda(double importe) {
		String sMoneda = ((NumberFormat) FORMATO_MONEDA.clone()).format(importe);
		if (sMoneda.substring(sMoneda.length() - 2).equals("00")) {
			sMoneda = sMoneda.substring(0, sMoneda.length() - 3);
		}

		return MONEDA + sMoneda;
	}

	/**
	 * Builds the same text as pintarMoneda, prefixed with MONEDA. Both symbol constants hold the
	 * same value here.
	 */
	public String pintarMonedaHtml(BigDecimal importe) {
		String sMoneda = ((NumberFormat) FORMATO_MONEDA.clone()).format(importe);
		if (sMoneda.substring(sMoneda.length() - 2).equals("00")) {
			sMoneda = sMoneda.substring(0, sMoneda.length() - 3);
		}

		return MONEDA + sMoneda;
	}

	public String pintarMonedaHtml(double importe) {
		String sMoneda = ((NumberFormat) FORMATO_MONEDA.clone()).format(importe);
		if (sMoneda.substring(sMoneda.length() - 2).equals("00")) {
			sMoneda = sMoneda.substring(0, sMoneda.length() - 3);
		}

		return MONEDA + sMoneda;
	}

	public BigDecimal calculaBaseImponible(double importe, double tipoIva) {
		// Removes the tax included in the amount by computing importe / (1 + tipoIva/100), then
		// rounds to money scale. With 119 and 19, the double division gives about 100.0 and
		// rounding yields 100.00.
		BigDecimal baseImp = redondeaMoneda(importe / (1.0 + tipoIva / 100));

		return baseImp;
	}

	public BigDecimal calculaBaseImponible(BigDecimal importe, BigDecimal tipoIva) {
		// Both values go through double, so digits beyond double precision are lost before
		// dividing. A null argument throws NullPointerException on doubleValue.
		return calculaBaseImponible(importe.doubleValue(), tipoIva.doubleValue());
	}

	public BigDecimal redondeaMoneda(double importe) {
		// new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below
		// that, rounds to 2.67 rather than 2.68.
		return redondeaMoneda(new BigDecimal(importe));
	}

	public BigDecimal redondeaMoneda(BigDecimal importe) {
		// ROUND_HALF_EVEN sends exact ties to the even digit: a BigDecimal of 2.125 becomes 2.12,
		// and 2.135 becomes 2.14.
		return importe.setScale(MONEDA_NUM_DECIMALES, BigDecimal.ROUND_HALF_EVEN);
	}

	public String formateaFechaHora(LocalDateTime fecha) {
		return FORMATO_FECHA_HORA.print(fecha);
	}

	public String formateaFechaDiaHora(LocalDateTime fecha) {
		return FORMATO_FECHA_DIA_HORA.print(fecha);
	}

	public String formateaFechaDiaHoraMes(LocalDateTime fecha) {

		// Concatenates the long weekday, the day, a text looked up under global.de for es/CL, the
		// long month name, a text under global.del, and the four-digit year. Each lookup goes
		// through UtilTicketing on every call.
		return (FORMATO_DIA_SEMANA_LARGO.print(fecha)
				+ ", " + FORMATO_DIA.print(fecha)
				+ " " + UtilTicketing.getTextoIdioma("global.de", "es", "CL")
				+ " " + FORMATO_MES_TEXTO_LARGO.print(fecha)
				+ " " + UtilTicketing.getTextoIdioma("global.del", "es", "CL")
				+ " " + FORMATO_ANO.print(fecha));
	}

	public String formateaFechaDiaMesAnoCorto(LocalDateTime fecha) {

		// Prints with the public formatters of EntornoMX rather than this class's: weekday, day,
		// comma, month abbreviation, slash and year.
		return (EntornoMX.FORMATO_DIA_SEMANA.print(fecha)
				+ " " + EntornoMX.FORMATO_DIA.print(fecha) + ", "
				+ EntornoMX.FORMATO_MES_TEXTO.print(fecha) + "/"
				+ EntornoMX.FORMATO_ANO.print(fecha));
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

	public String pintarCantidad(BigDecimal cantidad) {
		String sCantidad = FORMATO_CANTIDAD.format(cantidad);
		// si la parte decimal es 0 no se imprime
		if (sCantidad.substring(sCantidad.length() - 3).equals("000")) {
			sCantidad = sCantidad.substring(0, sCantidad.length() - 4);
		}

		return sCantidad;
	}

	public String pintarCantidad(double cantidad) {
		// Formats on the shared FORMATO_CANTIDAD directly, without the clone used for money.
		String sCantidad = FORMATO_CANTIDAD.format(cantidad);
		// si la parte decimal es 0 no se imprime
		if (sCantidad.substring(sCantidad.length() - 3).equals("000")) {
			sCantidad = sCantidad.substring(0, sCantidad.length() - 4);
		}

		return sCantidad;
	}

	/**
	 * Convierte una cadena de fecha en formato ISO (AAAA-MM-DD) al sistema de entorno
	 * (DD/MM/AAAA).
	 * 
	 * @param fechaIso
	 *            cadena del parámetro a convertir
	 * 
	 * @return cadena convertida
	 */
	public String convierteCadenaFechaIsoFechaLocal(String fechaIso) {
		final String vacio = "";

		// formato aceptado AAAA-MM-DD

		if (fechaIso == null)
			return vacio;
		// Only length and the two dashes are checked, so digits are not validated, and anything
		// after position 10, such as a time part, is dropped. Null or input failing the check
		// yields an empty string rather than an exception. The result joins the day, month and
		// year slices in that order.
		if ((fechaIso.length() >= 10) && (fechaIso.charAt(4) == '-') && (fechaIso.charAt(7) == '-')) {

			StringBuilder sbFecha = new StringBuilder(fechaIso.substring(8, 10));
			sbFecha.append('/');
			sbFecha.append(fechaIso.substring(5, 7));
			sbFecha.append('/');
			sbFecha.append(fechaIso.substring(0, 4));
			return sbFecha.toString();
		}

		return vacio;
	}

	/**
	 * Extrae la hora (HH:mm) de una cadena de fecha y hora en formato ISO (AAAA-MM-DDTHH:mm).
	 * 
	 * @param fechaIso
	 *            cadena del parámetro a convertir
	 * 
	 * @return cadena convertida
	 */
	public String convierteCadenaHoraIsoHoraLocal(String fechaIso) {

		final String vacio = "";

		if (fechaIso == null)
			return vacio;
		// Requires at least AAAA-MM-DDTHH:mm, with T or a space between date and time. Characters
		// from position 16 on, such as seconds or an offset, are ignored, and HH:mm is returned as
		// written.
		if ((fechaIso.length() >= 16) && (fechaIso.charAt(4) == '-') && (fechaIso.charAt(7) == '-') && (fechaIso.charAt(13) == ':')
				&& ((fechaIso.charAt(10) == 'T') || (fechaIso.charAt(10) == ' '))) {
			return fechaIso.substring(11, 16);
		}
		return vacio;
	}

	/**
	 * Convierte una cadena de fecha y hora en formato ISO (AAAA-MM-DDTHH:mm) al sistema de entorno
	 * (DD/MM/AAAA HH:mm).
	 * 
	 * @param fechaIso
	 *            cadena del parámetro a convertir
	 * 
	 * @return cadena convertida
	 */
	public String convierteCadenaFechaHoraIsoFechaHoraLocal(String fechaIso) {

		final String vacio = "";

		if (fechaIso == null)
			return vacio;
		// Same shape check as convierteCadenaHoraIsoHoraLocal. The output joins the reordered date
		// and the HH:mm slice with a space.
		if ((fechaIso.length() >= 16) && (fechaIso.charAt(4) == '-') && (fechaIso.charAt(7) == '-') && (fechaIso.charAt(13) == ':')
				&& ((fechaIso.charAt(10) == 'T') || (fechaIso.charAt(10) == ' '))) {
			StringBuilder sbFecha = new StringBuilder(fechaIso.substring(8, 10));
			sbFecha.append('/');
			sbFecha.append(fechaIso.substring(5, 7));
			sbFecha.append('/');
			sbFecha.append(fechaIso.substring(0, 4));
			sbFecha.append(' ');
			sbFecha.append(fechaIso.substring(11, 16));
			return sbFecha.toString();
		}
		return vacio;
	}

	/**
	 * Devuelve el día y el mes de una fecha local, en formato DD/MM.
	 * 
	 * @return cadena con el día y el mes
	 */
	public String getMesDiaFechaLocal(String fechaLocal) {
		// Expects a DD/MM/AAAA string such as the one built by convierteCadenaFechaIsoFechaLocal.
		// Only length is checked, and the first five characters are returned. Shorter input or
		// null gives an empty string.
		if ((fechaLocal != null) && (fechaLocal.length() >= 10)) {
			return fechaLocal.substring(0, 5);
		}
		return "";
	}

	/**
	 * Devuelve el año de una fecha local, en formato AAAA.
	 * 
	 * @return cadena con el año
	 */
	public String getAnioFechaLocal(String fechaLocal) {
		if ((fechaLocal != null) && (fechaLocal.length() >= 10)) {
			// Characters 6 to 9 hold the year in DD/MM/AAAA.
			return fechaLocal.substring(6, 10);
		}
		return "";
	}

	public String getDiaSemanaLocal(LocalDateTime fechaLocal) {
		// The weekday, month and day helpers print with the formatters of EntornoES, not with this
		// class's.
		return EntornoES.FORMATO_DIA_SEMANA.print(fechaLocal);
	}

	public String getMesLiteralLocal(LocalDateTime fechaLocal) {
		return EntornoES.FORMATO_MES_TEXTO.print(fechaLocal);
	}

	public String getDiaLocal(LocalDateTime fechaLocal) {
		return EntornoES.FORMATO_DIA.print(fechaLocal);
	}

}
