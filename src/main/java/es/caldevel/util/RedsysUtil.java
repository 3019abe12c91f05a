package es.caldevel.util;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.pago.RedsysPeticion;
import es.caldevel.datos.pago.RedsysRequest;
import es.caldevel.datos.pago.RedsysRespuesta;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.joda.time.DateTime;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sis.redsys.api.ApiMacSha256;
import sis.redsys.api.ApiWsMacSha256;

public class RedsysUtil {

	/**
	 * Separates the padded sale id from the sequence number inside the card payment reference.
	 */
	public static final char SEPARADOR_IDVENTA_NSEQ = 'n';

	private RedsysUtil() {
		super();
	}

	public static final String TRANSACTION_TYPE_PAGO = "0"; // Pago

	/**
	 * Builds a new payment in INICIANDO_PAGO state, marked as modified, with the card reference
	 * derived from idVenta and nSeq. idVenta must not be null.
	 */
	public static PagoVenta crearNuevoPagoRedsys(Integer idVenta, Integer nSeq, BigDecimal importe, FormaPagoEmpresa formaPagoRedsys,
			Integer idUsuario) {
		PagoVenta pv = new PagoVenta();
		pv.setFecha(DateTime.now());
		pv.setImporte(importe);
		pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
		pv.setIdEmpresaFormaPago(formaPagoRedsys.getIdEmpresaFormaPago());
		pv.setIdFormaPago(formaPagoRedsys.getIdFormaPago());
		pv.setNumComercio(formaPagoRedsys.getNumComercio());
		pv.setTerminal(formaPagoRedsys.getTerminal());
		pv.setRefPagoTarjeta(null);
		pv.setAutorizacion(null);
		pv.setIdUsuario(idUsuario);
		// Left-pads the sale id to 9 digits. For example, 1234 becomes "000001234". Ids longer
		// than 9 digits keep only their last 9 digits.
		String sIdVenta = "000000000" + idVenta.toString();
		sIdVenta = sIdVenta.substring(sIdVenta.length() - 9);
		// The card reference is the padded sale id, then SEPARADOR_IDVENTA_NSEQ, then nSeq
		// formatted with FORMATO_ENTERO_2.
		pv.setRefPagoTarjeta(sIdVenta + SEPARADOR_IDVENTA_NSEQ + Formatos.FORMATO_ENTERO_2.format(nSeq));
		pv.setIdVenta(idVenta);
		pv.setnSeq(nSeq);
		pv.setModificado(Boolean.TRUE);
		pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));
		return pv;
	}

	/**
	 * Obtiene el objeto ApiMacSha256 rellenado con los parámetros que mandaremos a RedSys
	 * 
	 * @param datosEntrada
	 *            datos de la petición. Se utilizarán para los parámetros DS_MERCHANT_* de la operación
	 * @param urlOK
	 *            URL a donde redireccionará el módulo de pago cuando el pago es correcto
	 * @param urlKO
	 *            URL a donde redireccionará el módulo de pago cuando hay algún error
	 * @return El ApiMacSha256
	 */
	public static ApiMacSha256 getObjApiMacSha256(RedsysPeticion datosEntrada, String urlOK, String urlKO) {
		// Every DS_MERCHANT_* value comes from datosEntrada. Only the return URLs and the
		// pay-methods value are supplied separately.
		ApiMacSha256 objApiMacSha256 = new ApiMacSha256();
		objApiMacSha256.setParameter("DS_MERCHANT_AMOUNT", datosEntrada.getDsMerchantAmount());
		objApiMacSha256.setParameter("DS_MERCHANT_ORDER", datosEntrada.getDsMerchantOrder());
		objApiMacSha256.setParameter("DS_MERCHANT_MERCHANTCODE", datosEntrada.getDsMerchantMerchantcode());
		objApiMacSha256.setParameter("DS_MERCHANT_CURRENCY", datosEntrada.getDsMerchantCurrency());
		objApiMacSha256.setParameter("DS_MERCHANT_TRANSACTIONTYPE", datosEntrada.getDsMerchantTransactiontype());
		objApiMacSha256.setParameter("DS_MERCHANT_TERMINAL", datosEntrada.getDsMerchantTerminal());
		objApiMacSha256.setParameter("DS_MERCHANT_MERCHANTURL", datosEntrada.getDsMerchantMerchanturl());
		objApiMacSha256.setParameter("DS_MERCHANT_URLOK", urlOK);
		objApiMacSha256.setParameter("DS_MERCHANT_URLKO", urlKO);
		objApiMacSha256.setParameter("Ds_Merchant_PayMethods", "C");
		return objApiMacSha256;
	}

	/**
	 * Calcula la firma de la respuesta recibida de RedSys
	 * 
	 * @param respuesta
	 *            contiene los datos de la respuesta además de la firma
	 * @param password
	 *            clave SHA256 de la TPV
	 * @return firma calculada, NULL si no se puede calcular
	 */
	private static String getFirmaSha256RespuestaApi(RedsysRespuesta respuesta, String password) {
		String firma = null;
		// The fields are concatenated in a fixed order before hashing. Changing the order or
		// adding a field gives a different signature, and every signed response would then fail
		// the comparison in operacionRedsys.
		String cadenaFirma = respuesta.getDsMerchantAmount() + respuesta.getDsMerchantOrder() + respuesta.getDsMerchantMerchantcode()
				+ respuesta.getDsMerchantCurrency() + respuesta.getRespuesta() + respuesta.getDsMerchantTransactiontype()
				+ respuesta.getPagoSeguro();
		try {
			// The order number is passed separately from the password as the third argument. A
			// failure is logged and returns null, which never equals the received signature.
			firma = ApiWsMacSha256.createSignatureResponseHostToHost(password, cadenaFirma, respuesta.getDsMerchantOrder());
		} catch (Exception e) {
			LogTicketing.LOGGER_PAGOS.error("[RedsysUtil.getFirmaSha256RespuestaApi]: Error al calcular la firma de respuesta. ", e);
		}
		return firma;
	}

	/**
	 * Determina si el pago está autorizado. Válida si se trata de una respuesta entre 0000 y 0099
	 * 
	 * @param respuesta
	 *            El dato 'respuesta' recibido en la notificación de la respuesta de RedSys
	 * @return TRUE si debe estar autorizado, FALSE en caso contrario
	 */
	public static boolean esPagoCorrecto(String respuesta) {
		// Accepts exactly four characters starting with "00", so "0000" to "0099" pass. Null,
		// other lengths, and codes such as "0100" return false.
		if (respuesta != null && respuesta.length() == 4) {
			if (((respuesta.charAt(0) == '0') && (respuesta.charAt(1) == '0')) && (respuesta.charAt(2) >= '0' && respuesta.charAt(2) <= '9')
					&& (respuesta.charAt(3) >= '0' && respuesta.charAt(3) <= '9')) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Envía una operación a RedSys
	 * 
	 * @param datosEntrada
	 *            datos de la operación a ejecutar
	 * @return Respuesta de RedSys. NULL si no se puede ejecutar la operación
	 */
	public static RedsysRespuesta operacionRedsys(RedsysPeticion datosEntrada) {
		RedsysRespuesta respuesta = null;
		if (datosEntrada != null) {
			RedsysRequest request = new RedsysRequest();
			String xmlDatos = Conversores.convertBeanToXml(datosEntrada, false, false);
			String firmaRequest;
			try {
				firmaRequest = ApiWsMacSha256.createMerchantSignatureHostToHost(datosEntrada.getPassword(), xmlDatos);
			} catch (Exception e1) {
				// If the request cannot be signed, nothing is sent.
				return null;
			}
			String firmaVersion = ConfiguracionTicketing.getParametroConfig("redsys_version_firma");
			request.setDatosEntrada(datosEntrada);
			request.setSignature(firmaRequest);
			request.setSignatureVersion(firmaVersion);
			String xmlEntrada = Conversores.convertBeanToXml(request, false, true);
			HttpClient httpclient = new HttpClient();
			PostMethod post = new PostMethod(datosEntrada.getUrl());
			LogTicketing.LOGGER_PAGOS.debug("[RedsysUtil.operacionRedsys]: Se envía petición a RedSys. Mensaje: " + xmlEntrada);
			NameValuePair entrada = new NameValuePair("entrada", xmlEntrada);
			post.setRequestBody(new NameValuePair[] { entrada });
			// Ejecuta la llamada
			int llamada = 0;
			try {
				llamada = httpclient.executeMethod(post);
			} catch (IOException e) {
				LogTicketing.LOGGER_PAGOS.error("[RedsysUtil.operacionRedsys]: Error al realizar una operación redsys: " + e);
			}
			if (llamada == 200) {
				String respuestaRedsys;
				try {
					respuestaRedsys = post.getResponseBodyAsString();
					LogTicketing.LOGGER_PAGOS.debug("[RedsysUtil.operacionRedsys]: Se recibe respuesta de RedSys. Mensaje: " + respuestaRedsys);
					respuesta = trataRespuesta(respuestaRedsys);
					if (respuesta != null && respuesta.getFirma() != null) {
						respuesta.setOperacionCorrecta(respuesta.getCodigo().equals("0"));
						respuesta.setPassword(datosEntrada.getPassword());
						String firmaRespuestaValida = getFirmaSha256RespuestaApi(respuesta, datosEntrada.getPassword());
						// The locally computed signature must match Ds_Signature exactly.
						// Otherwise the whole response is discarded and null is returned.
						if (!respuesta.getFirma().equals(firmaRespuestaValida)) {
							LogTicketing.LOGGER_PAGOS.error("[RedsysUtil.operacionRedsys]: Firma no válida. Firma: " + respuesta.getFirma()
									+ ", valida: firmaRespuestaValida: " + firmaRespuestaValida);
							return null;
						}
					}
				} catch (IOException e) {
					LogTicketing.LOGGER_PAGOS.error("[RedsysUtil.getFirmaRespuesta]: Error al al interpretar una operación redsys: " + e);
					return null;
				}
			}
		}
		return respuesta;
	}

	/**
	 * Extrae los datos de la respuesta en formato XML
	 * 
	 * @param xmlEntrada
	 *            XML recibido
	 * @return RedsysRespuesta, NULL si el XML no se puede leer
	 */
	private static RedsysRespuesta trataRespuesta(String xmlEntrada) {
		String xml = limpiaXML(xmlEntrada);
		RedsysRespuesta respuesta = new RedsysRespuesta();
		Document document = null;
		SAXReader saxReader = new SAXReader();
		// No se resuelven entidades externas en la respuesta
		try {
			// External entities and external DTDs are turned off before parsing the response. If
			// the parser rejects a feature, the error is logged and parsing still goes ahead.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			LogTicketing.LOGGER_PAGOS.error("[RedsysUtil.trataRespuesta]: No se pudo configurar el parser XML: " + e);
		}
		InputSource is = new InputSource(new StringReader(xml));
		is.setEncoding("ISO-8859-1");
		try {
			document = saxReader.read(is);
		} catch (DocumentException e) {
			// Unreadable XML returns null instead of a partially filled response.
			return null;
		}
		Element root = document.getRootElement();
		respuesta.setDsVersion(getValor(root.element("Ds_Version")));
		respuesta.setCodigo(getValor(root.element("CODIGO")));
		Element operacion = root.element("OPERACION");
		// Without an OPERACION element, only Ds_Version and CODIGO are set and every operation
		// field stays null.
		if (operacion != null) {
			respuesta.setDsMerchantAmount(getValor(operacion.element("Ds_Amount")));
			respuesta.setDsMerchantCurrency(getValor(operacion.element("Ds_Currency")));
			respuesta.setDsMerchantOrder(getValor(operacion.element("Ds_Order")));
			respuesta.setFirma(getValor(operacion.element("Ds_Signature")));
			respuesta.setDsMerchantMerchantcode(getValor(operacion.element("Ds_MerchantCode")));
			respuesta.setDsMerchantTerminal(getValor(operacion.element("Ds_Terminal")));
			respuesta.setRespuesta(getValor(operacion.element("Ds_Response")));
			respuesta.setAutorizacion(getValor(operacion.element("Ds_AuthorisationCode")));
			respuesta.setDsMerchantTransactiontype(getValor(operacion.element("Ds_TransactionType")));
			respuesta.setPagoSeguro(getValor(operacion.element("Ds_SecurePayment")));
			respuesta.setDsMerchantLanguage(getValor(operacion.element("Ds_Language")));
			respuesta.setDsMerchantMerchantdata(getValor(operacion.element("Ds_MerchantData")));
		}
		return respuesta;
	}

	/**
	 * Limpia el XML que viene de vuelta de RedSys. Si la respuesta contiene más de una declaración XML, se elimina el
	 * bloque RECIBIDO (el REQUEST recibido que RedSys antepone) para dejar un XML válido
	 * 
	 * @param xml
	 *            El XML tal y como está
	 * @return El XML limpiado
	 */
	private static String limpiaXML(String xml) {
		if (xml != null) {
			int posicionUltimoXml = xml.lastIndexOf("<?xml");
			// A position above 2 means there is an XML declaration somewhere other than the start,
			// so the response holds a second document. Only then is the RECIBIDO block removed.
			// Otherwise the text is returned unchanged, including null.
			if (posicionUltimoXml > 2) {
				int posicionInicioRecibido = xml.indexOf("<RECIBIDO>");
				int posicionFinalRecibido = xml.indexOf("</RECIBIDO>") + 11;
				// Keeps the text before <RECIBIDO> and the text after </RECIBIDO> (11 is the
				// length of that closing tag). The second substring stops one character before the
				// end of the string.
				String newXml = xml.substring(0, posicionInicioRecibido) + xml.substring(posicionFinalRecibido, xml.length() - 1);
				return newXml;
			}
		}
		return xml;
	}

	/**
	 * Recupera el valor de un elemento
	 * 
	 * @param elemento
	 *            Elemento
	 * @return NULL si el elemento es NULL
	 */
	private static String getValor(Element elemento) {
		if (elemento != null) {
			return elemento.getStringValue();
		} else {
			return null;
		}
	}

}
