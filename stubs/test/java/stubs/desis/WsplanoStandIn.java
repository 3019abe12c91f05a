package stubs.desis;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;
import javax.xml.ws.spi.http.HttpContext;
import javax.xml.ws.spi.http.HttpExchange;

import org.tempuri.Logininfo;
import org.tempuri.WsplanoSoap;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for Desis's wsplano SOAP service (electronic tax documents): a WsplanoSoap implementation published with
 * the JAX-WS runtime (CXF, Endpoint.publish through the JAX-WS HTTP SPI) on the JDK's HTTP server at
 * http://127.0.0.1:port/wsplano, WSDL at ?wsdl. Logins and document fields travel in Base64, as DesisClient sends
 * them; a document gets a folio, and a link when the login asks for it (IncluyeLink = 1). Like the ASMX service, it
 * refuses operation parameters that are not qualified in its namespace.
 */
@WebService(serviceName = "wsplano", portName = "wsplanoSoap", targetNamespace = "http://tempuri.org",
		endpointInterface = "org.tempuri.WsplanoSoap")
public class WsplanoStandIn implements WsplanoSoap, AutoCloseable {

	private static final String NS = "http://tempuri.org";
	private static final String PATH = "/wsplano";

	private final String user;
	private final String password;
	private final Map<String, String> documents = new ConcurrentHashMap<>();
	private final AtomicInteger folios = new AtomicInteger(1000);
	private final HttpServer server;
	private final Endpoint endpoint;

	/** Starts the service; it accepts the given user and password only. */
	public WsplanoStandIn(String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		SpiContext context = new SpiContext();
		server.createContext(PATH, exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			if ("POST".equals(exchange.getRequestMethod()) && !qualified(body)) {
				byte[] fault = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
						+ "<faultcode>soap:Client</faultcode><faultstring>Parameters not qualified in " + NS
						+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(500, fault.length);
				exchange.getResponseBody().write(fault);
				exchange.close();
				return;
			}
			context.handle(new SpiExchange(exchange, context, body));
		});
		server.start();
		endpoint = Endpoint.create(this);
		endpoint.publish(context);
	}

	public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + PATH; }

	public String wsdlUrl() { return url() + "?wsdl"; }

	// Every child element of the operation element must be in the service namespace
	private static boolean qualified(byte[] soap) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(soap)).getDocumentElement();
			Node operation = envelope.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
			while (operation != null && operation.getNodeType() != Node.ELEMENT_NODE) {
				operation = operation.getNextSibling();
			}
			for (Node n = operation == null ? null : operation.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && !NS.equals(n.getNamespaceURI())) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String decode(String base64) {
		return base64 == null ? null : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private boolean loggedIn(Logininfo login) {
		return login != null && user.equals(decode(login.getUsuario())) && password.equals(decode(login.getClave()));
	}

	private String link(String tpomov, String folio, String tipo, String cedible) {
		return url().replace(PATH, "/dte") + "?tpomov=" + tpomov + "&folio=" + folio + "&tipo=" + tipo + "&cedible=" + cedible;
	}

	@Override
	public String online() { return "Online=1"; }

	@Override
	public String procesar(Logininfo login, String file, int formato) {
		if (!loggedIn(login)) {
			return formato == 1 ? "Error=Login incorrecto" : "<Resultado><Error>Login incorrecto</Error></Resultado>";
		}
		String folio = String.valueOf(folios.incrementAndGet());
		documents.put(folio, decode(file));
		// The link always names tpomov B, tipo 39 and cedible False, whatever document was sent,
		// while the real service builds it from the document it processed.
		String link = "1".equals(decode(login.getIncluyeLink())) ? link("B", folio, "39", "False") : null;
		if (formato == 1) {
			return "Folio=" + folio + (link == null ? "" : ";Link=" + link);
		}
		return "<Resultado><Folio>" + folio + "</Folio>" + (link == null ? "" : "<Link>" + link.replace("&", "&amp;") + "</Link>")
				+ "</Resultado>";
	}

	@Override
	public String obtenerLink(Logininfo login, String tpomov, String folio, String tipo, String cedible) {
		if (!loggedIn(login) || !documents.containsKey(decode(folio))) {
			return "Error=Documento no encontrado";
		}
		return link(decode(tpomov), decode(folio), decode(tipo), decode(cedible));
	}

	@Override
	public byte[] getXMLDte(Logininfo login, String tpomov, String folio, String tipo) {
		String xml = loggedIn(login) ? documents.get(decode(folio)) : null;
		return xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String eliminarDoc(Logininfo login, String tpomov, String folio, String tipo) {
		return loggedIn(login) && documents.remove(decode(folio)) != null ? "OK" : "Error=Documento no encontrado";
	}

	@Override
	public String anularGuia(Logininfo login, String tpomov, String folio, String tipo) { return eliminarDoc(login, tpomov, folio, tipo); }

	@Override
	public String getBoletaTicket(Logininfo login, String ticket) {
		return loggedIn(login) ? documents.getOrDefault(decode(ticket), "Error=Ticket no encontrado") : "Error=Login incorrecto";
	}

	@Override
	public String altNum(Logininfo login, String folio, String tipo, String campo) { return "Error=No soportado"; }

	@Override
	public String getIP() { return "127.0.0.1"; }

	@Override
	public String regIP(Logininfo login, String puerto) { return loggedIn(login) ? "OK" : "Error=Login incorrecto"; }

	@Override
	public String version() { return "stand-in"; }

	@Override
	public void close() {
		endpoint.stop();
		server.stop(0);
	}

	/** The JAX-WS HTTP SPI context CXF publishes on. */
	private static final class SpiContext extends HttpContext {
		void handle(HttpExchange exchange) throws IOException {
			handler.handle(exchange);
		}

		@Override
		public String getPath() { return PATH; }

		@Override
		public Object getAttribute(String name) { return null; }

		@Override
		public Set<String> getAttributeNames() { return Collections.emptySet(); }
	}

	/** A JDK HTTP server exchange seen through the JAX-WS HTTP SPI. */
	private static final class SpiExchange extends HttpExchange {
		private final com.sun.net.httpserver.HttpExchange exchange;
		private final HttpContext context;
		private final byte[] body;
		private int status = 200;
		private boolean sent;

		SpiExchange(com.sun.net.httpserver.HttpExchange exchange, HttpContext context, byte[] body) {
			this.exchange = exchange;
			this.context = context;
			this.body = body;
		}

		@Override
		public Map<String, List<String>> getRequestHeaders() { return exchange.getRequestHeaders(); }

		@Override
		public String getRequestHeader(String name) { return exchange.getRequestHeaders().getFirst(name); }

		@Override
		public Map<String, List<String>> getResponseHeaders() { return exchange.getResponseHeaders(); }

		@Override
		public void addResponseHeader(String name, String value) { exchange.getResponseHeaders().add(name, value); }

		@Override
		public String getRequestURI() { return exchange.getRequestURI().getRawPath(); }

		@Override
		public String getContextPath() { return ""; }

		@Override
		public String getRequestMethod() { return exchange.getRequestMethod(); }

		@Override
		public HttpContext getHttpContext() { return context; }

		@Override
		public void close() throws IOException {
			if (!sent) {
				sent = true;
				exchange.sendResponseHeaders(status, -1);
			}
			exchange.close();
		}

		@Override
		public InputStream getRequestBody() { return new ByteArrayInputStream(body); }

		@Override
		public OutputStream getResponseBody() throws IOException {
			if (!sent) {
				sent = true;
				exchange.sendResponseHeaders(status, 0);
			}
			return exchange.getResponseBody();
		}

		@Override
		public void setStatus(int status) { this.status = status; }

		@Override
		public InetSocketAddress getRemoteAddress() { return exchange.getRemoteAddress(); }

		@Override
		public InetSocketAddress getLocalAddress() { return exchange.getLocalAddress(); }

		@Override
		public String getProtocol() { return exchange.getProtocol(); }

		@Override
		public String getScheme() { return "http"; }

		@Override
		public String getPathInfo() {
			String path = getRequestURI();
			return path.length() > PATH.length() ? path.substring(PATH.length()) : null;
		}

		@Override
		public String getQueryString() { return exchange.getRequestURI().getRawQuery(); }

		@Override
		public Object getAttribute(String name) { return null; }

		@Override
		public Set<String> getAttributeNames() { return Collections.emptySet(); }

		@Override
		public Principal getUserPrincipal() { return null; }

		@Override
		public boolean isUserInRole(String role) { return false; }
	}
}
