package es.caldevel.util;

import es.caldevel.datos.Empresa;
import es.caldevel.datos.EmpresaRedSocial;

import javax.servlet.http.HttpServletRequest;

import redis.clients.jedis.Jedis;

/**
 * Utilidad para gestión de redes sociales. 
 *
 */
public final class RedesSocialesUtil {
	
	
	
	/**
     * Nombre del parámetro que informa del proveedor de seguridad.
     */
	public static final String SOCIAL_NETWORK_PROVIDER_PARAMETER = "provider";
	
	/**
     * Nombre del parámetro que informa de las claves.
     */
	public static final String SOCIAL_NETWORK_KEY_PARAMETER = "key";
	

    /**
     * Google OAuth provider. 
     */
    public static final String GOOGLE_PLUS = "google";

    /**
     * Facebook OAuth provider. 
     */
    public static final String FACEBOOK = "facebook";

    /**
     * Yahoo OAuth provider. 
     */
    public static final String YAHOO = "yahoo";

    /**
     * Twitter OAuth provider. 
     */
    public static final String TWITTER = "twitter";

    /**
     * hotmail OAuth provider. 
     */
    public static final String HOTMAIL = "hotmail";

    /**
     * LinkedIn OAuth provider. 
     */
    public static final String LINKEDIN = "linkedin";

    /**
     * WeChat OAuth provider. 
     */
    public static final String WECHAT = "wechat";

    public static final String ECI = "eci";

    public static final String ECI_MKP = "eci_mkp";
    
    public static final String weChatStateParameter = "STATE";
    

    /**
     * Ruta donde ir tras realizar el login mediante el proceso de login social.
     */
	public static final String URL_REDIRECCION_SOCIAL_AUTH = "social";
    
	private static final String RETURN_URL_KEY = "return_url_";
	
	private static final int EXPIRE_TIME_RETURN_URL = 300;
	
	/**
     * Constructor. No hay que generar ningún objeto del tipo 
     * {@code RedesSocialesUtil}.
     */
    private RedesSocialesUtil() {
            // Constructor vacío
    }
    
    /**
     * Genera la cadena con los datos de configuración para configurar el control de redes sociales.
     * @param empresa Configuración de la empresa.
     * @return Cadena con los datos de configuración. 
     */
    public static String generaConfiguracionRedesSocialesEmpresa(Empresa empresa) {
    	StringBuilder sb = new StringBuilder();
    	
    	for (EmpresaRedSocial red: empresa.getRedesSociales()) {
    		if (red.getOauthProvider().equals(FACEBOOK)) { 
    			sb.append("graph.facebook.com.consumer_key = ").append(red.getOauthKey()).append('\n');
    			sb.append("graph.facebook.com.consumer_secret = ").append(red.getOauthSecret()).append('\n');
    			sb.append("graph.facebook.com.custom_permissions = public_profile,email\n"); // Añadimos el permiso de mail de Facebook
    		} else if (red.getOauthProvider().equals(TWITTER)) {
    			sb.append("twitter.com.consumer_key = ").append(red.getOauthKey()).append('\n');
    			sb.append("twitter.com.consumer_secret = ").append(red.getOauthSecret()).append('\n');
    		} else if (red.getOauthProvider().equals(GOOGLE_PLUS)) {
    			sb.append("googleapis.com.consumer_key = ").append(red.getOauthKey()).append('\n');
    			sb.append("googleapis.com.consumer_secret = ").append(red.getOauthSecret()).append('\n');
    		} else if (red.getOauthProvider().equals(YAHOO)) {
    			sb.append("api.login.yahoo.com.consumer_key = ").append(red.getOauthKey()).append('\n');
    			sb.append("api.login.yahoo.com.consumer_secret = ").append(red.getOauthSecret()).append('\n');
    		} else if (red.getOauthProvider().equals(HOTMAIL)) {
    			sb.append("consent.live.com.consumer_key = ").append(red.getOauthKey()).append('\n');
    			sb.append("consent.live.com.consumer_secret = ").append(red.getOauthSecret()).append('\n');
    		} else if (red.getOauthProvider().equals(LINKEDIN)) {
    			sb.append("api.linkedin.com.consumer_key = ").append(red.getOauthKey()).append('\n');
    			sb.append("api.linkedin.com.consumer_secret = ").append(red.getOauthSecret()).append('\n');
    		}  else if (red.getOauthProvider().equals(WECHAT)) {
    			sb.append("api.wechat.com.app_id = ").append(red.getOauthKey()).append('\n');
    			sb.append("api.wechat.com.secret_key = ").append(red.getOauthSecret()).append('\n');
    		}
    	}
    	
    	if (sb.length() == 0) {
    		return null;
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Devuelve la red social configurada en la empresa para el proveedor indicado.
     * @param company Configuración de la empresa.
     * @param socialNetwork Identificador de la red social.
     * @return Red social de la empresa, o {@code null} si no existe.
     */
    public static EmpresaRedSocial getSocialNetwork(Empresa company, String socialNetwork) {
    	EmpresaRedSocial socialNetworkProvider = null;
    	if (socialNetwork != null) {
    		for (EmpresaRedSocial redSocial:company.getRedesSociales()) {
    			if (socialNetwork.equals(redSocial.getOauthProvider())) {
    				socialNetworkProvider = redSocial;
    				break;
    			}
    		}
    	} 
    	
    	return socialNetworkProvider;
    }
    
    
    /**
     * Recupera la {@code return_url} de Redis o de la sesión.
     * @param key clave con la que se almacenó la {@code return_url} en Redis.
     * @param request objeto {@code java.servlet.http.HttpServletRequest}.
     * @return la {@code return_url}.
     */
    public static String getReturnUrl(final String key, HttpServletRequest request) {
        String returnUrl = null;
        
        ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();
        if (config.getRedisActive()) {
        	try (Jedis jedis = JedisFactory.getResource()) {
        		returnUrl = jedis.get(RETURN_URL_KEY + key);
        	}
        }
        
        if (returnUrl == null) {
        	returnUrl = (String) request.getSession().getAttribute(RETURN_URL_KEY);
        }
        return returnUrl;        
    }
    
    
    
    /**
     * Almacena la {@code return_url} en Redis o en la sesión.
     * @param returnUrl la {@code return_url} a almacenar.
     */
    public static void saveReturnUrl(HttpServletRequest request, String key, String returnUrl) {
        if (returnUrl != null && key != null) {
        	// guarda en redis o en la sesión.
        	boolean saved = false;
        	ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();
            if (config.getRedisActive()) {
            	try (Jedis jedis = JedisFactory.getResource()) {
            		jedis.setex(RETURN_URL_KEY + key, EXPIRE_TIME_RETURN_URL, returnUrl);
            		saved = true;
            	} 
            }
            if (!saved && request != null) {
            	request.getSession().setAttribute(RETURN_URL_KEY, returnUrl);
            }
        }
    }
	
}
