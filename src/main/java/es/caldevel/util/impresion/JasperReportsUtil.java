package es.caldevel.util.impresion;

import es.caldevel.util.LogTicketing;

import java.io.File;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.logging.log4j.Level;

/**
 * Clase que contiene métodos útiles para el tratamiento de archivos Jasper
 * Reports como pueden ser la obtención del fichero report a partir de su fuente,
 * la rotación de uno determinado, etc.
 */
public class JasperReportsUtil 
{
	/**
	 * Nombre para el log
	 */
	private static final String LOG_CLASS_NAME = "JasperReportsUtil";
	
	//Extensión para los archivos fuente Jasper Reports
	public static final String JASPERREPORTS_SOURCE_EXTENSION = ".jrxml";
	//Extensión para los archivos compilados Jasper Reports
	public static final String JASPERREPORTS_COMPILED_EXTENSION = ".jasper";
	
	private JasperReportsUtil()
	{
		
	}
	
	/**
	 * Obtención del nombre del fichero de un report a partir
	 * de su fuente.
	 * @param nombreReport
	 * @param directorioFuentes
	 * @param directorioCompilados
	 * @return Nombre del archivo de salida
	 * @throws ReportException
	 */
	public static String obtenerFicheroReport(
		final String nombreReport,
		final String directorioFuentes,
		final String directorioCompilados) throws ReportException{

		File archivoFuente  = null;
		File archivoCompilado = null;

		//Verificamos el fuente
		archivoFuente  = new File(directorioFuentes + "/" + nombreReport + JASPERREPORTS_SOURCE_EXTENSION);

		if (!archivoFuente.exists())
		{
			// Si el fuente del report no existe
			// no se puede obtener
			LogTicketing.log(
					Level.ERROR, 
					LOG_CLASS_NAME, 
					"obtenerFicheroReport", 
					"found the source file for the report: " + archivoFuente.getAbsolutePath(), 
					LogTicketing.ActivityLog.REPORTING, 
					null, 
					null, 
					null, 
					null, 
					null);

			throw new ReportException("No se ha encontrado el archivo fuente para el report: " + archivoFuente.getAbsolutePath());
		}
		
		//Ahora miramos si existe el archivo compilado
		archivoCompilado = new File(directorioCompilados + "/" + nombreReport + JASPERREPORTS_COMPILED_EXTENSION);

		//Si existe miramos su fecha de modificación con respecto al fuente
		if(archivoCompilado.exists())
		{
			if(archivoFuente.lastModified() <= archivoCompilado.lastModified())
			{
				//Si la fecha de última modificación del archivo fuente es igual o menor
				//que la última del archivo compilado no hay que compilarlo.
				return archivoCompilado.getPath();
			}
		}

		//Si no existe el archivo, o la fecha de última modificación del fuente es
		//superior al compilado hay que compilarlo
		File directorioReportsCompilados = new File(directorioCompilados);

		if (!directorioReportsCompilados.exists()) 
		{
			if (!directorioReportsCompilados.mkdirs()) 
			{
				// Si el directorio para los reports compilados no existe y no 
				//se puede crear, se lanza una excepción
				LogTicketing.log(
						Level.ERROR, 
						LOG_CLASS_NAME, 
						"obtenerFicheroReport", 
						"The directory for the compiled reports could not be found: " + directorioCompilados, 
						LogTicketing.ActivityLog.REPORTING, 
						null, 
						null, 
						null, 
						null, 
						null);

				throw new ReportException("No se ha encontrado el directorio para los reports compilados: " + directorioCompilados);
			}
		}

		//Compilamos el archivo fuente
		try 
		{
			JasperCompileManager.compileReportToFile(archivoFuente.getPath(), archivoCompilado.getPath());
		} 
		catch (JRException jrE) 
		{
			LogTicketing.log(
					Level.ERROR, 
					LOG_CLASS_NAME, 
					"obtenerFicheroReport", 
					"Error when compiling the report: " + nombreReport, 
					LogTicketing.ActivityLog.REPORTING, 
					null, 
					null, 
					null, 
					jrE, 
					null);

			ReportException re = new ReportException("Error compiling report "+nombreReport + "\n "+jrE.getMessage());
			re.initCause(jrE);
			throw re;
		}

		//Devolvemos el nombre del archivo compilado
		return archivoCompilado.getPath();
	}
	
	/*
	 * Verifica que existe el archivo fuente del report indicado.
	 * No devuelve ningun archivo compilado (siempre devuelve null).
	 */
	public static String rotarReport(
			final String nombreReport,
			final String directorioFuentes,
			final String directorioCompilados) throws ReportException
	{
		File archivoFuente = null;

		//Verificamos el fuente
		archivoFuente = new File(directorioFuentes + "/" + nombreReport + JASPERREPORTS_SOURCE_EXTENSION);

		if( !archivoFuente.exists() )
		{
                    //Si el fuente del report no existe
                    //no se puede obtener
                    LogTicketing.log(
                                    Level.ERROR, 
                                    LOG_CLASS_NAME, 
                                    "rotarReport", 
                                    "Found the source file for the report: " + archivoFuente.getAbsolutePath(), 
                                    LogTicketing.ActivityLog.REPORTING, 
                                    null, 
                                    null, 
                                    null, 
                                    null, 
                                    null);

                    throw new ReportException("No se ha encontrado el archivo fuente para el report: " + archivoFuente.getAbsolutePath());
		}

		return null;
	}
	
}
