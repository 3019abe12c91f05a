/*
 * Checks password hashing and TOTP second-factor login in LoginUtil. The stored password is the
 * salt, a # and PasswordHash's hash, and the expected one-time code is computed here independently
 * by the totp helper for the current 30-second step.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import es.caldevel.datos.UserAuthenticationMethod;
import es.caldevel.datos.Usuario;

class LoginUtilTest {

	@Test
	void checksThePasswordAndTheSecondFactor() throws Exception {
		String salt = LoginUtil.getRandomSalt(16);
		assertTrue(salt.matches("[A-Za-z0-9]{16}"), salt);
		// Builds the salt#hash form that compareHashPassword is given as the stored value.
		String stored = salt + "#" + PasswordHash.generaHashPassword(salt, "Clave-1");
		assertTrue(LoginUtil.compareHashPassword(stored, "Clave-1"));
		// Only the first letter's case differs, so the comparison is case-sensitive.
		assertFalse(LoginUtil.compareHashPassword(stored, "clave-1"));
		// A null stored value gives false rather than an exception.
		assertFalse(LoginUtil.compareHashPassword(null, "Clave-1"));

		// RFC 6238's SHA-1 secret "12345678901234567890", as Google Authenticator keeps it (Base32)
		UserAuthenticationMethod google = new UserAuthenticationMethod();
		google.setAuthenticationMethodKey("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
		// If fewer than 2 s remain in the 30 s step, wait into the next step so the code computed
		// here is still current when LoginUtil checks it.
		long inStep = System.currentTimeMillis() % 30_000;
		if (inStep > 28_000) {
			Thread.sleep(30_100 - inStep);
		}
		int code = totp("12345678901234567890".getBytes(StandardCharsets.US_ASCII), System.currentTimeMillis() / 30_000);
		assertTrue(LoginUtil.googleAuthLogin(new Usuario(), String.format("%06d", code), google));
		// A code one off from the current one, wrapped to six digits, must be refused.
		assertFalse(LoginUtil.googleAuthLogin(new Usuario(), String.format("%06d", (code + 1) % 1_000_000), google));
	}

	// RFC 4226 HOTP over the time step
	private static int totp(byte[] key, long step) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		// Dynamic truncation: the low 4 bits of the last of the 20 HMAC-SHA1 bytes pick where a
		// 4-byte window starts, the sign bit is cleared and the value is reduced to six digits.
		int o = h[19] & 0xf;
		return (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1_000_000;
	}
}
