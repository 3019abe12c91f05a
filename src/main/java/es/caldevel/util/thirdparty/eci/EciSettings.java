/*
 * Holds configuration for an OAuth identity provider, a service reached through base URL plus
 * token-path pairs, a payment gateway with per-channel paths, and a POS application, together with
 * full URLs built from those parts. Callers fill the base and path fields through setters, then
 * call recalculateUrls, which concatenates them into the transient derived fields that have
 * getters only. No base or path setter refreshes the derived URLs, so a change made after
 * recalculateUrls stays invisible until it is called again. The POS application URL follows a
 * different rule: its setter rebuilds its two derived URLs immediately. Channel identifiers are
 * stored as given.
 */
package es.caldevel.util.thirdparty.eci;

/**
 * Encapsulate ECI settings and derived values
 *
 */
public class EciSettings {

	private String clientId;
	private String clientSecret;

	private String delegationAutenticathion;
	private String defaultReturUrlError;

	// Internal platform
	private String idpOauthBaseUrl;
	/**
	 * Each path here is appended directly to idpOauthBaseUrl with no separator handling, so any
	 * slash must already be on the base or the path. For example, base "X" and path "/token" give
	 * "X/token".
	 */
	private String idpOauthPathToken;
	private String idpOauthPathUserInfo;
	private String idpOauthPathAuthorize;
	// Derived values
	private transient String idpOauthTokenUrl;
	/**
	 * Derived fields are marked transient so serializers that honor the modifier skip them; they
	 * are set only by recalculateUrls and stay null until it runs with the needed parts present.
	 */
	private transient String idpOauthUserInfoUrl;
	private transient String idpOauthAuthorizeUrl;

	// Internal platform
	private String surBaseUrl;
	private String surAgentToken;
	private String surDelegationToken;
	// Derived values
	private transient String surAgentUrl;
	private transient String surDelegationUrl;

	// Internal platform
	private String pgpBaseUrl;
	/**
	 * The set-basket and refund paths are appended after a channel path, giving base, then
	 * channel, then operation.
	 */
	private String pgpSetbasketPath;
	private String pgpRefundPath;
	private String pgpRefundMkpPath;

	// CHANNELS PAYMENT GATEWAY
	private String pgpInternetPath;
	/**
	 * One of these five channel paths is combined with the set-basket path and with the refund
	 * path, so each channel gets two derived URLs.
	 */
	private String pgpPosPath;
	private String pgpCallCenterPath;
	private String pgpAgenciesPath;
	private String pgpGroupsPath;
	// Derived values
	private transient String pgpSetbasketInternetUrl;
	/**
	 * Null until recalculateUrls has run with the base, the channel path and the matching
	 * operation path all non-null.
	 */
	private transient String pgpSetbasketPosUrl;
	private transient String pgpSetbasketCallCenterUrl;
	private transient String pgpSetbasketAgenciesUrl;
	private transient String pgpSetbasketGroupsUrl;
	private transient String pgpRefundInternetUrl;
	private transient String pgpRefundPosUrl;
	private transient String pgpRefundCallCenterUrl;
	private transient String pgpRefundAgenciesUrl;
	private transient String pgpRefundGroupsUrl;

	/**
	 * Holds an array of channel ids, kept separately from the single-valued channel id fields that
	 * follow.
	 */
	private Integer[] channelIdsInternet;
	private Integer channelIdInternet;
	private Integer channelIdPos;
	private Integer channelIdCallCenter;
	private Integer channelIdAgencies;
	private Integer channelIdGroups;

	// INTERNAL PLATFORM POS
	private String appPosUrl = "http://ticket-pos.example/ticketpos/";
	// Derived values
	private transient String appRefundUrl = appPosUrl + "abono?idCesta=";
	/**
	 * Field initializers run in declaration order, so appPosUrl already holds its default here and
	 * both derived URLs start from that default; setAppPosUrl rebuilds them when the base changes.
	 */
	private transient String appReprintUrl = appPosUrl + "reimpresion?entradas=";

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getDelegationAutenticathion() {
		return delegationAutenticathion;
	}

	public void setDelegationAutenticathion(String delegationAutenticathion) {
		this.delegationAutenticathion = delegationAutenticathion;
	}

	public String getDefaultReturUrlError() {
		return defaultReturUrlError;
	}

	public void setDefaultReturUrlError(String defaultReturUrlError) {
		this.defaultReturUrlError = defaultReturUrlError;
	}

	public String getIdpOauthBaseUrl() {
		return idpOauthBaseUrl;
	}

	public void setIdpOauthBaseUrl(String idpOauthBaseUrl) {
		this.idpOauthBaseUrl = idpOauthBaseUrl;
	}

	public String getIdpOauthPathToken() {
		return idpOauthPathToken;
	}

	public void setIdpOauthPathToken(String idpOauthPathToken) {
		this.idpOauthPathToken = idpOauthPathToken;
	}

	public String getIdpOauthPathUserInfo() {
		return idpOauthPathUserInfo;
	}

	public void setIdpOauthPathUserInfo(String idpOauthPathUserInfo) {
		this.idpOauthPathUserInfo = idpOauthPathUserInfo;
	}

	public String getIdpOauthPathAuthorize() {
		return idpOauthPathAuthorize;
	}

	public void setIdpOauthPathAuthorize(String idpOauthPathAuthorize) {
		this.idpOauthPathAuthorize = idpOauthPathAuthorize;
	}

	public String getSurBaseUrl() {
		return surBaseUrl;
	}

	public void setSurBaseUrl(String surBaseUrl) {
		this.surBaseUrl = surBaseUrl;
	}

	public String getSurAgentToken() {
		return surAgentToken;
	}

	public void setSurAgentToken(String surAgentToken) {
		this.surAgentToken = surAgentToken;
	}

	public String getSurDelegationToken() {
		return surDelegationToken;
	}

	public void setSurDelegationToken(String surDelegationToken) {
		this.surDelegationToken = surDelegationToken;
	}

	public String getPgpBaseUrl() {
		return pgpBaseUrl;
	}

	public void setPgpBaseUrl(String pgpBaseUrl) {
		this.pgpBaseUrl = pgpBaseUrl;
	}

	public String getPgpSetbasketPath() {
		return pgpSetbasketPath;
	}

	public void setPgpSetbasketPath(String pgpSetbasketPath) {
		this.pgpSetbasketPath = pgpSetbasketPath;
	}

	public String getPgpRefundPath() {
		return pgpRefundPath;
	}

	public void setPgpRefundPath(String pgpRefundPath) {
		this.pgpRefundPath = pgpRefundPath;
	}

	public String getPgpRefundMkpPath() {
		return pgpRefundMkpPath;
	}

	public void setPgpRefundMkpPath(String pgpRefundMkpPath) {
		this.pgpRefundMkpPath = pgpRefundMkpPath;
	}

	public String getPgpInternetPath() {
		return pgpInternetPath;
	}

	public void setPgpInternetPath(String pgpInternetPath) {
		this.pgpInternetPath = pgpInternetPath;
	}

	public String getPgpPosPath() {
		return pgpPosPath;
	}

	public void setPgpPosPath(String pgpPosPath) {
		this.pgpPosPath = pgpPosPath;
	}

	public String getPgpCallCenterPath() {
		return pgpCallCenterPath;
	}

	public void setPgpCallCenterPath(String pgpCallCenterPath) {
		this.pgpCallCenterPath = pgpCallCenterPath;
	}

	public String getPgpAgenciesPath() {
		return pgpAgenciesPath;
	}

	public void setPgpAgenciesPath(String pgpAgenciesPath) {
		this.pgpAgenciesPath = pgpAgenciesPath;
	}

	public String getPgpGroupsPath() {
		return pgpGroupsPath;
	}

	public void setPgpGroupsPath(String pgpGroupsPath) {
		this.pgpGroupsPath = pgpGroupsPath;
	}

	public String getPgpSetbasketInternetUrl() {
		return pgpSetbasketInternetUrl;
	}

	public String getPgpSetbasketPosUrl() {
		return pgpSetbasketPosUrl;
	}

	public String getPgpSetbasketCallCenterUrl() {
		return pgpSetbasketCallCenterUrl;
	}

	public String getPgpSetbasketAgenciesUrl() {
		return pgpSetbasketAgenciesUrl;
	}

	public String getPgpSetbasketGroupsUrl() {
		return pgpSetbasketGroupsUrl;
	}

	public String getPgpRefundInternetUrl() {
		return pgpRefundInternetUrl;
	}

	public String getPgpRefundPosUrl() {
		return pgpRefundPosUrl;
	}

	public String getPgpRefundCallCenterUrl() {
		return pgpRefundCallCenterUrl;
	}

	public String getPgpRefundAgenciesUrl() {
		return pgpRefundAgenciesUrl;
	}

	public String getPgpRefundGroupsUrl() {
		return pgpRefundGroupsUrl;
	}

	public String getIdpOauthTokenUrl() {
		return idpOauthTokenUrl;
	}

	public String getIdpOauthUserInfoUrl() {
		return idpOauthUserInfoUrl;
	}

	public String getIdpOauthAuthorizeUrl() {
		return idpOauthAuthorizeUrl;
	}

	public String getSurAgentUrl() {
		return surAgentUrl;
	}

	public String getSurDelegationUrl() {
		return surDelegationUrl;
	}

	/**
	 * @return Las ids de canales que son INTERNET
	 */
	public Integer[] getChannelIdsInternet() {
		// Returns the stored array itself, so element changes made by a caller are seen by this
		// object too.
		return channelIdsInternet;
	}

	public void setChannelIdsInternet(Integer[] channelIdsInternet) {
		this.channelIdsInternet = channelIdsInternet;
	}

	public Integer getChannelIdInternet() {
		return channelIdInternet;
	}

	public void setChannelIdInternet(Integer channelIdInternet) {
		this.channelIdInternet = channelIdInternet;
	}

	public Integer getChannelIdPos() {
		return channelIdPos;
	}

	public void setChannelIdPos(Integer channelIdPos) {
		this.channelIdPos = channelIdPos;
	}

	public Integer getChannelIdCallCenter() {
		return channelIdCallCenter;
	}

	public void setChannelIdCallCenter(Integer channelIdCallCenter) {
		this.channelIdCallCenter = channelIdCallCenter;
	}

	public Integer getChannelIdAgencies() {
		return channelIdAgencies;
	}

	public void setChannelIdAgencies(Integer channelIdAgencies) {
		this.channelIdAgencies = channelIdAgencies;
	}

	public Integer getChannelIdGroups() {
		return channelIdGroups;
	}

	public void setChannelIdGroups(Integer channelIdGroups) {
		this.channelIdGroups = channelIdGroups;
	}

	public String getAppPosUrl() {
		return appPosUrl;
	}

	/**
	 * Unlike the other base setters, this one keeps its derived URLs in step with the base at
	 * once, with no need for recalculateUrls.
	 */
	public void setAppPosUrl(String appPosUrl) {
		this.appPosUrl = appPosUrl;

		// A null argument yields strings starting with "null", because Java string concatenation
		// renders null that way.
		this.appRefundUrl = this.appPosUrl + "abono?idCesta=";
		this.appReprintUrl = this.appPosUrl + "reimpresion?entradas=";
	}

	public String getAppRefundUrl() {
		return appRefundUrl;
	}

	public String getAppReprintUrl() {
		return appReprintUrl;
	}

	/**
	 * Recalculate derived URLS from base and path
	 */
	public void recalculateUrls() {
		// Each derived URL is assigned only when all of its parts are non-null. When a part is
		// missing, the derived field keeps whatever it held before rather than being cleared, so a
		// value from an earlier call can survive.
		if (this.idpOauthBaseUrl != null) {
			if (this.idpOauthPathToken != null) {
				this.idpOauthTokenUrl = this.idpOauthBaseUrl + this.idpOauthPathToken;
			}
			if (this.idpOauthPathUserInfo != null) {
				this.idpOauthUserInfoUrl = this.idpOauthBaseUrl + this.idpOauthPathUserInfo;
			}
			if (this.idpOauthPathAuthorize != null) {
				this.idpOauthAuthorizeUrl = this.idpOauthBaseUrl + this.idpOauthPathAuthorize;
			}
		}
		// Works like the identity-provider block: the base is concatenated with each token value
		// as it stands.
		if (this.surBaseUrl != null) {
			if (this.surAgentToken != null) {
				this.surAgentUrl = this.surBaseUrl + this.surAgentToken;
			}
			if (this.surDelegationToken != null) {
				this.surDelegationUrl = this.surBaseUrl + this.surDelegationToken;
			}
		}
		// Every gateway URL has the form base + channel path + operation path. For example, base
		// "B", POS path "/pos" and set-basket path "/basket" give "B/pos/basket".
		if (this.pgpBaseUrl != null) {
			if (this.pgpSetbasketPath != null) {
				// Each of the five channels is checked on its own, so a channel with no path
				// simply gets no set-basket URL while the others are still built.
				if (this.pgpInternetPath != null) {
					this.pgpSetbasketInternetUrl = this.pgpBaseUrl + this.pgpInternetPath + this.pgpSetbasketPath;
				}
				if (this.pgpPosPath != null) {
					this.pgpSetbasketPosUrl = this.pgpBaseUrl + this.pgpPosPath + this.pgpSetbasketPath;
				}
				if (this.pgpCallCenterPath != null) {
					this.pgpSetbasketCallCenterUrl = this.pgpBaseUrl + this.pgpCallCenterPath + this.pgpSetbasketPath;
				}
				if (this.pgpAgenciesPath != null) {
					this.pgpSetbasketAgenciesUrl = this.pgpBaseUrl + this.pgpAgenciesPath + this.pgpSetbasketPath;
				}
				if (this.pgpGroupsPath != null) {
					this.pgpSetbasketGroupsUrl = this.pgpBaseUrl + this.pgpGroupsPath + this.pgpSetbasketPath;
				}
			}
			// Built with the same channel-by-channel checks as the set-basket block, but with the
			// refund path as the last segment.
			if (this.pgpRefundPath != null) {
				if (this.pgpInternetPath != null) {
					this.pgpRefundInternetUrl = this.pgpBaseUrl + this.pgpInternetPath + this.pgpRefundPath;
				}
				if (this.pgpPosPath != null) {
					this.pgpRefundPosUrl = this.pgpBaseUrl + this.pgpPosPath + this.pgpRefundPath;
				}
				if (this.pgpCallCenterPath != null) {
					this.pgpRefundCallCenterUrl = this.pgpBaseUrl + this.pgpCallCenterPath + this.pgpRefundPath;
				}
				if (this.pgpAgenciesPath != null) {
					this.pgpRefundAgenciesUrl = this.pgpBaseUrl + this.pgpAgenciesPath + this.pgpRefundPath;
				}
				if (this.pgpGroupsPath != null) {
					this.pgpRefundGroupsUrl = this.pgpBaseUrl + this.pgpGroupsPath + this.pgpRefundPath;

				}
			}
			// Runs after the refund block, so when both pgpRefundMkpPath and pgpPosPath are set,
			// the POS refund URL built above is replaced by base + POS path + this path. The other
			// channels' refund URLs are left as built. Moving this step above the refund block
			// would reverse which value wins.
			if (pgpRefundMkpPath != null && pgpPosPath != null) {
				pgpRefundPosUrl = pgpBaseUrl + pgpPosPath + pgpRefundMkpPath;
			}
		}
	}
}
