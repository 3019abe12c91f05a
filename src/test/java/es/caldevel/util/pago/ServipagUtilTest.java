/*
 * Signs one fixed XML message with ServipagUtil.generaFirma from three PEM encodings of a fresh
 * 2048-bit RSA private key: PKCS#8, PKCS#1 and password-encrypted. It then checks that validaFirma
 * accepts each signature with the matching public key but rejects a changed or empty message. Key
 * files go to a JUnit temporary directory.
 */
package es.caldevel.util.pago;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Servipag's MD5withRSA signature with PEM key files, on a key pair the test makes. */
class ServipagUtilTest {

	private static final String DATA = "<Servipag><IdTxCliente>000000042n01</IdTxCliente><Monto>19990</Monto></Servipag>";

	@TempDir
	Path dir;

	/**
	 * Writes one object as PEM and returns its path. With an encryptor the object is encrypted
	 * under the password clave, the same password later given to generaFirma.
	 */
	private String pem(String name, Object object, JcePEMEncryptorBuilder encryptor) throws Exception {
		String path = dir.resolve(name).toString();
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(path))) {
			if (encryptor == null) {
				writer.writeObject(object);
			} else {
				writer.writeObject(object, encryptor.build("clave".toCharArray()));
			}
		}
		return path;
	}

	@Test
	void aSignatureFromEachKindOfPrivateKeyFileVerifiesOnlyForTheSignedData() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		String publicKey = pem("public.pem", keys.getPublic(), null);

		// JcaPKCS8Generator gives a PKCS#8 PRIVATE KEY block, while writing the key object
		// directly gives the traditional PKCS#1 RSA PRIVATE KEY block.
		String pkcs8 = ServipagUtil.generaFirma(DATA, pem("pkcs8.pem", new JcaPKCS8Generator(keys.getPrivate(), null), null));
		String pkcs1 = ServipagUtil.generaFirma(DATA, pem("pkcs1.pem", keys.getPrivate(), null));
		String encrypted = ServipagUtil.generaFirma(DATA, pem("encrypted.pem", keys.getPrivate(), new JcePEMEncryptorBuilder("AES-128-CBC")),
				"clave".toCharArray());

		for (String signature : new String[] { pkcs8, pkcs1, encrypted }) {
			assertTrue(ServipagUtil.validaFirma(DATA, signature, publicKey));
		}
		// Dropping one digit of the amount, 19990 to 1999, must break the signature.
		assertFalse(ServipagUtil.validaFirma(DATA.replace("19990", "1999"), pkcs8, publicKey));
		assertFalse(ServipagUtil.validaFirma("", pkcs8, publicKey));
	}
}
