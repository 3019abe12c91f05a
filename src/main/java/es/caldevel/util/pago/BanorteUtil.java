package es.caldevel.util.pago;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.pago.BanorteRespuesta;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Constantes;
import es.caldevel.util.Formatos;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.LogTicketing.ActivityLog;
import es.caldevel.util.VentaUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;

/**
 * Clase que contiene todos los métodos que se usan en pagos Banorte
 * 
 */
public class BanorteUtil extends PagoBase implements PagoInterface {
	private static final String LOG_CLASS_NAME = "BanorteUtil";

	/** token separador entre idVenta y Su numeración de pago. */
	public static final char SEPARADOR_IDVENTA_NSEQ = 'n';

	/** Clave caché referencias CVV tarjeta de pago. */
	public static final String CACHE_KEY_CVV = "ban_cvv"; //$NON-NLS-1$

	/** Tipos de tarjeta de Banorte con su código */
	public enum BanorteTarjeta {
		VISA("VISA"), MASTERCARD("MC"), AMERICAN_EXPRESS("AMEX"), DINERS_CLUB("DINRS"), JCB("JCB"), NO_VALIDA("ERROR");

		private String value;

		private BanorteTarjeta(String v) {
			value = v;
		}

		public String getValue() {
			return value;
		}
	};

	/** Tipo de operación */
	public enum BanorteTipoOperacion {
		/** Entrada: AUTH */
		VENTA("AUTH"),
		/** Entrada: REFUND */
		ANULACION("REFUND");

		private String value;

		private BanorteTipoOperacion(String v) {
			value = v;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Tipos de estados de una respuesta de pago
	 * 
	 */
	public enum BanorteResultado {
		/** Aprobada, A */
		Aprobada("A"),
		/** Declinada, D */
		Declinada("D"),
		/** Rechazada, R */
		Rechazada("R"),
		/** SinRespuesta, T */
		SinRespuesta("T");

		private String value;

		private BanorteResultado(String v) {
			value = v;
		}

		public String getValue() {
			return value;
		}
	};

	/**
	 * Crea un nuevo objeto PagoVenta, rellenando los datos necesarios para guardar un pago en PagosVenta.
	 * 
	 * @param idVenta
	 *            idVenta
	 * @param nSeq
	 *            numerador secuencial a concatenar en la clave
	 * @param importe
	 *            importeVenta
	 * @param formaPagoBanorte
	 *            datos de la empresa forma pago
	 * @param idUsuario
	 *            null (cliente) / t_usuario
	 * @return PagoVenta que se quiere usar para realizar un pago.
	 */
	@Override
	public PagoVenta crearNuevoPago(Integer idVenta, Integer nSeq, BigDecimal importe, FormaPagoEmpresa formaPagoBanorte, Integer idUsuario) {

		PagoVenta pv = new PagoVenta();
		pv.setFecha(DateTime.now());
		pv.setImporte(importe);
		pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
		pv.setIdEmpresaFormaPago(formaPagoBanorte.getIdEmpresaFormaPago());
		pv.setIdFormaPago(formaPagoBanorte.getIdFormaPago());
		pv.setNumComercio(formaPagoBanorte.getNumComercio());
		pv.setTerminal(formaPagoBanorte.getTerminal());
		pv.setRefPagoTarjeta(null);
		pv.setAutorizacion(null);
		pv.setIdUsuario(idUsuario);
		// Left-pads idVenta to nine digits: 1234 becomes "000001234". Longer ids keep only their
		// last nine digits, so 1234567890 becomes "234567890".
		String sIdVenta = "000000000" + idVenta.toString();
		sIdVenta = sIdVenta.substring(sIdVenta.length() - 9);
		// The stored reference is the padded id, then SEPARADOR_IDVENTA_NSEQ, then nSeq as
		// formatted by FORMATO_ENTERO_2. Changing the separator changes every new reference.
		pv.setRefPagoTarjeta(sIdVenta + SEPARADOR_IDVENTA_NSEQ + Formatos.FORMATO_ENTERO_2.format(nSeq));
		pv.setIdVenta(idVenta);
		pv.setnSeq(null);
		// The second reference is unpadded: idVenta 1234 and nSeq 3 give "1234n3".
		pv.setRefPagoTarjeta2(idVenta + "" + SEPARADOR_IDVENTA_NSEQ + "" + nSeq);
		pv.setModificado(Boolean.TRUE);
		pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));

		return pv;
	}

	/**
	 * @param tarjeta
	 *            nnn tarjeta numérico
	 * @return BanorteTarjeta, VISA si empieza por 4, Mastercard si empieza por 51-55, NO_VALIDA en otro caso.
	 */
	public static BanorteTarjeta getTipoTarjeta(String tarjeta) {

		if (tarjeta != null) {
			// Both patterns are anchored and digits only, so a number with spaces or dashes is
			// NO_VALIDA. Visa needs a 4 plus at least six digits, and Mastercard needs 51 to 55
			// plus at least five digits. Other enum types are never returned here.
			Pattern patronVisa = Pattern.compile("^4[0-9]{6,}$");
			Matcher encajaVida = patronVisa.matcher(tarjeta);

			Pattern patronMasterCard = Pattern.compile("^5[1-5][0-9]{5,}$");
			Matcher encajaMasterCard = patronMasterCard.matcher(tarjeta);

			if (encajaVida.find()) {
				return BanorteTarjeta.VISA;
			} else if (encajaMasterCard.find()) {
				return BanorteTarjeta.MASTERCARD;
			}
		}

		return BanorteTarjeta.NO_VALIDA;
	}

	/**
	 * Servicio publico de peticion a payworks.
	 * 
	 * @param parametros
	 *            datos a enviar a Banorte S2S.
	 * @return respuesta de payworks, o null si la petición no se pudo realizar
	 */
	public static BanorteRespuesta llamadaPayWorks(String[][] parametros) {

		return llamadaPayWorks(parametros, null);
	}

	/**
	 * Servicio de peticion a payworks.
	 * 
	 * @param parametros
	 *            parametros de llamada payworks
	 * @param strUrl
	 *            si no se informa, será la url por defecto configurada banorte_url_operacion
	 * @return respuesta de payworks, o null si la petición no se pudo realizar
	 */
	private static BanorteRespuesta llamadaPayWorks(String[][] parametros, String strUrl) {

		BanorteRespuesta respuesta = null;
		String[][] resultado = null;
		String url = strUrl;
		if (strUrl == null) {
			// A null strUrl falls back to the configured banorte_url_operacion.
			url = ConfiguracionTicketing.getParametroConfig("banorte_url_operacion");
		}

		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		if (parametros != null && parametros.length != 0) {

			// Only the first row's width is checked here. If it is not two, no request is made and
			// null is returned.
			if (parametros[0].length == 2) {//compruebo que llegaron valores correctos

				StringBuilder parametrosLog = new StringBuilder();
				for (String[] parametro : parametros) {

					if (parametro.length == 2) {
						urlParameters.add(new BasicNameValuePair(parametro[0], parametro[1]));
						// Card number, expiry and security code are still sent but left out of the
						// logged parameters.
						if (!parametro[0].equals("CARD_NUMBER") && !parametro[0].equals("CARD_EXP")
								&& !parametro[0].equals("SECURITY_CODE")) {
							parametrosLog.append("\n" + parametro[0] + ": " + parametro[1]);
						}
					} else {
						LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "llamadaPayWorks", "Error passing the parameter" + parametro,
								ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
					}
				}

				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "llamadaPayWorks", " url: " + url, ActivityLog.PAYMENT, null, null,
						null, null, null);
				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "llamadaPayWorks", "Parameters \n " + parametrosLog + " \n",
						ActivityLog.PAYMENT, null, null, null, null, null);

				// A new client is built per call, with 90 second connect and socket timeouts.
				RequestConfig configPeticion = RequestConfig.custom().setConnectTimeout((int) TimeUnit.SECONDS.toMillis(90))
						.setSocketTimeout((int) TimeUnit.SECONDS.toMillis(90)).build();
				HttpClient cliente = HttpClientBuilder.create().setConnectionTimeToLive(90, TimeUnit.SECONDS)
						.setDefaultRequestConfig(configPeticion).build();

				HttpPost post = new HttpPost(url);

				UrlEncodedFormEntity mensaje = null;

				BufferedReader rd = null;

				try {
					mensaje = new UrlEncodedFormEntity(urlParameters);
					post.setEntity(mensaje);

				
					HttpResponse response = cliente.execute(post);
					LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "llamadaPayWorks",
							"Response Code -> " + response.getStatusLine().getStatusCode(), ActivityLog.PAYMENT, null, null, null, null, null);

					rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

					// Banorte returns the result fields as HTTP headers, and each header becomes
					// one name and value row. The body is kept only as the html text.
					resultado = new String[response.getAllHeaders().length][2];
					int iCont = 0;

					LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "llamadaPayWorks", "Answer... ", ActivityLog.PAYMENT, null, null,
							null, null, null);
					for (Header header : response.getAllHeaders()) {
						resultado[iCont][0] = header.getName();
						resultado[iCont++][1] = header.getValue();

						LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "llamadaPayWorks",
								"First name -> " + header.getName() + ", valor -> " + header.getValue(), ActivityLog.PAYMENT, null, null, null,
								null, null);
					}

					StringBuilder result = new StringBuilder();
					String line = "";
					while ((line = rd.readLine()) != null) {
						result.append(line);
					}
					LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "llamadaPayWorks", "resultado -> " + result, ActivityLog.PAYMENT,
							null, null, null, null, null, null, null, null);
					// resultado is never null here, so an object always comes back for setHtml.
					respuesta = procesaRespuestaBanorte(resultado);
					respuesta.setHtml(result.toString());

				
				} catch (UnsupportedEncodingException e) {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "llamadaPayWorks", "UnsupportedEncodingException ",
							ActivityLog.PAYMENT, null, null, null, e, null);
				} catch (ClientProtocolException e) {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "llamadaPayWorks", "ClientProtocolException ", ActivityLog.PAYMENT,
							null, null, null, e, null);
				} catch (IOException e) {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "llamadaPayWorks", "IOException ", ActivityLog.PAYMENT, null, null,
							null, e, null);
				} finally {
					try {
						if (rd != null) {
							rd.close();
						}
					} catch (IOException e) {

						LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "llamadaPayWorks", "Error closing BufferedReader ",
								ActivityLog.PAYMENT, null, null, null, e, null);
					}
					cliente = null;
				}
			}

		} else {
			return null;
		}

		return respuesta;
	}

	/**
	 * Se encarga de mapear la respuesta de banorte a sus campos correspondientes
	 * 
	 * @param parametros
	 *            parametros String
	 * @return la respuesta de banorte.
	 */
	public static BanorteRespuesta procesaRespuestaBanorte(String[][] parametros) {

		BanorteRespuesta respuesta = null;
		if (parametros != null) {
			respuesta = new BanorteRespuesta();
			for (String[] parametro : parametros) {
				// Rows that are null or do not hold exactly two entries are skipped. A row with a
				// null name makes the switch throw.
				if (parametro == null || parametro.length != 2) {
					continue;
				}
				// Names match case-sensitively, and if a name repeats, the last value wins.
				// Unknown names are only logged at DEBUG.
				switch (parametro[0]) {
				case "CODIGO_PAYW":
					respuesta.setCodigoPayw(parametro[1]);
					break;
				case "ID_AFILIACION":
					respuesta.setIdAfiliacion(parametro[1]);
					break;
				case "FECHA_RSP_CTE":
					respuesta.setFechaRspCte(parametro[1]);
					break;
				case "RESULTADO_PAYW":
					respuesta.setResultadoPayw(parametro[1]);
					break;
				case "TEXTO":
					respuesta.setTexto(parametro[1]);
					break;
				case "FECHA_REQ_CTE":
					respuesta.setFechaReqCte(parametro[1]);
					break;
				case "REFERENCIA":
					respuesta.setReferencia(parametro[1]);
					break;
				case "CODIGO_AUT":
					respuesta.setCodigoAut(parametro[1]);
					break;
				default:
					LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "procesaRespuestaBanorte", "Parsing Banorte response. ", ActivityLog.PAYMENT,
							null, null, null, null, null);
				}

			}
		}
		return respuesta;
	}

	/**
	 * Dados los parametros que llegan genera una lista de arrays de Strings, dependiendo de lo que vaya a pedir. Cada array
	 * tiene dos campos, el primero será el nombre y el segundo el valor.
	 * 
	 * @param parametrosEntrada
	 *            nombre de parametros de entrada
	 * @return List<String[]>
	 */
	public static List<String[]> preparaParametrosEntradaPayworks(Map<String, String[]> parametrosEntrada) {

		StringBuilder sb = new StringBuilder("Parametros de resultado de pago banorte:\n");
		List<String[]> listaParametros = new ArrayList<String[]>();
		List<String[]> listaParametrosOcultos = new ArrayList<String[]>();
		for (Map.Entry<String, String[]> entry : parametrosEntrada.entrySet()) {

			String[] parametro = new String[2];
			boolean incluyeParametro = true;

			// Only the first value of each entry is used, so every value array needs at least one
			// element.
			sb.append('\t').append(entry.getKey()).append(": ").append(entry.getValue()[0]).append('\n');

			// se renombran o descartan los parametros recibidos para la llamada a payworks
			switch (entry.getKey()) {
			case "CardType":
				incluyeParametro = false;
				break;
			case "Total":
				parametro[0] = "AMOUNT";
				parametro[1] = entry.getValue()[0];
				break;

			case "Number":
				parametro[0] = "CARD_NUMBER";
				parametro[1] = entry.getValue()[0];
				break;

			case "Expires":
				parametro[0] = "CARD_EXP";
				parametro[1] = entry.getValue()[0];

				// The expiry value is recorded so it can be masked in the log text below.
				listaParametrosOcultos.add(parametro);

				break;
			case "Status":
				parametro[0] = "STATUS_3D";
				parametro[1] = entry.getValue()[0];
				break;

			case "MerchantCity":
				incluyeParametro = false;
				break;

			case "MerchantId":
				parametro[0] = "MERCHANT_ID";
				parametro[1] = entry.getValue()[0];
				break;

			case "Reference3D":
				incluyeParametro = false;
				break;

			case "MerchantName":
				incluyeParametro = false;
				break;

			// datos internos, no se envían
			case "idVenta":
				incluyeParametro = false;
				break;

			case "localizador":
				incluyeParametro = false;
				break;

			default:
				parametro[0] = entry.getKey();
				parametro[1] = entry.getValue()[0];
				break;
			}

			if (incluyeParametro) {
				listaParametros.add(parametro);
			}
		}

		// se enmascara el número de tarjeta antes de registrarlo
		String cadenaLog = sb.toString();
		try {
			if (parametrosEntrada.get("Number") != null) {
				// replace swaps every occurrence of the card number, including inside other values
				// that contain the same digits.
				cadenaLog = cadenaLog.replace(parametrosEntrada.get("Number")[0], VentaUtil.enmascaraTarjetaInv(parametrosEntrada.get("Number")[0]));
			}
			for (String[] oculto : listaParametrosOcultos) {
				if (oculto[1] != null && !oculto[1].isEmpty()) {
					cadenaLog = cadenaLog.replace(oculto[1], "****");
				}
			}

			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "preparaParametrosEntradaPayworks", "Parameters received -> " + cadenaLog,
					ActivityLog.PAYMENT, null, null, null, null, null);
		} catch (Exception error) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "preparaParametrosEntradaPayworks",
					"Error hiding the card. error = " + error.getMessage(), ActivityLog.PAYMENT, null, null, null, null, null);
		}

		return listaParametros;
	}

	@Override
	public void inicializa() throws Exception {

	}
}
