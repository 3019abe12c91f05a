package es.caldevel.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.logging.log4j.Level;

/**
 * Utilidades relacionadas con la manipulación de ficheros.
 */
public class FilesUtil {
	
	private static final String LOG_CLASS_NAME = "FilesUtil";
	
	/**
	 * Used to join paths; java.io.File also accepts "/" on Windows.
	 */
	private static final String FILE_SEPARATOR = "/";
	
	/**
	 * Each entry is matched as a plain substring by checkValidPath.
	 */
	private static final String[] URI_ENCODED_DIRECTORY_TRAVERSAL = {
		    "..", // parent directory
		    "../", // "../"
		    "..\\", // "..\" where the backward slash is an accepted file separator character in Windows 
		    "%2e%2e%2f", // "../" in URL encoding 
		    "%2e%2e/", // "../" in URL encoding
		    "..%2f", // "../" in URL encoding 
		    "%2e%2e%5c", // "..\" in URL encoding where %5c is the backward slash and accepted in Windows
		    "%c1%1c", // 16-bit Unicode encoding for "\"
		    "%c0%af", // overlong UTF-8 Unicode encoding for "/"
		    "~", // Unix home dir shortcut
		    "%7E" // "~"in URL encoding
	};
	
	/**
	 * Private so the static utility class is never instantiated.
	 */
	private FilesUtil() {
		super();
		//Do Nothing
	}		
	
	/**
	 * Mueve un fichero copiandolo primero al destino y posteriormente eliminando el origen.
	 * @param fichero Fichero de origen
	 * @param destino Fichero de destino
	 * @return True si se elimino el fichero de origen
	 * @throws IOException Exception de entrada / salida
	 */
	public static boolean moveFile(File fichero, File destino) throws IOException {
		//copiamos el fichero
		FileUtils.copyFile(fichero, destino);
		//borramos el origen
		return FileUtils.deleteQuietly(fichero);
	}

  
	/**
	 * Mueve un fichero copiandolo primero al destino y posteriormente eliminando el origen.
	 * @param fichero Fichero de origen
	 * @param destino Ruta del fichero de destino
	 */
	public static void moveFile(File fichero, String destino) {
		try {
			File fileDestino = new File(destino);
			FilesUtil.moveFile(fichero,  fileDestino);
		}
		catch (IOException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "moverFichero", "Error moving the file "
			+ fichero.getAbsolutePath() + " to " + destino, LogTicketing.ActivityLog.MANAGEMENT, null, null, null, e, null);			
		}  
	}
	
	/**
	 * Mueve el contenido de una carpeta a otra. Adicionalmente puede indicar que se mueva todo el arbol de subcarpetas.
	 * @param folder Carpeta
	 * @param destino Carpeta destino
	 * @param recursive Para que mueva todas las subcarpetas
	 * @return True movido correctamente
	 * @throws IOException 
	 */
	public static Boolean moveFolder(File folder, String destino, boolean recursive) throws IOException {
		Boolean result = Boolean.FALSE;
		
		if (folder != null && folder.isDirectory()) {
			for (File file : folder.listFiles()) {
				if (file.isFile()) {
					File fileDest = new File(destino + FILE_SEPARATOR + file.getName());
					if (!FilesUtil.moveFile(file, fileDest)) {
						LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "moveFolder", "Error to move file", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
					}
				}
				else if (recursive && file.isDirectory()) {
					FilesUtil.moveFolder(file, destino + FILE_SEPARATOR + file.getName(), recursive);
				}
			}
			// delete succeeds only on an empty directory, so with recursive false any subfolder,
			// or any file that failed to move, makes the result false.
			result = folder.delete();
		}
		
		return result;
	}	
	
	/**
	 * Carga a memoria un fichero leido como si fuera texto plano. \n se usa como terminador de linea
	 * @param fichero Fichero a cargar
	 * @return Contenido del fichero en texto plano
	 */
	public static String cargarFicheroTexto(File fichero) {
		String resultado = null;
		
		BufferedReader input = null;
		try {
			StringBuilder contenido = new StringBuilder();
			
			// FileReader decodes with the platform default charset.
			input = new BufferedReader(new FileReader(fichero));
			String linea = null;
			while ((linea = input.readLine()) != null){
				// Every line, including the last, gets "\n", and "\r\n" becomes "\n": "a\r\nb"
				// loads as "a\nb\n". An empty file gives "", a read error gives null.
				contenido.append(linea).append("\n");
			}
			
			resultado = contenido.toString();
		}
		catch (IOException ex) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cargarFicheroTexto", 
					"Error loading the file:" + fichero.getAbsolutePath(), LogTicketing.ActivityLog.TICKET_PRINTING, 
					null, null, null, ex, null);
		}
		finally {
			try {
				if (input != null) {
					input.close();
				}        	
		    } 
			catch (IOException e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cargarFicheroTexto", 
						"Error closing buffer reader:" + fichero.getAbsolutePath(), LogTicketing.ActivityLog.TICKET_PRINTING, null, null, null, e, null);
		    }  
		}
		
		return resultado;
	}

	/**
	 * Obtenemos un fichero en el idioma actual. Si no se encuentra se utilizara el fichero generico.
	 * @param directorio Directorio donde se encuentra el fichero
	 * @param fichero nombre del fichero sin extension ni idioma
	 * @param extension Extension del fichero
	 * @param idioma Idioma del fichero
	 * @return Fichero en el idioma configurado
	 */
	public static File getFicheroIdioma(String directorio, String fichero, String extension, String idioma) {
		// The name is fichero + "_" + idioma + extension, so extension must carry its dot:
		// ("ticket", "es", ".txt") tries "ticket_es.txt", then "ticket.txt". Returns null if
		// neither exists.
		StringBuilder nombreFichero = new StringBuilder(fichero);
		nombreFichero.append('_');
		nombreFichero.append(idioma);
		if (extension != null) {
			nombreFichero.append(extension);
		}
		File file = new File(directorio, nombreFichero.toString());

		if (!file.exists()) {
			nombreFichero = new StringBuilder(fichero);
			if (extension != null) {
				nombreFichero.append(extension);
			}
			file = new File(directorio, nombreFichero.toString());
		}

		if (file.exists()) {
			return file;
		}

		return null;
	}

	/**
	 * Crea un zip de un directorio con opcion para incluir subdirectorios
	 * @param directorio Directorio a zipear
	 * @param ficheroZip Fichero zip a generar
	 * @param incluirSubdirectorios Indicador para incluir o no subdirectorios
	 * @param regexIncluirFicheros Patrones de los ficheros a incluir
	 * @param regexExcluirFicheros Patrones de los ficheros a excluir
	 * @throws IOException
	 */
	public static void zip(File directorio, File ficheroZip, boolean incluirSubdirectorios, String[] regexIncluirFicheros, String[] regexExcluirFicheros) throws IOException {
		URI base = directorio.toURI();
		Deque<File> queue = new LinkedList<>();
		// Push and pop use the deque as a stack, so subdirectories are walked depth first.
		queue.push(directorio);
		// The nested resources close zout first, which writes the zip directory, and then the
		// underlying file stream.
		try (OutputStream out = new FileOutputStream(ficheroZip)) {
		    try (ZipOutputStream zout = new ZipOutputStream(out)) {
		        while (!queue.isEmpty()) {
		            // Reassigning the parameter is harmless because base was taken from it before
		            // the loop.
		            directorio = queue.pop();
		            for (File kid : directorio.listFiles()) {
		                // Names are relative to the starting directory, e.g. base "file:/data/"
		                // and "file:/data/sub/a.txt" give "sub/a.txt". A directory's URI usually
		                // ends in "/", and the check below adds one if it does not.
		                String name = base.relativize(kid.toURI()).getPath();
		                if (kid.isDirectory()) {
		                	// When subdirectories are not included they are never queued, so none
		                	// of their files reach the archive.
		                	if (incluirSubdirectorios) {
		                		queue.push(kid);
		                		name = name.endsWith("/") ? name : name + "/";
		                		zout.putNextEntry(new ZipEntry(name));
		                	}
		                } else {
		                	boolean incluir = true;
		                	// A null or empty include list admits every file. String.matches needs
		                	// the whole relative path to match: ".*\\.txt" matches "sub/a.txt",
		                	// "\\.txt" does not.
		                	if (regexIncluirFicheros != null && regexIncluirFicheros.length > 0) {
		                		incluir = false;
		                		for (String regex : regexIncluirFicheros) {
		                			if (name.matches(regex)) {
		                				incluir = true;
		                				break;
		                			}
		                		}
		                	}
		                	
		                	// Exclusion runs after inclusion, so a file matching both lists is
		                	// left out.
		                	if (incluir && regexExcluirFicheros != null && regexExcluirFicheros.length > 0) {
		                		for (String regex : regexExcluirFicheros) {
		                			if (name.matches(regex)) {
		                				incluir = false;
		                				break;
		                			}
		                		}
		                	}

		                	if (incluir) {
			                    zout.putNextEntry(new ZipEntry(name));
			                    copy(kid, zout);
			                    zout.closeEntry();
		                	}
		                }
		            }
		        }
		    }
		}
	}
	
	/**
	 * Copia un fichero al stream dado como parametro
	 * @param file File
	 * @param out Stream destino
	 * @throws IOException
	 */
	private static void copy(File file, OutputStream out) throws IOException {
	    try (InputStream in = new FileInputStream(file)) {
	        byte[] buffer = new byte[1024];
	        int readCount;
	        while ((readCount = in.read(buffer)) >= 0) {
	            out.write(buffer, 0, readCount);
	        }
	    }
	}
	
	/**
	 * Descompresion de un fichero zip
	 * @param archivoZip Fichero zip a descomprimir
	 * @param directorioDestino Directorio de destino
	 * @return Flag indicando si se descomprimio correctamente
	 */
	public static boolean unZip(File archivoZip, File directorioDestino) {
		return unZip( archivoZip, directorioDestino, null );
	}

	/**
	 * Descompresion de un fichero zip excluyendo algunos de la lista de ficheros excluidos
	 * @param archivoZip Fichero zip a descomprimir
	 * @param directorioDestino Directorio de destino
	 * @param excludedFiles List of excluded files
	 * @return Flag indicando si se descomprimio correctamente
	 */
	public static boolean unZip(File archivoZip, File directorioDestino, String[] excludedFiles) {
		boolean isOk = true;
		
		byte[] buffer = new byte[1024];
		FileOutputStream fos = null;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(archivoZip))) {
			if (!directorioDestino.exists()) {
				directorioDestino.mkdir();
			}
			
			// The trailing separator keeps the prefix check below from accepting a sibling with
			// the same prefix, e.g. "/tmp/outside/x" does not start with "/tmp/out/".
			String rutaDestino = directorioDestino.getCanonicalPath() + File.separator;
			
			ZipEntry ze = zis.getNextEntry();
			
			while (ze != null) {
				String nombreFichero = ze.getName();
				// Exclusion is a plain substring test on the full entry name, not a regex: "log"
				// also excludes "a/catalog.txt". A null or empty array extracts every entry.
				final Boolean shouldUnZip = (excludedFiles != null && excludedFiles.length > 0) ? 
						!Arrays.stream(excludedFiles).anyMatch(nombreFichero::contains) : true;
				
				// Directory entries are skipped; directories are created from each file's parent
				// with mkdirs instead.
				if (!ze.isDirectory() && shouldUnZip) {
					File nuevoFichero = new File(directorioDestino, nombreFichero);
					// Canonical paths resolve ".." and links; an entry resolving outside the
					// destination aborts the whole extraction, so the method returns false and
					// files already written stay on disk.
					if (!nuevoFichero.getCanonicalPath().startsWith(rutaDestino)) {
						throw new IOException("Zip entry outside of the target directory: " + nombreFichero);
					}
					new File(nuevoFichero.getParent()).mkdirs();
					
					// fos lives outside the try so the finally block can close it if a write fails
					// mid-entry; it is reset to null after closing so it is not closed twice.
					fos = new FileOutputStream(nuevoFichero);
					
					int len;
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
					
					fos.close();
					fos = null;
				}
				ze = zis.getNextEntry();
			}
			
			zis.closeEntry();
			zis.close();
		} 
		catch (IOException ex) {
			// Every IOException, including an entry outside the destination, is reported only
			// through the false result and is not logged.
			isOk = false;
		} 
		finally {
			if (fos != null) {
				try {
					fos.close();
				} 
				catch (IOException e) {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "unZip", "Error closing FileOutputStream", LogTicketing.ActivityLog.TICKET_PRINTING, null, null, null, e, null);
				}
			}
		}
		
		return isOk;
	}
	
	/**
	 * Descarga un fichero determinado
	 * @param urlArchivo URL del archivo
	 * @param directorioArchivo Directorio donde se va a guardar el archivo
	 * @param nombreArchivo nombre del fichero
	 * @return Variable que indica si descargo correctamente
	 */
	public static boolean descargaArchivo(String urlArchivo, String directorioArchivo, String nombreArchivo) {
		try {
			URL url = new URL(urlArchivo);

			URLConnection urlconn = url.openConnection();
			File f = new File(directorioArchivo,  nombreArchivo);
			
			// A false result is normal when the file does not exist yet, so it is only logged at
			// INFO.
			if (!f.delete()) {
				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "descargaArchivo", "Error to delete temporal file", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);			
			}
			
			// The connection is made here, not by openConnection. A transfer that fails midway
			// leaves the partial file in place.
			try (InputStream is = urlconn.getInputStream()) {
				try (FileOutputStream fos = new FileOutputStream(f)) {
					byte[] buf = new byte[1024];
					
					int i;
					while ((i = is.read(buf)) > 0) {
						fos.write(buf, 0, i);
					}
				}
			}
		} 
		catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "descargaArchivo", "Error downloading URL: " + urlArchivo + " in folder: " + directorioArchivo, 
					LogTicketing.ActivityLog.TICKET_PRINTING, null, null, null, e, null);
			return false;
		}
		
		return true;
	}

	/**
	 * Genera un fichero con el contenido indicado
	 * @param nombreFichero Nombre del fichero      
	 * @param contenido Contenido a meter en el fichero
	 */
	public static void escribeFichero(String nombreFichero, StringBuilder contenido) {
		try {
			
			File file = new File(nombreFichero);
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "escribeFichero", "Begin to writing file: " + nombreFichero, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
			
			if (!file.exists()) {
				//Creamos el directorio
				int indiceSeparador = nombreFichero.lastIndexOf(FILE_SEPARATOR);
				if (indiceSeparador > 0) {
					String directorio = nombreFichero.substring(0, indiceSeparador);
					File dir = new File(directorio);
					dir.mkdirs();
				}

				// Creamos el fichero
				if (!file.createNewFile()) { 
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "escribeFichero", "Error to create new file ", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
				}
			}
			
			// FileWriter truncates, so existing content is replaced, and it still runs when
			// createNewFile returned false.
			try (FileWriter fw = new FileWriter(file.getAbsoluteFile())) {
				try (BufferedWriter bw = new BufferedWriter(fw)) {
					bw.write(contenido.toString());
				}
			}
		} catch (IOException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "escribeFichero", "Error writing to file: " + nombreFichero, LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
		}
	}
	
	/**
	 * Devolvemos el listado de ficheros de un path determinado
	 * @param folder Directorio del cual queremos el listado de ficheros 
	 * @return Devolvemos el listado de ficheros ordenado por su ultima fecha de modificacion ascendente
	 */
	public static File[] listaFicheros(File folder) {
		List<File> listaFicheros = new ArrayList<>();
		
		if (folder != null) {
			for (final File file : folder.listFiles()) {
				//Guardamos sobre el array solo los ficheros, no las carpetas
				if(!file.isDirectory()) {
					listaFicheros.add(file);
				}
			}
		}
		
		File[] files = new File[listaFicheros.size()];
		if (!listaFicheros.isEmpty()) {
			files = listaFicheros.toArray(files);
		}
		
		//Ordenamos el listado de ficheros por fecha de modificacion
		Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
		
		return files;
	}

	/**
	 * Borramos todos los ficheros de un directorio con nombres dados por el filtro
	 * @param directorio Directorio a vaciar de ficheros
	 * @param recursivo Para que tambien borre los ficheros de los subdirectorios
	 * @param regexFichero Patron de nombres de ficheros a eliminar
	 */
	public static void borraFicherosDirectorio(File directorio, boolean recursivo, String regexFichero) {
		if (directorio != null && directorio.isDirectory() && regexFichero != null) {
			for (File file : directorio.listFiles()) {
				if (file.isFile()) {
					// The regex must match the whole file name, not the path; directories
					// themselves are never deleted.
					if (file.getName().matches(regexFichero) && !file.delete()) {
						LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "borraFicherosDirectorio", "Error to delete temporal file", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);		
					}
				}
				else if (recursivo && file.isDirectory()) {
					borraFicherosDirectorio(file, recursivo, regexFichero);
				}
			}
		}
	}
	
	/**
	 * Return the date of the most recently modified file from a folder
	 * @param  dir File directory
	 * @return Date of the most modified file
	 */
	public static long getLatestModifiedDate(File dir) {
		final File[] files = dir.listFiles();
	    long lastModifiedTime = 0;
	    
	    for (File file : files) {
	        long fileModifiedDate = file.isDirectory() ? getLatestModifiedDate(file) : file.lastModified();
	        if (fileModifiedDate > lastModifiedTime) {
	        	lastModifiedTime = fileModifiedDate;
	        }
	    }
	    // The directory's own modification time counts too, so a folder holding only older files
	    // reports its own time.
	    return (lastModifiedTime > dir.lastModified()) ? lastModifiedTime : dir.lastModified();
	}

	/**
	 * Get the files and the folders of a base directory, sorted by name.
	 * @param basePath Base directory
	 * @return Files and folders of the base directory
	 */
	public static File[] getFilesAndFolder(String basePath) {
		File folder = new File(basePath);
		File[] listOfFiles = folder.listFiles();
		// listFiles returns null when the path is not a readable directory, and that null is
		// returned as is.
		if (listOfFiles != null) {
			Arrays.sort(listOfFiles, NameFileComparator.NAME_COMPARATOR);
		}
		
		return listOfFiles;
	}
	
	/**
	 * Recovers the folder of a folder and recursively method.
	 * @param basePath A base directory
	 * @return A list the files and folders of a base directory and include the sons too.
	 */
    public static String[] recoversTheFileTree(String basePath) { 
    	String baseName = basePath;
    	List<String> listOfFile = new ArrayList<>();
    	// The first element is basePath itself, followed by each subdirectory's own result; plain
    	// files are never added, so the list holds directories only, in pre-order and sorted by
    	// name.
    	listOfFile.add(basePath);
        File[] files = FilesUtil.getFilesAndFolder(baseName);    
   
        if (files != null) {        	
       		for (File file : files)  {
       			if (file.isDirectory()) {
        			String[] namesSubFiles = recoversTheFileTree(basePath.concat(FILE_SEPARATOR).concat(file.getName()));
        			for (String nameOfFile : namesSubFiles) {
        				listOfFile.add(nameOfFile);
        			}
        		}
       		}        		
       	}
        
        String[] result = new  String[listOfFile.size()];        
        return listOfFile.toArray(result);
    }
     
    /**
     * Folder creation is not supported.
     * @param basePath Name of the new folder
     * @return Always false
     */
	public static Boolean createFolder(String basePath) {
		return Boolean.FALSE;
	}
	
	/**
	 * Takes in a string resembling a file path, then simply
	 * cycles through our array of "impossible" strings.
	 * If the path string contains any of the impossible strings,
	 * then it returns false--the string is a invalid path string.
	 * Otherwise, the path string is deemed valid.
	 * 
	 * @param originalPath a string that specifies a file path
	 * @return true if valid, false if invalid
	 */
	public static boolean checkValidPath(String originalPath)
	{
		// A null path is invalid. Every entry is matched as a plain substring anywhere, so
		// "a..b.txt" or any "~" is rejected.
		boolean check = (originalPath != null) ? true : false ;
		
	    if (check) {
	    	for (String invalidString : URI_ENCODED_DIRECTORY_TRAVERSAL)
		    {
		        if (originalPath.indexOf(invalidString) != -1)
		        {
		            return false;
		        }
		    }
	    }
		return check;
	}
	
	/**
	 * Return a new list of files without the path base. 
	 * @param basePath Path base no visible
	 * @param namesOfFiles List of files associated to the path
	 * @return List of file without the path base completed
	 */
	public static String[] hiddenBaseDirectory(String basePath, String[] namesOfFiles) {
		String[] result = null;
		if (namesOfFiles != null) {
			List<String> newListFiles = new ArrayList<>();
			for (String file: namesOfFiles) {
				// replace removes every occurrence, not just a leading one: base "/a" turns
				// "/a/b/a" into "/b".
				String newName = file.replace(basePath, "");
				newListFiles.add(newName);			
			}
			
			// An empty input array yields null rather than an empty array.
			if (!newListFiles.isEmpty()) {
				result = new String[newListFiles.size()];
				result = newListFiles.toArray(result);
			}
		}
		
		return result;
	}
	
	/**
	 * Validate the regular expression in the file and it discart the file if there is a match with the regular expression.
	 * @param files Initial list of files.
	 * @param regex List of regular expression.
	 * @return Takes in account the initial list of files without the file that match with the regular expression.
	 */
	public static File[] checkRegularExpression(File[] files, String[] regex) {
		File[] result = null;
		if (files != null) {
			List<File> newListFiles = new ArrayList<>();
			for (File file : files) {
				boolean matches = false;
				if (regex != null) {
					for (String regularExpresion : regex) {
						try {
							Pattern r = Pattern.compile(regularExpresion);
							// find() accepts a match anywhere in the absolute path, not only the
							// whole path.
							Matcher m = r.matcher(file.getAbsolutePath());	
							matches = m.find();
						} 
						catch (Exception e ) {
							LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "deleteBasePathAndCheckRgularExpression", "Error if check the regular expresion ", LogTicketing.ActivityLog.MANAGEMENT, null, null, null, e, null);
							// A pattern that fails to compile counts as a match, so the file is
							// dropped from the result.
							matches = true;
						} 
						if (matches) {
							break;
						}
					}
				}
				if (!matches) {
					newListFiles.add(file);
				}
			}
			
			// Returns null, not an empty array, when every file is dropped or the input is empty.
			if (!newListFiles.isEmpty()) {
				result = new File[newListFiles.size()];
				result = newListFiles.toArray(result);
			}
		}
		
		return result;
	}
	 
	/**
	 * Borra todos los ficheros de un directorio y opcionalmente todos los sus subdirectorios
	 * @param folder Directorio a vaciar de ficheros
	 * @param recursivo Para que tambien borre los ficheros de los subdirectorios
	 * @return True se vacio correctamente
	 */
	public static Boolean deleteFolder(File folder, boolean recursivo) {
		return deleteFolder(folder, recursivo, Boolean.FALSE);
	}
	
	/**
	 * Borra todos los ficheros de un directorio y opcionalmente todos los sus subdirectorios.
	 * Opcionalmente elimina la carpeta de nivel superior.
	 * @param folder Directorio a vaciar de ficheros
	 * @param recursivo Para que tambien borre los ficheros de los subdirectorios
	 * @param deleteParentFolder Para que tambien borre la carpeta de nivel superior
	 * @return True se vacio correctamente
	 */
	public static Boolean deleteFolder(File folder, boolean recursivo, boolean deleteParentFolder) {
		Boolean result = Boolean.FALSE;
		
		if (folder != null && folder.isDirectory()) {
			for (File file : folder.listFiles()) {
				if (file.isFile()) {
					if (!file.delete()) {
						LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "deleteFolder", "Error to delete temporal file", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);						
					}
				}
				else if (recursivo && file.isDirectory()) {
					// deleteParentFolder is passed down, so subfolders themselves are removed only
					// when it is true.
					FilesUtil.deleteFolder(file, recursivo, deleteParentFolder);
				}
			}
			
			// When the folder is kept the result is TRUE even if some file deletions failed.
			result = deleteParentFolder ? folder.delete() : Boolean.TRUE;
		}
		
		return result;
	}
	
	/**
	 * Validates the value received in order to be not contains a secure path
	 * @param url -> url to be validated
	 * @return true -> if url has not path violation
	 */
	public static boolean isSecurePath(String url){
				 
		// A null url throws NullPointerException. Only "/"-delimited segments are checked, and a
		// "backup" segment is rejected as well.
		if (url.contains(FILE_SEPARATOR + ".." +  FILE_SEPARATOR) || url.contains(FILE_SEPARATOR + "backup" +  FILE_SEPARATOR) )
			return false;
		else
			return true;
	}
	
	/**
	 * Retrieves the directory from classpath
	 * @param directoryName -> the name of the directory
	 * @return File -> the instance of the directory
	 */
	public static File getDirectoryFromClasspath(String directoryName) {
	    URL dirURL = FilesUtil.class.getClassLoader().getResource(directoryName);
	    
	    // Only "file" URLs are handled, so a directory packed inside a jar yields null.
	    if (dirURL != null && "file".equals(dirURL.getProtocol())) {
	        try {
	        	File directory = new File(dirURL.toURI());
	        	if (!directory.exists() || !directory.isDirectory()) {
	        		return null;
	        	}
	        	
	        	return directory;
	        } 
	        catch (URISyntaxException e) {
	        	LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getDirectoryFromClasspath", "Error getting directory from classpath: " + directoryName, 
            			LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, e, null);
	        }
	    }
	    
	    return null;
	}
	
	/**
	 * Synchronizes a directory with another.
	 * @param origin -> the directory to be synchronized to
	 * @param destination -> the directory to be synchronized with
	 * @param overwrite -> indicates if files will be overwritten
	 * @throws IOException -> when synchronizing fails
	 */
	public static void synchronizeDirectory(File origin, File destination, boolean overwrite) throws IOException {
		
		for(File file : origin.listFiles()) {
			
			if(file.isDirectory()) {
				
				File destinyDirectory = new File(destination, file.getName());
				
				if(!destinyDirectory.exists()) {					
					destinyDirectory.mkdirs();
				}
				
				synchronizeDirectory(file, destinyDirectory, overwrite);
			}
			else if(file.isFile()) {
				
				File destinyFile = new File(destination, file.getName());
				
				// Existing destination files are kept unless overwrite is true, and nothing is
				// ever removed from the destination.
				if(!destinyFile.exists() || overwrite) {					
					FileUtils.copyFile(file, destinyFile);
				}
			}
			
		}
	}

}
