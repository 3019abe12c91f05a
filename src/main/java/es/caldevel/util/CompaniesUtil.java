/*
 * Creates, or confirms, the directory for a company id, at the path that ConfiguracionTicketing
 * gives for that id. It returns the absolute path, or null when the directory had to be created
 * and mkdirs failed.
 */
package es.caldevel.util;

import es.caldevel.exceptions.TicketingException;

import java.io.File;

import org.apache.logging.log4j.Level;

public class CompaniesUtil {
	
    /** The Constant LOG_CLASS_NAME. */
    private static final String LOG_CLASS_NAME = "FilesUtil";
    
    public static String createOrganizationDirectory(Integer idEmpresa) throws TicketingException{
		
		final String LOG_METHOD_NAME = "createOrganizationDirectory";
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Generating directory for organization: " + idEmpresa, LogTicketing.ActivityLog.MANAGEMENT, null, null, null, null, LogTicketing.newMap("_company_id", idEmpresa));
		
		File directorioEmpresas = null;
		
		directorioEmpresas = new File(ConfiguracionTicketing.getInstance().getDirectorioEmpresa(idEmpresa));
		
		// An existing path is accepted even if it is a plain file, and its path is still returned.
		if (directorioEmpresas.exists()){
			LogTicketing.log(Level.WARN, LOG_CLASS_NAME, LOG_METHOD_NAME, "Directory already existed: " + directorioEmpresas.getAbsolutePath(), LogTicketing.ActivityLog.MANAGEMENT, null, null, null, null, LogTicketing.newMap("_company_id", idEmpresa));
		} else { // si no existe intentar crearlo.
			// mkdirs also creates any missing parent directories; a false result is logged and
			// turned into a null return, not an exception.
			if (!directorioEmpresas.mkdirs()){
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Directory creation failed: " + directorioEmpresas.getAbsolutePath(), LogTicketing.ActivityLog.MANAGEMENT, null, null, null, null, LogTicketing.newMap("_company_id", idEmpresa));
				return null;
			}
		}
		return directorioEmpresas.getAbsolutePath();		
	}

}
