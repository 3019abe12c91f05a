/*
 * Builds and checks payment signatures: calculaFirma hashes the request fields with SHA-1,
 * calculaFirmaRespuesta hashes a response's fields the same way, and esPagoCorrecto checks a
 * response code. Both hash methods feed fields in a fixed order, add the password last and render
 * the 20-byte digest as 40 uppercase hex characters, so signatures match only for equal values in
 * equal order.
 */
package es.caldevel.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PagoSermepa {

	private PagoSermepa() {
	}

	/**
	 * A SHA-1 digest is 20 bytes, and both hex loops read exactly this many.
	 */
	private static final int SHA1_DIGEST_LENGTH = 20;

	public static final String MERCHANT_CURRENCY = "978";
	public static final String MERCHANT_MERCHANT_URL = "http://entradas.example/ticketing/pagoSermepa.do";
	public static final String DS_MERCHANT_URL_OK = "http://entradas.example/ticketing/resultadoPagoSermepa.do?ok=1";
	public static final String DS_MERCHANT_URL_KO = "http://entradas.example/ticketing/resultadoPagoSermepa.do?error=1";

	/**
	 * Calcula la firma para solicitar el pago.
	 */
	public static String calculaFirma(String merchantCode, String merchantPassword, String merchantOrder, String merchantAmount, String merchantTransactionType) {

		// getBytes() uses the platform default charset, so the bytes hashed for non-ASCII input
		// depend on it.
		byte[] bAmount = merchantAmount.getBytes();
		byte[] bOrder = merchantOrder.getBytes();
		byte[] bCode = merchantCode.getBytes();
		byte[] bCurrency = MERCHANT_CURRENCY.getBytes();
		byte[] bTransactionType = merchantTransactionType.getBytes();
		byte[] bMerchantURL = MERCHANT_MERCHANT_URL.getBytes();
		byte[] bPassword = merchantPassword.getBytes();
		try {
			// If SHA-1 is unavailable, the catch returns null instead of a signature.
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(bAmount);
			sha.update(bOrder);
			sha.update(bCode);
			sha.update(bCurrency);
			sha.update(bTransactionType);
			sha.update(bMerchantURL);
			// digest(bPassword) hashes the password after every other field and then completes the
			// hash.
			byte[] hash = sha.digest(bPassword);
			StringBuilder merchantSignature = new StringBuilder();
			int h = 0;
			String s = null;
			for (int i = 0; i < SHA1_DIGEST_LENGTH; i++) {
				// Java bytes are signed, so adding 256 maps -1 to 255; toHexString then gives
				// "ff", not "ffffffff".
				h = hash[i];
				if (h < 0) {
					h += 256;
				}
				s = Integer.toHexString(h);
				// Values below 16 give one hex digit (10 gives "a"), so a '0' keeps two characters
				// per byte.
				if (s.length() < 2) {
					merchantSignature.append('0');
				}
				merchantSignature.append(s);
			}
			return merchantSignature.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Calcula la firma esperada en la respuesta del pago.
	 */
	public static String calculaFirmaRespuesta(String merchantCode, String merchantPassword, String merchantOrder, String merchantAmount, String response) {
		byte[] bAmount = merchantAmount.getBytes();
		byte[] bOrder = merchantOrder.getBytes();
		byte[] bCode = merchantCode.getBytes();
		byte[] bCurrency = MERCHANT_CURRENCY.getBytes();
		byte[] bPassword = merchantPassword.getBytes();
		byte[] bResponse = response.getBytes();
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(bAmount);
			sha.update(bOrder);
			sha.update(bCode);
			sha.update(bCurrency);
			// The response takes the place of the request's transaction type and merchant URL, so
			// the two signatures differ for the same order.
			sha.update(bResponse);
			byte[] hash = sha.digest(bPassword);
			StringBuilder merchantSignature = new StringBuilder();
			int h = 0;
			String s = null;
			for (int i = 0; i < SHA1_DIGEST_LENGTH; i++) {
				h = hash[i];
				if (h < 0) {
					h += 256;
				}
				s = Integer.toHexString(h);
				if (s.length() < 2) {
					merchantSignature.append('0');
				}
				merchantSignature.append(s);
			}
			return merchantSignature.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	/**
	 * El pago es correcto si el código de respuesta está comprendido entre [0000,
	 * 0099]
	 */
	public static boolean esPagoCorrecto(String respuesta) {
		if (respuesta != null) {
			if (respuesta.length() == 4) {
				// Only four characters, the first two '0' and the last two digits, pass: "0099" is
				// true, while "0100", "099" and null are false.
				if (respuesta.charAt(0) == '0' && respuesta.charAt(1) == '0' && respuesta.charAt(2) >= '0' && respuesta.charAt(2) <= '9' && respuesta.charAt(3) >= '0'
					&& respuesta.charAt(3) <= '9') {
					return true;
				}
			}
		}
		return false;
	}
}
