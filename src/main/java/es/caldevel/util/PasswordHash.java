package es.caldevel.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Hash de contraseñas de usuario. La clave se guarda como <code>salt#hash</code> (ver LoginUtil).
 */
public final class PasswordHash {

	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int ITERATIONS = 65536;
	private static final int KEY_LENGTH = 256;

	private PasswordHash() {
	}

	/**
	 * Genera el hash (hexadecimal) de la contraseña con el salt indicado.
	 *
	 * @param salt salt del usuario
	 * @param password contraseña en claro
	 * @return hash en hexadecimal
	 */
	public static String generaHashPassword(String salt, String password) {
		try {
			final KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH);
			final byte[] hash = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
			return Hex.encodeHexString(hash);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to hash password with " + ALGORITHM, e);
		}
	}
}
