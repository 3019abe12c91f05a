package es.caldevel.util.desis;

import es.caldevel.datos.api.desis.BoletaElectronica;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Conversores;
import es.caldevel.util.LogTicketing;

import org.apache.logging.log4j.Level;
import org.tempuri.Logininfo;
import org.tempuri.Wsplano;
import org.tempuri.WsplanoSoap;

public class DesisClient {
	
	// Variables o atributos
	private static final String LOG_CLASS_NAME = "DesisClient";
	private Logininfo login;
	private Wsplano wsPlano;
	private WsplanoSoap wsPlanoSoap;
	private Integer formato;
	private static final Integer FORTATO_DEFAULT = 2;
	
	public static final Integer FORMATO_TEXTO = 1;
	public static final Integer FORMATO_XML = 2;
	
	public static final String TPOMOV_COMPRA = "C";
	public static final String TPOMOV_VENTA = "V";
	public static final String TPOMOV_BOLETA = "B";
	
	// constructores
	
	public DesisClient(){
		init(getUser(), FORTATO_DEFAULT);
	}
	
	public DesisClient(Logininfo loginInfo){
		init(loginInfo, FORTATO_DEFAULT);
	}
	
	/*
	 * @param tipo
	 * 		Formato de respuesta 1- texto, 2 - xml
	 */
	public DesisClient(Logininfo loginInfo, Integer tipo){
		init(loginInfo, tipo);
	}
	
	private void init(Logininfo loginInfo, Integer tipo){
		login = DesisUtil.getLogInfoInBase64(loginInfo);
		// iniciamos el objeto que nos permite conectarnos con el wsPlanoSoap
		String wsdl = ConfiguracionTicketing.getParametroConfig("desis_url_wsdl");
		try {
			wsPlano = wsdl == null || wsdl.isEmpty() ? new Wsplano() : new Wsplano(new java.net.URL(wsdl));
		} catch (java.net.MalformedURLException e) {
			throw new javax.xml.ws.WebServiceException(e);
		}
		wsPlanoSoap = wsPlano.getWsplanoSoap();
		formato = tipo;
	}
	
	// Usuario de demo
    private static Logininfo getUserDemo(){
    	String usuario = "DEMOUSER";
    	String rut = "1-9";
    	String clave = "<DEMO_PASSWORD>";
    	String puerto = "9803";
    	String incluyeLink = "1";
		Logininfo login = new Logininfo();
		login.setUsuario(usuario);
		login.setRut(rut);
		login.setClave(clave);
		login.setPuerto(puerto);
		login.setIncluyeLink(incluyeLink);
		return login;
    }
    
    /**
     * Prueba la conexión al servidor de desis
     * @return
     * 			Devuelve True si la conexion es correcta.
     */
    public boolean testServer(){
    	String resultado = "error";
    	resultado = wsPlanoSoap.online();
		// Si devuelve "Online=1" es "Online".
    	return resultado.equals("Online=1");
    }
    
	// Method get user
    private static Logininfo getUser(){
    	String usuario = ConfiguracionTicketing.getParametroConfig("desis_user");
    	String rut = ConfiguracionTicketing.getParametroConfig("desis_rut");
    	String clave = ConfiguracionTicketing.getParametroConfig("desis_password");
    	String puerto = ConfiguracionTicketing.getParametroConfig("desis_port");
    	String incluyeLink = ConfiguracionTicketing.getParametroConfig("desis_link_included");
		Logininfo login = new Logininfo();
		login.setUsuario(usuario);
		login.setRut(rut);
		login.setClave(clave);
		login.setPuerto(puerto);
		login.setIncluyeLink(incluyeLink);
		return login;
    }
	
	/**
	 * procesar la petición 
	 * @param boleta
	 * 			Boleta a generar
	 */
	public String procesar(BoletaElectronica boleta){
		String resultado = null;
		// Si la peticion es nula no ejecuamos
		if(boleta != null){
			// Generamos el XML
			String xml = Conversores.convertBeanToXml(boleta);
			// Lo codificamos en base 64
			String peticion = DesisUtil.convertToBase64(xml);
			// realizamos el llamado a desis.
			resultado = wsPlanoSoap.procesar(login, peticion, formato);
		}
		return resultado;
	}
	
	/**
	 * Obtiene el link al sii
	 * @param tpomov
	 * 			Tipo de movimiento (TPOMOV_COMPRA, TPOMOV_VENTA o TPOMOV_BOLETA)
	 * @param folio
	 * 			Folio del documento
	 * @param tipoDte
	 * 		tipo del documento
	 * @param cedible
	 * 			true si se desea copia cedible.
	 * @return
	 */
	public String obtenerLink(String tpomov, String folio, String tipoDte, Boolean cedible){
		String resultado = null;
		
		// Pasamos los datos a base 64
		String tpomov64 = DesisUtil.convertToBase64(tpomov);
		String folio64 = DesisUtil.convertToBase64(folio);
		String tipoDte64 = DesisUtil.convertToBase64(tipoDte);
		String cedible64;
		if(cedible){
			cedible64 = DesisUtil.convertToBase64("True");
		}
		else{
			cedible64 = DesisUtil.convertToBase64("False");
		}
		// realizamos la petición
		resultado = wsPlanoSoap.obtenerLink(login, tpomov64, folio64, tipoDte64, cedible64);
		return resultado;
	}
	
	/**
	 * Se conecta al servicio para obtener la boleta del ticket indicado.
	 * @param ticket
	 * 			Ticket del que se solicita la boleta
	 * @return
	 * 		Respuesta del servicio
	 */
	public String getBoletaTicket(String ticket){
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getBoletaTicket", "Request ticket electronic ticket " + ticket, LogTicketing.ActivityLog.TICKET_PRINTING, 
    			null, null, null, null, null);
		// Pasamos los datos a base 64
		String ticket64 = DesisUtil.convertToBase64(ticket);
		
		// realizamos la petición
		String resultado = wsPlanoSoap.getBoletaTicket(login, ticket64);
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getBoletaTicket", "Result of the request " + resultado, LogTicketing.ActivityLog.TICKET_PRINTING, 
    			null, null, null, null, null);
		return resultado;
	}
	
	/**
	 * Se conecta al servicio y obitene el xml del documento
	 * @param tpomov
	 * 			Tipo de movimiento (TPOMOV_COMPRA, TPOMOV_VENTA o TPOMOV_BOLETA)
	 * @param folio
	 * 			Folio del documento
	 * @param tipoDte
	 * 		tipo del documento
	 * @return
	 * 		Xml del documento
	 */
	public String getXmlDate(String tpomov, String folio, String tipoDte){
		String resultado = null;
		
		// Pasamos los datos a base 64
		String tpomov64 = DesisUtil.convertToBase64(tpomov);
		String folio64 = DesisUtil.convertToBase64(folio);
		String tipoDte64 = DesisUtil.convertToBase64(tipoDte);
		// realizamos la petición
		byte[] resultadoInByte = wsPlanoSoap.getXMLDte(login, tpomov64, folio64, tipoDte64);
		// Lo generamos en string.
		resultado = new String(resultadoInByte);
		return resultado;
	}
	
	/**
	 * Elimina el documento 
	 * @param tpomov
	 * 			Tipo de movimiento (TPOMOV_COMPRA, TPOMOV_VENTA o TPOMOV_BOLETA)
	 * @param folio
	 * 			Folio del documento
	 * @param tipoDte
	 * 		tipo del documento
	 * @return
	 * 		Mensaje de resultado
	 */
	public String eliminarDoc(String tpomov, String folio, String tipoDte){
		String resultado = null;
		
		// Pasamos los datos a base 64
		String tpomov64 = DesisUtil.convertToBase64(tpomov);
		String folio64 = DesisUtil.convertToBase64(folio);
		String tipoDte64 = DesisUtil.convertToBase64(tipoDte);
		// realizamos la petición
		resultado = wsPlanoSoap.eliminarDoc(login, tpomov64, folio64, tipoDte64);
		return resultado;
	}
	
	/**
	 * anula un documento
	 * @param tpomov
	 * 			Tipo de movimiento (TPOMOV_COMPRA, TPOMOV_VENTA o TPOMOV_BOLETA)
	 * @param folio
	 * 			Folio del documento
	 * @param tipoDte
	 * 		tipo del documento
	 * @return
	 * 		Mensaje de resultado
	 */
	public String anularGuia(String tpomov, String folio, String tipoDte){
		String resultado = null;
		
		// Pasamos los datos a base 64
		String tpomov64 = DesisUtil.convertToBase64(tpomov);
		String folio64 = DesisUtil.convertToBase64(folio);
		String tipoDte64 = DesisUtil.convertToBase64(tipoDte);
		// realizamos la petición
		resultado = wsPlanoSoap.anularGuia(login, tpomov64, folio64, tipoDte64);
		return resultado;
	}
}
