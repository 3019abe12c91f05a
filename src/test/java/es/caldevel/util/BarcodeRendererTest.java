/*
 * Renders barcodes through BarcodeRenderer and ColorRenderer and checks the images. Each barcode
 * type is decoded back with ZXing and compared to its text, one exact-size image is measured, and
 * a colour fill is sampled at a pixel.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import es.caldevel.util.impresion.BarcodeRenderer;
import es.caldevel.util.impresion.ColorRenderer;
import es.caldevel.util.impresion.TipoCodigoBarras;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

class BarcodeRendererTest {

	@Test
	void rendersEachTypeThatDecodesBack() throws Exception {
		assertEquals("TKT0123456789ABC", decode(new BarcodeRenderer("TKT0123456789ABC", 2, 100).generaCodigoBarrasInputStream()));
		assertEquals("https://tickets.example/e/42?s=7",
				decode(new BarcodeRenderer(TipoCodigoBarras.QR, "https://tickets.example/e/42?s=7", 0, 200, 0, false).generaCodigoBarrasInputStream()));
		assertEquals("TKT-42", decode(new BarcodeRenderer(TipoCodigoBarras.CODE_39, "TKT-42", 2, 100, 0, true, "jpg").generaCodigoBarrasInputStream()));
		// The twelve digits come back with a check digit of 7 appended. Weighting
		// 5,9,0,1,2,3,4,1,2,3,4,5 by 1 and 3 in turn gives 83, and 10 minus 3 is 7.
		assertEquals("5901234123457", decode(new BarcodeRenderer(TipoCodigoBarras.EAN13, "590123412345", 2, 100, 0, false).generaCodigoBarrasInputStream()));
		assertEquals("TKT0123456789ABC", decode(new BarcodeRenderer(TipoCodigoBarras.PDF417, "TKT0123456789ABC", 2, 100, 0, false).generaCodigoBarrasInputStream()));
		assertEquals("TKT0123456789ABC", decode(new BarcodeRenderer(TipoCodigoBarras.DATAMATRIX, "TKT0123456789ABC", 4, 100, 0, false).generaCodigoBarrasInputStream()));
	}

	@Test
	void exactSizePadsTheBarcodeToTheRequestedBox() throws Exception {
		// With exact size on, the image comes out 600 wide and 150 high, matching the 600 and 150
		// passed in.
		BufferedImage image = ImageIO.read(new BarcodeRenderer(TipoCodigoBarras.CODE_128, "TKT0123456789ABC", 2, 150, 0, false, "png", true, 600)
				.generaCodigoBarrasInputStream());
		assertEquals(600, image.getWidth());
		assertEquals(150, image.getHeight());
	}

	@Test
	void colourImageHasTheSizeAndColourAsked() throws Exception {
		BufferedImage image = ImageIO.read(new ColorRenderer("#FF8000", 4, 3, "png").generateBitmapInputStream());
		assertEquals(4, image.getWidth());
		assertEquals(3, image.getHeight());
		// Pixel (3,2) is the bottom-right corner of the 4 by 3 image, and the mask drops the alpha
		// byte before the colour is compared.
		assertEquals(0xFF8000, image.getRGB(3, 2) & 0xFFFFFF);
	}

	private static String decode(InputStream imageStream) throws Exception {
		BufferedImage image = ImageIO.read(imageStream);
		// Pulls every pixel as packed ARGB ints, row by row, in the form RGBLuminanceSource takes.
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
		// MultiFormatReader tries each supported format, so one helper serves all barcode types,
		// and TRY_HARDER spends more time searching the image.
		return new MultiFormatReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
	}
}
