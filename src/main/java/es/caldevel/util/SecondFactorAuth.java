package es.caldevel.util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * TOTP de Google Authenticator (RFC 6238): secreto en Base32, pasos de 30 s, 6 dígitos, HMAC-SHA1.
 */
public final class SecondFactorAuth {

	private static final String HMAC_ALGORITHM = "HmacSHA1";
	private static final long TIME_STEP_SECONDS = 30L;
	private static final int DIGITS = 6;
	private static final int MODULUS = 1000000;

	private SecondFactorAuth() {
	}

	/**
	 * Código TOTP del paso de tiempo actual.
	 *
	 * @param secret secreto del usuario en Base32
	 * @return código de 6 dígitos (con ceros a la izquierda)
	 * @throws GeneralSecurityException si no se puede calcular el HMAC
	 */
	public static String generateCurrentNumberString(String secret) throws GeneralSecurityException {
		final long counter = System.currentTimeMillis() / 1000L / TIME_STEP_SECONDS;
		final byte[] key = new Base32().decode(secret.replace(" ", "").replace("-", "").toUpperCase(Locale.ROOT));

		final Mac mac = Mac.getInstance(HMAC_ALGORITHM);
		mac.init(new SecretKeySpec(key, HMAC_ALGORITHM));
		final byte[] hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(counter).array());

		// Truncado dinámico (RFC 4226, 5.3)
		final int offset = hash[hash.length - 1] & 0x0f;
		final int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);

		return String.format("%0" + DIGITS + "d", binary % MODULUS);
	}
}
