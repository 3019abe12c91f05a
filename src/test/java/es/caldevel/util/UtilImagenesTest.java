/*
 * Checks how UtilImagenesEvento and UtilImagenesEmpresa store uploaded images and resolve them by
 * name. An upload is a blank temporary image; storing it under an IdValor whose valor is the image
 * type and valor2 the file name yields resized copies prefixed l_, m_, s_ or xs_, compared with
 * the Constantes dimensions. Lookups fall back to a smaller size, then to the company folder, then
 * to a default image, and company images fall back to company 0. Every test uses id 990002 under
 * the configured folders, which are cleaned after each test.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import es.caldevel.datos.IdValor;
import es.caldevel.util.impresion.UtilImagenesEmpresa;
import es.caldevel.util.impresion.UtilImagenesEvento;

/** Uses directorio.archivos and local.base.folder of the schema (/var/tmp/ticketing, filled by .ci/services). */
class UtilImagenesTest {

	private static final int ID = 990002;

	private final ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();

	@AfterEach
	void cleanUp() throws IOException {
		// Removes the event and company folders of ID and the one file a test copies into company
		// 0.
		FileUtils.deleteDirectory(new File(config.getDirectorioEventos(), String.valueOf(ID)));
		FileUtils.deleteDirectory(new File(config.getDirectorioEmpresas(), String.valueOf(ID)));
		FileUtils.deleteQuietly(new File(config.getDirectorioEmpresas(), "0/i5a_only_default.png"));
		new File(config.getDirectorioEmpresas(), "0").delete(); // only when empty
	}

	@Test
	void storesAnEventImageAndFindsItPerSizeThenFallsBack() throws Exception {
		File upload = upload(2720, 1820, "jpg");
		File eventDir = new File(config.getDirectorioEventos(), String.valueOf(ID));

		// The 2720x1820 upload is consumed: afterwards it no longer exists, and only the
		// size-prefixed copies remain.
		UtilImagenesEvento.guardarImagenesWeb(new IdValor[] { idValor("banner_web", upload.getName()) }, eventDir.getPath());

		assertFalse(upload.exists());
		assertFalse(new File(eventDir, "banner.jpg").exists());
		assertSize(Constantes.DIMENSIONES_IMAGEN_WEB_BANNER_M, new File(eventDir, "m_banner.jpg"));
		// Goes through web(), which passes ID as both event and company.
		assertSize(Constantes.DIMENSIONES_IMAGEN_WEB_BANNER_S, web("s_banner.jpg"));
		assertSize(Constantes.DIMENSIONES_IMAGEN_WEB_BANNER_XS, web("xs_banner.jpg"));
		// no l_ version: the next smaller one
		assertEquals(new File(eventDir, "m_banner.jpg"), web("l_banner.jpg"));

		// not the event's: the company's, in another size
		File companyPoster = new File(config.getROEnterpriseFolder(), ID + "/m_poster.jpg");
		// The copy goes to the read-only company folder under the m_ name, while the lookup below
		// asks for s_poster.
		FileUtils.copyFile(new File(eventDir, "m_banner.jpg"), companyPoster);
		assertEquals(companyPoster, web("s_poster.jpg"));

		// neither: the default image, also for names without a size prefix
		File defaultImage = new File(config.getDirectorioDefaultImages(), "default.jpg");
		assertEquals(defaultImage, web("m_cover.jpg"));
		assertEquals(defaultImage, web("cover.jpg"));
	}

	@Test
	void storesPrintImagesWithTheirSmallerVersions() throws Exception {
		// Print images live in the RUTA_IMAGENES_IMPRESION subfolder of the event folder; a
		// 400x600 PNG yields l_, m_ and s_ versions of logo_vertical.
		File printDir = new File(config.getDirectorioEventos(), ID + "/" + UtilImagenesEvento.RUTA_IMAGENES_IMPRESION);

		UtilImagenesEvento.guardarImagenesImpresion(new IdValor[] { idValor("logo_vertical", upload(400, 600, "png").getName()) }, printDir.getPath());

		assertSize(Constantes.DIMENSIONES_IMAGEN_IMPRESION_LOGO_VERTICAL_GRANDE, new File(printDir, "l_logo_vertical.png"));
		assertSize(Constantes.DIMENSIONES_IMAGEN_IMPRESION_LOGO_VERTICAL_MEDIANO, new File(printDir, "m_logo_vertical.png"));
		// The small version is found through getImagenImpresionEvento, with ID as both event and
		// company.
		assertSize(Constantes.DIMENSIONES_IMAGEN_IMPRESION_LOGO_VERTICAL_PEQUENO, UtilImagenesEvento.getImagenImpresionEvento("s_logo_vertical.png", ID, null, ID));
	}

	@Test
	void storesCompanyPaymentImagesAndFallsBackToCompanyZero() throws Exception {
		// Folder of payment method 7 of company ID, which getCompanyImage reaches further down
		// through the relative path empresaFormaPago/7.
		File dir = UtilImagenesEmpresa.getDirectorioEmpresaFormaPago(ID, 7);

		UtilImagenesEmpresa.guardarImageneFormaPago(new IdValor[] { idValor("poster", upload(800, 1200, "jpg").getName()) }, dir.getPath());

		assertSize(Constantes.DIMENSIONES_IMAGEN_WEB_POSTER_GRANDE, new File(dir, "l_poster.jpg"));
		assertSize(Constantes.DIMENSIONES_IMAGEN_WEB_POSTER_M, UtilImagenesEmpresa.getCompanyImage(ID, "empresaFormaPago/7/m_poster.jpg"));
		assertSize(Constantes.DIMENSIONES_IMAGEN_WEB_POSTER_S, new File(dir, "s_poster.jpg"));
		// a PNG with transparency gets its JPEG versions too
		UtilImagenesEmpresa.guardarImageneFormaPago(new IdValor[] { idValor("banner", upload(600, 200, "png").getName()) }, dir.getPath());
		// Only the s_ JPEG of the PNG banner is checked.
		assertSize(Constantes.DIMENSIONES_IMAGEN_WEB_BANNER_S, new File(dir, "s_banner.jpg"));

		// A file that exists only under company 0, so the lookup for company ID, which lacks it,
		// resolves to this one.
		File shared = new File(config.getDirectorioEmpresas(), "0/i5a_only_default.png");
		FileUtils.copyFile(new File(dir, "s_poster.jpg"), shared);
		assertEquals(shared, UtilImagenesEmpresa.getCompanyImage(ID, "i5a_only_default.png"));
	}

	private static File web(String name) {
		return UtilImagenesEvento.getImagenWebEvento(name, ID, null, ID);
	}

	private static IdValor idValor(String tipo, String fichero) {
		// Built through Gson from JSON, so valor and valor2 are filled without setters.
		return new Gson().fromJson("{\"valor\":\"" + tipo + "\",\"valor2\":\"" + fichero + "\"}", IdValor.class);
	}

	/** An upload as the web application leaves it in java.io.tmpdir. */
	private static File upload(int width, int height, String format) throws IOException {
		File file = File.createTempFile("i5a_upload", "." + format);
		// PNG uploads get an alpha channel (ARGB) and JPEG ones plain RGB; the pixels are left
		// blank.
		ImageIO.write(new BufferedImage(width, height, "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB), format, file);
		return file;
	}

	private static void assertSize(Dimensiones expected, File image) throws IOException {
		BufferedImage read = ImageIO.read(image);
		// Compares WIDTHxHEIGHT as text with the file name as the message, so a failure shows both
		// sizes and which file it was.
		assertEquals(expected.getAncho() + "x" + expected.getAlto(), read.getWidth() + "x" + read.getHeight(), image.getName());
	}
}
