package es.caldevel.backoffice;

import es.caldevel.datos.Usuario;
import es.caldevel.datos.models.UserAuthMethodModel;

import java.io.Serializable;

/**
 * Datos del usuario de backoffice guardado en la sesión
 */
public class BackofficeUserSession implements Serializable {
	/**
	 * Changing this value makes sessions serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1390459882379156114L;
	
	private Usuario user;
	/**
	 * These start as FALSE, but the setters accept null, so the getters can return null.
	 */
	private Boolean inApplication = Boolean.FALSE;
	private String language;
	private String autoLoginToken;
	private String sessionToken;
	private String ipAddress;

	private Boolean loggedIn = Boolean.FALSE;
	private UserAuthMethodModel[] userAuthMethods;
	
	/**
	 * Un valor distinto al original indica que debe actualizarse el objeto en la sesión.
	 */
	private transient boolean modified;
	
	/**
	 * Identificador del punto de venta.
	 */
	private Integer posId;
	
	/**
	 * Constructor.
	 */
	public BackofficeUserSession() {
		
	}
	
	/**
	 * Obtiene el usuario.
	 */
	public Usuario getUser() {
		return user;
	}
	/**
	 * Establece el usuario.
	 */
	public void setUser(Usuario user) {
		this.user = user;
	}
	
	/**
	 * Obtiene si el usuario esta en aplicación.
	 */
	public Boolean getInApplication() {
		return inApplication;
	}

	/**
	 * Establece si el usuario esta en aplicación.
	 */
	public void setInApplication(Boolean inApplication) {
		this.inApplication = inApplication;
	}

	/**
	 * Obtiene el idioma.
	 */
	public String getLanguage() {
		return language;
	}
	
	/**
	 * Establece el idioma.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Obtiene el token para login automatico del usuario.
	 */
	public String getAutoLoginToken() {
		return autoLoginToken;
	}

	/**
	 * Establece el token para login automatico del usuario.
	 */
	public void setAutoLoginToken(String autoLoginToken) {
		this.autoLoginToken = autoLoginToken;
	}

	/**
	 * Obtiene el token del usuario.
	 */
	public String getSessionToken() {
		return sessionToken;
	}

	/**
	 * Establece el token del usuario.
	 */
	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
	
	/**
	 * Obtiene si el usuario está o no está conectado.
	 */
	public Boolean getLoggedIn() {
		return loggedIn;
	}
	/**
	 * Establece si el usuario está o no está conectado.
	 */
	public void setLoggedIn(Boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * Obtiene la dirección IP del usuario.
	 */
	public String getIpAddress() {
		return ipAddress;
	}
	/**
	 * Establece la dirección IP del usuario.
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Indica los métodos de autentificación disponibles del usuario.
	 */
	public UserAuthMethodModel[] getUserAuthMethods() {
		return userAuthMethods;
	}

	/**
	 * Establece los métodos de autentificación disponibles del usuario.
	 */
	public void setUserAuthMethods(UserAuthMethodModel[] userAuthMethods) {
		// The array is stored as given, so later changes by the caller show up here.
		this.userAuthMethods = userAuthMethods;
	}

	/**
	 * Recupera el Identificador del punto de venta.
	 */
	public Integer getPosId() {
		return posId;
	}

	/**
	 * Establece el Identificador del punto de venta.
	 */
	public void setPosId(Integer posId) {
		this.posId = posId;
	}

	/**
	 * Un valor distinto al original indica que debe actualizarse el objeto en la sesión.
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * Establece un valor para indicar si el objeto ha sido modificado.
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Limpia la caché del usuario.
	 */
	public void clearHtmlCache() {
		// Liberar la referencia
		user = null;
		// Indicar que se ha modificado
		modified = true;
	}
}
