package es.caldevel.util;

import es.caldevel.util.entorno.Entorno;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.StringCharacterIterator;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class Formatos {

	private Formatos() {
		// todas las funciones son estaticas
	}

	private static final double D_CIEN = 100.0;
	private static final BigDecimal B_HUNDRED = BigDecimal.valueOf(D_CIEN);
	private static final String LOG_CLASS_NAME = "Formatos";
	/**
	 * Joda formatters are immutable, so one shared instance serves every call. withLocale returns
	 * a new formatter.
	 */
	private static final DateTimeFormatter WEEKDAY_FORMATTER = DateTimeFormat.forPattern("EEEE");

	public static double getdCien() {
		return D_CIEN;
	}

	/**
	 * NumberFormat is not synchronized, so these shared static instances need external locking if
	 * used from several threads.
	 */
	public static final NumberFormat FORMAT_2_DECIMALS = NumberFormat.getInstance(Locale.US);

	static {
		// Locale.US fixes '.' as the decimal mark whatever the default locale is.
		FORMAT_2_DECIMALS.setMinimumFractionDigits(2);
		FORMAT_2_DECIMALS.setMaximumFractionDigits(2);
	}

	/** The Constant FORMATO_ENTERO_2. */
	public static final NumberFormat FORMATO_ENTERO_2 = NumberFormat.getInstance();

	static {
		FORMATO_ENTERO_2.setParseIntegerOnly(true);
		// Minimum and maximum of 2 give 5 as "05" and 123 as "23", since the high digits are
		// dropped.
		FORMATO_ENTERO_2.setMinimumIntegerDigits(2);
		FORMATO_ENTERO_2.setMaximumIntegerDigits(2);
		FORMATO_ENTERO_2.setMaximumFractionDigits(0);
		FORMATO_ENTERO_2.setGroupingUsed(false);
	}

	/** The Constant FORMATO_ENTERO. */
	public static final NumberFormat FORMATO_ENTERO = NumberFormat.getInstance();

	/**
	 * Get de FORMATO_ENTERO.
	 *
	 * @return the formato entero
	 */
	public static NumberFormat getFormatoEntero() {
		return FORMATO_ENTERO;
	}

	static {
		FORMATO_ENTERO.setParseIntegerOnly(true);
		FORMATO_ENTERO.setMinimumIntegerDigits(1);
		FORMATO_ENTERO.setMaximumFractionDigits(0);
		FORMATO_ENTERO.setGroupingUsed(false);
	}

	public static final DecimalFormat PERCENT_FORMATTER = (DecimalFormat) NumberFormat.getPercentInstance();

	static {
		PERCENT_FORMATTER.setMinimumFractionDigits(0);
		PERCENT_FORMATTER.setMaximumFractionDigits(2);
		PERCENT_FORMATTER.setGroupingUsed(false);
		// el valor ya viene expresado en porcentaje, no se multiplica por 100
		PERCENT_FORMATTER.setMultiplier(1);
	}

	/**
	 * Intenta convertir un String a un entero.
	 *
	 * @param numero
	 *            String a convertir a entero
	 * @return Devuelve el numero convertido si es posible o null si no se puede.
	 */
	public static Integer tryParseInteger(final String numero) {
		try {
			// A null, blank, space-padded or out-of-int-range string throws NumberFormatException,
			// which is logged, and null is returned.
			Integer ret = Integer.valueOf(numero);
			return ret;
		} catch (NumberFormatException ex) {
			String loggerName = "tryParseInteger";
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, loggerName, "Error parse integer",
					LogTicketing.ActivityLog.TICKET_PRINTING, null, null, null, ex, null);
			return null;
		}
	}

	/**
	 * Intenta convertir un String a un double.
	 *
	 * @param numero
	 *            String a convertir a double
	 * @return Devuelve el numero convertido si es posible o null si no se puede.
	 */
	public static Double tryParseDouble(final String numero) {
		try {
			// A null string makes Double.valueOf throw NullPointerException, which is not caught
			// here. "NaN", "1e3" and a trailing 'd' all parse.
			Double ret = Double.valueOf(numero);
			return ret;
		} catch (NumberFormatException ex) {
			String loggerName = "tryParseDouble";
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, loggerName, "Error parse double",
					LogTicketing.ActivityLog.TICKET_PRINTING, null, null, null, ex, null);
			return null;
		}
	}

	/**
	 * Devuelve el descuento aplicado entre 2 precios. Ambos precios pueden ser
	 * BigDecimal.
	 *
	 * @param precio
	 *            Precio con descuento
	 * @param precioOriginal
	 *            Precio sin descuento
	 * @return porcentaje de descuento aplicado
	 */
	public static String getDescuento(final BigDecimal precio, final BigDecimal precioOriginal) {
		if (precioOriginal == null)
			return "0";
		// precio must be non-null whenever precioOriginal is. Rounding absorbs floating error: 80
		// against 100 gives 19.999999999999996, which prints as "20".
		return Integer.toString((int) Math.round(calculaDescuento(precio.doubleValue(), precioOriginal.doubleValue())));
	}

	/**
	 * Devuelve el descuento aplicado entre 2 precios. Ambos precios pueden ser
	 * Double.
	 *
	 * @param precio
	 *            Precio con descuento
	 * @param precioOriginal
	 *            Precio sin descuento
	 * @return porcentaje de descuento aplicado
	 */
	public static String getDescuento(final Double precio, final Double precioOriginal) {
		if (precioOriginal == null)
			return "0";
		return Integer.toString((int) Math.round(calculaDescuento(precio.doubleValue(), precioOriginal.doubleValue())));
	}

	public static double calculaDescuento(double precio, double precioOriginal) {
		// A precioOriginal of 0 makes the division infinite or NaN.
		return (1 - (precio / precioOriginal)) * D_CIEN;
	}

	/**
	 * Calcula la base imponible a partir del precio total (con IVA incluido) y el
	 * porcentaje de IVA.
	 *
	 * @param importe
	 *            Precio total con IVA incluido
	 * @param tipoIva
	 *            El IVA del importe suministrado
	 * @return la base imponible del importe suministrado
	 */
	public static BigDecimal calculaBaseImponible(final double importe, final double tipoIva) {
		// 121 at 21 % gives roughly 100. The raw double quotient goes to
		// Currencies.roundToDbFormat.
		return Currencies.roundToDbFormat(BigDecimal.valueOf(importe / (1 + tipoIva / D_CIEN)));
	}

	/**
	 * Calcula la base imponible a partir del precio total (con IVA incluido) y el
	 * porcentaje de IVA.
	 *
	 * @param importe
	 *            Precio total con IVA incluido
	 * @param tipoIva
	 *            El IVA del importe suministrado
	 * @return la base imponible del importe suministrado
	 */
	public static BigDecimal calculaBaseImponible(final BigDecimal importe, final BigDecimal tipoIva) {
		return calculaBaseImponible(importe.doubleValue(), tipoIva.doubleValue());
	}

	public static double applyFee(double importe, double pctComision, double impComision) {
		return applyFee(importe, pctComision, impComision, null, null);
	}

	public static double applyFee(double importe, double pctComision, double impComision, BigDecimal minComision,
			BigDecimal maxComision) {
		// BigDecimal.valueOf(double) goes through the double's shortest string, so 0.1 enters as
		// 0.1 rather than its binary expansion.
		return importe + feeEvaluation(BigDecimal.valueOf(importe), BigDecimal.valueOf(pctComision),
				BigDecimal.valueOf(impComision), minComision, maxComision).doubleValue();
	}

	public static double feeEvaluation(double importe, double pctComision, double impComision) {
		return feeEvaluation(BigDecimal.valueOf(importe), BigDecimal.valueOf(pctComision),
				BigDecimal.valueOf(impComision), null, null).doubleValue();
	}

	public static BigDecimal feeEvaluation(BigDecimal amount, BigDecimal feePct, BigDecimal feeFixedAmount,
			BigDecimal feeMinimumAmount, BigDecimal feeMaxAmount) {
		// The divide needs no MathContext because dividing by 100 always gives a terminating
		// decimal. For example, 200 at 1.5 % plus 0.30 gives 3.000 + 0.30, scaled to 3.300000.
		final BigDecimal fee = amount.multiply(feePct).divide(B_HUNDRED).add(feeFixedAmount).setScale(6,
				RoundingMode.HALF_UP);
		// The minimum is checked first, so if a minimum above the maximum is passed, the minimum
		// wins. A returned limit keeps its own scale, not 6.
		if (feeMinimumAmount != null && fee.compareTo(feeMinimumAmount) < 0) {
			return feeMinimumAmount;
		} else if (feeMaxAmount != null && fee.compareTo(feeMaxAmount) > 0) {
			return feeMaxAmount;
		}
		return fee;
	}

	/**
	 * Calcula la comision
	 *
	 * @param importe
	 * @param pctComision
	 * @param impComision
	 * @param minComision
	 * @param maxComision
	 * @return
	 */
	@Deprecated
	public static double calculaComision(final double importe, final double pctComision, final double impComision,
			final BigDecimal minComision, final BigDecimal maxComision) {

		final BigDecimal comision = BigDecimal.valueOf(importe * pctComision / D_CIEN + impComision).setScale(6,
				BigDecimal.ROUND_HALF_EVEN);

		if (minComision != null && comision.compareTo(minComision) < 0) {
			return minComision.doubleValue();
		} else if (maxComision != null && comision.compareTo(maxComision) > 0) {
			return maxComision.doubleValue();
		}
		return comision.doubleValue();
	}

	@Deprecated
	public static double aplicaComision(final double importe, final double pctComision, final double impComision) {
		return aplicaComision(importe, pctComision, impComision, null, null);
	}

	@Deprecated
	public static double aplicaComision(final double importe, final double pctComision, final double impComision,
			final BigDecimal minComision, final BigDecimal maxComision) {
		return importe + calculaComision(importe, pctComision, impComision, minComision, maxComision);
	}

	@Deprecated
	public static double calculaComision(final double importe, final double pctComision, final double impComision) {
		return calculaComision(importe, pctComision, impComision, null, null);
	}

	/**
	 * Obtiene la base imponible de un importe
	 *
	 * @param importe
	 * @param iva
	 * @return
	 */
	public static double desgloseBaseIva(final double importe, final double iva) {
		// Same quotient as calculaBaseImponible but unrounded. 121 at 21 gives about 100, so
		// desgloseIva gives about 21.
		return importe / (1 + iva / D_CIEN);
	}

	/**
	 * Obtiene el IVA de un importe
	 *
	 * @param importe
	 * @param iva
	 * @return
	 */
	public static double desgloseIva(final double importe, final double iva) {
		return importe - desgloseBaseIva(importe, iva);
	}

	/**
	 * Codifica un byte en UnicodeBase36.
	 *
	 * @param b
	 *            Byte a codificar.
	 * @return UnicodeBase36 que representa el byte.
	 */
	public static char byte2char(final byte b) {
		char c;
		// Values 0..35 map to '0'..'9' and 'A'..'Z'. Value 18 ('I') and value 33 both come out as
		// 'X', and value 24 ('O') and value 34 both come out as 'Y'.
		if (b < 10) {
			// 0..9
			c = (char) ('0' + b);
		} else {
			c = (char) ('A' + b - 10);
		}
		switch (c) {
		case 'I':
			// 'I' se usa como 'X'
			c = 'X';
			break;
		case 'O':
			// 'O' se usa como 'Y'
			c = 'Y';
			break;
		default:
			break;
		}
		return c;
	}

	/**
	 * Decodifica un caracter de UnicodeBase36 en un byte.
	 *
	 * @param car
	 *            UnicodeBase36 a decodificar como byte.
	 * @return Byte equivalente al caracter.
	 */
	public static byte char2byte(final char car) {
		char c = car;
		// This is a single switch, so 'X' becomes 'I' and then decodes as 18, never reaching the
		// 'I' case. A typed 'I' or 'O' reads as digit 1 or 0.
		switch (c) {
		case 'X':
			// 'X' se interpreta como 'I'
			c = 'I';
			break;
		case 'Y':
			// 'Y' se interpreta como 'O'
			c = 'O';
			break;
		case 'I':
			// 'I' se interpreta como '1'
			c = '1';
			break;
		case 'O':
			// 'O' se interpreta como '0'
			c = '0';
			break;
		default:
			break;
		}
		byte b;
		// Lowercase letters are not folded. They take the letter branch and yield values above 35.
		if (c >= '0' && c <= '9') {
			// [0..9]
			b = (byte) (c - '0');
		} else {
			// [A..Z]
			b = (byte) (c - 'A' + 10);
		}
		return b;
	}

	/**
	 * Copia un fichero a otro.
	 *
	 * @param fichOrigen
	 *            Path con el nombre del fichero de origen.
	 * @param fichDestino
	 *            Path con el nombre del fichero de destino.
	 * @throws IOException
	 *             Producido si hay problemas al escribir en el destino.
	 */
	public static void copyFile(final String fichOrigen, final String fichDestino) throws IOException {
		File inputFile = new File(fichOrigen);
		File outputFile = new File(fichDestino);

		// The source opens first, so a missing source fails before the destination is created or
		// truncated. The copy goes one byte per call with no buffering.
		try (FileInputStream in = new FileInputStream(inputFile); FileOutputStream out = new FileOutputStream(outputFile);) {
			int c;

			while ((c = in.read()) != -1) {
				out.write(c);
			}
		}
	}

	/**
	 * Rellena a la derecha con valores 'c' hasta el tamano 'tam'.
	 *
	 * @param texto
	 *            El string a completar
	 * @param tam
	 *            El tamano que debe de tener el texto tras ser completado
	 * @param c
	 *            El caracter a introducir como relleno hasta tener un tamano
	 *            'tam'. Ej: rpad(new StringBuilder("-"), 8, 'a') -> "-aaaaaaa"
	 * @return el mismo texto rellenado, o uno nuevo recortado a 'tam' si era mas
	 *         largo
	 */
	public static StringBuilder rpad(final StringBuilder texto, int tam, char c) {

		StringBuilder resultado = texto;
		// A null text or a tam of 0 or less returns the input unchanged. A tam of 0 does not empty
		// it.
		if (tam > 0) {
			if (resultado != null) {
				// Si la longitud es menor que la solicitada rellenamos
				if (resultado.length() <= tam) {
					// Nos quedamos con la diferencia de los tamanos
					int n_relleno = tam - resultado.length();
					for (int i = 0; i < n_relleno; i++) {
						resultado.append(c);
					}
				} else {
					// Si el string de entrada es mayor que lo solicitado
					// cortamos el string
					resultado = new StringBuilder(resultado.substring(0, tam));
				}
			}
		}

		return resultado;
	}

	/**
	 * Rellena a la izquierda con valores 'c' hasta el tamano 'tam'.
	 *
	 * @param texto
	 *            El string a completar
	 * @param tam
	 *            El tamano que debe de tener el texto tras ser completado
	 * @param c
	 *            El caracter a introducir como relleno hasta tener un tamano
	 *            'tam'. Ej: lpad(new StringBuilder("-"), 8, 'a') -> "aaaaaaa-"
	 * @return el mismo texto rellenado, o uno nuevo recortado a 'tam' si era mas
	 *         largo
	 */
	public static StringBuilder lpad(final StringBuilder texto, int tam, char c) {

		StringBuilder resultado = texto;
		if (tam > 0) {
			if (resultado != null) {
				// Si la longitud es menor que la solicitada rellenamos
				if (resultado.length() <= tam) {
					// Nos quedamos con la diferencia de los tamanos
					int n_relleno = tam - resultado.length();
					for (int i = 0; i < n_relleno; i++) {
						resultado.insert(0, c);
					}
				} else {
					// Si el string de entrada es mayor que lo solicitado
					// cortamos el string
					resultado = new StringBuilder(resultado.substring(0, tam));
				}
			}
		}

		return resultado;
	}

	/**
	 * codifica los '<', '>', '"', '\'' o '&' como entidad XML.
	 *
	 * @param aText
	 *            Texto que codificar
	 * @return Devuelve el texto codificado
	 */
	public static String forXML(final String aText) {
		// Null and empty input both give "". Characters are handled one char at a time, so
		// surrogate pairs pass through unchanged.
		if (aText != null && aText.length() > 0) {
			final StringBuilder result = new StringBuilder();
			final StringCharacterIterator iterator = new StringCharacterIterator(aText);
			char character = iterator.current();
			while (character != CharacterIterator.DONE) {
				if (character == '<') {
					result.append("&lt;");
				} else if (character == '>') {
					result.append("&gt;");
				} else if (character == '\"') {
					result.append("&quot;");
				} else if (character == '\'') {
					result.append("&#039;");
				} else if (character == '&') {
					result.append("&amp;");
				} else {
					// the char is not a special one
					// add it to the result as is
					result.append(character);
				}
				character = iterator.next();
			}
			return result.toString();
		}
		return "";
	}

	/**
	 * Alinea el texto dado en la izquierda,derecha o centro de una linea.
	 *
	 * @param texto
	 *            Texto a alinear
	 * @param alineacion
	 *            {'d', 'c', 'i'}
	 * @param longLinea
	 *            longitud de linea
	 * @return
	 */
	public static String alinearTexto(String texto, String alineacion, int longLinea) {
		int rellenar = 0;

		if ("d".equals(alineacion)) {
			rellenar = longLinea - texto.length();
		} else if ("c".equals(alineacion)) {
			// Integer division leaves any odd space off, and nothing pads the right side. A line
			// of 10 with 3 characters gets 3 leading spaces.
			rellenar = (longLinea - texto.length()) / 2; // centro en entero
		}

		// Any alignment other than "d" or "c", null included, returns texto as is. Text longer
		// than the line is never cut. texto must be non-null for "d" and "c".
		if (rellenar > 0) {
			final StringBuilder resultado = new StringBuilder(texto.length());
			for (int i = 0; i < rellenar; i++) {
				resultado.append(' ');
			}
			resultado.append(texto);
			return resultado.toString();
		}

		// else 'i'
		return texto;
	}

	/**
	 * Convierte un byte[] en su representacion como "Hex string"
	 *
	 * @param valor
	 *            byte[] array a convertir
	 * @return array convertido en cadena hex
	 */
	public static String byteToHex(final byte[] valor) {
		final StringBuilder resultado = new StringBuilder();
		char c;

		for (byte element : valor) {
			// The mask drops the sign extension of >>, so byte -1 gives "ff". A nibble of 10 lands
			// on ':', which is past '9' and is shifted to 'a'.
			c = (char) (((element >> 4) & 0xf) + '0');
			if (c > '9') {
				c = (char) (c + 'a' - '9' - 1);
			}
			resultado.append(c);
			c = (char) ((element & 0xf) + '0');
			if (c > '9') {
				c = (char) (c + 'a' - '9' - 1);
			}
			resultado.append(c);
		}

		return resultado.toString();
	}

	/**
	 * Convierte en cadena vacia las que sean null.
	 *
	 * @param cadena
	 * @return
	 */
	public static String emptyStringNull(final String cadena) {
		if (cadena == null) {
			return "";
		}
		return cadena;

	}

	/**
	 * Devuelve el HTML de un elemento monetario, en el que viene bien marcar tanto
	 * el valor numerico como el string formateado.
	 *
	 * @param amount
	 * @param formattedAmount
	 * @return
	 */
	public static String getHtmlCurrency(final BigDecimal amount, final String formattedAmount) {
		// Neither value is escaped. A BigDecimal can print with an exponent, such as 1E+3, when
		// its scale is negative.
		return new StringBuilder("<span class=\"p4money\" data-amount=\"").append(amount).append("\" >")
				.append(formattedAmount).append("</span>").toString();
	}

	/**
	 * Devuelve el HTML de un elemento monetario, en el que viene bien marcar tanto
	 * el valor numerico como el string formateado.
	 *
	 * @param amount
	 * @param formattedAmount
	 * @return
	 */
	public static String getHtmlCurrency(final double amount, final String formattedAmount) {
		// Double.toString switches to exponent form from 10^7, so 1.0E7 ends up in data-amount.
		return new StringBuilder("<span class=\"p4money\" data-amount=\"").append(amount).append("\" >")
				.append(formattedAmount).append("</span>").toString();
	}

	/**
	 * Convierte la cantidad en un String coherente con el formato del Locale por
	 * defecto.
	 *
	 * @param cantidad
	 * @return
	 */
	public static String pintarCantidad(final BigDecimal cantidad) {

		return pintarCantidadFromLocale(cantidad, null);
	}

	/**
	 * Convierte la cantidad en un String coherente con el formato Locale y Opcional
	 * dynamic fraction.
	 *
	 * @param cantidad
	 * @return
	 */
	public static String pintarCantidadFromLocale(final BigDecimal cantidad, final Locale language) {

		NumberFormat formato;
		// A null language falls back to the default locale.
		formato = NumberFormat.getInstance(language == null ? Locale.getDefault() : language);
		// Hacemos que formatee las cantidades con 3 decimales.
		formato.setMaximumFractionDigits(3);
		formato.setMinimumFractionDigits(3);
		formato.setMinimumIntegerDigits(1);
		return pintarCantidad(cantidad, formato);

	}

	/**
	 * Convierte la cantidad en un String coherente con el formato especificado.
	 *
	 * @param cantidad
	 * @return
	 */
	public static String pintarCantidad(final BigDecimal cantidad, final NumberFormat formatoCantidad) {
		String sCantidad = formatoCantidad.format(cantidad);

		final int fractionDigits = formatoCantidad.getMaximumFractionDigits();
		// Expects formatoCantidad to print exactly getMaximumFractionDigits digits after a
		// one-character separator. With 3 digits, 12 prints as "12.000" and is cut to "12", while
		// 12.5 stays "12.500".
		if (sCantidad.substring(sCantidad.length() - fractionDigits)
				.equals(StringUtils.leftPad("", fractionDigits, "0"))) {
			// The +1 removes the decimal separator along with the zeros.
			sCantidad = sCantidad.substring(0, sCantidad.length() - (fractionDigits + 1));
		}

		return sCantidad;
	}

	public static String formatIsoDateTime(LocalDateTime date) {
		return ISODateTimeFormat.dateTime().print(date);
	}

	public static String formatIsoDateTime(String dateIso) {
		return formatIsoDateTime(LocalDateTime.parse(dateIso));
	}

	public static String formatIsoDate(LocalDateTime date) {
		return ISODateTimeFormat.date().print(date);
	}

	public static String formatIsoDate(String dateIso) {
		return formatIsoDate(LocalDateTime.parse(dateIso));
	}

	public static String formatTime(LocalDateTime dateIso, Entorno environment) {
		return environment.getTimeFormatter().print(dateIso);
	}

	public static String formatTime(String dateIso, Entorno environment) {
		return formatTime(LocalDateTime.parse(dateIso), environment);
	}

	public static String formatTimeSeconds(LocalDateTime dateIso, Entorno environment) {
		return environment.getTimeSecondsFormatter().print(dateIso);
	}

	public static String formatTimeSeconds(String dateIso, Entorno environment) {
		return formatTimeSeconds(LocalDateTime.parse(dateIso), environment);
	}

	public static String formatDate(LocalDateTime dateIso, Entorno environment) {
		return environment.getDateFormatter().print(dateIso);
	}

	public static String formatDate(String dateIso, Entorno environment) {
		return formatDate(LocalDateTime.parse(dateIso), environment);
	}

	public static String formatDateTime(LocalDateTime dateIso, Entorno environment) {
		return environment.getDateTimeFormatter().print(dateIso);
	}

	public static String formatDateTime(String dateIso, Entorno environment) {
		return formatDateTime(LocalDateTime.parse(dateIso), environment);
	}

	public static String formatLongDate(LocalDateTime dateIso, Locale language, Entorno environment) {
		return environment.getLongDateFormatter().withLocale(language).print(dateIso);
	}

	public static String formatLongDate(String dateIso, Locale language, Entorno environment) {
		return formatLongDate(LocalDateTime.parse(dateIso), language, environment);
	}

	public static String formatLongDateTime(LocalDateTime dateIso, Locale language, Entorno environment) {
		return environment.getLongDateTimeFormatter().withLocale(language).print(dateIso);
	}

	public static String formatLongDateTime(String dateIso, Locale language, Entorno environment) {
		return formatLongDateTime(LocalDateTime.parse(dateIso), language, environment);
	}

	public static String formatLongDateTimeWithDay(LocalDateTime dateIso, Locale language, Entorno environment) {
		return environment.getLongDateTimeWithDayFormatter().withLocale(language).print(dateIso);
	}

	public static String formatLongDateTimeWithDay(String dateIso, Locale language, Entorno environment) {
		return formatLongDateTimeWithDay(LocalDateTime.parse(dateIso), language, environment);
	}

	public static String formatDateWithWeekday(LocalDateTime dateIso, Locale language, Entorno environment) {
		return environment.getDateWithWeekdayFormatter().withLocale(language).print(dateIso);
	}

	public static String formatDateWithWeekday(String dateIso, Locale language, Entorno environment) {
		return formatDateWithWeekday(LocalDateTime.parse(dateIso), language, environment);
	}

	public static String formatWeekdayMonthDay(LocalDateTime dateIso, Locale language, Entorno environment) {
		return environment.getWeekdayMonthDayFormatter().withLocale(language).print(dateIso);
	}

	public static String formatWeekdayMonthDay(String dateIso, Locale language, Entorno environment) {
		return formatWeekdayMonthDay(LocalDateTime.parse(dateIso), language, environment);
	}

	public static String formatMonthDay(LocalDateTime dateIso, Entorno environment) {
		return environment.getMonthDayFormatter().print(dateIso);
	}

	public static String formatMonthDay(String dateIso, Entorno environment) {
		return formatMonthDay(LocalDateTime.parse(dateIso), environment);
	}

	/**
	 * Get Literal of Month from a ISO DateTime.
	 *
	 * @param dateIso
	 * @param environment
	 * @param language
	 * @return
	 */
	public static String getLiteralOfMonth(LocalDateTime dateIso, Locale language, Entorno environment) {
		return environment.getShortMonthFormatter().withLocale(language).print(dateIso);
	}

	/**
	 * Get Literal of Month from a ISO DateTime.
	 *
	 * @param dateIso
	 * @param environment
	 * @param language
	 * @return
	 */
	public static String getLiteralOfMonth(String dateIso, Locale language, Entorno environment) {
		return getLiteralOfMonth(LocalDateTime.parse(dateIso), language, environment);
	}

	public static String getWeekdayLiteral(LocalDateTime dateIso, Locale language) {
		// "EEEE" prints the full weekday name in the given locale, for example "Monday" for
		// Locale.US.
		return WEEKDAY_FORMATTER.withLocale(language).print(dateIso);
	}

	public static String getWeekdayLiteral(String dateIso, Locale language) {
		return getWeekdayLiteral(LocalDateTime.parse(dateIso), language);
	}

	public static String formatLongWeekdayDateTime(LocalDateTime dateIso, Locale language, Entorno environment) {
		return environment.getLongWeekdayDateTimeFormatter().withLocale(language).print(dateIso);
	}

	public static String formatLongWeekdayDateTime(String dateIso, Locale language, Entorno environment) {
		return formatLongWeekdayDateTime(LocalDateTime.parse(dateIso), language, environment);
	}

	/**
	 * Construye un enlace trackeado concatenando todas las partes necesarias.
	 *
	 * @param link
	 * @param urlBase
	 * @param messageToken
	 * @return
	 */
	public static String buildTrackedLink(String link, String urlBase, String messageToken) {
		// URL-safe Base64 without padding uses '-' and '_' and no '=', so the encoded link fits in
		// one path segment.
		final String b64encodedURL = Base64.encodeBase64URLSafeString(link.getBytes(StandardCharsets.UTF_8));
		// "email_cl/" is appended directly, so urlBase must end with a '/'.
		return new StringBuilder(urlBase).append("email_cl/").append(messageToken).append("/").append(b64encodedURL)
				.toString();
	}
}
