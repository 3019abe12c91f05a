package es.caldevel.util.impresion;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import es.caldevel.util.LogTicketing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.Level;
import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.datamatrix.DataMatrixBean;
import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

/**
 * Clase para renderizar codigos de barras como imagenes.
 * <br/>
 * A partir de parametros como tipo de codigo, texto e informacion geometrica
 * generamos la imagen del codigo de barras en un flujo de salida.
 */
public class BarcodeRenderer {

	// nombre clase para el log
	private static final String LOG_CLASS_NAME = "BarcodeRenderer";

	// Propiedades
	private final TipoCodigoBarras tipo;
	private final String texto;
	private final int anchoBarra;
	private final int alto;
	private final int rotacion;
	private final boolean mostrarTexto;
	private String formatoImagen;
        private boolean tamanoExacto;
        private int ancho;
    
	// Constantes
	private static final String EXTENSION_JPEG = "jpeg";
	private static final String EXTENSION_PNG = "png";
	private static final String EXTENSION_GIF = "gif";
	private static final String EXTENSION_BMP = "bmp";

	//Constructor con parametros por defecto
	public BarcodeRenderer(String texto,int anchoBarra, int alto)
	{
		this.tipo=TipoCodigoBarras.CODE_128;
		this.texto=texto;
		this.anchoBarra=anchoBarra;
		this.alto=alto;
		this.rotacion=0;
		this.mostrarTexto=false;
		this.formatoImagen=EXTENSION_PNG;
	}
	
	// ------------------------------------------------------------------------
	// Constructores
	// ------------------------------------------------------------------------

	public BarcodeRenderer(TipoCodigoBarras tipo, String texto,
			int anchoBarra, int alto, int rotacion, boolean mostrarTexto) {
		this.tipo = tipo;
		this.texto = texto;
		this.anchoBarra = anchoBarra;
		this.alto = alto;
		this.rotacion = rotacion;
		this.mostrarTexto = mostrarTexto;
		this.formatoImagen = EXTENSION_PNG;
		
	}

	public BarcodeRenderer(TipoCodigoBarras tipo, String texto, 
					       int anchoBarra, int alto,
					       int rotacion, boolean mostrarTexto, String formatoImagen)
	{
		this.tipo = tipo;
		this.texto = texto;
		this.anchoBarra = anchoBarra;
		this.alto = alto;
		this.rotacion = rotacion;
		this.mostrarTexto = mostrarTexto;
		
		// Obtener la extension de la imagen
		if(EXTENSION_JPEG.equalsIgnoreCase(formatoImagen) || "jpg".equalsIgnoreCase(formatoImagen))
		{
			this.formatoImagen = EXTENSION_JPEG;
		}
		else if(EXTENSION_BMP.equalsIgnoreCase(formatoImagen))
		{
			this.formatoImagen = EXTENSION_BMP;
		}
		else if(EXTENSION_GIF.equalsIgnoreCase(formatoImagen))
		{
			this.formatoImagen = EXTENSION_GIF;
		}
		else
		{
			this.formatoImagen = EXTENSION_PNG;
		}
	}
    
        public BarcodeRenderer(TipoCodigoBarras tipo, String texto, 
					       int anchoBarra, int alto,
					       int rotacion, boolean mostrarTexto, String formatoImagen, boolean tamanoExacto, int ancho)
	{
		this.tipo = tipo;
		this.texto = texto;
		this.anchoBarra = anchoBarra;
		this.alto = alto;
		this.rotacion = rotacion;
		this.mostrarTexto = mostrarTexto;
                this.tamanoExacto = tamanoExacto;
                this.ancho = ancho;
		
		// Obtener la extension de la imagen
		if(EXTENSION_JPEG.equalsIgnoreCase(formatoImagen) || "jpg".equalsIgnoreCase(formatoImagen))
		{
			this.formatoImagen = EXTENSION_JPEG;
		}
		else if(EXTENSION_BMP.equalsIgnoreCase(formatoImagen))
		{
			this.formatoImagen = EXTENSION_BMP;
		}
		else if(EXTENSION_GIF.equalsIgnoreCase(formatoImagen))
		{
			this.formatoImagen = EXTENSION_GIF;
		}
		else
		{
			this.formatoImagen = EXTENSION_PNG;
		}
	}
	

	// ------------------------------------------------------------------------
	// Metodo para generar el codigo de barras
	// ------------------------------------------------------------------------

	/**
	 * Genera el codigo de barras en el outputstream como una imagen
	 * en el formato configurado.
	 * 
	 * @param out  El flujo de salida
	 *
	 * @throws java.io.IOException  si ocurre un error generando el codigo de barras.
	 */
	public void generaCodigoBarras(OutputStream out) throws IOException 
	{
		if (tipo == TipoCodigoBarras.QR) 
		{
			generaCodigoBarrasQR(out);
		}
		else
		{
			generaCodigoBarrasBarcode4J(out);
		}
	}

	/**
	 * Genera un codigo de barras con la libreria barcode4j
	 * @param out
	 * @throws IOException
	 */
	private void generaCodigoBarrasBarcode4J(OutputStream out) throws IOException 
	{		
		// Construir el AbstractBarcodeBean
		// dependiendo del tipo de barcode

		AbstractBarcodeBean generadorCodigoBarras = null;


		if (tipo == TipoCodigoBarras.CODE_128)
		{
			generadorCodigoBarras = new Code128Bean();
		}
		else if (tipo == TipoCodigoBarras.CODE_39) 
		{
			generadorCodigoBarras = new Code39Bean();
		}
		else if (tipo == TipoCodigoBarras.PDF417) 
		{
			generadorCodigoBarras = new PDF417Bean();
		} 
		else if (tipo == TipoCodigoBarras.DATAMATRIX) 
		{
			generadorCodigoBarras = new DataMatrixBean();
		} 
		else if (tipo == TipoCodigoBarras.EAN13) 
		{
			generadorCodigoBarras = new EAN13Bean();
		}else
		{
			generadorCodigoBarras = new Code128Bean();
		}
	
		//Añadimos el parametro con el ancho de barra
		//Hay que pasar de pixeles a milimetros, teniendo en cuenta
		//que estamos trabajando a una resolucion de 200 dpi
		//(200 pixeles = 1 pulgada)
		
		int resolucion = 200;
		double tempAnchoBarraMilimetros = UnitConv.in2mm((double)anchoBarra / (double)resolucion);
		generadorCodigoBarras.setModuleWidth(tempAnchoBarraMilimetros);
		
		if(tipo == TipoCodigoBarras.PDF417)
		{
			generadorCodigoBarras.setMsgPosition(HumanReadablePlacement.HRP_NONE);
		}
		else
		{
			if(mostrarTexto)
			{
				generadorCodigoBarras.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				//Establecemos la altura del código de barras
				double tempAlturaCodigoBarrasMilimetros = UnitConv.in2mm((double)alto / (double)resolucion);
				generadorCodigoBarras.setHeight(tempAlturaCodigoBarrasMilimetros);
			}
			else
			{
				//Establecemos la altura de las barras
				//BC4J trabaja en milímetros
				double tempAlturaBarraMilimetros = UnitConv.in2mm((double)alto / (double)resolucion);
				generadorCodigoBarras.setBarHeight(tempAlturaBarraMilimetros);
				generadorCodigoBarras.setMsgPosition(HumanReadablePlacement.HRP_NONE);
			}
		}
                
                if (tamanoExacto)
                {   
                    // Desactivamos las zonas hasta obtener el tamaño en milímetros
                    generadorCodigoBarras.doQuietZone(false);

                    // Obtenemos el tamaño que se ha resuelto
                    BarcodeDimension tamano = generadorCodigoBarras.calcDimensions(texto);

                    double paddingAncho = 0;
                    double paddingAlto = 0;

                    double anchoMilimetros = UnitConv.in2mm((double)ancho / (double)resolucion);
                    double altoMilimetros = UnitConv.in2mm((double)alto / (double)resolucion);

                    if(tamano.getWidth() < anchoMilimetros)
                    {
                            paddingAncho = anchoMilimetros - tamano.getWidth();
               
                            paddingAncho = paddingAncho / 2;
                    }

                    if(tamano.getHeight() < altoMilimetros)
                    {
                            paddingAlto = altoMilimetros - tamano.getHeight();
               
                            paddingAlto = paddingAlto / 2;
                    }
                    
                    generadorCodigoBarras.doQuietZone(true);
                    generadorCodigoBarras.setQuietZone(paddingAncho);
                    generadorCodigoBarras.setVerticalQuietZone(paddingAlto);
                }
                else
                {
                    //Activamos zonas libres.
                    generadorCodigoBarras.doQuietZone(true);
                }

		//Construimos el objeto canvas para pintar en bitmap.
		//Utilizamos una resolucion de 200 dpi
		BitmapCanvasProvider canvas = new  BitmapCanvasProvider(out, "image/" + formatoImagen, 200, 
				BufferedImage.TYPE_BYTE_BINARY, (mostrarTexto && !EXTENSION_BMP.equals(formatoImagen)), rotacion);
		
		//Generación de código de barras.
		generadorCodigoBarras.generateBarcode(canvas, texto);
		canvas.finish();
	}

	/**
	 * Genera un QRCode a partir de un texto.
	 * @param out
	 */
	private void generaCodigoBarrasQR(OutputStream out) {
		
		Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		BitMatrix byteMatrix;

		try
		{
			byteMatrix = qrCodeWriter.encode(texto, BarcodeFormat.QR_CODE, alto, alto,hintMap);
		
			int matrixWidth = byteMatrix.getWidth();
			BufferedImage image = new BufferedImage(matrixWidth, matrixWidth,BufferedImage.TYPE_INT_RGB);
			image.createGraphics();
			
			Graphics2D graphics = (Graphics2D) image.getGraphics();
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, matrixWidth, matrixWidth);
			
			//Pintamos el codigo QR
			graphics.setColor(Color.BLACK);
			for (int i = 0; i < matrixWidth; i++) 
			{
				for (int j = 0; j < matrixWidth; j++) 
				{
					if (byteMatrix.get(i, j)) 
					{
						graphics.fillRect(i, j, 1, 1);
					}
				}
			}
		
			ImageIO.write(image, formatoImagen, out);
		}
		catch (Exception ex) 
		{
			LogTicketing.log(Level.ERROR, 
					LOG_CLASS_NAME, 
					"generaCodigoBarrasQR", 
					"Error generating QR code", 
					LogTicketing.ActivityLog.REPORTING, 
					null, 
					null, 
					null, 
					ex, 
					null);
		}
	}
	
	/**
	 * Genera el codigo de barras como un InputStream
	 * @return InputStream con los bytes de la imagen generada
	 * @throws IOException 
	 */
	public InputStream generaCodigoBarrasInputStream() throws IOException
	{
		InputStream salida;
		
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) 
		{
			//Generamos el codigo de barras en el stream de salida
			this.generaCodigoBarras(os);
			
			//Ahora recuperamos un flujo de entrada 
			//a partir de la salida
			salida = new ByteArrayInputStream(os.toByteArray());
		}
		
		return salida;
	}

}
