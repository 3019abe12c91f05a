/*
 * Checks promo codes as card numbers against a remote card-verification HTTP API, as one promo
 * integration plugged into the loyalty base class. setup reads a user and password from the
 * integration's JSON configuration. validate obtains a session token through getAuthToken when
 * none is held, then sends the code with that token and accepts only a response with error 0 and
 * text "VALID". The token lives in an instance field shared across calls and is cleared when the
 * service reports an error, so the next validate authenticates again. setup has to succeed before
 * validate, because getAuthToken encodes user and passwd.
 */
package es.caldevel.util.loyalty.eyca;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.caldevel.datos.fidelizacion.FidePromoIntegration;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.loyalty.PromoIntegrationImplInterface;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.fluent.Request;
import org.apache.logging.log4j.Level;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class PromoIntegrationEyca extends PromoIntegrationImplInterface {

    private static final String LOG_CLASS_NAME = "PromoIntegrationEyca";
    /**
     * Kept only so log messages can name the integration id.
     */
    private FidePromoIntegration fpi;
    private String user;
    private String passwd;
    /**
     * Session id returned by the auth call; null until the first validate and reset to null after
     * an error response.
     */
    private String token;

    private static final String URL_EYCA = "https://ccdb.eyca.org:8080/api/";
        

    @Override
    public String manipulatePromoCode(String promoCode) {
        //In this integration, specific promo code has no mask, so nothing to do
        return promoCode;
    }

    @Override
    protected boolean setup(FidePromoIntegration idPromoIntegration) {
              
        if (idPromoIntegration == null) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "setup", "Missing promo integration", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
            return false;
        }
        
        // Stored before the configuration checks, so it is set even when setup then returns false.
        this.fpi = idPromoIntegration;
        
        if (idPromoIntegration.getConfiguration() == null || idPromoIntegration.getConfiguration().isEmpty()) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "setup", "Empty configuration to setup promo integration: " + idPromoIntegration.getIdPromoIntegration(), LogTicketing.ActivityLog.GENERIC, idPromoIntegration.toString(), null, null, null, null);
            return false;
        }
        
        try {

            // A null result counts as failure and returns false without logging.
            JSONObject params = PromoIntegrationImplInterface.getJsonConfiguration(idPromoIntegration.getConfiguration());
            if (params == null) {
                return false;
            }
            user = (String) params.get("user");
            passwd = (String) params.get("passwd");
            
            // Both keys must be present; either one missing fails setup silently.
            if (user == null || passwd == null) {
                return false;
            }
             
        } catch (ParseException e) {
            
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "setup", "Failed to setup the configuration for promo integration: " + idPromoIntegration.getIdPromoIntegration(), LogTicketing.ActivityLog.GENERIC, "Config: " + idPromoIntegration.getConfiguration(), null, null, e, null);
            return false;
        }
        
        return true;
    }

    @Override
    public boolean validate(String promoCode) {
                
        // On the first call, or after a reset, a new token is fetched; if authentication fails the
        // token stays null and the check below returns false.
        if (token == null || token.isEmpty()) {
            getAuthToken();
        }
        
        if (token == null || token.isEmpty()) return false;

        
        String url = null;
        String result = null;

        try {
            // Code and token are URL-encoded as UTF-8 so a space or '&' in either cannot break the
            // query string.
            url = new StringBuilder(URL_EYCA)
                    .append("verify_card?type=json&card_number=")
                    .append(URLEncoder.encode(promoCode, StandardCharsets.UTF_8.name()))
                    .append("&session_id=")
                    .append(URLEncoder.encode(this.token, StandardCharsets.UTF_8.name())).toString();

            // With the fluent client, a non-success HTTP status surfaces as an IOException and
            // ends in the catch below.
            result = Request.Get(url).execute().returnContent().asString();
            
            if (result == null || result.isEmpty()) {
                return false;
            }
            
            Gson gson = new GsonBuilder().create();
            EycaResponse response = gson.fromJson(result, EycaResponse.class);
            // Success needs error exactly 0 and text exactly "VALID"; for example error 0 with any
            // other text is a rejected card.
            if (response == null || response.getApiResponse() == null || response.getApiResponse().getError() == null || response.getApiResponse().getError() != 0 || !"VALID".equals(response.getApiResponse().getText())) {
                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "validate", "Invalid card for promo integration: " + this.fpi.getIdPromoIntegration() + ", code: " + promoCode, LogTicketing.ActivityLog.GENERIC, "Response: " + result, null, null, null, null);
                // The token is dropped only when the service signals an error (missing or
                // non-zero), not when the card is merely not valid. So error 0 with text "EXPIRED"
                // keeps the session, while error 2 forces re-authentication next time.
                if (response == null || response.getApiResponse() == null || response.getApiResponse().getError() == null || response.getApiResponse().getError() != 0) {
                    this.token = null;
                }
                return false;
            }
            
            return true;
            
        } catch (IOException e) {
            
            // A transport failure leaves the token as it was.
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "validate", "Error in validating for promo integration: " + this.fpi.getIdPromoIntegration() + ", code: " + promoCode, LogTicketing.ActivityLog.GENERIC, "Response: " + result, null, null, e, null);
            return false;
        }

    }
    
    // Requests a session id from the service and stores it as the token
    private void getAuthToken() {
        
        String url = null;
        String result = null;
        
        try {
            url = new StringBuilder(URL_EYCA)
                    .append("auth?type=json&username=")
                    .append(URLEncoder.encode(this.user, StandardCharsets.UTF_8.name()))
                    .append("&password=")
                    .append(URLEncoder.encode(this.passwd, StandardCharsets.UTF_8.name())).toString();

            result = Request.Get(url).execute().returnContent().asString();
            
            if (result == null || result.isEmpty()) {
                return;
            }
            
            Gson gson = new GsonBuilder().create();
            EycaResponse response = gson.fromJson(result, EycaResponse.class);
            // On any error the existing token is left unchanged, so validate sees no token and
            // fails.
            if (response == null || response.getApiResponse() == null || response.getApiResponse().getError() == null || response.getApiResponse().getError() != 0 ) {
                return;
            }
            
            // On success the response text carries the session id.
            this.token = response.getApiResponse().getText();

        } catch (IOException e) {
            
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "setup", "Error in authentication for promo integration: " + this.fpi.getIdPromoIntegration(), LogTicketing.ActivityLog.GENERIC, "Response: " + result, null, null, e, null);
        }
    }
}
