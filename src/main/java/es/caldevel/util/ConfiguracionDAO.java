/*
 * Static JDBC access to the key/value table configuracion and to currency formats in the
 * currencies table. Every method opens its own pooled connection in try-with-resources, so nothing
 * is shared between calls. Errors are logged through LogTicketing and never rethrown. Callers
 * therefore get null, an unchanged map, or a silent no-op on failure. getConfiguracion uses the
 * TK_CONSULTA connection name, while all the other methods use TK.
 */
package es.caldevel.util;

import es.caldevel.datos.ParametroValor;
import es.caldevel.util.jdbc.DbConnectionManager;
import es.caldevel.util.jdbc.DbException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;

/**
 * The Class ConfiguracionDAO.
 */
public final class ConfiguracionDAO {

	
	/** The Constant LOG_CLASS_NAME. */
	private static final String LOG_CLASS_NAME = "ConfiguracionDAO";

	/** The Constant SELECT_CONFIGURACION. */
	private static final String SELECT_CONFIGURACION = "SELECT propiedad, valor FROM configuracion";

	/** The Constant UPSERT_CONFIGURACION. */
	private static final String UPSERT_CONFIGURACION = "INSERT INTO configuracion (propiedad, valor) VALUES (?, ?) ON CONFLICT (propiedad) DO UPDATE SET valor = EXCLUDED.valor";

	/** The Constant SELECT_PARAMETRO. */
	private static final String SELECT_PARAMETRO = "SELECT valor FROM configuracion WHERE propiedad = ?";

	/** The Constant DELETE_PARAMETRO. */
	private static final String DELETE_PARAMETRO = "DELETE FROM configuracion WHERE propiedad = ?";
	
	/** The Constant SELECT_CURRENCIES. */
	private static final String SELECT_CURRENCIES = "SELECT preffix, suffix, precision FROM currencies WHERE code_a = ?";	
	
	/**
	 * Instantiates a new configuracion DAO.
	 */
	private ConfiguracionDAO() {
	}

	/**
	 * Carga configuracion base datos.
	 *
	 * @param parametros the parametros
	 */
	public static void cargaConfiguracionBaseDatos(final Map<String, String> parametros) {
		try (Connection con = DbConnectionManager.getInstance().getConnection("TK");) {
		
			try (final PreparedStatement st = con.prepareStatement(SELECT_CONFIGURACION)) {

				try (final ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						final String parametro = rs.getString(1);
						final String valor = rs.getString(2);
						// A later row with the same key overwrites an earlier one, and put
						// requires a non-null, mutable map.
						parametros.put(parametro, valor);
					}
				}
			}

		} catch (Exception ex) {

			// Rows already read stay in the map, so a failure midway leaves it partly filled.
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cargaConfiguracionBaseDatos",
					"Failed to load the configuration from database.", LogTicketing.ActivityLog.DATABASE,
					"Config parameters: " + parametros, null, null, ex, null);
		}

	}
	
	/**
	 * Gets the formato currencies jasper to format.
	 *
	 * @param currency the currency
	 * @return the formato currencies jasper
	 */
	public static String getFormatoCurrenciesJasper(final String currency) {
		String formatoMoneda = null;
		try (Connection con = DbConnectionManager.getInstance().getConnection("TK");) {
			
			try (final PreparedStatement st = con.prepareStatement(SELECT_CURRENCIES)) {
				st.setString(1, currency);
				try (final ResultSet rs = st.executeQuery()) {
					// If no currency matches, the method returns null; only the first matching row
					// is used.
					if (rs.next()){
						int p = 1;
						final String preffix = rs.getString(p++);
						final String suffix = rs.getString(p++);
						final int precision = rs.getInt(p++);
						// Builds a Jasper/DecimalFormat pattern from the row. For example, prefix
						// "$", precision 2 and a null suffix give "$#,##0.00", while precision 0
						// gives "$#,##0" with no decimal point. A SQL NULL precision reads as 0.
						final StringBuilder cadena = new StringBuilder(preffix != null && !preffix.isEmpty() ? preffix : StringUtils.EMPTY) 
								                    .append("#,##0")
					                                .append(precision > 0 ? new StringBuilder(".").append(StringUtils.repeat("0", precision)).toString() : StringUtils.EMPTY) 
					                                .append(suffix != null && !suffix.isEmpty() ? suffix : StringUtils.EMPTY);	
						formatoMoneda = cadena.toString();
					}
				}
						
			}
			
		} catch (Exception ex) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getFormatoCurrenciesJasper",
					"Failed to load the configuration from database.", LogTicketing.ActivityLog.DATABASE,
					"Config parameters: " + null, null, null, ex, null);
		}
		
		return formatoMoneda;		
	}

	/**
	 * Gets the configuracion.
	 *
	 * @return the configuracion
	 */
	public static ParametroValor[] getConfiguracion() {

		final String LOG_METHOD_NAME = "getConfiguracion";
		ParametroValor[] configuracion = null;

		try (Connection con = DbConnectionManager.getInstance().getConnection("TK_CONSULTA");) {
			try (final PreparedStatement st = con.prepareStatement(SELECT_CONFIGURACION)) {

				try (final ResultSet rs = st.executeQuery()) {
					final List<ParametroValor> lista = new ArrayList<>();
					ParametroValor parametro = null;
					while (rs.next()) {
						int p = 1;
						parametro = new ParametroValor();
						parametro.setParametro(rs.getString(p++));
						parametro.setValor(rs.getString(p++));
						
						lista.add(parametro);
					}	
					// With no rows, the result is an empty array rather than null; null is
					// returned only when the query fails.
					configuracion = new ParametroValor[lista.size()];
					if (!lista.isEmpty()) {
						configuracion = lista.toArray(configuracion);
					}
				}
			}

		} catch (SQLException | DbException ex) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to get the configuration info",
					LogTicketing.ActivityLog.DATABASE, null, null, null, ex, null);
		}

		return configuracion;
	}

	/**
	 * Gets the parametro.
	 *
	 * @param parametro the parametro
	 * @return the parametro
	 */
	public static String getParametro(final String parametro) {
		try (Connection con = DbConnectionManager.getInstance().getConnection("TK");) {

			try (final PreparedStatement st = con.prepareStatement(SELECT_PARAMETRO)) {
				st.setString(1, parametro);
				try (final ResultSet rs = st.executeQuery()) {
					if (rs.next()) {
						// Returns the stored value directly. A missing key, a failed query and a
						// stored SQL NULL all give null, and callers cannot tell them apart.
						return rs.getString(1);
					}
				}
			}

		} catch (Exception ex) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getParametro",
					"Failed in obtaining config parameter: " + parametro,
					LogTicketing.ActivityLog.DATABASE, null, null, null, ex, null);
		}

		return null;

	}

	/**
	 * Actualiza parametro.
	 *
	 * @param clave the clave
	 * @param valor the valor
	 */
	public static void actualizaParametro(final String clave, final String valor) {
		try (Connection con = DbConnectionManager.getInstance().getConnection("TK");) {
			// The PostgreSQL ON CONFLICT clause inserts a new key or replaces the value of an
			// existing one in a single statement. It depends on a unique constraint on propiedad.
			try (final PreparedStatement st = con.prepareStatement(UPSERT_CONFIGURACION)) {
				
				st.setString(1, clave);
				st.setString(2, valor);
				st.executeUpdate();

			}

		} catch (Exception ex) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "actualizaParametro",
					"Error updating config parameter: " + clave + " with value " + valor, LogTicketing.ActivityLog.DATABASE, null, null, null, ex, null);
		}
	}

	/**
	 * Delete parametro.
	 *
	 * @param parametro the parametro
	 */
	public static void deleteParametro(final String parametro) {
		try (Connection con = DbConnectionManager.getInstance().getConnection("TK");) {
			try (final PreparedStatement st = con.prepareStatement(DELETE_PARAMETRO)) {
				st.setString(1, parametro);
				// Deleting a key that does not exist affects zero rows and raises no error.
				st.executeUpdate();
			}
		} catch (Exception ex) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "deleteParametro",
					"Error deleting the config parameter: " + parametro, LogTicketing.ActivityLog.DATABASE, null, null, null, ex, null);
		}

	}

}
