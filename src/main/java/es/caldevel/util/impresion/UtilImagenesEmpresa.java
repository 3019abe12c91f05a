/*
 * Builds and resolves file paths under the configured companies directory, keyed by company id,
 * and turns uploaded images into copies at fixed sizes. The directory getters join the base
 * directory, the company id and a subfolder, and create the directory when it is absent. The
 * lookup methods try the company's own folder first, then the shared folder "0", and return null
 * when neither holds a regular file. guardarImageneFormaPago takes temporary uploads from
 * java.io.tmpdir, copies each into the target folder and a timestamped backup, writes scaled JPG
 * versions, then deletes the upload. resizeImage writes a stretched PNG copy next to its source.
 */
package es.caldevel.util.impresion;

import es.caldevel.datos.IdValor;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Constantes;
import es.caldevel.util.Dimensiones;
import es.caldevel.util.FormatosFechaISO;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.UtilImagen;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;

/**
 * Clase usada para persistir y consultar imagenes impresion usadas por las empresas.
 */
public class UtilImagenesEmpresa {
    
    /**
     * Passed as the class label to every LogTicketing call made by resizeImage and
     * guardarImageneFormaPago.
     */
    private static final String LOG_CLASS_NAME = "UtilImagenesEmpresa"; // Nombre de la clase para LogTicketing

    public static final String DEFAULT_ICON_NAME = "favicon.png";
    public static final String DEFAUL_LOGO_NAME = "defaultLogo.png";
    public static final String DEFAULT_BANNER_PREFIX_NAME = "banner_";
    public static final String DEFAULT_GROUP_PROMOTION_IMAGE_NAME = "grp_promo_";
    
    /**
     * Holds a slash, so getDirectorioEmpresaCanal nests two folder levels between the company id
     * and the channel id.
     */
    public static final String RUTA_IMAGENES_EMPRESA_CANAL = "icons/canal";
    
    public static final String RUTA_IMAGENES_IMPRESION = "img_impresion";
    
    /**
     * Used by both getDirectorioEmpresaFormaPago and getDirectorioEmpresaComercio, so a payment id
     * and a merchant number with the same text resolve to the same directory.
     */
    public static final String RUTA_IMAGENES_EMPRESA_FORMA_PAGO = "empresaFormaPago";
    public static final String ICONS_IMG_DIRECTORY = "icons";
    public static final String PROMOS_IMG_DIRECTORY = "promociones";
    public static final String PAYMENT_IMG_DIRECTORY = "empresaFormaPago";
    public static final String BUYERS_IMG_DIRECTORY = "buyers";

    public static final String BANNER_ADS_DIRECTORY = "banners";
    
    public static final String GROUP_PROMOTIONS_DIRECTORY = "groupPromotions";

    public static final String ICON_FORMAT = "png";
    
    public static final String VIRTUAL_QUEUE_BACKGROUND_PREFIX = "vq_bg_";
    public static final String VIRTUAL_QUEUE_DIRECTORY = "virtualQueues";
    
    /**
     * With base "/data/empresas", idEmpresa 5 and idCanal 3 this yields
     * "/data/empresas/5/icons/canal/3". A null Integer is appended as the text "null", which
     * becomes a folder name.
     */
    public static File getDirectorioEmpresaCanal(Integer idEmpresa, Integer idCanal) {
        String directorio = new StringBuilder().append(ConfiguracionTicketing.getInstance().getDirectorioEmpresas()).append("/").append(idEmpresa).append("/").append(RUTA_IMAGENES_EMPRESA_CANAL).append("/").append(idCanal).toString();
        File dir = new File(directorio);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent levels, including the company folder itself.
            dir.mkdirs(); // lo crea si no existe.
        }
        return dir;
    }

    public static File getDirectorioEmpresaFormaPago(Integer idEmpresa, Integer idEmpresaFormaPago) {
        String directorio = new StringBuilder().append(ConfiguracionTicketing.getInstance().getDirectorioEmpresas()).append("/").append(idEmpresa).append("/").append(RUTA_IMAGENES_EMPRESA_FORMA_PAGO).append("/").append(idEmpresaFormaPago).toString();
        File dir = new File(directorio);
        if (!dir.exists()) {
            dir.mkdirs(); // lo crea si no existe.
        }
        return dir;
    }

    /**
     * java.io.File drops the trailing separator, so the result is the company root folder, for
     * example "/data/empresas/5".
     */
    public static File getDirectorioEmpresaInforme(Integer idEmpresa) {
        String directorio = new StringBuilder().append(ConfiguracionTicketing.getInstance().getDirectorioEmpresas()).append("/").append(idEmpresa).append("/").toString();
        File dir = new File(directorio);
        if (!dir.exists()) {
            dir.mkdirs(); // lo crea si no existe.
        }
        return dir;
    }

    /**
     * The merchant number goes in as text, under the same empresaFormaPago parent used for
     * payment-method ids.
     */
    public static File getDirectorioEmpresaComercio(Integer idEmpresa, String numberMerchant) {
        String directorio = new StringBuilder().append(ConfiguracionTicketing.getInstance().getDirectorioEmpresas()).append("/").append(idEmpresa).append("/").append(RUTA_IMAGENES_EMPRESA_FORMA_PAGO).append("/").append(numberMerchant).toString();
        File dir = new File(directorio);
        if (!dir.exists()) {
            dir.mkdirs(); // lo crea si no existe.
        }
        return dir;
    }

    /**
     * Returns the banners folder of the company, creating it on first use.
     */
    public static File getDirectorioEmpresaBannerAds(Integer idEmpresa) {
        String directory = new StringBuilder().append(ConfiguracionTicketing.getInstance().getDirectorioEmpresas()).append("/").append(idEmpresa).append("/").append(BANNER_ADS_DIRECTORY).toString();
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs(); // lo crea si no existe.
        }
        return dir;
    }
    
    /**
     * Returns the groupPromotions folder of the company, creating it on first use.
     */
    public static File getDirectorioEmpresaGroupPromotions(Integer idEmpresa) {
        String directory = new StringBuilder().append(ConfiguracionTicketing.getInstance().getDirectorioEmpresas()).append("/").append(idEmpresa).append("/").append(GROUP_PROMOTIONS_DIRECTORY).toString();
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs(); // lo crea si no existe.
        }
        return dir;
    }
    
    /**
     * Writes the result in the source's folder under the given name, so a name equal to the
     * source's own name overwrites it. Width and height are set independently, so aspect ratio is
     * not kept: an 800x400 source resized to 200x200 is stretched.
     */
    public static void resizeImage(File image, String name, Dimensiones dimensiones) throws IOException {
        File outputFile = new File(image.getParentFile(), name);
        try {
            BufferedImage bImg = ImageIO.read(image);
            Image scaledImg = bImg.getScaledInstance(dimensiones.getAncho(), dimensiones.getAlto(), Image.SCALE_DEFAULT);
            // An ARGB target keeps the source's transparency in the PNG output.
            BufferedImage bScaledImg = new BufferedImage(dimensiones.getAncho(), dimensiones.getAlto(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = bScaledImg.createGraphics();
            g2d.drawImage(scaledImg, 0, 0, null);
            // Disposing the graphics context releases its resources before the image is encoded.
            g2d.dispose();
            ImageIO.write(bScaledImg, "png", outputFile);
        } catch (IOException e) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "resizeImage", new StringBuilder()
                    .append("IOException: resize could not be done for").append(name).toString(),
                    LogTicketing.ActivityLog.MANAGEMENT, null, null, null, e, null);
            // The exception is logged and then rethrown, so callers still see the failure.
            throw e;
        }
    }
    
    /**
     * Escala y crea los diferentes archivos para ser mostrados en la web.
     * @param imagenesWeb
     * @param directorioArchivos
     * @throws IOException
     */
    public static void guardarImageneFormaPago(IdValor[] imagenesWeb, String directorioArchivos)
            throws IOException {

        // Each entry supplies the image type through getValor and the name of an uploaded
        // temporary file through getValor2. Entries with a null file name are skipped.
        File directorioImagenesWeb = new File(directorioArchivos);

        if (!directorioImagenesWeb.exists()) {
            directorioImagenesWeb.mkdirs();
        }

        File directorioBackup = new File(directorioImagenesWeb, "backup");
        if (!directorioBackup.exists()) {
            directorioBackup.mkdirs();
        }

        // This date-time text becomes the prefix of every backup name in this call, so backups
        // from runs with different timestamps do not overwrite each other.
        String fechaAhora = FormatosFechaISO.getFechaHoraCorta(Constantes.ISO_DATETIME_FORMAT.print(DateTime.now()));
        // Output names always end in .jpg. The main copy keeps the uploaded bytes unchanged, while
        // the scaled versions are re-encoded as JPEG.
        String extensionArchivosImpresion = "jpg";
        String extensionJPG = "jpg";
        String nombreVersionImagen = null;
        String nombreArchivoTemporal = null;

        // Para cada de la imagenes, se guarda en los formatos necesarios.
        String tamanoBase = "";
        String tipo;
        for (IdValor img : imagenesWeb) {

            tipo = img.getValor();

            // en base de datos se almacenan los mas grande, pero en el front se trata asi.
            if (tipo.equals("banner_web")) {
                // The database value "banner_web" is stored on disk under the type name "banner",
                // so it yields m_banner.jpg and s_banner.jpg.
                tipo = "banner";
            }

            nombreArchivoTemporal = img.getValor2();
            if (nombreArchivoTemporal != null) {
                // se guarda el archivo indicado por el usuario con el sufijo (m_,l_) segun corresponda, en base a esto se hace el resize despues.
                LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "guardarImagenesWeb", "Saving images in", LogTicketing.ActivityLog.MANAGEMENT, null,
                        null, null, null, null, null, null, null);
                // The upload is looked up by bare name in the JVM temporary directory.
                File archivo = new File(System.getProperty("java.io.tmpdir"), nombreArchivoTemporal);
                    
                if (archivo.exists()) {
                    
                    nombreVersionImagen = new StringBuilder().append(tipo).append(".").append(extensionArchivosImpresion).toString();

                    // Trace: "banner" gives m_banner.jpg and "poster" gives l_poster.jpg. Any
                    // other type also gets the m_ prefix.
                    tamanoBase = "m_"; // tipo banner
                    if (tipo.equals("poster")) {
                        tamanoBase = "l_";
                    }

                    File archivoFinal = new File(directorioImagenesWeb, new StringBuilder().append(tamanoBase).append(nombreVersionImagen).toString());
                    // The main copy overwrites any earlier image of the same type in the folder.
                    FileUtils.copyFile(archivo, archivoFinal);

                    // For example, the fechaAhora text followed by "m_banner.jpg", kept in the
                    // backup subfolder.
                    File archivoBackup = new File(directorioBackup, new StringBuilder().append(fechaAhora).append(archivoFinal.getName()).toString());
                    FileUtils.copyFile(archivo, archivoBackup);

                    // según sql los tipos son banner, poster, pero la versiones backend son s_, m_, l_, dependiendo de esto se crea una nueva version.
                    File archivoPequeno = new File(directorioImagenesWeb, new StringBuilder().append("s_").append(nombreVersionImagen).toString());
                    // Assigned only in the poster branch below.
                    File archivoMediano;

                    Dimensiones dimensionesVersionPequeno = null;
                    Dimensiones dimensionesVersionMediano = null;

                    // todos deben tener version pequena
                    if (tipo.equals("banner")) {
                        // A banner gets only a small version, so it ends with m_banner.jpg (the
                        // original) plus s_banner.jpg.
                        dimensionesVersionPequeno = Constantes.DIMENSIONES_IMAGEN_WEB_BANNER_S;
                    }
                    // banner, poster y poster grande deben tener version pequena
                    if (tipo.equals("poster")) {
                        // A poster gets both versions: l_poster.jpg (the original), plus
                        // m_poster.jpg and s_poster.jpg. Any other type keeps both dimensions
                        // null, so only its main copy and backup are written.
                        dimensionesVersionPequeno = Constantes.DIMENSIONES_IMAGEN_WEB_POSTER_S;
                        dimensionesVersionMediano = Constantes.DIMENSIONES_IMAGEN_WEB_POSTER_M;
                    }
                    // Scaling reads the copy just written rather than the temporary file, which is
                    // deleted afterwards.
                    BufferedImage imagenOriginal = ImageIO.read(archivoFinal);
                    BufferedImage imagenMediano, imagenPequeno;
                    // JPEG has no alpha channel, so the scaled versions use an RGB target before
                    // being written as JPG.
                    int tipoIm = BufferedImage.TYPE_INT_RGB;
                    // resize
                    if (dimensionesVersionMediano != null) {
                        archivoMediano = new File(directorioImagenesWeb, new StringBuilder().append("m_").append(nombreVersionImagen).toString());
                        // The medium and small versions are both scaled from the same original, so
                        // the order in which they are written does not matter.
                        imagenMediano = UtilImagen.escalarImagen(imagenOriginal, tipoIm, dimensionesVersionMediano.getAncho(), dimensionesVersionMediano.getAlto());
                        ImageIO.write(imagenMediano, extensionJPG, archivoMediano);

                    }

                    if (dimensionesVersionPequeno != null) {
                        imagenPequeno = UtilImagen.escalarImagen(imagenOriginal, tipoIm, dimensionesVersionPequeno.getAncho(), dimensionesVersionPequeno.getAlto());
                        ImageIO.write(imagenPequeno, extensionJPG, archivoPequeno);
                    }

                    // luego de realizar todas las versiones de los archivos, se borra el archivo temporal.
                    if (!archivo.delete()) {
                        // A failed delete is only logged. The processed images stay in place and
                        // the loop continues.
                        LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "guardarImagenesWeb", "Could not delete temporal file", LogTicketing.ActivityLog.GENERIC, null,
                                null, null, null, null, null, null, null);
                    }

                } else {
                    // A missing upload ends the whole call. Files written for earlier entries in
                    // the array remain on disk.
                    throw new IOException("Error en subida de imagen");
                }
            }

        }
    }

    /**
     * Returns the default company logo image.
     * @return
     */
    public static File getCompanyDefaultImage() {
        // The file's existence is not checked, so callers may receive a File that does not exist.
        String dirDefaultImages = ConfiguracionTicketing.getInstance().getDirectorioDefaultImages();
        File file = new File(dirDefaultImages, "logo_default.jpg");
        return file;
    }
    
    /**
     * Return the image for the given file name for the given company id.
     * @param idEmpresa
     * @param url
     * @return
     */
    public static File getCompanyImage(Integer idEmpresa, String url) {
        // Example: idEmpresa 7 and url "logos/a.png" try base/7/logos/a.png, then
        // base/0/logos/a.png. With a null id the first step is skipped and only folder 0 is tried.
        File file = null;

        // 1. check image url
        if (idEmpresa != null) {
            // look into company folder
            String iconPath = new StringBuilder(ConfiguracionTicketing.getInstance().getDirectorioEmpresas()).append('/').append(idEmpresa)
                    .append('/').append(url).toString();
            File iconFile = new File(iconPath);
            // isFile is false for directories and missing paths, so a url that points to a folder
            // falls through to the shared folder.
            if (iconFile.isFile()) {
                file = iconFile;
            }

        }
        // 2. look into default company folder
        if (file == null) {
            file = new File(new StringBuilder(String.valueOf(ConfiguracionTicketing.getInstance().getDirectorioEmpresas())).append("/0/").append(url).toString());
            if (!file.isFile()) {
                // Null tells the caller that neither the company folder nor folder 0 has the
                // image.
                file = null;
            }
        }

        // 3. return the file
        return file;
    }
    
    @Deprecated // use getCompanyImage
    public static File getCompanyLogo(Integer idEmpresa, String fileName) {
        File file = null;

        // 1. check image url
        if (idEmpresa != null) {
            // look into company folder
            String iconPath = new StringBuilder(ConfiguracionTicketing.getInstance().getDirectorioEmpresas()).append('/').append(idEmpresa)
                    .append("/logos/").append(fileName).toString();
            File iconFile = new File(iconPath);
            if (iconFile.isFile()) {
                file = iconFile;
            }

        }
        // 2. look into default company folder
        if (file == null) {
            file = new File(new StringBuilder(String.valueOf(ConfiguracionTicketing.getInstance().getDirectorioEmpresas())).append("/0/logos/").append(fileName).toString());
            if (!file.isFile()) {
                file = null;
            }
        }

        // 3. return the file
        return file;
    }
    
    @Deprecated // use getCompanyImage
    public static File getCompanyLogo(Integer idEmpresa, String subDir, String fileName) {
        File file = null;

        // 1. check image url
        if (idEmpresa != null) {
            // look into company folder
            String iconPath = new StringBuilder(ConfiguracionTicketing.getInstance().getDirectorioEmpresas()).append('/').append(idEmpresa)
                    .append("/logos/").append(subDir).append("/").append(fileName).toString();
            File iconFile = new File(iconPath);
            if (iconFile.isFile()) {
                file = iconFile;
            }

        }
        // 2. look into default company folder
        if (file == null) {
            file = new File(new StringBuilder(String.valueOf(ConfiguracionTicketing.getInstance().getDirectorioEmpresas())).append("/0/logos/").append(subDir).append('/').append(fileName).toString());
            if (!file.isFile()) {
                file = null;
            }
        }

        // 3. return the file
        return file;
    }
    
    /**
     * Returns the virtualQueues folder of the company, creating it and any missing parents when
     * absent.
     */
    public static File getVirtualQueueCompanyDirectory(Integer companyId){
        String directory = new StringBuilder().append(ConfiguracionTicketing.getInstance().getDirectorioEmpresas()).append("/").append(companyId).append("/").append(VIRTUAL_QUEUE_DIRECTORY).toString();
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs(); // lo crea si no existe.
        }
        return dir;
    }
}
