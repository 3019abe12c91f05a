package es.caldevel.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileUtil {
	
	// Variables o atributos
	private static final String LOG_CLASS_NAME = "FileUtil";
	
	/*
	 * Constructores de la clase
	 */
	
	private FileUtil(){
	}
	
	/*
	 * metodos estaticos
	 */
	
	public static boolean moveFile(File srcFile, File destFile) throws IOException{
		// Copia el fichero
		FileUtils.copyFile(srcFile, destFile);
	    return FileUtils.deleteQuietly(srcFile);
	}
}
