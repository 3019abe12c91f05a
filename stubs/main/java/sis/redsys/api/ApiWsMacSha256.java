// Stand-in for Redsys's apiSha256 library (sis.redsys.api), which no registry serves: replaces its
// ApiWsMacSha256 host-to-host signatures (HMAC_SHA256_V1): the order number is 3DES-encrypted with the
// Base64-decoded merchant key, and that order key signs the data with HMAC-SHA256, Base64-encoded.
package sis.redsys.api;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiWsMacSha256 {

	private static final Pattern ORDER = Pattern.compile("<DS_MERCHANT_ORDER>\\s*(.*?)\\s*</DS_MERCHANT_ORDER>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern DATOS_ENTRADA = Pattern.compile("<DATOSENTRADA[\\s>].*</DATOSENTRADA>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private ApiWsMacSha256() {
	}

	/**
	 * Signature of a host-to-host request: the signed data is the DATOSENTRADA element of the xml (the whole
	 * xml when it is that element's marshalled bean without the tag) and the order its DS_MERCHANT_ORDER
	 */
	public static String createMerchantSignatureHostToHost(String key, String xml) throws Exception {
		Matcher order = ORDER.matcher(xml);
		if (!order.find()) {
			throw new IllegalArgumentException("No DS_MERCHANT_ORDER in the request");
		}
		Matcher datos = DATOS_ENTRADA.matcher(xml);
		String data = datos.find() ? datos.group() : xml;
		return sign(key, data, order.group(1));
	}

	/** Signature of a host-to-host answer: data signed with the order's key */
	public static String createSignatureResponseHostToHost(String key, String data, String order) throws Exception {
		return sign(key, data, order);
	}

	private static String sign(String key, String data, String order) throws Exception {
		byte[] orderKey = encrypt3DES(order, Base64.getDecoder().decode(key));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(orderKey, "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	/** DESede/CBC/NoPadding, zero IV, the order zero-padded to a multiple of 8 bytes */
	private static byte[] encrypt3DES(String order, byte[] key) throws Exception {
		byte[] plain = order.getBytes(StandardCharsets.UTF_8);
		byte[] padded = Arrays.copyOf(plain, (plain.length + 7) / 8 * 8);
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
		return cipher.doFinal(padded);
	}
}
