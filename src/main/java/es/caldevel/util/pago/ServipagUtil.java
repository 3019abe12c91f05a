/*
 * Creates Servipag payment records and signs or checks text with RSA keys read from PEM files.
 * crearNuevoPago fills a new PagoVenta in the INICIANDO_PAGO state and gives it a card reference
 * built from the sale id and the payment sequence. generaFirma loads a private key from a PEM file
 * path, signs the UTF-8 text with MD5WithRSA and returns the signature in Base64. validaFirma
 * rejects empty inputs and hands the rest to verificaFirma, which loads a public key from a PEM
 * file in the same way and checks a Base64 signature against the text. The byte helpers copy whole
 * arrays between files or streams.
 */
package es.caldevel.util.pago;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.util.Constantes;
import es.caldevel.util.Formatos;
import es.caldevel.util.LogTicketing;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import org.apache.logging.log4j.Level;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.joda.time.DateTime;

/**
 * Librería específica para el uso de pagos Servipag
 */
public class ServipagUtil extends PagoBase implements PagoInterface {

    private static final String LOG_CLASS_NAME = "ServipagUtil";
    
    /**
     * Joins the padded sale id to the sequence number in the card reference, so the two parts can
     * be told apart.
     */
    public static final char SEPARADOR_IDVENTA_NSEQ = 'n';
    
    public static final String SERVIPAG_KEYS_FOLDER = "/data/ticketing/entornos/";
    
    /** tamaño del trozo a cargar por defecto */
    private static final int DEFAULT_CHUNK_SIZE = 1024;


    @Override
    public void inicializa() throws Exception {
        //No Tiene
    }

    /**
     * Fields that depend on the payment method are copied from formaPago, so a null formaPago,
     * idVenta or nSeq throws NullPointerException before anything is returned.
     */
    @Override
    public PagoVenta crearNuevoPago(Integer idVenta, Integer nSeq, BigDecimal importe, FormaPagoEmpresa formaPago, Integer idUsuario) {
        PagoVenta pv = new PagoVenta();

        pv.setFecha(DateTime.now());
        pv.setImporte(importe);
        pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
        pv.setIdEmpresaFormaPago(formaPago.getIdEmpresaFormaPago());
        pv.setIdFormaPago(formaPago.getIdFormaPago());
        pv.setNumComercio(formaPago.getNumComercio());
        pv.setTerminal(formaPago.getTerminal());
        pv.setRefPagoTarjeta(null);
        pv.setAutorizacion(null);
        pv.setIdUsuario(idUsuario);
        
        // Preparar el RefPago de tarjeta para que contenga el idVenta y el número de pago
        String sIdVenta = "000000000" + idVenta.toString();
        // Keeps the last nine characters. For example, idVenta 1234 gives "0000000001234", which
        // becomes "000001234". Ids longer than nine digits lose their leading digits: 1234567890
        // becomes "234567890".
        sIdVenta = sIdVenta.substring(sIdVenta.length() - 9);

        // The reference is the nine-character id, then 'n', then nSeq as formatted by
        // FORMATO_ENTERO_2. For example, idVenta 1234 gives "000001234n" followed by the formatted
        // sequence.
        pv.setRefPagoTarjeta(sIdVenta + SEPARADOR_IDVENTA_NSEQ + Formatos.FORMATO_ENTERO_2.format(nSeq));

        pv.setIdVenta(idVenta);
        pv.setnSeq(nSeq);
        pv.setModificado(Boolean.TRUE);

        // The text date is printed from the same fecha set above, so both fields hold the same
        // instant.
        pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));
        return pv;
    }
    
    /**
     * Save bytes to a file with the name as a parameter.
     * @param fileName String - Path and name of the file to be saved.
     * @param theBytes byte[] - Bytes content that will be written to the file.
     * @throws IOException 
     */
    public static void saveBytesToFile( String fileName, byte[] theBytes ) throws IOException { 
        // The FileOutputStream opened here is closed by saveBytesToStream's finally block.
        saveBytesToStream(new FileOutputStream(fileName), theBytes);
    }
    
    /**
     * Save bytes to a stream passing as a parameter.
     * @param out OutputStream
     * @param theBytes byte[] - Bytes content that will be written to the stream.
     * @throws IOException 
     */
    public static void saveBytesToStream( OutputStream out, byte[] theBytes ) throws IOException { 
        try {
            out.write(theBytes);
        }
        finally {
            // Flush and close run even if write throws, so the caller's stream is always closed
            // after this call and cannot be reused.
            out.flush();
            out.close();
        }
    }
    
    /**
     * Load file content as an array of bytes.
     * @param fileName String - Path and name of the file to be loaded.
     * @return byte[] - Content of the file as an array of bytes
     * @throws IOException 
     */
    public static byte[] loadBytesFromFile( String fileName ) throws IOException { 
        // Reads the whole file in 1024-byte chunks.
        return loadBytesFromStream(new FileInputStream(fileName), DEFAULT_CHUNK_SIZE);
    }
    
    /**
     * Load a stream content as an array of bytes.
     * @param in InputStream
     * @param chunkSize int - How much do you want to read on each read operation
     * @return byte[] - Content of the stream as an array of bytes
     * @throws IOException 
     */
    public static byte[] loadBytesFromStream( InputStream in, int chunkSize ) throws IOException { 
        int size = chunkSize;
        
        // A zero or negative chunk size would make an unusable buffer, so it falls back to 1024.
        if ( size < 1 ) {
            size = DEFAULT_CHUNK_SIZE;
        }
        
        ByteArrayOutputStream bo = new ByteArrayOutputStream( );
        byte[] buffer = new byte[size];
        
        int count;
        try {
            // The loop stops at the first read that returns no bytes: -1 at end of stream, or 0.
            while ( ( count = in.read(buffer, 0, size) ) > 0 ) {
                bo.write(buffer, 0, count);
            }    
            
            byte[] thebytes = bo.toByteArray();
            return thebytes;
        }
        finally {
            bo.close();
        }
    }

	public static String generaFirma(String strData,
			String strPrivateKey)throws Exception {
		// Passes a null password, which is enough for unencrypted PEM keys.
		return generaFirma(strData, strPrivateKey, null);
	}

	/** As generaFirma(String, String) for a key file encrypted with the given password */
	public static String generaFirma(String strData,
			String strPrivateKey, char[] password)throws Exception {

		final String LOG_METHOD_NAME = "validaFirma";

		String PATH = "";
		PrivateKey privateKey = null;
		String FirmaFinal = "";
		PEMParser reader = null;

		try{

			PATH = strPrivateKey;

			// Registers Bouncy Castle so that setProvider("BC") below can resolve. Adding a
			// provider that is already installed has no effect, so repeated calls do not stack.
			Security.addProvider(new BouncyCastleProvider());

			// strPrivateKey is a path to a PEM file, not the key text itself.
			reader = new PEMParser(new InputStreamReader(new FileInputStream(PATH))); 

			Object object = reader.readObject();

			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

			// Handles three PEM shapes: a PKCS#8 PrivateKeyInfo, an encrypted key pair decrypted
			// with the password, and otherwise a plain PEMKeyPair. Any other object makes the cast
			// throw, and the exception reaches the caller.
			if(object instanceof PrivateKeyInfo){

				privateKey = converter.getPrivateKey((PrivateKeyInfo) object);
			} else {
				if(object instanceof PEMEncryptedKeyPair){

					privateKey = converter.getKeyPair(((PEMEncryptedKeyPair) object).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password))).getPrivate();

				} else {
					KeyPair par = converter.getKeyPair((PEMKeyPair) object);
					privateKey = par.getPrivate();
				}
			}

			// The verifier must hash exactly these UTF-8 bytes, so signer and checker must agree
			// on the encoding.
			byte[] data = strData.getBytes("UTF8");

			Signature sig = Signature.getInstance("MD5WithRSA"); 
			sig.initSign(privateKey);
			sig.update(data);
			byte[] firma = sig.sign();

			FirmaFinal = new String(Base64.encode(firma), StandardCharsets.UTF_8);
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,  "Firma with org.bouncycastle.util.encoders.Base64=" + FirmaFinal, LogTicketing.ActivityLog.PAYMENT, "Firma with org.bouncycastle.util.encoders.Base64=" + FirmaFinal, null, null, null, null);

			return FirmaFinal;

		} finally {
			// Closing the parser also closes the underlying file stream. There is no catch, so
			// failures while reading or signing propagate to the caller.
			if (reader != null){
				reader.close();
			}
		}
	}

	/*
	 * Valida la firma recibida como parámetro en el header.
	 */
	public static boolean validaFirma(String signatureHeader, String firmaDesdeXml, String publicKey) {

		final String LOG_METHOD_NAME = "validaFirma";
		boolean isValidSignature = false;

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Validating the signature", LogTicketing.ActivityLog.PAYMENT, "Validating the signature '"+firmaDesdeXml+"' with header '"+signatureHeader+"'", null, null, null, null);

		// Checks run in order, and only the first empty input is logged. In any of these cases the
		// method returns false without touching key files.
		if(signatureHeader == null || signatureHeader.isEmpty()) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "signatureHeader is empty", LogTicketing.ActivityLog.PAYMENT, "signatureHeader is empty", null, null, null, null);

		} else if(firmaDesdeXml == null || firmaDesdeXml.isEmpty()) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "signature is empty", LogTicketing.ActivityLog.PAYMENT, "signature is empty", null, null, null, null);

		} else if(publicKey == null || publicKey.isEmpty()) {

			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "publicKey is empty", LogTicketing.ActivityLog.PAYMENT, "publicKey is empty", null, null, null, null);

		} else {

			try {
				// signatureHeader is the signed data, firmaDesdeXml the Base64 signature, and
				// publicKey the path of the PEM file.
				isValidSignature = verificaFirma(signatureHeader, firmaDesdeXml, publicKey);
			} catch (Exception e) {

				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error validating the signature", LogTicketing.ActivityLog.PAYMENT, "Error validating the signature", null, null, e, null);
			}
		}

		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "isValidSignature=" + isValidSignature, LogTicketing.ActivityLog.PAYMENT, "Result of signature validation: " + isValidSignature, null, null, null, null);

		return isValidSignature;
	}

	public static boolean verificaFirma(String datos, String firmaDesdeXml, String llavePublica) throws Exception{

		final String LOG_METHOD_NAME = "verificaFirma";

		String publicKeyFile = llavePublica;
		PublicKey publicKey = null;
		PEMParser reader = null;

		try{

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Checking the BC signature", LogTicketing.ActivityLog.PAYMENT, "Checking the signature with JcaPEMKeyConverter methods", null, null, null, null);

			Security.addProvider(new BouncyCastleProvider());

			// llavePublica is the path of a PEM file holding either a public key or a key pair.
			reader = new PEMParser(new InputStreamReader(new FileInputStream(publicKeyFile) )); 

			Object object = reader.readObject();

			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

			// Takes a bare SubjectPublicKeyInfo directly. Otherwise it assumes a PEMKeyPair and
			// keeps its public half.
			if(object instanceof SubjectPublicKeyInfo){

				publicKey = converter.getPublicKey((SubjectPublicKeyInfo) object);
			} else {

				KeyPair par = converter.getKeyPair((PEMKeyPair) object);
				publicKey = par.getPublic();
			}

			byte[] data = datos.getBytes("UTF8");

			// The signature text is decoded from Base64 into raw bytes before it is verified.
			byte[] firmaDesdeXmlConvert = Base64.decode(firmaDesdeXml.getBytes());

			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,  "Firma with org.bouncycastle.util.encoders.Base64=" + new String(firmaDesdeXmlConvert), LogTicketing.ActivityLog.PAYMENT, "Firma with org.bouncycastle.util.encoders.Base64=" + new String(firmaDesdeXmlConvert), null, null, null, null);

			Signature sig = Signature.getInstance("MD5WithRSA");
			sig.initVerify(publicKey);
			sig.update(data);
			// verify returns false when the signature does not match the data and key.
			boolean validacionFirma = sig.verify(firmaDesdeXmlConvert);
			return validacionFirma;

		} catch(Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Exception error", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, e, null);
			return false;
		} finally {

			if (reader != null){
				reader.close();
			}
		}
	}
}
