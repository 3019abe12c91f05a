/*
 * Gives out JDBC connections from named pools described in the /db.properties classpath resource.
 * A lazily created singleton reads one pool entry per key suffix into listaDbConfig. For each
 * entry it builds a matching DataSource in listaDataSource, either looked up through JNDI or built
 * as a DBCP pool over the PostgreSQL driver. Callers go through getInstance and then
 * getConnection, which finds the pool by name. If borrowing a connection fails, getConnection
 * rebuilds both static lists once before giving up.
 */
package es.caldevel.util.jdbc;

import es.caldevel.util.LogTicketing;
import es.caldevel.util.LogTicketing.ActivityLog;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.Level;
import org.postgresql.Driver;

public final class DbConnectionManager {
	private static final String LOG_CLASS_NAME = "DbConnectionManager";
	
	/**
	 * Parallel to listaDataSource: the config at index i describes the data source at index i, and
	 * getDataSource relies on this.
	 */
	private static List<DbConfiguracion> listaDbConfig = new ArrayList<DbConfiguracion>();
	private static List<DataSource> listaDataSource = new ArrayList<DataSource>();
	
	/**
	 * Set only after the constructor has loaded every data source; if loading throws, it stays
	 * null and the next getInstance call tries again.
	 */
	private static DbConnectionManager instancia=null;
		
	
	public static synchronized DbConnectionManager getInstance() throws DbException
	{
		if ( instancia == null )
			instancia = new DbConnectionManager();

		return instancia;
	}
	
	/**
	 * @param nombrePool
	 * @return
	 */
	public synchronized DataSource getDataSource(final String nombrePool) throws DbException
	{
		DataSource dataSource = null;
		
		// An empty list means no pool was configured, since the properties file had no unsuffixed
		// tipoPool key.
		if( listaDataSource.size() == 0 ) {
			// error, no hay dataSource creados
			throw new DbException("Missing datasource configuration");
		}
		
		// With a single pool the name is ignored, so asking for "B" when only "A" exists still
		// returns "A". A null name returns the first pool; an unknown name among several pools
		// falls through and returns null.
		if( nombrePool != null && listaDataSource.size() != 1 ) {
			// buscar el datasource solicitado
			for ( int i = 0; i < listaDbConfig.size(); i++ )
				if ( nombrePool.equals( listaDbConfig.get(i).getNombrePool() ) )
				{
					// Works because cargarDataSource adds exactly one data source per config, in
					// the same order.
					dataSource = listaDataSource.get( i );
					break;
				}
		}
		else {
			// devolver el primer datasource de la lista
			dataSource = listaDataSource.get(0);
		}
		return dataSource;
		
	}
	
	/**
	 * @param nombrePool
	 * @return
	 * @throws DbException 
	 */
	public synchronized Connection getConnection(final String nombrePool) throws DbException
	{
		DataSource dataSource = getDataSource(nombrePool);
		if(dataSource == null) {
			// error, no hya datasource con ese nombre
			throw new DbException ("Datasource not found: " + nombrePool);
		}
		
		Connection con = null;
		
		try
		{
			// An SQLException here leads to one full reload of every pool, then a second lookup
			// and borrow; a second failure is wrapped in DbException.
			con = dataSource.getConnection();
		}
		catch ( SQLException se )
		{
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getConnection", 
					"Try to load DataSource", ActivityLog.DATABASE, null, null, null, se, null); 
			try
			{
				// Clears and rebuilds the shared static lists, so every pool is replaced, not just
				// the one that failed.
				cargarDataSource();
				dataSource = getDataSource(nombrePool);
				con = dataSource.getConnection();
			}
			catch ( SQLException sex )
			{
				LogTicketing.log(Level.FATAL, LOG_CLASS_NAME, "getConnection", 
						"Unable to get connecion", ActivityLog.DATABASE, null, null, null, sex, null); 
				throw new DbException( "[DbConnectionManager.getConnection] : Unable to get connecion", sex );
			}
		}

		return con;
	}

	
	private DbConnectionManager() throws DbException
	{
		cargarDataSource();

	}
	
	private void cargarDataSource() throws DbException {

		// Clearing both lists first keeps a reload from appending duplicates and keeps the two
		// lists index-aligned.
		listaDbConfig.clear();
		listaDataSource.clear();
		loadProperties();
		
		for(DbConfiguracion dbConfig : listaDbConfig) {
			
			// Any pool type other than "jndi" or "postgresql" aborts the whole load at the final
			// else.
			if ( dbConfig.getTipoPool().equals( "jndi" ) )
			{
				Context init = null;
				try
				{
					init = new InitialContext();
				}
				catch ( NamingException nex )
				{
					LogTicketing.log(Level.FATAL, LOG_CLASS_NAME, "DbConnectionManager", 
							" Unable to set init context. ", ActivityLog.DATABASE, null, null, null, nex, null); 
					throw new DbException( "[" + LOG_CLASS_NAME + ".DbConnectionManager]" + " Unable to set init context. ", nex );
				}
				
				Context ctx = init;
				try
				{
					// A non-empty jndiInitialContext is looked up first, and jndiDatasource is
					// then resolved relative to it; otherwise it is resolved from the root
					// InitialContext.
					if ( dbConfig.getJndiInitialContext() != null && dbConfig.getJndiInitialContext().length() > 0  )
						ctx = (Context) init.lookup( dbConfig.getJndiInitialContext() );
				}
				
				catch ( NamingException nex )
				{
					LogTicketing.log(Level.FATAL, LOG_CLASS_NAME, "DbConnectionManager", 
							" Unable to set context.", ActivityLog.DATABASE, null, null, null, nex, null); 
					throw new DbException( "[" + LOG_CLASS_NAME + ".DbConnectionManager] : Unable to set context.", nex );
				}
				
				try
				{
					listaDataSource.add( (DataSource) ctx.lookup( dbConfig.getJndiDatasource() ) );
				}
				catch ( NamingException nex )
				{
					LogTicketing.log(Level.FATAL, LOG_CLASS_NAME, "DbConnectionManager", 
							": Unable to set datasource.", ActivityLog.DATABASE, null, null, null, nex, null); 
					throw new DbException( "[" + LOG_CLASS_NAME + ".DbConnectionManager] : Unable to set datasource.", nex  );
				}
			}
			
			else if ( dbConfig.getTipoPool().equals( "postgresql" ) )
			{
				if ( dbConfig.getDbUrl() == null || dbConfig.getDbUrl().length() < 1 )
				{
					LogTicketing.log(Level.FATAL, LOG_CLASS_NAME, "DbConnectionManager", 
							" Missing the url parameter for the conection a postgresql. ", ActivityLog.DATABASE, 
							null, null, null, null, null, null, null, null); 
					throw new DbException( "[" + LOG_CLASS_NAME + ".DbConnectionManager] : Missing the url parameter for the conection a postgresql." );
				}
				
				BasicDataSource ds = new BasicDataSource();
				ds.setUrl(dbConfig.getDbUrl());
				ds.setUsername(dbConfig.getDbUserName());
				ds.setPassword(dbConfig.getDbUserPassword());
				// A value of 0, including when dbMaxConnections is missing or not a number, leaves
				// the pool's own default maximum in place.
				if ( dbConfig.getDbMaxConnections() != 0 )
					ds.setMaxTotal(dbConfig.getDbMaxConnections()); 
				
				ds.setDriver(new Driver());
				
				// Keeps at most 2 idle connections and opens 1 at startup. Each borrowed
				// connection is checked with SELECT 1, a borrow waits up to 30 seconds, and
				// abandoned connections are reclaimed when a borrow happens.
				ds.setMaxIdle(2);
				ds.setInitialSize(1);
				ds.setTestOnBorrow(true); 
				ds.setValidationQuery("SELECT 1");
				ds.setMaxWaitMillis(30000); // 30s
				ds.setRemoveAbandonedOnBorrow(true); 
				
				listaDataSource.add( ds );
				
			}
			else
			{
				LogTicketing.log(Level.FATAL, LOG_CLASS_NAME, "DbConnectionManager",
						"  Unable to set datasource. Error in the type: " +  dbConfig.getTipoPool(), ActivityLog.DATABASE, null, null, null, null, null); 
				
				throw new DbException( "[" + LOG_CLASS_NAME + ".DbConnectionManager] : Unable to set datasource. Error in the type: " + dbConfig.getTipoPool());
			}

		}
	}

	private void loadProperties() throws DbException {
		final Properties properties = new Properties();
		try {
			// Each reload reads the file again, so edits to db.properties take effect on the next
			// reload.
			properties.load(this.getClass().getResourceAsStream("/db.properties"));
		} catch(IOException e) {
			LogTicketing.log(Level.FATAL, LOG_CLASS_NAME, "loadProperties", 
					"Error, it hasn't could to read config file of BBDD", ActivityLog.DATABASE, null, null, null, e, null);
			throw new DbException("[" + LOG_CLASS_NAME + ".loadProperties]", e);
		}
		
		
		// Pool keys use the suffixes "", ".1", ".2" and so on, for example tipoPool, tipoPool.1.
		// Reading stops at the first suffix without a tipoPool key, so with tipoPool and
		// tipoPool.2 only the first pool is loaded.
		int numPool = 0;
		String sufijo= "";
		while (properties.getProperty("tipoPool"+sufijo) != null) {
			
			DbConfiguracion dbConfig = new DbConfiguracion();
			dbConfig.setNombrePool(properties.getProperty("nombrePool"+ sufijo));
			dbConfig.setTipoPool(properties.getProperty("tipoPool" + sufijo));
			
			// sólo para tipoPool == jndi
			dbConfig.setJndiInitialContext(properties.getProperty("jndiInitialContext" + sufijo)); 
			dbConfig.setJndiDatasource(properties.getProperty("jndiDatasource" + sufijo));
			
			dbConfig.setDbUrl(properties.getProperty("dbUrl" + sufijo));
			dbConfig.setDbUserName(properties.getProperty("dbUserName" + sufijo));
			dbConfig.setDbUserPassword(properties.getProperty("dbUserPassword" + sufijo));
			
			String maxCon = properties.getProperty("dbMaxConnections" + sufijo);
			if(maxCon != null && maxCon.length() > 0) {
				try {
					dbConfig.setDbMaxConnections(Integer.parseInt(maxCon));
				} catch(NumberFormatException nfe) {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "loadProperties", 
							"Error, it hasn't could to set max connections BBDD ", ActivityLog.DATABASE, null, null, null, nfe, null);
				}
			}
			
			listaDbConfig.add(dbConfig);
			
			numPool++;
			// The next suffix is derived from the count of pools read so far: after the first pool
			// numPool is 1, giving ".1".
			sufijo = "." + numPool;
		}
	}
}
