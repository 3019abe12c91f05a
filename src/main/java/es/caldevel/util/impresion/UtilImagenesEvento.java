package es.caldevel.util.impresion;

import es.caldevel.datos.IdValor;
import es.caldevel.exceptions.TicketingException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Constantes;
import es.caldevel.util.Dimensiones;
import es.caldevel.util.FormatosFechaISO;
import es.caldevel.util.ImageUtil;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.UtilImagen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;

public class UtilImagenesEvento {

	private static final String LOG_CLASS_NAME = "UtilImagenesEvento";
	
	public static final String SIZE_XS = "xs_";
	public static final String SIZE_S = "s_";
	public static final String SIZE_M = "m_";
	public static final String SIZE_L = "l_";
	public static final String SIZE_XL = "xl_";
	
	public static final String RUTA_IMAGENES_IMPRESION = "img_impresion";
	
	private UtilImagenesEvento(){}
	
	/**
	 * Obtiene la imagen del archivo solicitado del evento. Se usan los
	 * directorios configurados y se devuelve una prioridad de imágenes para evento.
	 * 
	 * @param archivoSolicitado
	 * @param idEmpresa
	 * @param idRecinto
	 * @param idEvento
	 * @return
	 */
	public static File getImagenImpresionEvento(String archivoSolicitado, Integer idEmpresa, Integer idRecinto, Integer idEvento){
		return UtilImagenesEvento.getImagenImpresionEvento(archivoSolicitado, idEmpresa, idRecinto, idEvento, true);
	}
	
	/**
	 * Obtiene la imagen del archivo solicitado del evento. Se usan los
	 * directorios configurados y se devuelve una prioridad de imágenes para evento.
	 *
	 * @param archivoSolicitado
	 * @param idEmpresa
	 * @param idRecinto
	 * @param idEvento
	 * @param incluirDefault
	 * @return
	 */
	public static File getImagenImpresionEvento(String archivoSolicitado, Integer idEmpresa, Integer idRecinto, Integer idEvento,
			boolean incluirDefault){
		ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();
		String directorioEmpresas=config.getROEnterpriseFolder();
		String directorioRecintos=config.getROVenuesFolder();
		String directorioEventos=config.getROEventsFolder();
		
		return UtilImagenesEvento.getImagenImpresionEvento(archivoSolicitado, idEmpresa, idRecinto, idEvento, directorioEmpresas, directorioRecintos,
				directorioEventos, incluirDefault);
	}
	
	/**
	 * Obtiene la imagen del archivo solicitado del evento a partir de los
	 * directorios de empresas, recintos y eventos indicados y se devuelve
	 * una prioridad de imágenes para evento.
	 * 
	 * @param archivoSolicitado
	 * @param idEmpresa
	 * @param idRecinto
	 * @param idEvento
	 * @param directorioEmpresas
	 * @param directorioRecintos
	 * @param directorioEventos
	 * @return
	 */
	public static File getImagenImpresionEvento(String archivoSolicitado,
			Integer idEmpresa, Integer idRecinto, Integer idEvento,
			String directorioEmpresas, String directorioRecintos, String directorioEventos){

		return UtilImagenesEvento.getImagenImpresionEvento(archivoSolicitado, idEmpresa, idRecinto, idEvento, directorioEmpresas,
				directorioRecintos, directorioEventos, true);
	}

	/**
	 * Obtiene la imagen del archivo solicitado del evento a partir de los
	 * directorios de empresas, recintos y eventos indicados y se devuelve
	 * una prioridad de imágenes para evento.
	 *
	 * @param archivoSolicitado
	 * @param idEmpresa
	 * @param idRecinto
	 * @param idEvento
	 * @param directorioEmpresas
	 * @param directorioRecintos
	 * @param directorioEventos
	 * @param incluirDefault
	 * @return
	 */
	public static File getImagenImpresionEvento(String archivoSolicitado,
			Integer idEmpresa, Integer idRecinto, Integer idEvento,
			String directorioEmpresas, String directorioRecintos, String directorioEventos,
			boolean incluirDefault){

		return UtilImagenesEvento.getImagenEvento(archivoSolicitado, "/" + RUTA_IMAGENES_IMPRESION, idEmpresa, idRecinto,
				idEvento, directorioEmpresas, directorioRecintos, directorioEventos, incluirDefault);
	}

	/**
	 * Obtiene la imagen del archivo solicitado del evento. Se usan los
	 * directorios configurados y se devuelve una prioridad de imágenes para evento.
	 * 
	 * @param archivoSolicitado
	 * @param idEmpresa
	 * @param idRecinto
	 * @param idEvento
	 * @return
	 */
	public static File getImagenWebEvento(String archivoSolicitado, Integer idEmpresa, Integer idRecinto, Integer idEvento){
		return UtilImagenesEvento.getImagenWebEvento(archivoSolicitado, idEmpresa, idRecinto, idEvento, true);
	}
	
	/**
	 * Obtiene la imagen del archivo solicitado del evento. Se usan los
	 * directorios configurados y se devuelve una prioridad de imágenes para evento.
	 * 
	 * @param archivoSolicitado
	 * @param idEmpresa
	 * @param idRecinto
	 * @param idEvento
	 * @param incluirDefault
	 * @return
	 */
	public static File getImagenWebEvento(String archivoSolicitado, Integer idEmpresa, Integer idRecinto, Integer idEvento,
			boolean incluirDefault){
		ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();
		String directorioEmpresas=config.getROEnterpriseFolder();
		String directorioRecintos=config.getROVenuesFolder();
		String directorioEventos=config.getROEventsFolder();
		
		return UtilImagenesEvento.getImagenWebEvento(archivoSolicitado, idEmpresa, idRecinto, idEvento, directorioEmpresas,
				directorioRecintos, directorioEventos, incluirDefault);
	}
	
	/**
	 * Obtiene la imagen del archivo solicitado del evento a partir de los
	 * directorios de empresas, recintos y eventos indicados y se devuelve
	 * una prioridad de imágenes para evento.
	 * 
	 * @param archivoSolicitado
	 * @param idEmpresa
	 * @param idRecinto
	 * @param idEvento
	 * @param directorioEmpresas
	 * @param directorioRecintos
	 * @param directorioEventos
	 * @return
	 */
	public static File getImagenWebEvento(String archivoSolicitado,
			Integer idEmpresa, Integer idRecinto, Integer idEvento,
			String directorioEmpresas, String directorioRecintos, String directorioEventos){

		return UtilImagenesEvento.getImagenWebEvento(archivoSolicitado, idEmpresa, idRecinto, idEvento, directorioEmpresas,
				directorioRecintos, directorioEventos, true);
	}

	/**
	 * Obtiene la imagen del archivo solicitado del evento a partir de los
	 * directorios de empresas, recintos y eventos indicados y se devuelve
	 * una prioridad de imágenes para evento.
	 *
	 * @param archivoSolicitado
	 * @param idEmpresa
	 * @param idRecinto
	 * @param idEvento
	 * @param directorioEmpresas
	 * @param directorioRecintos
	 * @param directorioEventos
	 * @param incluirDefault
	 * @return
	 */
	public static File getImagenWebEvento(String archivoSolicitado,
			Integer idEmpresa, Integer idRecinto, Integer idEvento,
			String directorioEmpresas, String directorioRecintos, String directorioEventos,
			boolean incluirDefault){

		return UtilImagenesEvento.getImagenEvento(archivoSolicitado, "", idEmpresa, idRecinto, idEvento, directorioEmpresas,
				directorioRecintos, directorioEventos, incluirDefault);
	}

	/**
	 * Obtiene la imagen del archivo solicitado del evento. 
	 * 
	 * @param archivoSolicitado
	 * @param subdirectorio
	 * @param idEmpresa
	 * @param idRecinto
	 * @param idEvento
	 * @param directorioEmpresas
	 * @param directorioRecintos
	 * @param directorioEventos
	 * @param incluirDefault
	 * @return
	 */
	public static File getImagenEvento(String archivoSolicitado, String subdirectorio, Integer idEmpresa, Integer idRecinto, Integer idEvento,
			String directorioEmpresas, String directorioRecintos, String directorioEventos, boolean incluirDefault){
		File archivo=null;
		if (idEvento != null) {
			File dirEvento=new File(directorioEventos, idEvento.toString()+subdirectorio);
			File imgEvento=new File(dirEvento, archivoSolicitado);
			if(imgEvento.exists())
				archivo = imgEvento;
			else
				archivo = checkPictureSizes(archivoSolicitado, dirEvento, imgEvento);
		}

		if (archivo == null && idRecinto != null) {
			File dirRecinto=new File(directorioRecintos, idRecinto.toString()+subdirectorio);
			File imgRecinto=new File(dirRecinto, archivoSolicitado);
			if(imgRecinto.isFile())
				archivo = imgRecinto;
			else
				archivo = checkPictureSizes(archivoSolicitado, dirRecinto, imgRecinto);
		}
		if (archivo == null && idEmpresa != null) {
			File dirEmpresa=new File(directorioEmpresas,idEmpresa.toString()+subdirectorio);
			File imgEmpresa=new File(dirEmpresa, archivoSolicitado);
			if(imgEmpresa.isFile())
				archivo = imgEmpresa;
			else
				archivo = checkPictureSizes(archivoSolicitado, dirEmpresa, imgEmpresa);
		}
		
		//En caso de no encontrar ninguna imagen de empresa ni de recinto ni de evento intentamos buscar una imagen por defecto
		if (archivo == null && incluirDefault) {
			ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();
			String dirDefaultImages = config.getDirectorioDefaultImages();
			archivo = new File(dirDefaultImages, archivoSolicitado);
			if (!archivo.isFile()) {
				archivo = new File(dirDefaultImages, "default.jpg");
				archivo = archivo.isFile() ? archivo : null;
			}
		}
		
		return archivo;
	}
	
	/**
	 * Comprueba si la imagen pedida tiene otras versiones en otros tamaños.
	 * 
	 * @param requestedFile
	 * @param directory
	 * @param image
	 * @return
	 */
	private static File checkPictureSizes (String requestedFile, File directory, File image){
		// Se comprueba si el archivo alternativo existe(por ejemplo si no existe m_logo.png se comprueba si lo hay de otro tamaño alternativo)
		ArrayList<String> sizes= new ArrayList<>( Arrays.asList("xs","s","m","l","xl"));
		byte currentSize;
		String checkname=null;
		
		if (requestedFile.indexOf("_") < 0)
			return null; // sin prefijo de tamaño no hay otras versiones
		String requestedFileSize = requestedFile.substring(0,requestedFile.indexOf("_"));
		String requestedFileName = requestedFile.substring(requestedFile.indexOf("_"));
		
		//Primero comprueba los tamaños pequeños luego los mayores
		for (currentSize = (byte) sizes.indexOf(requestedFileSize); currentSize >= 0; currentSize--){
			//Comprueba si existe la imagen con otro tamaño basándonos en el pedido
			checkname = sizes.get(currentSize) + requestedFileName;
			image=new File(directory, checkname);
			if (image.isFile()){			
				return image;	
			}
		}
		
		for (currentSize = (byte) sizes.indexOf(requestedFileSize); currentSize < sizes.size()-1; currentSize++){
			//Comprueba si existe la imagen con otro tamaño basándonos en el pedido
			checkname = sizes.get(currentSize+1) + requestedFileName;
			image=new File(directory, checkname);
			if (image.isFile()){			
				return image;	
			}
		}
		
		return null;
	}
	
	/**
	 * Guarda las imagenes de evento de impresión subidas por el usuario así como sus versiones alternativas de distintas dimensiones a la principal. 
	 * 
	 * @param imagenesImpresion
	 * @param directorioArchivos <p>Dirección física de los archivos</p>  
	 * @throws IOException
	 */
	public static void guardarImagenesImpresion(IdValor[] imagenesImpresion, String directorioArchivos)throws IOException{
		//Directorio donde guardar las imágenes de impresión
		File directorioImgenesImpresion = new File(directorioArchivos);
		if(!directorioImgenesImpresion.exists()){
			directorioImgenesImpresion.mkdirs();
		}
		FormatosFechaISO.getFechaHoraCorta(Constantes.ISO_DATETIME_FORMAT.print(DateTime.now()));
		
		final String extensionPNG="png";
		final String extensionArchivosImpresion = "." + extensionPNG; //Las imagenes de evento de usuario de impresión se guardan en formato PNG
		if(imagenesImpresion!=null){
			for(IdValor img: imagenesImpresion){
				BufferedImage imagenMediano;
				BufferedImage imagenPequeno;
				String tipo = img.getValor(); 
				String nombreArchivoTemporal = img.getValor2();
				if(nombreArchivoTemporal!=null){
				
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "guardarImagenesImpresion", "Saving images in:"+directorioArchivos + " - "+tipo, LogTicketing.ActivityLog.MANAGEMENT, null, null, null, null, null, null, null, null);
					File archivo = new File(System.getProperty("java.io.tmpdir"), nombreArchivoTemporal);
					if(!archivo.exists()){
						throw new IOException("Error en subida de imagen");
					}else{
						String sufijoArchivo = tipo + extensionArchivosImpresion;
						String tamanoBase = SIZE_M;
						
						if("logo_vertical".equals(tipo) || "logo_horizontal".equals(tipo) || "banner_passbook".equals(tipo)
								|| "logo_passbook".equals(tipo) || "icono".equals(tipo)){
							tamanoBase = SIZE_L;
						}	
						
						File archivoFinal = new File(directorioImgenesImpresion, tamanoBase+sufijoArchivo);
						FileUtils.copyFile(archivo, archivoFinal);
						if("logo_vertical".equals(tipo) || "logo_horizontal".equals(tipo) || "banner_passbook".equals(tipo)
								|| "logo_passbook".equals(tipo) || "icono".equals(tipo)){
							//Para estos tipos se genera una versión en tamaño mediano y otra en pequeño
							File archivoMediano = new File(directorioImgenesImpresion, SIZE_M+sufijoArchivo); //Creamos la versión mediana de la imagen en caso de que sea de los tipos necesarios
							File archivoPequeno = new File(directorioImgenesImpresion, SIZE_S+sufijoArchivo); //Creamos la versión pequeña de la imagen en caso de que sea de los tipos necesarios
							Dimensiones dimensionesVersionMediano = null;
							Dimensiones dimensionesVersionPequeno = null;
							if("logo_vertical".equals(tipo)){
								dimensionesVersionMediano = Constantes.DIMENSIONES_IMAGEN_IMPRESION_LOGO_VERTICAL_MEDIANO;
								dimensionesVersionPequeno = Constantes.DIMENSIONES_IMAGEN_IMPRESION_LOGO_VERTICAL_PEQUENO;
							}else if("banner_passbook".equals(tipo)){
								dimensionesVersionMediano = Constantes.DIMENSIONES_IMAGEN_IMPRESION_BANNER_PASSBOOK_MEDIANO;
								dimensionesVersionPequeno = Constantes.DIMENSIONES_IMAGEN_IMPRESION_BANNER_PASSBOOK_PEQUENO;
							}else if("logo_passbook".equals(tipo)){
								dimensionesVersionMediano = Constantes.DIMENSIONES_IMAGEN_IMPRESION_LOGO_PASSBOOK_MEDIANO;
								dimensionesVersionPequeno = Constantes.DIMENSIONES_IMAGEN_IMPRESION_LOGO_PASSBOOK_PEQUENO;
							}else if("icono".equals(tipo)){
								dimensionesVersionMediano = Constantes.DIMENSIONES_IMAGEN_IMPRESION_ICONO_MEDIANO;
								dimensionesVersionPequeno = Constantes.DIMENSIONES_IMAGEN_IMPRESION_ICONO_PEQUENO;
							}else{
								dimensionesVersionMediano = Constantes.DIMENSIONES_IMAGEN_IMPRESION_LOGO_HORIZONTAL_MEDIANO;
								dimensionesVersionPequeno = Constantes.DIMENSIONES_IMAGEN_IMPRESION_LOGO_HORIZONTAL_PEQUENO;
							}
							BufferedImage imagenGrande = ImageIO.read(archivoFinal);
							int tipoIm = (imagenGrande.getType()==0)? BufferedImage.TYPE_INT_ARGB : imagenGrande.getType();
							imagenMediano = UtilImagen.escalarImagen(imagenGrande, tipoIm, dimensionesVersionMediano.getAncho(), dimensionesVersionMediano.getAlto());
							ImageIO.write(imagenMediano,extensionPNG,archivoMediano);
							imagenPequeno = UtilImagen.escalarImagen(imagenGrande, tipoIm, dimensionesVersionPequeno.getAncho(), dimensionesVersionPequeno.getAlto());
							ImageIO.write(imagenPequeno,extensionPNG,archivoPequeno);
						}else if("banner".equals(tipo)){									
							//Para el banner solo se genera la versión pequeña a partir de la mediana
							File archivoPequeno = new File(directorioImgenesImpresion,SIZE_S+sufijoArchivo); //Creamos la versión pequeña de la imagen en caso de que sea de los tipos necesarios
							Dimensiones dimensionesVersionPequeno = null;
							if("banner".equals(tipo)){
								dimensionesVersionPequeno = Constantes.DIMENSIONES_IMAGEN_IMPRESION_BANNER_PEQUENO; 
							}else if("icono".equals(tipo)){
								dimensionesVersionPequeno = Constantes.DIMENSIONES_IMAGEN_IMPRESION_ICONO_PEQUENO;
							}
							imagenMediano = ImageIO.read(archivoFinal);
							int tipoIm = (imagenMediano.getType()==0)? BufferedImage.TYPE_INT_ARGB : imagenMediano.getType();
							imagenPequeno = UtilImagen.escalarImagen(imagenMediano, tipoIm, dimensionesVersionPequeno.getAncho(), dimensionesVersionPequeno.getAlto());
							ImageIO.write(imagenPequeno,extensionPNG,archivoPequeno);
						}
						//Eliminamos el archivo temporal original.
						if(!archivo.delete()) {
							LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "guardarImagenesImpresion", "Error to delete temporal file", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
						}
						
					}
				}
				
			}
		}
		
		//Eliminamos el zip asociado a la carpeta contenedora
		String dirContenedor = directorioImgenesImpresion.getParent();
		if(dirContenedor.endsWith("/")){
			dirContenedor = dirContenedor.substring(0, dirContenedor.length()-1);
		}
		if(!new File(dirContenedor+".zip").delete()) {
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "guardarImagenesImpresion", "Error to delete zip boxoffice", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
		}
		
	}
	
	/**
	 * Guarda las imagenes de evento destinadas a la web así como sus versiones alternativas de distintas dimensiones a la principal. 
	 * 
	 * @param imagenesWeb
	 * @param directorioArchivos <p>Dirección lógica de los archivos</p>  
	 * @throws IOException
	 */
	public static void guardarImagenesWeb(IdValor[] imagenesWeb, String directorioArchivos)throws IOException, TicketingException{
		//Directorio donde guardar las imágenes web
		File directorioImagenesWeb = new File(directorioArchivos);
		if(!directorioImagenesWeb.exists()){
			directorioImagenesWeb.mkdirs();
		}
		FormatosFechaISO.getFechaHoraCorta(Constantes.ISO_DATETIME_FORMAT.print(DateTime.now()));
		
		final String extensionJPG="jpg";
		final String extensionArchivosImpresion = "." + extensionJPG; //Las imagenes de evento web se guardan en formato jpg
		if(imagenesWeb!=null){
			for(IdValor img: imagenesWeb){
				String tipo = img.getValor(); 
				if("banner_web".equals(tipo)){
					// Text inconsistency
					tipo="banner";
				}
				String nombreArchivoTemporal = img.getValor2();
				if(nombreArchivoTemporal!=null){
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "guardarImagenesWeb", "Saving images in:"+directorioArchivos + " - "+tipo, LogTicketing.ActivityLog.MANAGEMENT, null, null, null, null, null, null, null, null);
					File archivo = new File(System.getProperty("java.io.tmpdir"), nombreArchivoTemporal);
					if(!archivo.exists()){
						throw new IOException("Error en subida de imagen");
					}else{
						String sufijoArchivo = tipo + extensionArchivosImpresion;
						File archivoFinal = new File(directorioImagenesWeb, sufijoArchivo);
						FileUtils.copyFile(archivo, archivoFinal);
						
						/* Is enough scaling down the uploaded image */
						ImageUtil.scaleDown(archivoFinal, tipo+"_web");
						
						//Borrar la copia sin escalar
						if(!archivoFinal.delete()) {
							LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "guardarImagenesWeb", "Could not delete file", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, null, null);
						}
					}
					
					//Eliminamos el archivo temporal original.
					if(!archivo.delete()) {
						LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "guardarImagenesWeb", "Could not delete temporal file", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, null, null);
					}
				}
				
			}
		}
		
	}
}
