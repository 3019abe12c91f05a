package es.caldevel.util;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class FormatosFechaISO {

	private FormatosFechaISO() {
		// todas las funciones son estaticas
	}

	public static final DateTimeFormatter ISO_DATETIME_FORMAT = ISODateTimeFormat.dateTime();

	public static final DateTimeFormatter fechaBasica = DateTimeFormat.forPattern("yyyyMMddHHmmss");

	public static final DateTimeFormatter fechaBasicaCorta = DateTimeFormat.forPattern("yyMMddHHmmss");

	private static final String HORA_CERO = "00:00";

	private static final String HORA_COMPLETA = "00:00:00";

	/**
	 * Obtiene la hora de una fecha ISO con formato "yyyy-MM-ddTHH:MM:SS.sTZZ"
	 *
	 * @param fechaIso
	 *            String con la fecha ISO completa, incluyendo milisegundos y TZ.
	 * @return Hora en formato "HH:MM". Si la fecha suministrada no tiene como
	 *         minimo 16 caracteres, se devolvera "00:00".
	 */
	public static String getHora(final String fechaIso) {
		if (fechaIso == null || fechaIso.length() < 16) {
			return HORA_CERO;
		} else {
			return fechaIso.substring(11, 16);
		}
	}

	/**
	 * Obtiene la hora HH:mm:ss de una fecha ISO con formato
	 * "yyyy-MM-ddTHH:MM:SS.sTZZ"
	 *
	 * @param fechaIso
	 *            String con la fecha ISO completa, incluyendo milisegundos y TZ.
	 * @return Hora en formato "HH:mm:ss". Si la fecha suministrada no tiene como
	 *         minimo 19 caracteres, se devolvera "00:00:00".
	 */
	public static String getHoraCompleta(final String fechaIso) {
		if (fechaIso == null || fechaIso.length() < 19) {
			return HORA_COMPLETA;
		} else {
			return fechaIso.substring(11, 19);
		}
	}

	/**
	 * Obtiene la fecha de una fecha ISO con formato "yyyy-MM-ddTHH:MM:SS.sTZZ", en
	 * formato "yyMMdd".
	 *
	 * @param fechaIso
	 *            String con la fecha ISO completa, incluyendo hora y TZ.
	 * @return Fecha en formato "yyMMdd". Si la fecha suministrada no tiene como
	 *         minimo 10 caracteres, se devolvera null.
	 */
	public static String getFechaCorta(final String fechaIso) {
		if (fechaIso == null || fechaIso.length() < 10) {
			return null;
		} else {
			return new StringBuilder(fechaIso.substring(2, 4)).append(fechaIso.substring(5, 7))
					.append(fechaIso.substring(8, 10)).toString();
		}
	}

	/**
	 * Obtiene la fecha de una fecha ISO con formato "yyyy-MM-ddTHH:MM:SS.sTZZ", en
	 * <i>formato dd/MM/yyyy</i>.
	 *
	 * @param fechaIso
	 *            String con la fecha ISO completa, incluyendo hora y TZ.
	 * @return Fecha en formato "dd/MM/yyyy". Si la fecha suministrada no tiene como
	 *         minimo 10 caracteres, se devolvera null.
	 */
	public static String getFechaVisual(final String fechaIso) {
		if (fechaIso == null || fechaIso.length() < 10) {
			return null;
		} else {
			return new StringBuilder(fechaIso.substring(8, 10)).append('/').append(fechaIso.substring(5, 7)).append('/')
					.append(fechaIso.substring(0, 4)).toString();
		}
	}

	/**
	 * Obtiene la fecha de una fecha ISO con formato "yyyy-MM-ddTHH:MM:SS.sTZZ", en
	 * formato "yyMMddHHmm".
	 *
	 * @param fechaIso
	 *            String con la fecha ISO completa, incluyendo hora y TZ.
	 * @return Fecha en formato "yyMMddHHmm". Si la fecha suministrada no tiene como
	 *         minimo 16 caracteres, se devolvera null.
	 */
	public static String getFechaHoraCorta(final String fechaIso) {
		if (fechaIso == null || fechaIso.length() < 16) {
			return null;
		} else {
			return new StringBuilder(fechaIso.substring(2, 4)).append(fechaIso.substring(5, 7))
					.append(fechaIso.substring(8, 10)).append(fechaIso.substring(11, 13))
					.append(fechaIso.substring(14, 16)).toString();
		}
	}
}
