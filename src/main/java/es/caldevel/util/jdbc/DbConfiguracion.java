/*
 * Mutable holder for one database pool's settings: pool name and type, a JNDI initial context and
 * datasource location, and a direct URL, user, password and connection limit. Each field has a
 * plain getter and setter, with no checks or derived values.
 */
package es.caldevel.util.jdbc;

public class DbConfiguracion {
	/**
	 * Pool name and type, like every other String field here, stay null until their setters run.
	 */
	private String nombrePool = null;
	private String tipoPool = null;
	// contexto JNDI
	private String jndiInitialContext = null;
	// donde esta el datasource
	private String jndiDatasource = null;
	
	private String dbUrl;
	private String dbUserName;
	private String dbUserPassword;
	
	/**
	 * Stays 0 until setDbMaxConnections is called, since int fields default to zero.
	 */
	private int dbMaxConnections;

	
	public String getNombrePool() {
		return nombrePool;
	}
	
	public void setNombrePool(String nombrePool) {
		this.nombrePool = nombrePool;
	}

	
	public String getJndiDatasource() {
		return jndiDatasource;
	}
	public void setJndiDatasource(String jndiDatasource) {
		this.jndiDatasource = jndiDatasource;
	}
	
	public String getJndiInitialContext() {
		return jndiInitialContext;
	}
	
	public void setJndiInitialContext(String jndiInitialContext) {
		this.jndiInitialContext = jndiInitialContext;
	}
	
	public int getDbMaxConnections() {
		return dbMaxConnections;
	}
	
	public void setDbMaxConnections(int dbMaxConnections) {
		this.dbMaxConnections = dbMaxConnections;
	}
	
	public String getDbUrl() {
		return dbUrl;
	}
	
	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}
	
	public String getDbUserName() {
		return dbUserName;
	}
	
	public void setDbUserName(String dbUserName) {
		this.dbUserName = dbUserName;
	}
	
	public String getDbUserPassword() {
		return dbUserPassword;
	}
	
	public void setDbUserPassword(String dbUserPassword) {
		this.dbUserPassword = dbUserPassword;
	}
	
	public String getTipoPool() {
		return tipoPool;
	}
	
	public void setTipoPool(String tipoPool) {
		this.tipoPool = tipoPool;
	}
}
