package es.caldevel.util;

import es.caldevel.util.impresion.UtilImagenesEvento;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

public final class ImageUtil {

	/** Versiones (prefijo de tamaño, dimensiones máximas) de cada tipo de imagen web subida */
	private static final Map<String, Map<String, Dimensiones>> VERSIONES = new LinkedHashMap<>();

	static {
		Map<String, Dimensiones> banner = new LinkedHashMap<>();
		banner.put(UtilImagenesEvento.SIZE_M, Constantes.DIMENSIONES_IMAGEN_WEB_BANNER_M);
		banner.put(UtilImagenesEvento.SIZE_S, Constantes.DIMENSIONES_IMAGEN_WEB_BANNER_S);
		banner.put(UtilImagenesEvento.SIZE_XS, Constantes.DIMENSIONES_IMAGEN_WEB_BANNER_XS);
		VERSIONES.put(Constantes.TIPO_IMAGEN_WEB_BANNER_SUBIDA, banner);

		Map<String, Dimensiones> cover = new LinkedHashMap<>();
		cover.put(UtilImagenesEvento.SIZE_M, Constantes.DIMENSIONES_IMAGEN_WEB_COVER_M);
		cover.put(UtilImagenesEvento.SIZE_S, Constantes.DIMENSIONES_IMAGEN_WEB_COVER_S);
		cover.put(UtilImagenesEvento.SIZE_XS, Constantes.DIMENSIONES_IMAGEN_WEB_COVER_XS);
		VERSIONES.put(Constantes.TIPO_IMAGEN_WEB_COVER + "_web", cover);

		Map<String, Dimensiones> poster = new LinkedHashMap<>();
		poster.put(UtilImagenesEvento.SIZE_L, Constantes.DIMENSIONES_IMAGEN_WEB_POSTER_GRANDE);
		poster.put(UtilImagenesEvento.SIZE_M, Constantes.DIMENSIONES_IMAGEN_WEB_POSTER_M);
		poster.put(UtilImagenesEvento.SIZE_S, Constantes.DIMENSIONES_IMAGEN_WEB_POSTER_S);
		poster.put(UtilImagenesEvento.SIZE_XS, Constantes.DIMENSIONES_IMAGEN_WEB_POSTER_XS);
		VERSIONES.put(Constantes.TIPO_IMAGEN_WEB_POSTER + "_web", poster);
	}

	private ImageUtil() {
	}

	/**
	 * Crea junto a la imagen sus versiones por tamaño (<code>m_banner.jpg</code>, <code>s_banner.jpg</code>, ...),
	 * escaladas a las dimensiones de Constantes de cada versión, como las demás imágenes de evento y empresa.
	 *
	 * @param imagen imagen subida
	 * @param tipo tipo de imagen web (banner_web, cover_web, poster_web)
	 * @throws IOException si el tipo no es conocido o la imagen no se puede leer o escribir
	 */
	public static void scaleDown(File imagen, String tipo) throws IOException {
		final Map<String, Dimensiones> versiones = VERSIONES.get(tipo);
		if (versiones == null) {
			throw new IOException("Unknown web image type: " + tipo);
		}

		final BufferedImage original = ImageIO.read(imagen);
		if (original == null) {
			throw new IOException("Unreadable image: " + imagen.getName());
		}

		final String formato = FilenameUtils.getExtension(imagen.getName()).toLowerCase();
		final boolean jpeg = "jpg".equals(formato) || "jpeg".equals(formato);
		// JPEG no admite canal alfa
		final int tipoImagen = jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;

		for (Map.Entry<String, Dimensiones> version : versiones.entrySet()) {
			final Dimensiones dimensiones = version.getValue();
			final BufferedImage escalada = UtilImagen.escalarImagen(original, tipoImagen, dimensiones.getAncho(), dimensiones.getAlto());
			final File destino = new File(imagen.getParentFile(), version.getKey() + imagen.getName());
			if (!ImageIO.write(escalada, formato, destino)) {
				throw new IOException("No image writer for format " + formato + ": " + destino.getName());
			}
		}
	}
}
