/*
 * Keeps one visitor's state as a serializable bean: channel and buyer ids, language and URL bases,
 * tokens, cached HTML fragments, cart and queue JSON, location, multipass flags and a pending
 * promotional code. Every accessor stores or returns a field as is, with no checks. The one
 * exception is clearHtmlCache, which nulls the cached HTML and cart JSON and sets the transient
 * modified flag. That flag is not written by serialization, so it reads false after a restore.
 */
package es.caldevel.util;

import java.io.Serializable;

public class UserSession implements Serializable {

	/**
	 * Fixed stream identifier: if it changes, instances serialized before the change can no longer
	 * be read back and fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -3462870346456005200L;

	/**
	 * Starts as a fresh instance, so the getter returns non-null unless null is passed to the
	 * setter; on deserialization the value comes from the stream instead.
	 */
	private IframeSettings iframeSettings = new IframeSettings();
	private Integer idEmpresaCanal;
	private Integer idCanal;
	private Integer idComprador;
	/**
	 * The array is stored and returned by reference with no copy, so changing its elements changes
	 * the session's state directly.
	 */
	private Integer[] tempSales;
	private String lang;
	private String urlBase;
	private String urlBaseWithoutLang;
	private String urlEstaticos;
	private String affId;
	private String affCustom;
	private String autoLoginToken;
	private String sessionToken;
	private String htmlHeaderDesktop;
	private String htmlHeaderMobile;
	private String htmlFooter;
	private String htmlHeaderDesktopPurchaseFlow;
	private String htmlHeaderMobilePurchaseFlow;
	private String htmlFooterPurchaseFlow;
	private String jsonShoppingCart;
	private String countryCode;

	/**
	 * Transient, so it is never written by serialization and comes back false after a restore;
	 * clearHtmlCache sets it to true, and setModified is the only way to set it back to false.
	 */
	private transient boolean modified;

	private String jsonQueueBuyerStatus;
	private String queueExitUrl;
	
	private String captcha;
	
	/**
	 * Boxed so null can mean "not set", apart from false; unboxing a null value into a boolean
	 * throws NullPointerException.
	 */
	private Boolean surveyAnswered;
	

    /**
     * As with surveyAnswered, null means unset, so callers must check for null before unboxing.
     */
    private Boolean multipassFlow;
    private Integer idEventMultipass;
    
    private String messageToken;
    
    /**
     * Together with longitude, stays null until a setter assigns it; each coordinate is set on its
     * own, so one may be present without the other.
     */
    private Float latitude;

	private Float longitude;
	
	/**
	 * Shared by reference just like tempSales; neither the setter nor the getter copies it.
	 */
	private Integer[] passedIdQueues;
    
	private Integer idEvent;
	private Integer idSession;
	
	private String promotionalCodeToApply;
	
	
	
	
	public Boolean getSurveyAnswered() {
		return surveyAnswered;
	}

	public void setSurveyAnswered(Boolean surveyAnswered) {
		this.surveyAnswered = surveyAnswered;
	}

	public IframeSettings getIframeSettings() {
		return iframeSettings;
	}

	public void setIframeSettings(IframeSettings iframeSettings) {
		this.iframeSettings = iframeSettings;
	}

	public Integer getIdEmpresaCanal() {
		return idEmpresaCanal;
	}

	public void setIdEmpresaCanal(Integer idEmpresaCanal) {
		this.idEmpresaCanal = idEmpresaCanal;
	}

	public Integer getIdCanal() {
		return idCanal;
	}

	public void setIdCanal(Integer idCanal) {
		this.idCanal = idCanal;
	}

	public Integer getIdComprador() {
		return idComprador;
	}

	public void setIdComprador(Integer idComprador) {
		this.idComprador = idComprador;
	}

	public Integer[] getTempSales() {
		return tempSales;
	}

	public void setTempSales(Integer[] tempSales) {
		this.tempSales = tempSales;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getUrlBase() {
		return urlBase;
	}

	public void setUrlBase(String urlBase) {
		this.urlBase = urlBase;
	}

	public String getUrlBaseWithoutLang() {
		return urlBaseWithoutLang;
	}

	public void setUrlBaseWithoutLang(String urlBaseWithoutLang) {
		this.urlBaseWithoutLang = urlBaseWithoutLang;
	}

	public String getUrlEstaticos() {
		return urlEstaticos;
	}

	public void setUrlEstaticos(String urlEstaticos) {
		this.urlEstaticos = urlEstaticos;
	}

	public String getAutoLoginToken() {
		return autoLoginToken;
	}

	public void setAutoLoginToken(String autoLoginToken) {
		this.autoLoginToken = autoLoginToken;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getAffId() {
		return affId;
	}

	public void setAffId(String affId) {
		this.affId = affId;
	}

	public String getAffCustom() {
		return affCustom;
	}

	public void setAffCustom(String affCustom) {
		this.affCustom = affCustom;
	}

	public String getHtmlHeaderDesktop() {
		return htmlHeaderDesktop;
	}

	/**
	 * The parameter is called htmlHeader, but it fills only the desktop header; the mobile and
	 * purchase-flow headers have their own setters.
	 */
	public void setHtmlHeaderDesktop(String htmlHeader) {
		this.htmlHeaderDesktop = htmlHeader;
	}

	public String getHtmlHeaderMobile() {
		return htmlHeaderMobile;
	}

	public void setHtmlHeaderMobile(String htmlHeader) {
		this.htmlHeaderMobile = htmlHeader;
	}

	public String getHtmlFooter() {
		return htmlFooter;
	}

	public void setHtmlFooter(String htmlFooter) {
		this.htmlFooter = htmlFooter;
	}

	public String getJsonShoppingCart() {
		return jsonShoppingCart;
	}

	public void setJsonShoppingCart(String jsonShoppingCart) {
		this.jsonShoppingCart = jsonShoppingCart;
	}

	
	/**
	 * Returns true after clearHtmlCache or setModified(true), and false by default and after
	 * deserialization.
	 */
	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Only the six HTML fields and the cart JSON are cleared; ids, tokens, queue status, captcha
	 * and location stay as they are. Their getters return null until the setters fill them again.
	 */
	public void clearHtmlCache() {
		this.htmlHeaderDesktop = null;
		this.htmlHeaderMobile = null;
		this.htmlHeaderDesktopPurchaseFlow = null;
		this.htmlHeaderMobilePurchaseFlow = null;
		this.htmlFooter = null;
		this.htmlFooterPurchaseFlow = null;
		this.jsonShoppingCart = null;
		// The flag is set after the fields are nulled, so the cleared state is what gets reported
		// as changed.
		this.modified = true;
	}

	public String getJsonQueueBuyerStatus() {
		return jsonQueueBuyerStatus;
	}

	public void setJsonQueueBuyerStatus(String jsonQueueBuyerStatus) {
		this.jsonQueueBuyerStatus = jsonQueueBuyerStatus;
	}

	public String getQueueExitUrl() {
		return queueExitUrl;
	}

	public void setQueueExitUrl(String queueExitUrl) {
		this.queueExitUrl = queueExitUrl;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	public Boolean getMultipassFlow() {
		return multipassFlow;
	}

	public void setMultipassFlow(Boolean multipassFlow) {
		this.multipassFlow = multipassFlow;
	}

	public Integer getIdEventMultipass() {
		return idEventMultipass;
	}

	public void setIdEventMultipass(Integer idEventMultipass) {
		this.idEventMultipass = idEventMultipass;
	}

	public String getHtmlHeaderDesktopPurchaseFlow() {
		return htmlHeaderDesktopPurchaseFlow;
	}

	public void setHtmlHeaderDesktopPurchaseFlow(
			String htmlHeaderDesktopPurchaseFlow) {
		this.htmlHeaderDesktopPurchaseFlow = htmlHeaderDesktopPurchaseFlow;
	}

	public String getHtmlHeaderMobilePurchaseFlow() {
		return htmlHeaderMobilePurchaseFlow;
	}

	public void setHtmlHeaderMobilePurchaseFlow(
			String htmlHeaderMobilePurchaseFlow) {
		this.htmlHeaderMobilePurchaseFlow = htmlHeaderMobilePurchaseFlow;
	}

	public String getHtmlFooterPurchaseFlow() {
		return htmlFooterPurchaseFlow;
	}

	public void setHtmlFooterPurchaseFlow(String htmlFooterPurchaseFlow) {
		this.htmlFooterPurchaseFlow = htmlFooterPurchaseFlow;
	}

	public String getMessageToken() {
		return messageToken;
	}

	public void setMessageToken(String messageToken) {
		this.messageToken = messageToken;
	}

	public Float getLatitude() {
		return latitude;
	}

	public void setLatitude(Float latitude) {
		this.latitude = latitude;
	}

	public Float getLongitude() {
		return longitude;
	}

	public void setLongitude(Float longitude) {
		this.longitude = longitude;
	}

	public Integer[] getPassedIdQueues() {
		return passedIdQueues;
	}

	public void setPassedIdQueues(Integer[] passedIdQueues) {
		this.passedIdQueues = passedIdQueues;
	}

	public Integer getIdEvent() {
		return idEvent;
	}

	public void setIdEvent(Integer idEvent) {
		this.idEvent = idEvent;
	}

	public Integer getIdSession() {
		return idSession;
	}

	public void setIdSession(Integer idSession) {
		this.idSession = idSession;
	}
	
	

	public String getPromotionalCodeToApply() {
		return promotionalCodeToApply;
	}

	/**
	 * Passing null clears any pending code; the value is stored exactly as given.
	 */
	public void setPromotionalCodeToApply(String promotionalCode) {
		this.promotionalCodeToApply = promotionalCode;
	}
	
}
