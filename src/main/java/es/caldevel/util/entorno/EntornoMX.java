/*
 * Supplies the "mx" environment's date and time formats by overriding each formatter getter of
 * Entorno with a fixed Joda pattern held in a static constant, so callers ask the environment for
 * a formatter instead of building patterns themselves. Joda formatters are immutable, so each
 * constant is shared by all callers and threads.
 */
package es.caldevel.util.entorno;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EntornoMX extends Entorno{

	private static final String ENTORNO = "mx";
	/**
	 * No locale is set on these formatters, so the AM/PM marker and the EEE, EEEE and MMM names
	 * come from the JVM default locale; for 14:05, "h:mm a" prints "2:05" plus that locale's PM
	 * marker.
	 */
	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("h:mm a");
	private static final DateTimeFormatter TIME_SECONDS_FORMATTER = DateTimeFormat.forPattern("h:mm:ss a");
	private static final DateTimeFormatter MONTH_DAY_FORMATTER = DateTimeFormat.forPattern("dd/MM");
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("dd/MM/YYYY");
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/YYYY h:mm a");
	/**
	 * This pattern and the next two are identical, so the three long getters print the same text,
	 * with the time before the full weekday name.
	 */
	private static final DateTimeFormatter LONG_DATE_FORMATTER = DateTimeFormat.forPattern("dd/MM/YYYY h:mm a EEEE");
	private static final DateTimeFormatter LONG_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/YYYY h:mm a EEEE");
	private static final DateTimeFormatter LONG_DATE_TIME_WITH_DAY_FORMATTER = DateTimeFormat.forPattern("dd/MM/YYYY h:mm a EEEE");
	private static final DateTimeFormatter WEEKDAY_DATE_FORMATTER = DateTimeFormat.forPattern("EEE dd/MM/YYYY");
	private static final DateTimeFormatter WEEKDAY_MONTH_DAY_FORMATTER = DateTimeFormat.forPattern("EEE dd/MM");
	/**
	 * Uses H, the 24-hour field with no AM/PM marker, so 14:05 prints "14:05", unlike the 12-hour
	 * h and a patterns above.
	 */
	private static final DateTimeFormatter LONG_WEEKDAY_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("EEEE, dd/MM/YYYY H:mm");
	private static final DateTimeFormatter SHORT_MONTH_FORMATTER = DateTimeFormat.forPattern("MMM");
	// formatos del API anterior que leen EntornoCL/CO/DEV
	public static final DateTimeFormatter FORMATO_DIA_SEMANA = DateTimeFormat.forPattern("EEE");
	public static final DateTimeFormatter FORMATO_DIA = DateTimeFormat.forPattern("dd");
	public static final DateTimeFormatter FORMATO_MES_TEXTO = DateTimeFormat.forPattern("MMM");
	/**
	 * yyyy is the plain year field, while the date patterns above use YYYY, Joda's year-of-era;
	 * the two print the same for AD dates.
	 */
	public static final DateTimeFormatter FORMATO_ANO = DateTimeFormat.forPattern("yyyy");
	
	
	@Override
	public String getIdEntorno() {
		return ENTORNO;
	}

	@Override
	public DateTimeFormatter getTimeFormatter() {
		return TIME_FORMATTER;
	}

	@Override
	public DateTimeFormatter getTimeSecondsFormatter() {
		return TIME_SECONDS_FORMATTER;
	}
	
	@Override
	public DateTimeFormatter getDateFormatter() {
		return DATE_FORMATTER;
	}

	@Override
	public DateTimeFormatter getDateTimeFormatter() {
		return DATE_TIME_FORMATTER;
	}
	
	@Override
	public DateTimeFormatter getLongDateFormatter() {
		return LONG_DATE_FORMATTER;
	}

	@Override
	public DateTimeFormatter getLongDateTimeFormatter() {
		return LONG_DATE_TIME_FORMATTER;
	}
	
	@Override
	public DateTimeFormatter getLongDateTimeWithDayFormatter() {
		return LONG_DATE_TIME_WITH_DAY_FORMATTER;
	}
	
	@Override
	public DateTimeFormatter getDateWithWeekdayFormatter() {
		return WEEKDAY_DATE_FORMATTER;
	}
	
	@Override
	public DateTimeFormatter getWeekdayMonthDayFormatter() {
		return WEEKDAY_MONTH_DAY_FORMATTER;
	}
	
	@Override
	public DateTimeFormatter getMonthDayFormatter() {
		return MONTH_DAY_FORMATTER;
	}
	
	@Override
	public DateTimeFormatter getLongWeekdayDateTimeFormatter() {
		return LONG_WEEKDAY_DATE_TIME_FORMATTER;
	}
	
	@Override
	public DateTimeFormatter getShortMonthFormatter() {
		return SHORT_MONTH_FORMATTER;
	}

}
