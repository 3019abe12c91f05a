package es.caldevel.util.entorno;

import es.caldevel.util.ConfiguracionTicketing;

import org.joda.time.format.DateTimeFormatter;

public abstract class Entorno {

	public abstract String getIdEntorno();

	public abstract DateTimeFormatter getTimeFormatter();

	public abstract DateTimeFormatter getTimeSecondsFormatter();

	public abstract DateTimeFormatter getDateFormatter();

	public abstract DateTimeFormatter getDateTimeFormatter();

	public abstract DateTimeFormatter getLongDateFormatter();

	public abstract DateTimeFormatter getLongDateTimeFormatter();

	public abstract DateTimeFormatter getLongDateTimeWithDayFormatter();

	public abstract DateTimeFormatter getDateWithWeekdayFormatter();

	public abstract DateTimeFormatter getWeekdayMonthDayFormatter();

	public abstract DateTimeFormatter getMonthDayFormatter();

	public abstract DateTimeFormatter getLongWeekdayDateTimeFormatter();

	public abstract DateTimeFormatter getShortMonthFormatter();

	/* moneda de los pagos PayPal: la moneda por defecto configurada (default_currency_code) */
	public String getPaypalCurrency() {
		return ConfiguracionTicketing.getInstance().getDefaultCurrencyCode();
	}

	/*
	 * Factory method que crea y devuelve la instancia de Entorno apropiada
	 * 
	 * @param idEntorno un string 'xx' que identifica el entorno (es, mx, pe, cl, co, dev)
	 */
	public static Entorno getEntornoFromId(String idEntorno) {

		if ((idEntorno == null) || (idEntorno.equals("es"))) {
			return new EntornoES();
		} else if (idEntorno.equals("mx")) {
			return new EntornoMX();
		} else if (idEntorno.equals("pe")) {
			return new EntornoPE();
		} else if (idEntorno.equals("cl")) {
			return new EntornoCL();
		} else if (idEntorno.equals("co")) {
			return new EntornoCO();
		} else if (idEntorno.equals("dev")) {
			return new EntornoDEV();
		} else {
			return new EntornoES();
		}

	}

}
