package stubs.redsys;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sis.redsys.api.ApiWsMacSha256;
import stubs.GatewayStandIn;

/**
 * Stand-in for Redsys's host-to-host entry (/sis/operaciones): the form field "entrada" carries the REQUEST (DATOSENTRADA
 * signed with the terminal key); the answer is the RETORNOXML, its OPERACION signed with the same key as Redsys does.
 * A request whose signature does not verify gets SIS0042. An authorisation (type 0) gets Ds_Response 0000 or 0190
 * (denied); a refund (type 3) gets 0900 or SIS0057 (amount not refundable).
 */
public class RedsysHostToHost implements GatewayStandIn.Handler {

	private final String key;

	public RedsysHostToHost(String key) {
		this.key = key;
	}

	@Override
	public GatewayStandIn.Reply answer(GatewayStandIn.Request request, boolean approved) throws Exception {
		String xml = null;
		for (String field : request.body().split("&")) {
			if (field.startsWith("entrada=")) {
				xml = URLDecoder.decode(field.substring(8), StandardCharsets.UTF_8);
			}
		}
		if (xml == null || !ApiWsMacSha256.createMerchantSignatureHostToHost(key, xml).equals(tag(xml, "DS_SIGNATURE"))) {
			return error("SIS0042");
		}
		String type = tag(xml, "DS_MERCHANT_TRANSACTIONTYPE");
		boolean refund = "3".equals(type);
		if (refund && !approved) {
			return error("SIS0057");
		}
		String response = refund ? "0900" : approved ? "0000" : "0190";
		String amount = tag(xml, "DS_MERCHANT_AMOUNT");
		String order = tag(xml, "DS_MERCHANT_ORDER");
		String merchant = tag(xml, "DS_MERCHANT_MERCHANTCODE");
		String currency = tag(xml, "DS_MERCHANT_CURRENCY");
		String signature = ApiWsMacSha256.createSignatureResponseHostToHost(key,
				amount + order + merchant + currency + response + type + "0", order);
		// The authorisation code is derived from the order number, so it repeats for the same
		// order, while Redsys returns the code the issuer gave.
		String authorisation = "0900".equals(response) || "0000".equals(response)
				? String.format("%06d", Math.floorMod(order.hashCode(), 1000000)) : "";
		return new GatewayStandIn.Reply(200, "text/xml", "<RETORNOXML><CODIGO>0</CODIGO><OPERACION>"
				+ "<Ds_Amount>" + amount + "</Ds_Amount><Ds_Currency>" + currency + "</Ds_Currency><Ds_Order>" + order
				+ "</Ds_Order><Ds_Signature>" + signature + "</Ds_Signature><Ds_MerchantCode>" + merchant
				+ "</Ds_MerchantCode><Ds_Terminal>" + tag(xml, "DS_MERCHANT_TERMINAL") + "</Ds_Terminal><Ds_Response>"
				+ response + "</Ds_Response><Ds_AuthorisationCode>" + authorisation
				+ "</Ds_AuthorisationCode><Ds_TransactionType>" + type + "</Ds_TransactionType>"
				+ "<Ds_SecurePayment>0</Ds_SecurePayment><Ds_Language>" + tag(xml, "DS_MERCHANT_CONSUMERLANGUAGE")
				+ "</Ds_Language><Ds_MerchantData></Ds_MerchantData></OPERACION></RETORNOXML>");
	}

	private static GatewayStandIn.Reply error(String code) {
		return new GatewayStandIn.Reply(200, "text/xml", "<RETORNOXML><CODIGO>" + code + "</CODIGO></RETORNOXML>");
	}

	/** Text of an element of the request, null if it is not there */
	public static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}
}
