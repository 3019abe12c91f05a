/*
 * Supports single sign-on logins. It builds the app's post-login redirect URL, keeps the caller's
 * return URL between redirects in Redis with a session fallback, exchanges the provider's
 * authorization code for a token, and turns the token's payload into a Comprador buyer. Only the
 * provider whose name equals LALIGA gets a token exchange and buyer parsing. The expected order is
 * saveReturnUrl before redirecting, then validateSsoResponse and getBuyerDataFromResponse on
 * return, with getSsoReturnUrl to send the user back.
 */
package es.caldevel.util;

import com.google.gson.Gson;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.SsoProvider;
import es.caldevel.datos.api.laliga.LaLigaAccessToken;
import es.caldevel.datos.api.laliga.LaLigaCustomerInfo;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.TicketingException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.Level;

import redis.clients.jedis.Jedis;

public final class SsoProvidersUtil {
	/**
	 * Log
	 */
	private static final String LOG_CLASS_NAME = SsoProvidersUtil.class.getSimpleName();
  
	// SsoProviders
  
	public static final String LALIGA = "laliga";
	public static final String ECI = "eci";

  	/**
  	 * Prefix of the Redis key, followed by the per-flow key; on its own it is also the session
  	 * attribute name.
  	 */
  	private static final String RETURN_URL_KEY = "return_url_";
  	/**
  	 * Expiry in seconds passed to setex, so a stored return URL lasts five minutes in Redis.
  	 */
  	private static final int EXPIRE_TIME_RETURN_URL = 300;
  
	private SsoProvidersUtil() {
	}
  
  
	/**
	 * Appends "socialAuthSuccess" to urlBase, and for providers other than LALIGA a query string;
	 * for provider "eci", key "k1" and purchaseRef "R9" the result ends in
	 * "socialAuthSuccess?provider=eci&key=k1&localizador=R9". ssoProvider must not be null.
	 */
	public static String buildRedirectUrl(final String urlBase, final SsoProvider ssoProvider, final String key, final String purchaseRef) {
  
	  final StringBuilder urlBuilder = new StringBuilder(urlBase) 
										.append("socialAuthSuccess");
  
	  if (!LALIGA.equals(ssoProvider.getSsoProvider())) {
		urlBuilder.append("?provider=")
				  .append(ssoProvider.getSsoProvider())
				  .append("&key=")
				  .append(key);
  
		if (purchaseRef != null) {
		  urlBuilder.append("&localizador=")
					 .append(purchaseRef);
		}
	  }
  
	  return urlBuilder.toString();
	}
 

	/**
	 * Delegates to the provider's own URL builder; a null provider gives an empty string.
	 */
	public static String generateSsoProviderUrl(SsoProvider provider, final boolean returnUrlRedirected, final String returnUrlKey, final String returnUrl) {
      String generatedUrl = "";
      if(provider != null) {
          generatedUrl = provider.generateUrl(returnUrlRedirected, returnUrlKey, returnUrl);
      }
      return generatedUrl;
    }
  

    /**
     * Redis is checked first when active; a miss, such as an entry expired after 300 seconds,
     * falls back to the session. The session attribute ignores ssoReturnUrlKey, so it holds only
     * the last saved URL per session, and getSession() creates a session if there is none.
     */
    public static String getSsoReturnUrl(final String ssoReturnUrlKey, final HttpServletRequest request) {
      String returnUrl = null;
      final ConfiguracionTicketing conf = ConfiguracionTicketing.getInstance();
      if (conf.getRedisActive()) { // if redis cache active, trying to get return url from there instead of user's session
          try (Jedis redisCache = JedisFactory.getResource()) {
              returnUrl = redisCache.get(RETURN_URL_KEY + ssoReturnUrlKey);
          }
      }
      if (returnUrl == null) { // ... keep trying with user's session old way ...
          returnUrl = (String)request.getSession().getAttribute(RETURN_URL_KEY);
      }

      return returnUrl;
    }
  
  
    /**
     * Nothing is stored unless both the key and the URL are non-null. When Redis is active the
     * session is not written, because saved becomes true after setex and a Redis failure throws
     * out of this method.
     */
    public static void saveReturnUrl(final HttpServletRequest httpServletRequest, final String ssoReturnUrlKey, final String returnUrl) {
      if ((returnUrl != null) && (ssoReturnUrlKey != null)) {
          final ConfiguracionTicketing conf = ConfiguracionTicketing.getInstance();
          boolean saved = false;
          if (conf.getRedisActive()) { // ... trying first to save return url in redis cache ...
              try (Jedis redisCache = JedisFactory.getResource()) {
                  redisCache.setex(RETURN_URL_KEY + ssoReturnUrlKey, EXPIRE_TIME_RETURN_URL, returnUrl);
                  saved = true;
              }
          }
		if (!saved && httpServletRequest != null) { // ... save in user's session the old way as backup ... 
			httpServletRequest.getSession().setAttribute(RETURN_URL_KEY, returnUrl);
		}
      }
    }
  

	/**
	 * For LALIGA, sends an authorization_code grant with the request's "code" parameter to the
	 * provider's API URL and parses the JSON reply into a LaLigaAccessToken. Other providers, or
	 * an empty reply, give null.
	 */
	public static Object validateSsoResponse(HttpServletRequest httpServletRequest, SsoProvider ssoProvider) {
	  final String LOG_METHOD_NAME = "validateSsoResponse";
  
	  if (LALIGA.equals(ssoProvider.getSsoProvider())) { // LALIGA validation process
  
		final String code = httpServletRequest.getParameter("code");
		// The scope asks for openid, the client's own scope and offline_access.
		final String scope = "openid " + ssoProvider.getClientIdWeb() + " offline_access";
  
		final List<NameValuePair> lstParams = new ArrayList<>();
  
		lstParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
		lstParams.add(new BasicNameValuePair("code", code));
		lstParams.add(new BasicNameValuePair("client_id", ssoProvider.getClientIdWeb()));
		lstParams.add(new BasicNameValuePair("scope", scope));
  
		final String json  = RestServiceClient.call(ssoProvider.getUrlApi(), lstParams);
  
		// the response carries the tokens, so only its presence is logged
		LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Validating laliga Sso sign-in return code", LogTicketing.ActivityLog.DATABASE,
			 null,
			 null,
			 null, 
			 null,
			 LogTicketing.newMap("laligaSsoLoginCode", code,
								"validationResponse", (json != null && !json.isEmpty()) ? "received" : "empty"));
  
		if (json != null && !json.isEmpty()) {		  
		  return new Gson().fromJson(json, LaLigaAccessToken.class);
		}
	  }
  
	  // valid response will be of different types
	  // it is evaluated in the source method
	  return null;
	}
  
  
	/**
	 * Throws TicketingException for a null response, for any provider other than LALIGA, or when
	 * the token payload does not parse; otherwise maps the payload to a Comprador.
	 */
	public static Comprador getBuyerDataFromResponse(final SsoProvider ssoProvider, final Object responseBody)
		throws TicketingException {
  
	  final String LOG_METHOD_NAME = "getBuyerDataFromResponse";
  
	  if (responseBody == null) {
		LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to get a response from Laliga Sso provider when validating buyer", LogTicketing.ActivityLog.DATABASE,
			null,
			null,
			null, 
			null, 
			null);		  
  
		throw new TicketingException(ErrorCode.ERR_GL_INVALID_PARAMETERS);
	  }
	  
	  Object customerInfo = null; // By default, received responseBody supposed to be invalid
  
	  // Get the inside of the JWT (evaluate SsoProvider again to validate correct response object type)
	  if (LALIGA.equals(ssoProvider.getSsoProvider())) {
		final LaLigaAccessToken laligaResponse = (LaLigaAccessToken)responseBody;
  
		// An access token is three dot-separated segments; the payload is the second, decoded as
		// URL-safe Base64 and read as JSON. Only the payload is read here, not the signature.
		final String[] split_string = laligaResponse.getAccess_token().split("\\.");
		final String base64EncodedBody = split_string[1];
		final Base64 base64Url = new Base64(true);
  
		// this is the inside of the JWT
		final String body = new String(base64Url.decode(base64EncodedBody));
  
		customerInfo = new Gson().fromJson(body, LaLigaCustomerInfo.class);
  
		if (customerInfo == null) { // O si la respuesta no es correcta
  
		  LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to get a response from Laliga Sso provider when validating buyer", LogTicketing.ActivityLog.DATABASE,
						 null,
						 null,
						 null, 
						 null,
						 LogTicketing.newMap("laligaSsoAccessToken", "[hidden]",
											  "laligaSsoJWTDecoded", body));
  
		  throw new TicketingException(ErrorCode.ERR_GL_INVALID_PARAMETERS);
		}
	  }
  
	  // customerInfo is still null here only for providers other than LALIGA, which makes them
	  // fail with the same error.
	  if (customerInfo == null) {
  
		LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to get a response from Laliga Sso provider when validating buyer", LogTicketing.ActivityLog.DATABASE,
						 null,
						 null,
						 null, 
						 null,
						 null);
		
		throw new TicketingException(ErrorCode.ERR_GL_INVALID_PARAMETERS);
	  }

	  return parseCustomer(ssoProvider, customerInfo);
	}

	
	/**
	 * Returns null for providers other than LALIGA. The token's sub becomes both the OAuth id and
	 * the username, its profile id and audience go into the custom fields.
	 */
	private static Comprador parseCustomer(SsoProvider ssoProvider, Object customerInfoObj) {
		Comprador buyer = null;

		if (LALIGA.equals(ssoProvider.getSsoProvider())) {
			buyer = new Comprador();
			final LaLigaCustomerInfo customerInfo = (LaLigaCustomerInfo) customerInfoObj;

			buyer.setOauthProvider(ssoProvider.getSsoProvider());
			buyer.setOauthId(customerInfo.getSub());
			buyer.setCustomCompr1(customerInfo.getExtension_UserProfileId());
			// Guardar audience
			buyer.setCustomCompr2(customerInfo.getAud());

			// Email
			String email = customerInfo.getEmail();
			buyer.setEmail(email);

			// Username con el identificador del proveedor
			buyer.setUsername(customerInfo.getSub());

			// Nombre: given_name o, si falta, la parte local del email
			String buyerName = customerInfo.getGiven_name();

			if ((buyerName == null || buyerName.isEmpty()) && email != null) {
				int i = email.indexOf("@");
				buyerName = i >= 0 ? email.substring(0, i) : email;
			}

			buyer.setNombre(buyerName);
			String surname = customerInfo.getFamily_name();
			// A missing family name falls back to the chosen first name, so the surname may repeat
			// it.
			if (surname == null || surname.isEmpty()) {
				surname = buyerName;
			}
			buyer.setApellidos(surname);
		}

		return buyer;
	}
}
