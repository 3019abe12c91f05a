/*
 * Holds the names of three database pools as constants; the private constructor blocks instances.
 */
package es.caldevel.util.jdbc;

public final class PoolBaseDatos {
	public final static String POOL_MODIFICACION = "TK";
	public final static String POOL_CONSULTA = "TK_CONSULTA";
	public final static String POOL_REPORT= "TK_REPORT";
	
	private PoolBaseDatos() {
		// static class
	}
}
