package es.caldevel.util.loyalty;

import es.caldevel.datos.fidelizacion.FidePromoIntegration;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class PromoIntegrationImplInterface {
	
	
	/**
	 * Configura la implementación para ejecutar los métodos
	 * 
	 * @param promoIntegration
	 * @return
	 */
	protected abstract boolean setup(final FidePromoIntegration promoIntegration);
	

	/**
	 * Metodo para validar un código promocional
	 * 
	 * @param promoCode Código promocional a validar
	 * @return
	 */
	public abstract boolean validate(final String promoCode);
	
	
	/**
	 * Método para manipular un código promocional
	 * 
	 * @param promoCode
	 * @return
	 */
	public abstract String manipulatePromoCode(final String promoCode);
	
	
	/**
	 * Método para parsear el json de configuración
	 * 
	 * @param jsonString
	 * @return
	 * @throws ParseException
	 */
	protected static JSONObject getJsonConfiguration(final String jsonString) throws ParseException {
		if(jsonString == null || jsonString.isEmpty()){
			return null;
		}
		JSONParser jsonParser = new JSONParser();
		Object obj = jsonParser.parse(jsonString);
		JSONObject jsonObject = (JSONObject) obj;
		return jsonObject;
	}
}
