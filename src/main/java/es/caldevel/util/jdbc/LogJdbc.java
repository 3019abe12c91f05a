package es.caldevel.util.jdbc;

import org.apache.log4j.Logger;

public final class LogJdbc {

	// Previene que se creen instancias de la clase
	private LogJdbc() { }

	/*
	 * fatal
	 * error
	 * warn
	 * info
	 * debug
	 * trace
	 */
	public static final Logger loggerJDBC = Logger.getLogger("jdbc");

}
