package stubs.banorte;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Banorte's Payworks (banorte_url_operacion), which answers in upper-case HTTP headers (RESULTADO_PAYW,
 * REFERENCIA, CODIGO_AUT...) that BanortePayment matches exactly: GatewayStandIn's replies carry no headers and the JDK
 * server rewrites header names, so this is a small socket server with the same conventions. A charge (AUTH) or refund
 * (REFUND) of the merchant's user is approved (A) when the test said so, declined (D) otherwise; other credentials are
 * rejected (R).
 */
public class PayworksStandIn implements AutoCloseable {

	private final ServerSocket server;
	private final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
	private volatile boolean approved;

	public PayworksStandIn(String user, String password) throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					Map<String, String> params = read(socket);
					received.add(params);
					String result = !user.equals(params.get("USER")) || !password.equals(params.get("PASSWORD")) ? "R"
							: approved ? "A" : "D";
					StringBuilder reply = new StringBuilder("HTTP/1.1 200 OK\r\nID_AFILIACION: ").append(params.get("MERCHANT_ID"))
							.append("\r\nRESULTADO_PAYW: ").append(result).append("\r\nCODIGO_PAYW: ").append("A".equals(result) ? "00" : "05")
							.append("\r\nTEXTO: ").append("A".equals(result) ? "Aprobado" : "Declinada")
							.append("\r\nREFERENCIA: ").append(800000000L + received.size());
					if ("A".equals(result)) {
						reply.append("\r\nCODIGO_AUT: ").append(String.format("%06d", received.size()));
					}
					OutputStream out = socket.getOutputStream();
					out.write(reply.append("\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").toString().getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} catch (IOException e) {
					// closed
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** The form fields of a POST */
	private static Map<String, String> read(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		int length = 0;
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		char[] body = new char[length];
		for (int read = 0; read < length;) {
			read += in.read(body, read, length - read);
		}
		Map<String, String> params = new LinkedHashMap<>();
		for (String field : new String(body).split("&")) {
			String[] nameValue = field.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : null);
		}
		return params;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	public void approve(boolean approve) {
		this.approved = approve;
	}

	/** The form fields of each request received */
	public List<Map<String, String>> received() {
		return received;
	}

	public Map<String, String> last() {
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
