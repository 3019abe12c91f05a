package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the servers of the payment gateways and the other outside services (billing services that are not
 * rebuilt): a small HTTP server on localhost. Each test registers the handler of the service it calls; a handler
 * answers from what the request carries. Payments are declined unless the test itself calls {@link #approve(boolean)}.
 */
public class GatewayStandIn implements AutoCloseable {

	/** A request as the stand-in received it. */
	public record Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name)) {
					return e.getValue().get(0);
				}
			}
			return null;
		}
	}

	/** An answer: HTTP status, content type and body. */
	public record Reply(int status, String contentType, String body) {
		public static Reply json(int status, String body) {
			return new Reply(status, "application/json", body);
		}
	}

	/** The handler of one service: it answers a request, approving or declining as the test said. */
	public interface Handler {
		Reply answer(Request request, boolean approved) throws Exception;
	}

	private final HttpServer server;
	private final List<Request> received = new CopyOnWriteArrayList<>();
	private volatile boolean approved;

	public GatewayStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void approve(boolean approve) {
		this.approved = approve;
	}

	public List<Request> received() {
		return received;
	}

	public Request last() {
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	/** Registers the handler for every path that starts with the given one. */
	public GatewayStandIn handle(String path, Handler handler) {
		server.createContext(path, exchange -> {
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			received.add(request);
			Reply reply;
			try {
				reply = handler.answer(request, approved);
			} catch (Exception e) {
				reply = new Reply(500, "text/plain", String.valueOf(e));
			}
			byte[] body = reply.body() == null ? new byte[0] : reply.body().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", reply.contentType());
			exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
