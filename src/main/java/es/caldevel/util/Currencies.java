package es.caldevel.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public final class Currencies {

	/** Decimales con los que se guardan los importes en base de datos */
	private static final int DB_SCALE = 6;

	/** Importes enviados a las pasarelas: punto decimal, sin separador de miles, 2 decimales */
	private static final String BANK_CALLS_PATTERN = "0.00";

	private Currencies() {
	}

	/**
	 * Formato de importes para las llamadas a los bancos (p. ej. 1234.50).
	 * DecimalFormat no es thread-safe: se devuelve una instancia nueva en cada llamada.
	 */
	public static NumberFormat formatBankCallsCurrency() {
		final DecimalFormat format = new DecimalFormat(BANK_CALLS_PATTERN, DecimalFormatSymbols.getInstance(Locale.US));
		format.setGroupingUsed(false);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format;
	}

	/**
	 * Redondea un importe a los decimales con los que se guarda en base de datos.
	 */
	public static BigDecimal roundToDbFormat(BigDecimal importe) {
		return importe == null ? null : importe.setScale(DB_SCALE, RoundingMode.HALF_UP);
	}
}
