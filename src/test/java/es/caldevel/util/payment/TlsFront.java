/*
 * Runs a TLS server on the loopback address that decrypts each connection and relays its bytes
 * unchanged to a plain TCP port, so that code hard-wired to HttpsURLConnection can talk to a local
 * HTTP server. The constructor first makes a self-signed RSA certificate and a PKCS12 store
 * holding it. That store serves as both key and trust material, and the constructor then opens the
 * server socket, swaps HttpsURLConnection's default socket factory and starts a daemon accept
 * loop. Each accepted client gets two daemon pipe threads, one per direction. close undoes the
 * factory swap and the trust-store properties and closes the server socket, which ends the accept
 * loop.
 */
package es.caldevel.util.payment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * TLS in front of a stand-in, for code that opens an HttpsURLConnection whatever the URL says: a certificate of its own
 * for 127.0.0.1, which HttpsURLConnection trusts (it alone) while the front is open; the bytes pass to the stand-in as
 * they are. {@link #trustByDefault()} makes it the JVM's trust store too, for clients that build their own TLS context.
 */
public final class TlsFront implements AutoCloseable {

	/**
	 * One password protects the key entry, unlocks it in the KeyManagerFactory and guards the
	 * store file written by trustByDefault.
	 */
	private static final String PASSWORD = "front";

	/**
	 * Field initializers run before the constructor body, so this captures the factory in force
	 * before the swap below, and close puts it back.
	 */
	private final SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final ServerSocket server;
	private final KeyStore store;

	public TlsFront(String standInUrl) throws Exception {
		int port = Integer.parseInt(standInUrl.substring(standInUrl.lastIndexOf(':') + 1));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 3600000), name, keys.getPublic())
				.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		char[] password = PASSWORD.toCharArray();
		store = KeyStore.getInstance("PKCS12");
		// Loading with null initializes an empty store, and setKeyEntry throws on a store that was
		// never loaded.
		store.load(null, null);
		store.setKeyEntry("front", keys.getPrivate(), password, new Certificate[] { certificate });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust managers come from the same store, so the socket factory installed below
		// trusts this certificate alone.
		trustManagers.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// Port 0 takes any free port, which url() reads back. The socket is bound only to
		// loopback, with a backlog of 50.
		server = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// This is a JVM-wide change: every HttpsURLConnection made after this point without its
		// own factory uses this one until close.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		daemon(() -> {
			// close makes accept throw an IOException, so the catch below returns and the thread
			// ends. A failed connect to the target port lands in the same catch.
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					Socket standIn = new Socket(InetAddress.getLoopbackAddress(), port);
					// Reading the client socket decrypts TLS, so the target port receives plain
					// bytes and its replies are encrypted on the way back.
					daemon(() -> pipe(client, standIn));
					daemon(() -> pipe(standIn, client));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/**
	 * The threads are daemons, so a pipe left blocked never keeps the JVM alive.
	 */
	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private static void pipe(Socket from, Socket to) {
		// Both sockets close when either direction ends, and the read blocked in the opposite pipe
		// then fails and ends that thread too.
		try (from; to) {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// one side closed
		}
	}

	public String url() {
		return "https://127.0.0.1:" + server.getLocalPort();
	}

	/** Until close, TLS contexts made with the JVM's default trust material trust the front's certificate (and only it). */
	public TlsFront trustByDefault() throws Exception {
		// The store is written to a temporary file, deleted at JVM exit, because the trust-store
		// system properties name a file path.
		File file = File.createTempFile("front", ".p12");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, PASSWORD.toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		return this;
	}

	@Override
	public void close() throws IOException {
		// Both properties are cleared even when trustByDefault was never called.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		HttpsURLConnection.setDefaultSSLSocketFactory(previous);
		// Only the listener closes here; pipes already running end when their own sockets close.
		server.close();
	}
}
