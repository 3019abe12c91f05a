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
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * Utilidades para gestionar ficheros.
 */
public class Archivos {

    /**
     * Constructor privado para evitar la instanciación.
     */
    private Archivos() {
    }

    /**
     * Cargar un fichero de texto plano como un String.
     *
     * @param fichero Archivo a cargar.
     * @return El archivo en formato String.
     */
    public static String cargarFicheroTexto(File fichero) {
        // Returns null if the file cannot be read (the error is logged). Every line, the last
        // included, gets a trailing "\n", so "\r\n" endings come back as "\n" and an empty file
        // gives "". FileReader decodes with the platform default charset.
        BufferedReader lector = null;
        String resultado = null;

        try {
            StringBuilder contenido = new StringBuilder();
            lector = new BufferedReader(new FileReader(fichero));

            String linea = null;
            while ((linea = lector.readLine()) != null) {
                contenido.append(linea).append("\n");
            }

            resultado = contenido.toString();

        } catch (IOException ex) {
            LogTicketing.LOGGER_TICKETING.error("[Archivos.cargarFicheroTexto] Error al cargar el fichero: " 
                                                  + fichero.getAbsolutePath(), ex);
        } finally {
            try {
                if (lector != null) {
                    lector.close();
                }
            } catch (IOException ex) {
                // Se ignora la excepción de cierre
            }
        }

        return resultado;
    }

    /**
     * Obtener el fichero asociado a un idioma.
     * 
     * @param directorio Directorio del fichero
     * @param fichero Nombre de la página del fichero
     * @param extension Extensión del fichero
     * @param idioma Idioma del fichero
     * @return El archivo localizado, null si no se localiza
     */
    public static File getFicheroIdioma(String directorio, String fichero, String extension,
            String idioma) {
        
        // The language-specific name is tried first, then the plain one. The extension is appended
        // as given, so it must carry its own dot: "ayuda", ".html", "es" tries "ayuda_es.html" and
        // then "ayuda.html". A null idioma is appended as the text "null".
        StringBuilder nombreFichero = new StringBuilder(fichero).append('_').append(idioma);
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

        return (file.exists() ? file : null);
    }

    /**
     * Comprimir los ficheros de un directorio completo.
     * 
     * @param directorio Directorio a comprimir
     * @param ficheroZip Fichero zip de salida
     * @param incluirSubdirectorios Incluir los subdirectorios
     * @param regexIncluirFicheros Expresiones regulares para incluir ficheros
     * @param regexExcluirFicheros Expresiones regulares para excluir ficheros
     * @throws IOException Si se produce algún error de entrada/salida
     */
    public static void zip(File directorio, File ficheroZip, boolean incluirSubdirectorios,
        String[] regexIncluirFicheros, String[] regexExcluirFicheros) throws IOException {
        // Entry names are paths relative to this root, so the root itself never becomes an entry
        // and the regexes see paths such as "sub/a.txt".
        URI base = directorio.toURI();
        Deque<File> cola = new LinkedList<>();
        // Used as a stack (push/pop), so the tree is walked depth first.
        cola.push(directorio);

        try (OutputStream salida = new FileOutputStream(ficheroZip);
                ZipOutputStream zipSalida = new ZipOutputStream(salida);) {
            
            while (!cola.isEmpty()) {
                directorio = cola.pop();
                
                // listFiles returns null for anything that is not a readable directory, so every
                // directory queued here must exist.
                for (File hijo : directorio.listFiles()) {
                    String nombre = base.relativize(hijo.toURI()).getPath();
                    if (hijo.isDirectory()) {
                        if (incluirSubdirectorios) {
                            cola.push(hijo);
                            // A zip entry is a directory only if its name ends in "/".
                            nombre = nombre.endsWith("/") ? nombre : nombre + "/";
                            zipSalida.putNextEntry(new ZipEntry(nombre));
                        }
                    } else {
                        boolean incluir = true;
                        
                        // A null or empty include list accepts every file. Otherwise
                        // String.matches must match the whole relative path, not just the name.
                        if (regexIncluirFicheros != null && regexIncluirFicheros.length > 0) {
                            incluir = false;
                            for (String regex : regexIncluirFicheros) {
                                if (nombre.matches(regex)) {
                                    incluir = true;
                                    break;
                                }
                            }                            
                        }
                        
                        // Exclusion runs after inclusion and wins over it. Directories are never
                        // filtered and are added even when none of their files pass.
                        if (incluir && regexExcluirFicheros != null && regexExcluirFicheros.length > 0) {
                            for (String regex : regexExcluirFicheros) {
                                if (nombre.matches(regex)) {
                                    incluir = false;
                                    break;
                                }
                            }           
                        }
                        
                        if (incluir) {
                            zipSalida.putNextEntry(new ZipEntry(nombre));
                            copy(hijo, zipSalida);
                            zipSalida.closeEntry();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copiar un fichero en un OutputStream.
     * 
     * @param file Fichero a copiar
     * @param out Destino
     * @throws IOException Si se produce algún error de entrada/salida
     */
    private static void copy(File file, OutputStream out) throws IOException {
        // Only the input is closed here. The caller owns out and still has to close the zip entry.
        try (InputStream entrada = new FileInputStream(file);) {
            byte[] buffer = new byte[1024];
            int bytesLeidos;
            
            // read returns -1 only at end of stream. A read of 0 writes nothing and the loop
            // continues.
            while ((bytesLeidos = entrada.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesLeidos);
            }
        }
    }

    /**
     * Descomprime un archivo ZIP y almacenar el contenido en el directorio indicado.
     * 
     * @param archivoZip Archivo a descomprimir
     * @param directorioDestino Directorio de destino
     * @return true si se ha descomprimido correctamente, false en caso contrario
     */
    public static boolean unZip(File archivoZip, File directorioDestino) {
        byte[] buffer = new byte[1024];
        FileOutputStream fos = null;

        try (ZipInputStream zis =  new ZipInputStream(new FileInputStream(archivoZip))) {

            // mkdir creates only the last level, so the parent of the destination must already
            // exist.
            if (!directorioDestino.exists()) {
                directorioDestino.mkdir();
            }

            ZipEntry entradaZip = zis.getNextEntry();

            while (entradaZip != null) {
                String nombreFichero = entradaZip.getName();

                // Directory entries are skipped. Directories are created from the file paths
                // below.
                if (!entradaZip.isDirectory()) {
                    File nuevoFichero = new File(directorioDestino, nombreFichero);

                    // El archivo debe quedar dentro del directorio de destino
                    if (!nuevoFichero.getCanonicalFile().toPath()
                            .startsWith(directorioDestino.getCanonicalFile().toPath())) {
                        // Path.startsWith compares whole name components, so "/dest2/x" does not
                        // count as inside "/dest". This exception makes the method return false,
                        // and files already written stay on disk.
                        throw new IOException("Entrada fuera del directorio de destino: " + nombreFichero);
                    }

                    // Se crean los directorios padre del archivo
                    new File(nuevoFichero.getParent()).mkdirs();

                    fos = new FileOutputStream(nuevoFichero);

                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();
                    // Cleared so the finally block only closes a stream left open by an exception
                    // in the middle of an entry.
                    fos = null;
                }
                entradaZip = zis.getNextEntry();

            }

            zis.closeEntry();
            zis.close();
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    // Se ignora la excepción
                }
            }
        }
    }

    /**
     * Guardar en local el archivo a descargar
     * 
     * @param urlArchivo url para obtener el archivo a descargar
     * @param directorioArchivo directorio donde se quiere almacenar el archivo recuperado
     * @param nombreArchivo nombre del archivo a almacenar
     * @return true si se he descargada el archivo correctamente, false en caso contrario
     */
    public static boolean descargaArchivo(String urlArchivo, String directorioArchivo, 
            String nombreArchivo) {
        try {
            URL url = new URL(urlArchivo);
            URLConnection conexion = url.openConnection();

            // The connection is opened before the old file is deleted, so a failed connection
            // leaves any existing file untouched.
            InputStream entrada = conexion.getInputStream();

            File archivo = new File(directorioArchivo, nombreArchivo);

            archivo.delete();

            FileOutputStream salida = new FileOutputStream(archivo);

            byte[] buffer = new byte[1024];
            int len;
            while ((len = entrada.read(buffer)) > 0) {
                salida.write(buffer, 0, len);
            }

            salida.close();
            entrada.close();
            
            return true;
        } catch (Exception e) {
            // Any exception gives false. The log holds the URL and directory but not the cause.
            LogTicketing.LOGGER_TICKETING.error("Error al descargar el archivo: " + urlArchivo
            		+ " , en el directorio: " + directorioArchivo);

            return false;
        }
    }
    
    /**
     * Este metodo sirva para escribir en un fichero
     * 
     * @param nombreFichero Nombre del fichero a escribir
     * @param contenido Contenido a insertar en el fichero
     */
    public static void escribeFichero(String nombreFichero, StringBuilder contenido) {

        try {

            File file = new File(nombreFichero);

            // Si el archivo no existe, se crea
            if (!file.exists()) {
                // Se Procesa el nombre del directorio a crear
                String directorio = nombreFichero.substring(0, Math.max(0, nombreFichero.lastIndexOf("/")));
                File dir = new File(directorio);
                dir.mkdirs();
                file.createNewFile();
            }

            // Se sobrescribe el contenido del archivo
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(contenido.toString());
            bw.close();

        } catch (IOException e) {
            LogTicketing.LOGGER_TICKETING.error("Error general el fichero " + nombreFichero, e);
            e.printStackTrace();
        }

    }
    
    /**
     * Este metodo sirva para obter los archivos de un directorio ordenados por fecha
     * @param carpeta Directorio del que se obtienen los archivos
     * @return Los archivos del directorio, sin subdirectorios, ordenados por fecha de modificación
     */
    public static File[] listaFicheros(File carpeta) {
        // A null folder gives an empty array, not null.
        List<File> listaFicheros = new ArrayList<>();

        if (carpeta != null) {
            for (File archivo : carpeta.listFiles()) {
                if (!archivo.isDirectory()) {
                    listaFicheros.add(archivo);
                }
            }
        }

        File[] files = new File[listaFicheros.size()];
        if (!listaFicheros.isEmpty()) {
            files = listaFicheros.toArray(files);
        }

        // Sorted by last-modified time, oldest first.
        Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);

        return files;
    }

    /**
     * 
     * Borra los ficheros que cumplan una expresión regular
     * @param directorio Directorio raiz para buscar y borrar ficheros.
     * @param recursivo Si se deben buscar ficheros en el árbol de directorios.
     * @param regexFichero Expresión regular para los ficheros a borrar. 
     */
    public static void borraFicherosDirectorio(File directorio, boolean recursivo,
    		String regexFichero){
    	// A null directory or null regex deletes nothing. The regex must match the whole file
    	// name, not the path. Directories themselves are never deleted.
    	if (directorio != null && directorio.isDirectory() && regexFichero != null){
    		for (File file: directorio.listFiles()){
    			if (file.isFile()){
    				if (file.getName().matches(regexFichero)){
    					file.delete();
    				}
    			}
    			else if (recursivo && file.isDirectory()){
    				borraFicherosDirectorio(file, recursivo, regexFichero);
    			}
    		}
    	}
    }
    
    /**
     * Mueve un fichero a una ruta, creando la ruta si no existe
     * @param fichero Fichero a mover
     * @param destino Ruta de destino
     */
    public static void moverFichero(File fichero, String destino) {
        File fileDestino = new File(destino);
        if (!fileDestino.exists()) {
            // Se Procesa el nombre del directorio a crear
            String directorio = destino.substring(0, Math.max(0, destino.lastIndexOf("/")));
            File dir = new File(directorio);
            dir.mkdirs();
        }
        fichero.renameTo(fileDestino);
    }

    /**
     *
     * Obtiene la última fecha de modificación de un fichero de un árbol de directorios
     * @param dir Directorio para buscar modificación.
     * @return La fecha de modificación más reciente del árbol, en milisegundos
     */
    public static long getLatestModifiedDate(File dir) {
        File[] files = dir.listFiles();
        long latestDate = 0;
        for (File file : files) {
            // If it is directory, then get subfolder's last modified date and return,
            // Else return files last modified date
            long fileModifiedDate = file.isDirectory() ? getLatestModifiedDate(file) : file
                    .lastModified();
            if (fileModifiedDate > latestDate) {

                latestDate = fileModifiedDate;
            }
        }
        // The directory's own time also counts, so an empty directory returns its own
        // lastModified.
        return latestDate > dir.lastModified() ? latestDate : dir.lastModified();
    }

}
