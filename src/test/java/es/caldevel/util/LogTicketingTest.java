/*
 * Checks that LogTicketing sends structured log events either as GELF datagrams over UDP or as
 * GELF-shaped JSON lines through log4j, and that request parameters are listed with the card
 * fields left out of the logged form. An appender attached before each test collects log4j's
 * formatted messages, so tests can assert what log4j did or did not receive. Settings go through
 * TestSettings and initilize is called after them; restore resets the settings and calls
 * initilize(null) so the next test starts with GELF off.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.caldevel.TestSettings;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Usuario;
import es.caldevel.datos.Venta;

class LogTicketingTest {

	/**
	 * Appends may come from a thread other than the test's, hence the synchronized list.
	 */
	private final List<String> log4j = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Named appender with no filter or layout; it records only the formatted message text, which
	 * on the JSON path is the whole GELF object.
	 */
	private final AbstractAppender appender = new AbstractAppender("i6", null, null, true, Property.EMPTY_ARRAY) {
		@Override
		public void append(LogEvent event) {
			log4j.add(event.getMessage().getFormattedMessage());
		}
	};

	@BeforeEach
	void captureLog4j() {
		// The appender is started before it is attached so log4j hands events to it.
		appender.start();
		((Logger) LogTicketing.LOGGER_PALCO4).addAppender(appender);
	}

	@AfterEach
	void restore() {
		((Logger) LogTicketing.LOGGER_PALCO4).removeAppender(appender);
		// The server is set to empty rather than removed, and initilize(null) reruns setup so GELF
		// is off for the next test.
		TestSettings.set("log.gelf.server", "");
		TestSettings.remove("log.gelf.port");
		TestSettings.remove("log.disable_log4j");
		LogTicketing.initilize(null);
	}

	@Test
	void sendsAPaymentStepToGraylogOverUdpAndNotToLog4jWhenDisabled() throws Exception {
		// Port 0 on loopback lets the system pick a free port, which is then configured as the
		// GELF port.
		try (DatagramSocket graylog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Each receive blocks for at most 10 s, so a missing datagram fails the test with a
			// timeout instead of hanging.
			graylog.setSoTimeout(10_000);
			TestSettings.set("log.gelf.port", String.valueOf(graylog.getLocalPort()));
			TestSettings.set("log.disable_log4j", "true");
			TestSettings.set("log.gelf.server", "127.0.0.1");
			// initilize reads the three settings above and takes the application name, which is
			// sent as _app.
			LogTicketing.initilize("i6-shop");
			assertTrue(LogTicketing.isGelfActive());

			Gson gson = new Gson();
			PagoVenta payment = new PagoVenta();
			payment.setRefPagoTarjeta("REF-991");
			// Long form: class, method, short message, activity, full message, session, user,
			// buyer, sale, payment, exception and extra fields; the domain objects are built from
			// JSON with only a few fields set.
			LogTicketing.log(Level.ERROR, "StripePayment", "pay", "Payment declined i6", LogTicketing.ActivityLog.PAYMENT,
					"card declined by the bank", "sess-1", gson.fromJson("{\"login\":\"taquilla1\"}", Usuario.class),
					gson.fromJson("{\"idComprador\":7,\"email\":\"ana@example.es\"}", Comprador.class),
					gson.fromJson("{\"idVenta\":55,\"localizador\":\"LOC55\"}", Venta.class), payment,
					new IllegalStateException("declined"), LogTicketing.newMap("_gateway", "stripe", "_empty", null));

			JsonObject gelf = receive(graylog, "Payment declined i6");
			assertEquals("i6-shop", gelf.get("_app").getAsString());
			assertEquals("payment", gelf.get("_activity").getAsString());
			// Level ERROR is sent as GELF level 3 here, and WARN as 4 in the next test.
			assertEquals(3, gelf.get("level").getAsInt());
			assertEquals("card declined by the bank", gelf.get("full_message").getAsString());
			assertEquals("StripePayment", gelf.get("_class").getAsString());
			assertEquals("pay", gelf.get("_method").getAsString());
			assertEquals("sess-1", gelf.get("_session").getAsString());
			assertEquals("taquilla1", gelf.get("_user").getAsString());
			assertEquals("ana@example.es", gelf.get("_buyer_email").getAsString());
			assertEquals(7, gelf.get("_buyer_id").getAsInt());
			assertEquals("LOC55", gelf.get("_booking_ref").getAsString());
			assertEquals(55, gelf.get("_order_id").getAsInt());
			assertEquals("REF-991", gelf.get("_payment_ref").getAsString());
			assertEquals("stripe", gelf.get("_gateway").getAsString());
			// An extra field with a null value is left out of the message.
			assertFalse(gelf.has("_empty"));
			// The exception field holds the exception message, a newline, then the stack trace,
			// whose first frame is in this test class.
			assertTrue(gelf.get("_exception").getAsString().startsWith("declined\n" + LogTicketingTest.class.getName()));
			// With log.disable_log4j true the event goes only to GELF.
			assertFalse(log4j.stream().anyMatch(m -> m.contains("Payment declined i6")));
		}
	}

	@Test
	void writesTheUserSessionAsGelfJsonToLog4jWhenGraylogIsOff() {
		UserSession session = new UserSession();
		session.setIdComprador(12);
		session.setSessionToken("sess-2");
		// Session overload: the buyer id and session token come from the UserSession rather than
		// from separate arguments.
		LogTicketing.log(session, Level.WARN, "VentaUtil", "confirm", "Sale confirmed i6", LogTicketing.ActivityLog.TRANSACTION,
				null, null, LogTicketing.newMap("_seats", 3));

		// No GELF server is configured after restore, so the event is written to log4j as JSON.
		assertFalse(LogTicketing.isGelfActive());
		String line = log4j.stream().filter(m -> m.contains("Sale confirmed i6")).findFirst().orElseThrow();
		JsonObject json = JsonParser.parseString(line).getAsJsonObject();
		assertEquals(4, json.get("level").getAsInt());
		assertEquals("transaction", json.get("_activity").getAsString());
		assertEquals("sess-2", json.get("_session").getAsString());
		assertEquals(12, json.get("_buyer_id").getAsInt());
		assertEquals(3, json.get("_seats").getAsInt());
		// A null full message is omitted rather than written as null.
		assertFalse(json.has("full_message"));
	}

	@Test
	void listsTheRequestParametersAndLeavesOutTheCardFields() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("importe", "10.50");
		params.put("banorteTarjeta", "4111111111111111");
		params.put("banorteTarjetaMes", "12");
		params.put("banorteTarjetaAno", "29");
		params.put("idVenta", "55");
		// Minimal request proxy: getParameterNames gives the keys in insertion order, and every
		// other method looks up its first argument, which covers getParameter.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getParameterNames".equals(method.getName())
						? Collections.enumeration(params.keySet()) : params.get(args[0]));

		// getRequestParameters lists every parameter, card fields included, one per line.
		assertEquals("importe: 10.50\nbanorteTarjeta: 4111111111111111\nbanorteTarjetaMes: 12\nbanorteTarjetaAno: 29\nidVenta: 55\n",
				LogTicketing.getRequestParameters(request));
		// logRequestParameter starts with the title, tabs each line and drops the three card
		// fields, keeping the others in order.
		assertEquals("Banorte return\n\timporte: 10.50\n\tidVenta: 55\n", LogTicketing.logRequestParameter("Banorte return", request));
	}

	/** Reads GELF datagrams (chunked, gzip, zlib or plain JSON) until the message with the given short_message. */
	private static JsonObject receive(DatagramSocket socket, String shortMessage) throws Exception {
		// Sorted by sequence number so chunks concatenate in order whatever order they arrive in.
		Map<Integer, byte[]> chunks = new TreeMap<>();
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			socket.receive(packet);
			// Trims the 64 KiB buffer to the bytes actually received.
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			if (data[0] == 0x1e && data[1] == 0x0f) { // chunk: magic, 8-byte id, sequence, count
				// Keyed by the sequence byte; the 12-byte header is dropped and only the payload
				// kept.
				chunks.put((int) data[10], Arrays.copyOfRange(data, 12, data.length));
				// Keeps reading until as many chunks as the count byte states have arrived.
				if (chunks.size() < data[11]) {
					continue;
				}
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				for (byte[] chunk : chunks.values()) {
					all.write(chunk);
				}
				// Cleared so a later chunked message starts from an empty map.
				chunks.clear();
				data = all.toByteArray();
			}
			InputStream in = new ByteArrayInputStream(data);
			// Gzip is recognised by its 0x1f 0x8b header and zlib by a leading 0x78 byte; anything
			// else is read as plain JSON.
			if (data[0] == (byte) 0x1f && data[1] == (byte) 0x8b) {
				in = new GZIPInputStream(in);
			} else if (data[0] == 0x78) {
				in = new InflaterInputStream(in);
			}
			JsonObject gelf = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
			// Datagrams of other events logged meanwhile are skipped and the loop waits for the
			// next.
			if (shortMessage.equals(gelf.get("short_message").getAsString())) {
				return gelf;
			}
		}
	}
}
