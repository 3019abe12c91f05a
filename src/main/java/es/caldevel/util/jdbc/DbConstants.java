package es.caldevel.util.jdbc;

public class DbConstants {
	/** constante para identificar el array declarado como varchar */
	public static final String ARRAY_TYPE_VARCHAR = "VARCHAR";
	
	/** constante para identificar el array declarado como integer */
	public static final String ARRAY_TYPE_INTEGER = "INTEGER";
	
	private DbConstants()
	{
		// static class
	}
}
