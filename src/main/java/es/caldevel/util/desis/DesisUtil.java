package es.caldevel.util.desis;

import es.caldevel.util.Conversores;

import org.apache.commons.codec.binary.Base64;
import org.tempuri.Logininfo;

public class DesisUtil {
	
	// Métodos estáticos
	
	/**
	 * Convierte el objeto a xml y lo pasa a Base64.
	 * @param documento
	 * @return
	 * 		Xml del objeto en base 64
	 */
	public static String convertToBase64(Object documento){
		Base64 base64 = new Base64();
		String peticionPlano = Conversores.convertBeanToXml(documento);
		byte[] peticionInBase64 = base64.encode(peticionPlano.getBytes());
		String resultado = new String(peticionInBase64);
		return resultado;
	}
	
	/**
	 * Pasa a Base64 la cadena indicada.
	 * @param cadena
	 * @return
	 * 		Cadena en base 64		
	 */
	public static String convertToBase64(String cadena){
		Base64 base64 = new Base64();
		byte[] peticionInBase64 = base64.encode(cadena.getBytes());
		String resultado = new String(peticionInBase64);
		return resultado;
	}
	
	/**
	 * Convierte la informacion del login en base64
	 * @param loginInfo
	 * @return
	 */
	public static Logininfo getLogInfoInBase64(Logininfo loginInfo){
		Logininfo resultado = new Logininfo();
		if(loginInfo != null){
			resultado.setClave( convertToBase64(loginInfo.getClave()));
			resultado.setPuerto(convertToBase64(loginInfo.getPuerto()));
			resultado.setRut(convertToBase64(loginInfo.getRut()));
			resultado.setUsuario( convertToBase64(loginInfo.getUsuario()) );
			resultado.setIncluyeLink(convertToBase64(loginInfo.getIncluyeLink()));
		}
		return resultado;
	}
	
	/**
	 * Quita los puntos del Rut que es necesario para el DTE de desis
	 * @param rut
	 * 			Rut a formater en formato XX.XXX.XXX-X
	 * @return
	 * 			Rut con formato XXXXXXXX-X
	 */
	public static String formatRUT(String rut){
		String rutResult = rut.replaceAll("\\.", "");
		return rutResult;
	}
}
