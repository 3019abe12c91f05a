package es.caldevel.util;

import es.caldevel.datos.replica.Registro;
import es.caldevel.datos.replica.Tabla;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.Level;
import org.exolab.castor.mapping.MappingException;
import org.joda.time.DateTime;

/*** Clase para generar la réplica. */
@SuppressWarnings("javadoc")
public class ReplicasUtil {

    private static final String LOG_CLASS_NAME = "ReplicasUtil";
    public static enum Tipos {
        REPLICA, CSV
    }

	// empresa que identifica al directorio de la réplica.
	// nombre del fichero en el cual escribir la tabla.
	public static String getNombreFichero(Tabla tabla, Tipos tipo) {
		String nombre = null;

        // Returns null when the table or its empresa is missing.
        if (tabla != null && tabla.getIdEmpresa() != null) {
            DateTime ahora = new DateTime();
    		String fecha = FormatosFechaISO.fechaBasica.print(ahora);   	
			
			// Example: empresa 3 and table CLIENTES give "/3/CLIENTES_" plus the date, placed
			// under the configured folder.
			nombre = "/" + tabla.getIdEmpresa() + "/" + tabla.getNombreTabla() + "_"  + fecha;
					
			switch (tipo) {
			case REPLICA:
				nombre = ConfiguracionTicketing.getInstance().getROReplicationFolder() + nombre + ".txt";
				break;
			case CSV:
				nombre = ConfiguracionTicketing.getInstance().getROCsvFolder() + nombre + ".csv";
				break;
			// Not reached with the current enum values; behaves as REPLICA.
			default:
				nombre = ConfiguracionTicketing.getInstance().getROReplicationFolder() + nombre + ".txt";
				break;	
			} 
			
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getNombreFichero", 
							"Nombre del fichero generado para enviar el csv " + nombre, 
							LogTicketing.ActivityLog.TICKET_PRINTING, null, null, null, null, null);
		}
		
		return nombre;
	}
	
	// generación del directorio con la empresa actual.
	public static String getDirectorioReplica(Integer idEmpresa) {
		String nombre = null;
		
		if (idEmpresa != null) {
			nombre = ConfiguracionTicketing.getInstance().getROReplicationFolder() + "/" + idEmpresa;
		}
		
		return nombre;
	}
	
	// directorio de los CSVs
	public static String getDirectorioCsv(Integer idEmpresa) {
		String nombre = null;
		
		if (idEmpresa != null) {
			nombre = ConfiguracionTicketing.getInstance().getROCsvFolder() + "/" + idEmpresa;
		}
		
		return nombre;
	}
	
	// ruta del fichero comprimido de réplica
	public static String getDestinoZip(Integer idEmpresa) {
		String nombre = null;
		
		if (idEmpresa != null) {
			DateTime ahora = new DateTime();
			String fecha = FormatosFechaISO.fechaBasica.print(ahora); 			

			// Same directory CargarReplica lists archives from.
			nombre = ConfiguracionTicketing.getInstance().getDirectorioReplicas() + "/" + 
																"replica_" + idEmpresa + "_" + fecha + ".rar";
		}
		
		return nombre;
	}
	
	// escribe todos los datos de la replica, incluida la cabecera, el nombre, y los tipos de datos que
    // contiene el campo.
	private static StringBuilder escribeTablaReplica(Tabla tabla) {
		StringBuilder tablaTexto = new StringBuilder();
		
		// A null table yields an empty builder, so an empty file is written.
		if (tabla != null) {
			// escribe el nombre de la tabla
			tablaTexto.append("NAME#" + tabla.getNombreTabla() + "\n");
			// escribe la cabecera de la tabla
			tablaTexto.append("HEAD#" + tabla.getCabeceraReplica() + "\n");	
			// escribe el tipo correspondiente a cada dato del registro
			tablaTexto.append("TYPES#" + tabla.getTipos() + "\n");	
			// escribe si tiene clave primaria
			if (tabla.getClaveUnica() != null && tabla.getClaveUnica().length > 0) {
				String claves = "KEYS#";
				for (String clave : tabla.getClaveUnica()) {
					claves += clave + "\t";
				} 
				// Drops the tab after the last key, e.g. {"id", "fecha"} gives "KEYS#id\tfecha".
				tablaTexto.append(claves.substring(0, claves.length() -1) + "\n");
			}
			
			// ahora escribe los registros
			if (tabla.getRegistros() != null && tabla.getRegistros().length > 0) {
				for (Registro registro : tabla.getRegistros()) {
					tablaTexto.append("VALUES#" + registro.getValoresRegistroReplica() + "\n");
				}		
			}
		}
		
		
		return tablaTexto;
	}
	
	// escribe todos los datos de la CSV, solo los campos, no usa KEY ni TYPES
	private static StringBuilder escribeTablaCsv(Tabla tabla) {
		StringBuilder tablaTexto = new StringBuilder();
		
		if (tabla != null) {
			// escribe la cabecera de la tabla
			tablaTexto.append(tabla.getCabeceraReplica() + "\n");	
	
			// ahora escribe los registros
			if (tabla.getRegistros() != null && tabla.getRegistros().length > 0) {
				for (Registro registro : tabla.getRegistros()) {
					tablaTexto.append(registro.getValoresRegistroReplica() + "\n");
				}		
			} else {
				return tablaTexto;
			}
		}
		
		return tablaTexto;
	}
	
	
	public static String escribirFicheroCsv(Tabla tabla) {
		
		// Without an empresa getNombreFichero returns null, so 0 is set to always get a file name;
		// the table is changed in place.
		if(tabla.getIdEmpresa()==null) {
			tabla.setIdEmpresa(0);
		}
		
		String nombreFichero = getNombreFichero(tabla, Tipos.CSV);
		
		// escribe la tabla con todos los registros
		FilesUtil.escribeFichero(nombreFichero, escribeTablaCsv(tabla));
	
		return nombreFichero;
	}
	
	
	// escribir el fichero de réplica
	public static void escribirFicheroReplica(Tabla tabla) {
		
		String nombreFichero = getNombreFichero(tabla, Tipos.REPLICA);
		
		// escribe la tabla con todos los registros
		FilesUtil.escribeFichero(nombreFichero, escribeTablaReplica(tabla));
	}
	
	
	// carga la réplica a partir de la tabla en el fichero correspondiente
	public static Tabla[] CargarReplica() throws MappingException {	
		Tabla[] tablas = null;

		String directorioReplicas = ConfiguracionTicketing.getInstance().getDirectorioReplicas();
		File folder = new File(directorioReplicas);
		
		// arrays de ficheros de réplica 
		File[] ficheros = FilesUtil.listaFicheros(folder);
		// lista para recoger todos los registros de la réplica
		List<Tabla> listTablas = new ArrayList<Tabla>();

		/* Vamos listando ficheros 1-1 y los descomprimimos para leer su contenido */
        for (File fichero : ficheros) {
			if(fichero!=null) {
	        	
	        	// ahora vamos descomprimiendo en otro directorio.
				String destino = directorioReplicas + "/" + fichero.getName().replaceAll(".rar", "");		
	        	
				// descomprimimos el fichero.
				File ficheroRarDestino = new File(destino); 
				FilesUtil.unZip(fichero, ficheroRarDestino);

				// cargamos los ficheros contenidos dentro del directorio.
				File[] ficherosDestino = FilesUtil.listaFicheros(ficheroRarDestino);                               

				// cargamos cada uno de los ficheros contenidos en el directorio de destino
				for (File ficheroReplica : ficherosDestino) {
					// procesaFichero gives null when the content cannot be read, and that null is
					// added as is; a MappingException from any file stops the whole load, leaving
					// that archive unmoved and its extracted files in place.
					listTablas.add(procesaFichero(ficheroReplica));
					// borramos el fichero de la réplica descomprimido.
					if(!ficheroReplica.delete()) {
						LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "CargarReplica", 
								"Coult not delete file", 
								LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
					}
				}

				// borramos el directorio descomprimido.
				if(!ficheroRarDestino.delete()) {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "CargarReplica", 
							"Coult not delete destination file ", 
							LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
				}
								
				// movemos el fichero .rar de réplica a loaded.
				FilesUtil.moveFile(fichero, directorioReplicas + "/loaded/" + fichero.getName());
			}
		}
        
        // Callers always get an array, empty when no archive was found.
        tablas = new Tabla[listTablas.size()];
		if (!listTablas.isEmpty()) {
			tablas = listTablas.toArray(tablas);
		}            
		
		return tablas;
	}
	
	// procesa el fichero obteniendo la tabla con todos sus registros.
	public static Tabla procesaFichero(File fichero) throws MappingException {
		Tabla tablaDestino = null;
		List<Registro> listaRegistros = new ArrayList<Registro>();
	  	String contenidoFichero = FilesUtil.cargarFicheroTexto(fichero);
	  	
	  	// procesa si el fichero no es nulo.
	  	if (contenidoFichero != null) {
	  		// vamos analizando el fichero para extraer todo el texto.
	  		String[] lineasFichero = contenidoFichero.split("\n");   
	  				
	  		/* Cargamos la tablaDestino con todos los registros */
	  		tablaDestino = new Tabla();
	   		
	  		// procesamos cada registro del fichero.
	   		for (String linea : lineasFichero ) {
	   			// recogemos el tipo e la cabecera 
	   			Cabecera cabecera = getTipo(linea);
	   			
	   			// recogemos la cadena correspondiente, suprimiendo el tipo
				String lineaLimpia = linea.substring(linea.indexOf('#') + 1);  
				
				// Unescaping applies to every tagged line, not only to records.
				lineaLimpia = StringEscapeUtils.unescapeCsv(lineaLimpia);
	   			
				// en función del tipo asignamos la información correspondiente, para cada objeto
				// NOMBRE
	   			switch (cabecera) {
	   			case NOMBRE:
	   				tablaDestino.setNombreTabla(lineaLimpia);
	   				break;
	   			// CABECERA
	   			case CABECERA:
	   				// fijamos el campo cabecera.
	   				tablaDestino.setCabeceraReplica(lineaLimpia);
	   				// fijamos cabecera
	   				tablaDestino.setCabecera("(" + lineaLimpia.replaceAll("\t", ", ") + ")");
	   				// fijamos camposCabecera
	   				tablaDestino.setCamposCabecera(lineaLimpia.split("\t"));
	   				break;
	   			// TIPOS
	   			case TIPOS:
	   				tablaDestino.setTipos(lineaLimpia);
	   				break;
	   			// aquí iremos asignando cada uno de los valores una vez en una lista de registros
	   			// VALOR
	   			case VALOR:
	   				// valor que se va a asignar.
	   				Registro registro = new Registro();
	   				// Records are typed with the TYPES line read so far, so TYPES must come before
	   				// every VALUES line; escribeTablaReplica writes NAME, HEAD, TYPES and KEYS
	   				// before any values.
	   				registro = asignaRegistro(lineaLimpia, tablaDestino.getTipos());
	   				listaRegistros.add(registro);
	   				break;
	   			// KEYS
	   			case KEY:
	   				// asignamos las claves en caso de existir.
	   				tablaDestino.setClaveUnica(lineaLimpia.split("\t"));
	   				break;
   				
   				// TIPO INDEFINIDO
	   			case INDEFINIDO:
	   				throw new MappingException("UNDEFINED HEAD. The line ###" + linea + "### is unvalid. Not possible parsing the file " + fichero.getName());
	   			default:
   					throw new MappingException("UNDEFINED HEAD. The line ###" + linea + "### is unvalid. Not possible parsing the file " + fichero.getName());
	   			}
	   		}
  				
	   		Registro[] registros = new Registro[listaRegistros.size()];
				
	   		if (!listaRegistros.isEmpty()) {
	   			registros = listaRegistros.toArray(registros);
	   		}
	   		
	   		tablaDestino.setRegistros(registros);
	  	}
	  	
	  	// Null only when the file content could not be read.
	  	return tablaDestino;
	}
		
	// función para extraer el tipo de cabecera.
	private static Cabecera getTipo(String linea) {    
		if (linea == null) {
			return Cabecera.INDEFINIDO;
		} else if (linea.indexOf("VALUES#") != -1) {
			return Cabecera.VALOR;
		} else if (linea.indexOf("NAME#") != -1) {
			return Cabecera.NOMBRE;
		} else if (linea.indexOf("HEAD#") != -1) {
			return Cabecera.CABECERA;
		} else if (linea.indexOf("TYPES#") != -1) {
			return Cabecera.TIPOS;
		} else if (linea.indexOf("KEYS#") != -1) {
			return Cabecera.KEY;
		}
			
		return Cabecera.INDEFINIDO;
	}
		
	// asignamos cada uno de los registros con su información correspondiente.
	private static Registro asignaRegistro(String linea, String lineaTipos) throws MappingException{	
		Registro registro = new Registro();

		// primero asignamos los campos del registro
		String[] registros = linea.split("\t", -1);
		// asignamos los tipos para el registro dado
		String[] tipos = lineaTipos.split("\t");
		
		if (registros.length != tipos.length ) {
			throw new MappingException("INVALID VALUES. The line ###" + linea + "### is unvalid. Not possible parsing with types " + lineaTipos);
		}
			
		// lista donde se van a meter los valores y luego se recoge el array con los valores
		// almacenados
		List<Object> listaValores = new ArrayList<Object>();
			
		// Tipos	
		// 1 -> CHAR  -7, 16 -> BOOLEAN
		// 2 -> NUMERIC, 4 -> INTEGER, -5 -> BIGINT,  5 -> SMALLINT
		// 7 -> REAL, 8 -> DOUBLE
		// 12 -> VARCHAR, 1111 -> OTHER
		// 91 -> DATE, 93 -> TIMESTAMP
		// proceso para la lista de registros
		for (int iCont = 0; iCont < registros.length; iCont++) {
			// The literal text "null" stands for a null value, so a text field cannot carry that
			// word itself.
			if (registros[iCont] == null || registros[iCont].equals("null")) {
				listaValores.add(null);
			} else {
				// The codes are java.sql.Types constants; an unknown code raises MappingException,
				// a non-numeric one NumberFormatException.
				switch (Integer.parseInt(tipos[iCont])) {
				// tipos que son numéricos.
				// 2 -> NUMERIC, 4 -> INTEGER, 5 -> SMALLINT
                    case Types.INTEGER:
                    case Types.SMALLINT: {
                        listaValores.add(new Integer(registros[iCont]));	
					break;
                    }
				// -5 -> BIGINT
                    case Types.NUMERIC: 
                    // BIGINT and NUMERIC both become BigDecimal, while INTEGER and SMALLINT become
                    // Integer.
                    case Types.BIGINT: {
                        listaValores.add(new BigDecimal(registros[iCont]));	
					break;
                    }
				// 7 -> REAL, 8 -> DOUBLE
                    case Types.REAL: 
                    case Types.DOUBLE: {
                        listaValores.add(new Double(registros[iCont]));	
					break;
                    }
				// boolean
				// -7 -> BIT, 16 -> BOOLEAN
                    case Types.BIT: 
                    case Types.BOOLEAN: {                        
                        listaValores.add(new Boolean(registros[iCont]));
                        break;
                    }

				// tipos strings
				// 12 -> VARCHAR, 1111 -> OTHER, 91 -> DATE, 93 -> TIMESTAMP
                    case Types.VARCHAR: 
                    case Types.OTHER: 
                    case Types.TIMESTAMP: 
                    // Dates and timestamps are kept as text, not parsed.
                    case Types.DATE: {
                        listaValores.add(new String(registros[iCont]));
					break;
                    }
				// 1 -> CHAR
                    case Types.CHAR: {
                        // CHAR values travel as a numeric code point and come back as a char
                        // array, e.g. "65" gives {'A'}.
                        listaValores.add(Character.toChars(Integer.parseInt(registros[iCont])));
                        break;                        
                    }

				// en caso de llegar a este punto no debe procesar
					default:
						throw new MappingException("INVALID VALUES. The line ###" + linea + "### is unvalid. Not possible parsing with types " + lineaTipos);
				}
				
			}
		}
			
		// para generar el array final de valores
		Object[] valores = new Object[listaValores.size()];
		if (!listaValores.isEmpty()) {
			valores = listaValores.toArray(valores);
		}
			
		// establecemos los valores correspondientes.
		registro.setValores(valores);
		// lo muestra legible  
		registro.setValoresRegistro("(" + linea.replaceAll("\t", ", ") + ")");
		// para escribir la línea directamente sin preprocesado
		registro.setValoresRegistroReplica(linea);
			
		return registro;		
	}

	/** Tipos posibles para las cabeceras del fichero de réplica. */
	private enum Cabecera {
		/**
		 * NOMBRE, CABECERA, TIPOS, VALOR and KEY match the tags NAME#, HEAD#, TYPES#, VALUES# and
		 * KEYS#; INDEFINIDO marks any other line.
		 */
		NOMBRE, CABECERA, TIPOS, VALOR, KEY, INDEFINIDO
	};
		
}
