/*
 * Serves Transbank WebPay SOAP operations from in-memory state, taking each outcome from the
 * approved flag rather than from a real card. It requires a valid WS-Security signature on each
 * request and signs its answers so the client's own verification passes.
 */
package stubs.webpay;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.transbank.webpay.wswebpay.service.WSCommerceIntegrationServiceImplService;
import com.transbank.webpay.wswebpay.service.WSWebpayServiceImplService;

import stubs.GatewayStandIn;

/**
 * Stand-in for Transbank's WebPay SOAP services (WSWebpayService: initTransaction, getTransactionResult,
 * acknowledgeTransaction; WSCommerceIntegrationService: nullify) under /WSWebpayTransaction/cxf/. GET ...?wsdl gives
 * Transbank's WSDL with this address. A request must carry a WS-Security signature by the enrolled commerce's
 * certificate; answers are signed with "Transbank's" key, as the client verifies them; errors are SOAP faults.
 * getTransactionResult answers responseCode 0 when approved, -1 otherwise; nullify is refused unless approved.
 */
public class WebPaySoap implements GatewayStandIn.Handler {

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
	private static final String TNS = "http://service.wswebpay.webpay.transbank.com/";
	private static final String PASSWORD = "transbank";

	private final Merlin crypto = new Merlin();
	/** token -> wsInitTransactionInput of the transaction */
	private final Map<String, Element> transactions = new ConcurrentHashMap<>();

	/** A service that signs with the given key and accepts requests signed by the commerce's certificate */
	public WebPaySoap(KeyStore.PrivateKeyEntry transbank, Certificate commerce) throws Exception {
		WSSConfig.init();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("transbank", transbank.getPrivateKey(), PASSWORD.toCharArray(), transbank.getCertificateChain());
		keys.setCertificateEntry("commerce", commerce);
		crypto.setKeyStore(keys);
	}

	/** A self-signed RSA key */
	public static KeyStore.PrivateKeyEntry keyPair(String name) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name subject = new X500Name("CN=" + name);
		long now = System.currentTimeMillis();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), subject, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { cert });
	}

	/**
	 * The commerce's files as WebPay's integration kit has them: a keystore with its key (alias webpay_client) and
	 * Transbank's certificate, signatureOut.properties (signing) and signatureIn.properties (verifying answers)
	 */
	public static void writeCommerceKeystore(Path folder, KeyStore.PrivateKeyEntry commerce, Certificate transbank, String password)
			throws Exception {
		Files.createDirectories(folder);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("webpay_client", commerce.getPrivateKey(), password.toCharArray(), commerce.getCertificateChain());
		keys.setCertificateEntry("webpay_server", transbank);
		Path file = folder.resolve("keystore.p12");
		try (OutputStream out = Files.newOutputStream(file)) {
			keys.store(out, password.toCharArray());
		}
		String merlin = "org.apache.ws.security.crypto.provider=org.apache.ws.security.components.crypto.Merlin\n"
				+ "org.apache.ws.security.crypto.merlin.keystore.type=pkcs12\n"
				+ "org.apache.ws.security.crypto.merlin.keystore.password=" + password + "\n"
				+ "org.apache.ws.security.crypto.merlin.file=" + file + "\n";
		Files.writeString(folder.resolve("signatureOut.properties"), merlin + "org.apache.ws.security.crypto.merlin.keystore.alias=webpay_client\n");
		Files.writeString(folder.resolve("signatureIn.properties"), merlin);
	}

	@Override
	public GatewayStandIn.Reply answer(GatewayStandIn.Request request, boolean approved) throws Exception {
		boolean commerce = request.path().endsWith("/WSCommerceIntegrationService");
		if ("GET".equals(request.method())) {
			URL wsdl = commerce ? WSCommerceIntegrationServiceImplService.WSDL_LOCATION : WSWebpayServiceImplService.WSDL_LOCATION;
			String text = new String(wsdl.openStream().readAllBytes(), StandardCharsets.UTF_8);
			return new GatewayStandIn.Reply(200, "text/xml", text.replaceAll("location=\"[^\"]*\"",
					"location=\"http://" + request.header("Host") + request.path() + "\""));
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document in = factory.newDocumentBuilder().parse(new InputSource(new StringReader(request.body())));
		RequestData data = new RequestData();
		data.setSigVerCrypto(crypto);
		WSHandlerResult security;
		try {
			security = new WSSecurityEngine().processSecurityHeader(in, data);
		} catch (Exception e) {
			return fault("Invalid signature: " + e.getMessage());
		}
		if (security == null || security.getActionResults().get(WSConstants.SIGN) == null) {
			return fault("The request is not signed");
		}
		Element operation = child(child(in.getDocumentElement(), "Body"), null);
		Document out = factory.newDocumentBuilder().newDocument();
		Element envelope = (Element) out.appendChild(out.createElementNS(SOAP, "soap:Envelope"));
		envelope.setAttributeNS(XMLNS, "xmlns:soap", SOAP);
		envelope.appendChild(out.createElementNS(SOAP, "soap:Header"));
		Element response = out.createElementNS(TNS, "ns2:" + operation.getLocalName() + "Response");
		response.setAttributeNS(XMLNS, "xmlns:ns2", TNS);
		envelope.appendChild(out.createElementNS(SOAP, "soap:Body")).appendChild(response);
		String now = OffsetDateTime.now().toString();
		switch (operation.getLocalName()) {
		case "initTransaction": {
			Element input = child(operation, "wsInitTransactionInput");
			String token = UUID.nameUUIDFromBytes((text(input, "sessionId") + text(child(input, "transactionDetails"), "buyOrder")
					+ System.nanoTime()).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
			transactions.put(token, input);
			Element result = add(response, "return", null);
			add(result, "token", token);
			add(result, "url", "http://" + request.header("Host") + "/webpayserver/initTransaction");
			break;
		}
		case "getTransactionResult": {
			Element input = transactions.get(text(operation, "tokenInput"));
			if (input == null) {
				return fault("Transaction not found");
			}
			Element detail = child(input, "transactionDetails");
			Element result = add(response, "return", null);
			add(result, "accountingDate", now.substring(5, 7) + now.substring(8, 10));
			add(result, "buyOrder", text(detail, "buyOrder"));
			Element card = add(result, "cardDetail", null);
			// The card number and expiry are fixed here, where WebPay reports the card actually
			// used.
			add(card, "cardNumber", "6623");
			add(card, "cardExpirationDate", "1228");
			Element output = add(result, "detailOutput", null);
			add(output, "sharesNumber", "0");
			add(output, "amount", text(detail, "amount"));
			add(output, "commerceCode", text(detail, "commerceCode"));
			add(output, "buyOrder", text(detail, "buyOrder"));
			add(output, "authorizationCode", approved ? code(text(detail, "buyOrder")) : "000000");
			add(output, "paymentTypeCode", "VN");
			add(output, "responseCode", approved ? "0" : "-1");
			add(result, "sessionId", text(input, "sessionId"));
			add(result, "transactionDate", now);
			add(result, "urlRedirection", "http://" + request.header("Host") + "/webpayserver/voucher.cgi");
			add(result, "VCI", "TSY");
			break;
		}
		case "acknowledgeTransaction":
			// Acknowledging only checks that the token is known. The transaction stays stored and
			// never expires, where WebPay reverses a transaction that is not acknowledged in time.
			if (transactions.get(text(operation, "tokenInput")) == null) {
				return fault("Transaction not found");
			}
			break;
		case "nullify": {
			Element input = child(operation, "nullificationInput");
			BigDecimal authorized = new BigDecimal(text(input, "authorizedAmount"));
			BigDecimal nullify = new BigDecimal(text(input, "nullifyAmount"));
			// The authorised amount is read from the request itself and the buy order is never
			// looked up, so any buy order can be nullified. WebPay checks both against the
			// recorded sale.
			if (!approved || nullify.compareTo(authorized) > 0) {
				return fault("Transaction can not be nullified");
			}
			Element result = add(response, "return", null);
			add(result, "authorizationCode", code(text(input, "buyOrder") + nullify));
			add(result, "authorizationDate", now);
			add(result, "balance", authorized.subtract(nullify).toPlainString());
			add(result, "nullifiedAmount", nullify.toPlainString());
			add(result, "token", UUID.nameUUIDFromBytes(text(input, "buyOrder").getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
			break;
		}
		default:
			return fault("Unknown operation " + operation.getLocalName());
		}
		WSSecHeader header = new WSSecHeader(out);
		header.insertSecurityHeader();
		WSSecSignature signature = new WSSecSignature(header);
		signature.setUserInfo("transbank", PASSWORD);
		signature.getParts().add(new WSEncryptionPart("Body", SOAP, "Element"));
		signature.build(crypto);
		return new GatewayStandIn.Reply(200, "text/xml;charset=UTF-8", xml(out));
	}

	private static GatewayStandIn.Reply fault(String message) {
		return new GatewayStandIn.Reply(500, "text/xml;charset=UTF-8", "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>"
				+ "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + message + "</faultstring></soap:Fault>"
				+ "</soap:Body></soap:Envelope>");
	}

	/** A six-digit authorisation code derived from the operation */
	private static String code(String operation) {
		return String.format("%06d", Math.floorMod(operation.hashCode(), 1000000));
	}

	private static Element add(Element parent, String name, String text) {
		Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(null, name));
		if (text != null) {
			element.setTextContent(text);
		}
		return element;
	}

	/** The child element of that name, the first child element if name is null */
	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		return element == null ? null : element.getTextContent();
	}

	private static String xml(Document document) throws Exception {
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
