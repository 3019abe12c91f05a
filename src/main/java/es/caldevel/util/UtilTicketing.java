package es.caldevel.util;

import com.google.gson.Gson;

import es.caldevel.datos.ClaveValor;
import es.caldevel.datos.CompanyLanguage;
import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.Empresa;
import es.caldevel.datos.EventoBase;
import es.caldevel.datos.GrupoZonas;
import es.caldevel.datos.Language;
import es.caldevel.datos.Producto;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Zona;
import es.caldevel.datos.fidelizacion.FidePromocion;
import es.caldevel.util.entorno.Entorno;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.joda.time.LocalDateTime;

/**
 * Clase genérica para la gestión de información y tareas auxiliares.
 */
public final class UtilTicketing {

	/** constante */
	private static final String LOG_CLASS_NAME = "UtilTicketing";

	/** Constante con el caractér separador utilizado para componer los array de Strings cuando dichos array son almacenados en BD*/
	public static final String ARRAY_SEPARATOR = "#";

	private static final Random rnd = new SecureRandom();

	private static final Map<Character, Character> letrasClave;
	static {
		letrasClave = new HashMap<Character, Character>();

	    letrasClave.put('á','a');
	    letrasClave.put('à','a');
	    letrasClave.put('À','A');
	    letrasClave.put('ă','a');
	    letrasClave.put('Ă','A');
	    letrasClave.put('â','a');
	    letrasClave.put('Â','A');
	    letrasClave.put('ǎ','a');
	    letrasClave.put('Ǎ','A');
	    letrasClave.put('ǻ','a');
	    letrasClave.put('å','a');
	    letrasClave.put('Ǻ','A');
	    letrasClave.put('Å','A');
	    letrasClave.put('ä','a');
	    letrasClave.put('Ä','A');
	    letrasClave.put('ã','a');
	    letrasClave.put('Ã','A');
	    letrasClave.put('ą','a');
	    letrasClave.put('Ą','A');
	    letrasClave.put('ā','a');
	    letrasClave.put('Ā','A');
	    letrasClave.put('ǽ','a');
	    letrasClave.put('æ','a');
	    letrasClave.put('Ǽ','A');
	    letrasClave.put('Æ','A');
	    letrasClave.put('ć','c');
	    letrasClave.put('Ć','C');
	    letrasClave.put('ĉ','c');
	    letrasClave.put('Ĉ','C');
	    letrasClave.put('č','c');
	    letrasClave.put('Č','C');
	    letrasClave.put('ċ','c');
	    letrasClave.put('Ċ','C');
	    letrasClave.put('ç','c');
	    letrasClave.put('Ç','C');
	    letrasClave.put('ƒ','f');
	    letrasClave.put('ď','d');
	    letrasClave.put('Ď','D');
	    letrasClave.put('đ','d');
	    letrasClave.put('Đ','D');
	    letrasClave.put('Ð','D');
	    letrasClave.put('é','e');
	    letrasClave.put('É','E');
	    letrasClave.put('è','e');
	    letrasClave.put('È','E');
	    letrasClave.put('ĕ','e');
	    letrasClave.put('Ĕ','E');
	    letrasClave.put('ê','e');
	    letrasClave.put('Ê','E');
	    letrasClave.put('ě','e');
	    letrasClave.put('Ě','E');
	    letrasClave.put('ë','e');
	    letrasClave.put('Ë','E');
	    letrasClave.put('ė','e');
	    letrasClave.put('Ė','E');
	    letrasClave.put('ę','e');
	    letrasClave.put('Ę','E');
	    letrasClave.put('ē','e');
	    letrasClave.put('Ē','E');
	    letrasClave.put('ğ','g');
	    letrasClave.put('Ğ','G');
	    letrasClave.put('ĝ','g');
	    letrasClave.put('Ĝ','G');
	    letrasClave.put('ġ','g');
	    letrasClave.put('Ġ','G');
	    letrasClave.put('ģ','g');
	    letrasClave.put('Ģ','G');
	    letrasClave.put('ĥ','h');
	    letrasClave.put('Ĥ','H');
	    letrasClave.put('ħ','h');
	    letrasClave.put('Ħ','H');
	    letrasClave.put('í','i');
	    letrasClave.put('Í','I');
	    letrasClave.put('ì','i');
	    letrasClave.put('Ì','I');
	    letrasClave.put('ĭ','i');
	    letrasClave.put('Ĭ','I');
	    letrasClave.put('î','i');
	    letrasClave.put('Î','I');
	    letrasClave.put('ǐ','i');
	    letrasClave.put('Ǐ','I');
	    letrasClave.put('ï','i');
	    letrasClave.put('Ï','I');
	    letrasClave.put('ĩ','i');
	    letrasClave.put('Ĩ','I');
	    letrasClave.put('į','i');
	    letrasClave.put('Į','I');
	    letrasClave.put('ī','i');
	    letrasClave.put('Ī','I');
	    letrasClave.put('ı','i');
	    letrasClave.put('İ','I');
	    letrasClave.put('ĳ','i');
	    letrasClave.put('Ĳ','I');
	    letrasClave.put('ĵ','j');
	    letrasClave.put('Ĵ','J');
	    letrasClave.put('ķ','k');
	    letrasClave.put('Ķ','K');
	    letrasClave.put('ĺ','l');
	    letrasClave.put('Ĺ','L');
	    letrasClave.put('ľ','l');
	    letrasClave.put('Ľ','L');
	    letrasClave.put('ŀ','l');
	    letrasClave.put('Ŀ','L');
	    letrasClave.put('ł','l');
	    letrasClave.put('Ł','L');
	    letrasClave.put('ļ','l');
	    letrasClave.put('Ļ','L');
	    letrasClave.put('ń','n');
	    letrasClave.put('Ń','N');
	    letrasClave.put('ň','n');
	    letrasClave.put('Ň','N');
	    letrasClave.put('ņ','n');
	    letrasClave.put('Ņ','N');
	    letrasClave.put('ŉ','n');
	    letrasClave.put('ñ','n');
	    letrasClave.put('Ñ','N');
	    letrasClave.put('ó','o');
	    letrasClave.put('Ó','O');
	    letrasClave.put('ò','o');
	    letrasClave.put('Ò','O');
	    letrasClave.put('ŏ','o');
	    letrasClave.put('Ŏ','O');
	    letrasClave.put('ô','o');
	    letrasClave.put('Ô','O');
	    letrasClave.put('ǒ','o');
	    letrasClave.put('Ǒ','O');
	    letrasClave.put('ö','o');
	    letrasClave.put('Ö','O');
	    letrasClave.put('ő','o');
	    letrasClave.put('Ő','O');
	    letrasClave.put('õ','o');
	    letrasClave.put('Õ','O');
	    letrasClave.put('ǿ','o');
	    letrasClave.put('ø','o');
	    letrasClave.put('Ǿ','O');
	    letrasClave.put('Ø','O');
	    letrasClave.put('ō','o');
	    letrasClave.put('Ō','O');
	    letrasClave.put('ơ','o');
	    letrasClave.put('Ơ','O');
	    letrasClave.put('œ','o');
	    letrasClave.put('Œ','O');
	    letrasClave.put('ŕ','r');
	    letrasClave.put('Ŕ','R');
	    letrasClave.put('ř','r');
	    letrasClave.put('Ř','R');
	    letrasClave.put('ŗ','r');
	    letrasClave.put('Ŗ','R');
	    letrasClave.put('ś','s');
	    letrasClave.put('Ś','S');
	    letrasClave.put('ŝ','s');
	    letrasClave.put('Ŝ','S');
	    letrasClave.put('š','s');
	    letrasClave.put('Š','S');
	    letrasClave.put('ş','s');
	    letrasClave.put('Ş','S');
	    letrasClave.put('ſ','s');
	    letrasClave.put('ß','s');
	    letrasClave.put('ť','t');
	    letrasClave.put('Ť','T');
	    letrasClave.put('ŧ','t');
	    letrasClave.put('Ŧ','T');
	    letrasClave.put('ţ','t');
	    letrasClave.put('Ţ','T');
	    letrasClave.put('ú','u');
	    letrasClave.put('Ú','U');
	    letrasClave.put('ù','u');
	    letrasClave.put('Ù','U');
	    letrasClave.put('ŭ','u');
	    letrasClave.put('Ŭ','U');
	    letrasClave.put('û','u');
	    letrasClave.put('Û','U');
	    letrasClave.put('ǔ','u');
	    letrasClave.put('Ǔ','U');
	    letrasClave.put('ů','u');
	    letrasClave.put('Ů','U');
	    letrasClave.put('ǘ','u');
	    letrasClave.put('ǜ','u');
	    letrasClave.put('ǚ','u');
	    letrasClave.put('ǖ','u');
	    letrasClave.put('ü','u');
	    letrasClave.put('Ǘ','U');
	    letrasClave.put('Ǜ','U');
	    letrasClave.put('Ǚ','U');
	    letrasClave.put('Ǖ','U');
	    letrasClave.put('Ü','U');
	    letrasClave.put('ű','u');
	    letrasClave.put('Ű','U');
	    letrasClave.put('ũ','u');
	    letrasClave.put('Ũ','U');
	    letrasClave.put('ų','u');
	    letrasClave.put('Ų','U');
	    letrasClave.put('ū','u');
	    letrasClave.put('Ū','U');
	    letrasClave.put('ư','u');
	    letrasClave.put('Ư','U');
	    letrasClave.put('ŵ','w');
	    letrasClave.put('Ŵ','W');
	    letrasClave.put('ý','y');
	    letrasClave.put('Ý','Y');
	    letrasClave.put('ŷ','y');
	    letrasClave.put('Ŷ','Y');
	    letrasClave.put('ÿ','y');
	    letrasClave.put('Ÿ','Y');
	    letrasClave.put('ź','z');
	    letrasClave.put('Ź','Z');
	    letrasClave.put('ž','z');
	    letrasClave.put('Ž','Z');
	    letrasClave.put('ż','z');
	    letrasClave.put('Ż','Z');
	}


	/**
	 * Constructor privado de la clase. De esta forma no se pueden instanciar nuevos objetos
	 * de la clase.
	 */
	private UtilTicketing() {
		super();
	}

	/**
	 * Genera una literalidad del evento y la sesión a partir de los datos recibidos.
	 *
	 * @param litEvento Literalidad del evento.
	 * @param utilizaLitSesion Indicador de si la sesión tiene una literalidad asignada.
	 * @param litSesion Literalidad de la sesión.
	 * @param fechaCelebracion Fecha de celebración de la sesión.
	 * @return Literalidad del evento y la sesión.
	 */
	public static String getLitEventoSesion(String litEvento, boolean utilizaLitSesion, String litSesion,
			LocalDateTime fechaCelebracion) {
		StringBuilder litEventoSesion = new StringBuilder(getTextoLongitudMaxima(litEvento, 20)).append(" - ");
		if(utilizaLitSesion) {
			litEventoSesion.append(getTextoLongitudMaxima(litSesion, 30));
		} else {
			litEventoSesion.append(Formatos.formatDateTime(fechaCelebracion,
					ConfiguracionTicketing.getInstance().getEntorno()));
		}
		return litEventoSesion.toString();
	}

	/**
	 * Obtiene un texto con una longitud máxima.
	 *
	 * @param texto Texto que se quiere ajustar.
	 * @param longitudMaxima Longitud máxima del texto resultado.
	 * @return El texto recortado a la longitud deseada y con los puntos suspensivos correspondientes.
	 */
	public static String getTextoLongitudMaxima(String texto, int longitudMaxima) {
		return getTextoLongitudMaxima(texto, longitudMaxima, false);
	}

	/**
	 * Obtiene un texto con una longitud máxima y la opción de incluir los puntos suspensivos.
	 *
	 * @param texto Texto que se quiere ajustar.
	 * @param longitudMaxima Longitud máxima del texto resultado.
	 * @param sinPuntos Incluir los puntos suspensivos o no.
	 * @return El texto recortado a la longitud deseada y con los puntos suspensivos correspondientes.
	 */
	public static String getTextoLongitudMaxima(String texto, int longitudMaxima, boolean sinPuntos) {
		if(texto != null && longitudMaxima >= 0 && texto.length() > longitudMaxima) {
			return new StringBuilder(texto.substring(0, longitudMaxima)).append((sinPuntos)? "" : "...").toString();
		} else {
			return texto;
		}
	}

	/**
	 * Convierte una cadena de texto con el formato de un atributo custom a un listado de
	 * {@link ClaveValor}.
	 *
	 * @param values Especificación del atributo custom a sesión.
	 * @return Lista de nombres y valores del atributo custom convertidos a objetos de clase {@link ClaveValor}.
	 * @throws UtilException En caso de que la cabena de texto no esté en el formato esperado.
	 */
	public static List<ClaveValor> StringToClaveValor(String values) throws UtilException {

		String[] elemento;

		List<ClaveValor> resultado = new ArrayList<ClaveValor>();
		if(values != null && values.length() > 0){
			String[] elementos = values.split("#");
			for(String nombreValor : elementos) {
				elemento = nombreValor.split("\\|");
				if(elemento.length != 2) {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "StringToClaveValor", "IncorrectFormat",
							LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
					if(elemento.length != 1) {
						throw new UtilException("Formato incorrecto.");
					}
				} else {
					resultado.add(new ClaveValor(elemento[0], elemento[1]));
				}
			}
			return resultado;
		} else {
			return resultado;
		}
	}

	/**
	 * Convierte un listado de {@link ClaveValor} a una cadena de texto con un formato determinado.
	 *
	 * @param values Listado con los valores que se quieren combertir a un formato de texto determinado.
	 * @return Una cadena de texto con los valores dados con un formato determinado: nombre y valor separados
	 * por | y cada par separado por #
	 */
	public static String ClaveValorToString(List<ClaveValor> values) {
		String resultado = "";
		if(values.size() > 0) {
			for(ClaveValor elemento : values) {
				resultado = new StringBuilder(resultado).append(elemento.getNombre()).append("|")
						.append(elemento.getValor()).append("#").toString();
			}
			resultado = resultado.substring(0, resultado.length() - 1);
			return resultado;
		} else {
			return resultado;
		}
	}

	/**
	 * Busca en un legistado de {@link ClaveValor} el valor correspondiente al nombre especificado.
	 *
	 * @param name Nombre del que se quiere localizar el valor.
	 * @param values Listado de {@link ClaveValor} donde localizar el nombre.
	 * @return El valor del nombre indicado si se ha localizado o <code>null</code> en caso contrario.
	 */
	public static String getValueNameValuePair(String name, List<ClaveValor> values) {
		for(ClaveValor elemento : values) {
			if(elemento.getNombre().equals(name)) {
				return elemento.getValor();
			}
		}
		return null;
	}

    /**
     * Reemplaza los caractesres especiales de un texto recibido.
     *
     * @param textoInicial Texto en el que se quiere eliminar los caracteres especiales.
     * @return Texto con los caracteres especiales sustituidos.
     */
    public static String getTextWithoutSpecialCharacters(String textoInicial){
    	StringBuilder textoResultado = new StringBuilder();
    	if(textoInicial != null){
    		for(int iCont = 0; iCont < textoInicial.length(); iCont++){
    			Character caracterTexto = textoInicial.charAt(iCont);
    			Character c = letrasClave.get(caracterTexto);
    			if(c != null) {
    				textoResultado.append(c);
    			} else {
    				textoResultado.append(caracterTexto);
    			}
    		}
    	}
    	return textoResultado.toString();
    }

	/**
	 * Obtener un array de tipo Integer con los resultados de una consulta.
	 *
	 * @param cadena Cadena con listado de valores.
	 * @return Un array de tipo Intenger con todos los valores enteros incluidos en la cadena resultado de la consulta.
	 */
    public static Integer[] convierteStringIntegerArr(String cadena){
    	Integer[] arr = null;
    	if(cadena != null){
    		String[] sInteger = cadena.split(",");
    		List<Integer> lInteger = new ArrayList<Integer>();
    		for(String intgr: sInteger){
    			try{
    				Integer n = Integer.valueOf(intgr);
    				lInteger.add(n);
    			} catch(Exception e){
    				// Los valores no numéricos se ignoran
    			}
    		}
    		if(!lInteger.isEmpty()){
    			arr = new Integer[lInteger.size()];
    			arr = lInteger.toArray(arr);
    		}
    		return arr;
    	} else {
    		return arr;
    	}
    }

    /**
     * Generar un String compuesto por el numero especificado de signos de interrogación.
     *
     * @param numParametros Número de interrogaciones a generar.
     * @return String con la combinación de interrogaciones resultante.
     */
    public static String getCadenaParametrosQueryIn(int numParametros){
    	if(numParametros < 1){

    		return "";

    	} else if(numParametros == 1){

    		return "(?)";

    	} else if(numParametros == 2){

    		return "(?,?)";

    	} else if(numParametros == 3){

    		return "(?,?,?)";

    	} else if(numParametros == 4){

    		return "(?,?,?,?)";

    	} else if(numParametros == 5){

    		return "(?,?,?,?,?)";

    	} else if(numParametros == 6){

    		return "(?,?,?,?,?,?)";

    	} else{

    		StringBuilder sb = new StringBuilder("(?");
    		for(int i = numParametros-2; i >= 0; i--){
    			sb.append(",?");
    		}
    		sb.append(')');
    		return sb.toString();
    	}
    }

    /**
     * Genera una cadena alfanumerica a partir de la cadena de entrada y de un numero de caracteres requeridos.
     *
     * @param cadenaOriginal Cadena genérica original.
     * @param longitud Longitud requerida para la nueva cadena alfanumerica.
     * @return Cadena resultante con la longitud deseada y generada a partir de la cadena original.
     */
    public static String getCadenaAlfanumAleatoria(String cadenaOriginal, int longitud){
    	String cadenaAleatoria = cadenaOriginal;
        int longitudFinal = longitud - cadenaAleatoria.length();
        new GregorianCalendar().getTimeInMillis();
        char c;
        for(int i = 0; i < longitudFinal;){
            c = (char)rnd.nextInt(255);
            if( ((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z'))){
                cadenaAleatoria+=c;
                i++;
            }
        }
        return cadenaAleatoria;
    }

    /**
     * Cadena formada por los elementos de la lista, ordenados
     *
     * @param listado Lista con los elementos de la cadena.
     * @return La lista de elementos concatenados en forma de cadena.
     */
    public static String getArrayOrdenado(Object[] listado ){
    	StringBuilder churroElementos = new StringBuilder();
    	Arrays.sort(listado);
    	 for (Object elemento :  listado ) {
    		 churroElementos.append(":").append(elemento.toString());
         }
    	return churroElementos.toString();

    }

    /**
     * Elimina el elemento especificado de la lista indicada.
     *
     * @param array Lista con los elementos que se quiere modificar.
     * @param elemento Elemento que se quiere eliminar.
     * @return Nueva lista sin el elemento eliminado.
     */
    public static Integer[] eliminaElementoArray( Integer[] array, Object elemento ){
    	Integer[] resultado = null;
    	List<Integer> lista = new ArrayList<Integer>();
    	if(array != null) {
	    	 for (Integer elementoActual:  array ) {
	             if (!elementoActual.equals(elemento)){
	            	 lista.add(elementoActual);
	             }
	         }
    	}
    	resultado = new Integer[lista.size()];
    	if(!lista.isEmpty()){
			resultado = lista.toArray(resultado);
		}
    	return resultado;
    }

    /**
     * Método que comprueba si el array pasado contiene elementos duplicados.
     *
     * @param elements Array con los elementos a comprobar.
     * @return <code>true</code> si hay algún elemento duplicado, <code>false</code> en caso contrario.
     */
    public static boolean duplicates(String[] elements) {
        Set<String> lump = new HashSet<String>();
        for (String element : elements) {
            if (lump.contains(element)) return true;
            lump.add(element);
        }
        return false;
    }

    /**
     * Método que obtiene un array de elementos repetidos. Si no tiene repetidos el array estará vacío.
     *
     * @param elements Array de elementos a comprobar.
     * @return Array de elementos repetidos o vacío si no hay repetidos.
     */
    public static String[] getDuplicates(String[] elements){
    	Set<String> lump = new HashSet<String>();
    	List <String> listElementsDuplicates = new ArrayList<String>();
    	for (String element : elements) {
    		if (lump.contains(element)) {
    			listElementsDuplicates.add(element);
    		}
    		lump.add(element);
    	}
    	String[] result = new String[listElementsDuplicates.size()];
		if(!listElementsDuplicates.isEmpty()){
			result = listElementsDuplicates.toArray(result);
		}
    	return result;
    }

    /**
     * Agrupar en cadenas separadas por comas los DNIs por sesión.
     *
     * @param detalles Detalles de venta de los que se quieren extraer los DNIs.
     * @param sessionWihtZone Separación por zona y sesión o solo por sesión.
     * @return Array de DNIs agrupados por sesión.
     */
    @Deprecated
    public static String[] groupByRutForSesion( DetalleVenta[] detalles, boolean sessionWihtZone ){
    	String [] result = null;
    	HashMap<String, String> rutsSession = new HashMap<String, String>();
    	List<String> listRutEvents = new ArrayList<String>();

    	for (DetalleVenta dv : detalles) {
    		if( dv.getTitularNif() != null ){

    			String key = String.valueOf(dv.getIdSesion());
    			if( sessionWihtZone ) {
    				key += "-"+dv.getIdZona();
    			}
    			String ruts = rutsSession.get(key);
    			if( ruts != null && ruts.length() != 0 ){
    				ruts += "," + dv.getTitularNif();
    				rutsSession.put(key, ruts );
    			}
    			else
    			{
    				rutsSession.put(key, dv.getTitularNif());
    			}
    		}
        }
    	for (Map.Entry<String, String> entry : rutsSession.entrySet()) {
    		listRutEvents.add(entry.getKey() + "#"+entry.getValue());
    	}
    	result = new String[listRutEvents.size()];
		if(!listRutEvents.isEmpty()){
			result = listRutEvents.toArray(result);
		}
    	return result;
    }

    /**
     * Devuelve los contenidos del array formateados como cadena de texto.
     * @param valores Array de enteros que se quiere convertir.
     * @return Cadena resutado del formateo de los elementos del array.
     */
	public static String arrayToString(Integer[] valores) {

		String respuesta = "";
		int position = 0;

		try {
			StringBuilder resultado = new StringBuilder();
			for (Integer valor : valores) {
				resultado.append(valor + ", ");
			}
			respuesta = resultado.toString();
			position = respuesta.lastIndexOf(", ");
			respuesta = respuesta.substring(0, position);
		} catch (Exception e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "toString", "Failed to find sales",
					LogTicketing.ActivityLog.DATABASE, null, null, null, e, null);
		}

		return respuesta;
	}

	/**
	 * Recupera la literalidad del evento en base al idioma.
	 *
	 * @param event Evento del que obtener la literalidad.
	 * @param lang Idioma.
	 * @return La literalidad del evento.
	 */
	public static String getEventName (EventoBase event, String lang) {
		if (event.getLitEventoMultiidioma() != null && lang != null) {

			return event.getLitEventoMultiidioma().getTextoIdioma(lang);

		} else {

			return event.getLitEvento();

		}
	}

	/**
	 * Recupera la literalidad de la promoción en base al idioma.
	 *
	 * @param promo Promoción fidelizada a la que e obtiene la literalidad.
	 * @param lang Idioma.
	 * @return La literalidad de la promoción.
	 */
	public static String getPromotionName (FidePromocion promo, String lang) {
		if (promo.getLitPromotionCardMultiidioma() != null) {

			return promo.getLitPromotionCardMultiidioma().getTextoIdioma(lang);

		} else {

			return promo.getLitPromocion();

		}

	}

	/**
	 * Formatear la sesión como texto y fecha.
	 *
	 * @param session Datos de la sesión.
	 * @param lang Idioma.
	 * @return El aspecto formateado de la sesión.
	 */
	public static String getSessionName(Sesion session, String lang) {
		String dateLiteral = null;

		Entorno entorno = ConfiguracionTicketing.getInstance().getEntorno();

		if(session.getUtilizaLitSesion()) {

			if(session.getLitSesionMultiidioma() != null) {

				dateLiteral = session.getLitSesionMultiidioma().getTextoIdioma(lang);

			} else {

				dateLiteral = session.getLitSesion();

			}

		} else {

			dateLiteral = Formatos.formatDateTime(LocalDateTime.parse(session.getFechaCelebracionStr()), entorno);

		}

		return dateLiteral;

	}

	/**
	 * Recupera la literalidad de la sesión promocional en base al idioma.
	 *
	 * @param session Sesión a la que obtener la literalidad.
	 * @param lang Idioma.
	 * @return La literalidad de la sesión promocional.
	 */
	public static String getPromotionalSessionLabel (Sesion session, String lang) {
		String promoSessionLiteral = null;

		if(session.getPromotionalSessionLabelMultiidioma() != null) {

			promoSessionLiteral = session.getPromotionalSessionLabelMultiidioma().getTextoIdioma(lang);

		} else {

			promoSessionLiteral = session.getPromotionalSessionLabel();

		}

		return promoSessionLiteral;

	}

    /**
     * Crear nombre del producto multi idioma.
     *
     * @param product Producto al que asignar el nombre.
     * @param lang Idioma del nombre del producto.
     * @return El nombre del producto en el idioma solicitado.
     */
    public static String getProductName(Producto product, String lang) {
        if (product != null && product.getLitProductoMultiidioma() != null) {

            return product.getLitProductoMultiidioma().getTextoIdioma(lang);

        } else if (product != null) {

            return product.getLitProducto();

        } else {

            return null;

        }

    }

    /**
     * Crear descripcion del producto multi idioma.
     *
     * @param product Producto del que obtener la descripción.
     * @param lang Idioma de la descripción del producto.
     * @return La descripción del producto en el idioma solicitado.
     */
    public static String getProductDescription(Producto product, String lang){
        if (product.getDescripcion() != null) {

            return product.getDescripcion().getTextoIdioma(lang);

        } else {

            return null;

        }
    }

    /**
     * Obtener el mensaje final de compra del producto multi idioma.
     *
     * @param product Producto al que asignar el mensaje final de compra.
     * @param lang Idioma del nombre del producto.
     * @return El mensaje final de compra del producto en el idioma solicitado.
     */
    public static String getMessageThankYouPage(Producto product, String lang){
        if (product != null && product.getMessageThankYouPage() != null) {

        	return product.getMessageThankYouPage().getTextoIdioma(lang);

        } else {

        	return null;
        }
    }

    /**
     * Obtener el mensaje por email del producto multi idioma.
     *
     * @param product Producto al que asignar el mensaje enviado por email.
     * @param lang Idioma del nombre del producto.
     * @return El mensaje del producto enviado por email en el idioma solicitado.
     */
    public static String getMessageEmail(Producto product, String lang){
        if (product != null && product.getMessageEmail() != null) {

            return product.getMessageEmail().getTextoIdioma(lang);

        } else {

            return null;

        }
    }

    /**
     * Crear la URL de información legal del producto multi idioma.
     *
     * @param product Producto al que asignar la URL de información legal.
     * @param lang Idioma dela URL de información legal del producto.
     * @return La URL de información legal del producto en el idioma solicitado.
     */
    public static String getUrlLegalInformation(Producto product, String lang){
        if (product.getUrlLegalInformation() != null) {

            return product.getUrlLegalInformation().getTextoIdioma(lang);

        } else {

            return null;

        }
    }

    /**
     * Recupera la literalidad multi idioma de un grupo de zonas.
     *
     * @param zoneGroup Grupo de zonas al que obtener la litearlidad multiidioma.
     * @param lang Idioma.
     * @return La literalidad del grupo de zonas para el idioma indicado.
     */
    public static String getZoneGroupName(GrupoZonas zoneGroup, String lang){
        if (zoneGroup.getLitGrupoZonasMultiidioma() != null) {
            return zoneGroup.getLitGrupoZonasMultiidioma().getTextoIdioma(lang);
        } else {
            return zoneGroup.getLitGrupoZonas();
        }

    }

    /**
     * Recupera la literalidad multi idioma de una zonas.
     *
     * @param zone Zona a la que obtener la litearlidad multiidioma.
     * @param lang Idioma.
     * @return La literalidad de la zona para el idioma indicado.
     */
    public static String getZoneName(Zona zone, String lang) {
        if (zone.getLitZonaMultiidioma() != null) {
            return zone.getLitZonaMultiidioma().getTextoIdioma(lang);
        } else {
            return zone.getLitZona();
        }

    }

    /**
     * Recupera un texto del fichero de recursos global (msg_global) para el idioma y país indicados.
     *
     * @param key Clave del texto.
     * @param lang Idioma.
     * @param country País.
     * @return El texto en el idioma indicado, o la clave si el fichero no la tiene.
     */
    public static String getTextoIdioma(String key, String lang, String country) {
        Locale locale = new Locale(lang, country);
        return new MsgUtilResourceBundle(ResourceBundle.getBundle(Constantes.RESOURCE_FILE_FRONT, locale), locale).msg(key);
    }

    /**
     * Convierte un objeto Json en instancia de la clase especificada.
     *
     * @param json Objeto Json del que se quiere obtener la instancia.
     * @param objClass Clase de la que se requiere instanciar el objeto.
     * @return La instancia del objeto Json especificado.
     */
    public static Object fromJson(String json, Class<?> objClass) {
    	Object obj = null;
    	if (json != null) {
           Gson gson = new Gson();
           obj = gson.fromJson(json, objClass);
        }
    	return obj;
    }

    /**
     * Convierte un objeto en una cadena de texto en JSON.
     *
     * @param object Objeto que se quiere convertir.
     * @return Cadena con la representación en JSON del objeto indicado.
     */
    public static String toJson(Object object) {
    	String json = null;
    	if (object != null) {
            Gson gson = new Gson();
            json = gson.toJson(object);
         }
     	return json;
    }

	/**
	 * Filtra los idiomas posibles en función de lord idiomas de la empresa.
	 *
	 * @param locales Todos los idiomas posibles como {@link Locale}.
	 * @param company Empresa de la que obtener la lista de idiomas activos.
	 * @return El directorio de idiomas activos.
	 */
    public static Locale[] filterActiveLocalesForCompany(Locale[] locales, Empresa company) {
        if ((company.getActiveLanguages() != null) && (company.getActiveLanguages().length > 0)) {
            Locale[] activeLocales = new Locale[company.getActiveLanguages().length];
            for (int i = 0; i < activeLocales.length; i++) {
                CompanyLanguage companyLang = company.getActiveLanguages()[i];
                for (Locale locale : locales) {
                    if (locale.toString().equals(companyLang.getLang())) {
                        activeLocales[i] = locale;
                        break;
                    }
                }
            }
            return activeLocales;
        } else {
            return locales;
        }
    }

    /**
     * Filtra los idiomas posibles en función de lord idiomas de la empresa.
     *
     * @param languages Todos los idiomas posibles como {@link Language}.
     * @param company Empresa de la que obtener la lista de idiomas activos.
     * @return El directorio de idiomas activos.
     */
    public static Language[] filterActiveLanguagesForCompany(Language[] languages, Empresa company) {

        if (company != null && (company.getActiveLanguages() != null) && (company.getActiveLanguages().length > 0)) {
            Language[] activeLanguages = new Language[company.getActiveLanguages().length];
            for (int i = 0; i < activeLanguages.length; i++) {
                CompanyLanguage companyLanguage = company.getActiveLanguages()[i];
                for (Language language : languages) {
                    if (language.getLang().equals(companyLanguage.getLang())) {
                        if (!companyLanguage.getLabel().isEmpty() && !companyLanguage.getLabel().equals(language.getNativeName())) {
                            language.setNativeName(companyLanguage.getLabel());
                        }
                        activeLanguages[i] = language;
                        break;
                    }
                }
            }
            return activeLanguages;
        } else {
            return languages;
        }

    }


    /**
     * Recuperar array de elementos de una tabla.
     *
     * @param concatenatedStringArray Cadena de texto con el array almacenado.
     * @return El array resultado del formateo de la cadena de texto indicada.
     */
    public static String[] getStringArrayFromDb(String concatenatedStringArray) {

    	if (concatenatedStringArray == null || concatenatedStringArray.isEmpty()) {
    		return new String[0];
    	}

    	String finalString = concatenatedStringArray;
    	if (concatenatedStringArray.startsWith(ARRAY_SEPARATOR)) {
    		finalString = finalString.substring(1);
    	}

    	if (finalString.endsWith(ARRAY_SEPARATOR)) {
    		finalString = finalString.substring(0, finalString.length() - 1);
    	}

    	String[] result = finalString.split(ARRAY_SEPARATOR);

    	Arrays.sort(result);

    	return result;

    }

    /**
     * Recuperar una cadena con los elementos de un array.
     *
     * @param stringArray Elementos del array que se quieren recuperar como cadena de texto.
     * @return Cadena de texto formateada con la información del array.
     */
    public static String convertStringArrayToDb(String[] stringArray) {

    	if (stringArray == null || stringArray.length == 0) {
    		return "";
    	}

    	StringBuilder sb = new StringBuilder(ARRAY_SEPARATOR);

    	for (String s : stringArray) {
    		sb.append(s).append(ARRAY_SEPARATOR);
    	}

    	return sb.toString();
    }

	/**
	 * Recuperar array de elementos de una tabla.
	 *
	 * @param concatenatedIntegerArray Cadena de texto con el array almacenado.
	 * @return El array resultado del formateo de la cadena de texto indicada.
	 */
	public static Integer[] getIntegerArrayFromDb(String concatenatedIntegerArray) {

		if (concatenatedIntegerArray == null || concatenatedIntegerArray.isEmpty()) {
			return new Integer[0];
		}

		List<Integer> lInteger = new ArrayList<Integer>();
		String[] parts = concatenatedIntegerArray.split(ARRAY_SEPARATOR);

		for (String parte : parts) {
			try {
				lInteger.add(Integer.valueOf(parte));
			} catch(Exception e){
				// Las partes no numéricas se ignoran
			}
		}

		Integer[] result = new Integer[lInteger.size()];
		if(!lInteger.isEmpty()){
			result = lInteger.toArray(result);
		}

		return result;

	}

	/**
	 * Recuperar una cadena con los elementos de un array.
	 *
	 * @param integerArray Elementos del array que se quieren recuperar como cadena de texto.
	 * @return Cadena de texto formateada con la información del array.
	 */
	public static String convertIntegerArrayToDb(Integer[] integerArray) {

		if (integerArray == null || integerArray.length == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder(ARRAY_SEPARATOR);

		for (Integer entero : integerArray) {
			sb.append(entero).append(ARRAY_SEPARATOR);
		}

		return sb.toString();

	}

	/**
	 * Dado un elemento se realiza la conversión a String.
	 *
	 * @param o Elemento a convertir.
	 * @return Cadena resultante del elemento o null en caso de que la conversión no sea válida.
	 */
	public static String safelyCastString(Object o) {
		try {
			return (String) o;
		} catch (ClassCastException e) {
			return null;
		}
	}

	/**
	 * Generar un string de letras aleatorias de una longitud dada.
	 *
	 * @param length Longitud requerido para la cadena.
	 * @param caps Indicador de si queremos las letras en mayusculas o no.
	 * @return Una cadena aleatoria de letras con la longitud requerida.
	 */
	public static String getRandomAlphanumericString(int length, boolean caps) {
		StringBuilder randomStr = new StringBuilder();

		for (int i = 0; i < length; i++)
		{
			//Get random lower-case char between a-z
			char c = (char) (rnd.nextInt(26) + 97);
			randomStr.append(c);
		}

		if(caps) {
			return randomStr.toString().toUpperCase();
		} else {
			return randomStr.toString();
		}
	}

	/**
	 * Change a given string to alphanumeric.
	 *
	 * @param word Texto del que se quieren extraer los caracteres alfanuméricos.
	 * @return La misma cadena con los caracteres no alfanuméricos eliminados.
	 */
	public static String changeToAlphanumeric(String word) {
		String alphanumericword = null;

		if(word != null) {
			alphanumericword = word.replaceAll("[^a-zA-Z0-9]", "");
		}

		return alphanumericword;
	}

}
