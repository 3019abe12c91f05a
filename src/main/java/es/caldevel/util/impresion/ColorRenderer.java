package es.caldevel.util.impresion;

import es.caldevel.util.LogTicketing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.Level;

/**
 * Clase que genera una imagen rellena de un color en el formato configurado.
 * Solo se puede pintar en un color.
 */
public class ColorRenderer {

	// Nombre para el log
	private static final String LOG_CLASS_NAME = "ColorRenderer";

	// Constantes
	private static final String EXTENSION_JPEG_S = "jpg";
	private static final String EXTENSION_JPEG = "jpeg";
	private static final String EXTENSION_PNG = "png";
	private static final String EXTENSION_GIF = "gif";
	private static final String EXTENSION_BMP = "bmp";

	// Color, formato y dimensiones de la imagen
	private Color color;
	private String format = EXTENSION_PNG;
	private int width = 1;
	private int height = 1;

	// ------------------------------------------------------------------------
	// Constructores
	// ------------------------------------------------------------------------

	/**
	 * Por defecto la anchura y altura mínimas
	 * 
	 * @param color
	 */
	public ColorRenderer(String color) {
		super();
		this.color = Color.decode(color);
	}

	/**
	 * Anchura y altura a utilizar
	 * 
	 * @param color
	 * @param width
	 * @param height
	 */
	public ColorRenderer(String color, int width, int height) {
		super();
		this.color = Color.decode(color);
		this.width = width;
		this.height = height;
	}

	/**
	 * Anchura, altura y formato a utilizar
	 * 
	 * @param color
	 * @param width
	 * @param height
	 * @param format
	 */
	public ColorRenderer(String color, int width, int height, String format) {
		super();
		this.color = Color.decode(color);
		this.width = width;
		this.height = height;

		// Obtener la extension de la imagen
		if (format.equalsIgnoreCase(EXTENSION_JPEG) || format.equalsIgnoreCase(EXTENSION_JPEG_S)) {
			this.format = EXTENSION_JPEG;
		} else if (format.equalsIgnoreCase(EXTENSION_BMP)) {
			this.format = EXTENSION_BMP;
		} else if (format.equalsIgnoreCase(EXTENSION_GIF)) {
			this.format = EXTENSION_GIF;
		} else {
			this.format = EXTENSION_PNG;
		}

	}

	// ------------------------------------------------------------------------
	// El metodo generador del bitmap
	// ------------------------------------------------------------------------

	/**
	 * Genera el bitmap en el formato configurado en el outputstream proporcionado.
	 * 
	 * @param out
	 *            flujo de salida para la imagen.
	 * @throws IOException
	 */
	public void generateBitmap(OutputStream out) throws IOException {

		try {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			image.createGraphics();

			Graphics2D graphics = (Graphics2D) image.getGraphics();

			graphics.setColor(color);

			graphics.fillRect(0, 0, width, height);

			ImageIO.write(image, format, out);

		} catch (Exception ex) {
			LogTicketing.log(
					Level.ERROR, 
					LOG_CLASS_NAME, 
					"generateBitmap", 
					"Error rendering bitmap", 
					LogTicketing.ActivityLog.REPORTING, 
					null, 
					null, 
					null, 
					ex, 
					null);
		}

	}

	/**
	 * Genera el bitmap como un InputStream
	 * 
	 * @return InputStream con los bytes de la imagen generada
	 * @throws IOException
	 */
	public InputStream generateBitmapInputStream() throws IOException {
		InputStream salida;

		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			// Generamos el bitmap en el stream de salida
			this.generateBitmap(os);

			// Ahora recuperamos un flujo de entrada
			// a partir de la salida
			salida = new ByteArrayInputStream(os.toByteArray());
		}

		return salida;
	}
}
