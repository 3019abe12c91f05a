package es.caldevel.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public final class UtilImagen {

	private UtilImagen() {
	}

	/**
	 * Escala la imagen a las dimensiones indicadas.
	 *
	 * @param imagen imagen original
	 * @param tipo tipo de la imagen resultante (BufferedImage.TYPE_*)
	 * @param ancho ancho de la imagen resultante
	 * @param alto alto de la imagen resultante
	 * @return imagen escalada
	 */
	public static BufferedImage escalarImagen(BufferedImage imagen, int tipo, int ancho, int alto) {
		final BufferedImage escalada = new BufferedImage(ancho, alto, tipo == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : tipo);
		final Image suavizada = imagen.getScaledInstance(ancho, alto, Image.SCALE_SMOOTH);
		final Graphics2D g2d = escalada.createGraphics();
		try {
			// Sin canal alfa, las zonas transparentes quedan en blanco (no en negro)
			g2d.drawImage(suavizada, 0, 0, escalada.getColorModel().hasAlpha() ? null : Color.WHITE, null);
		} finally {
			g2d.dispose();
		}
		return escalada;
	}
}
