// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// models.Settings (gateway endpoint and merchant credentials used by services.Transaction).
package com.pixel.sdk.models;

public class Settings {

	/** PixelPay's public sandbox (test endpoint and test merchant of PixelPay's developer docs) */
	public static final String SANDBOX_ENDPOINT = "https://pixelpay.dev";
	public static final String SANDBOX_KEY = "1234567890";
	public static final String SANDBOX_SECRET = "@s4ndb0x-abcd-1234-n1l4-p1x3l";

	private String endpoint;
	private String authKey;
	private String authHash;

	public void setupSandbox() {
		this.endpoint = SANDBOX_ENDPOINT;
		this.authKey = SANDBOX_KEY;
		this.authHash = md5(SANDBOX_SECRET);
	}

	public void setupEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * @param key merchant number (key id)
	 * @param hash md5 (hex) of the merchant's secret key
	 */
	public void setupCredentials(String key, String hash) {
		this.authKey = key;
		this.authHash = hash;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getAuthKey() {
		return authKey;
	}

	public String getAuthHash() {
		return authHash;
	}

	/** Lower-case hex md5 of a UTF-8 string */
	public static String md5(String text) {
		try {
			byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(2 * digest.length);
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
