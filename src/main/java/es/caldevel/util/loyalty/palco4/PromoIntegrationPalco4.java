/*
 * Checks promo codes against a remote HTTP service whose access data comes from a JSON
 * configuration stored on a FidePromoIntegration. setup parses that configuration into a token, a
 * base URL and an optional external promo id, and returns false whenever a required piece is
 * absent. validate then builds a GET request from those fields plus the code and reads the
 * plain-text reply as a boolean. validate depends on fields filled by setup, so setup must succeed
 * first. Codes are passed through unchanged by manipulatePromoCode.
 */
package es.caldevel.util.loyalty.palco4;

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

public class PromoIntegrationPalco4 extends PromoIntegrationImplInterface {

    private static final String LOG_CLASS_NAME = "PromoIntegrationPalco4";
    private FidePromoIntegration fpi;
    /**
     * Token, base URL and promo id are all filled by setup and read by validate; the base URL
     * always ends in a slash once setup succeeds.
     */
    private String token;
    private String apiUrl;
    private String promoId;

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
        
        this.fpi = idPromoIntegration;
        
        // A null or empty configuration string is rejected before parsing, so getJsonConfiguration
        // is only reached with text to parse.
        if (idPromoIntegration.getConfiguration() == null || idPromoIntegration.getConfiguration().isEmpty()) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "setup", "Empty configuration to setup promo integration: " + idPromoIntegration.getIdPromoIntegration(), LogTicketing.ActivityLog.GENERIC, idPromoIntegration.toString(), null, null, null, null);
            return false;
        }
        
        try {

            JSONObject params = PromoIntegrationImplInterface.getJsonConfiguration(idPromoIntegration.getConfiguration());
            if (params == null) {
                return false;
            }
            token = (String) params.get("token");
            apiUrl = (String) params.get("api_url");
            
            // The slash is added so that "validate?..." can be appended directly; a base of x/api
            // becomes x/api/ and the request goes to x/api/validate.
            if (apiUrl != null && !apiUrl.endsWith("/")) {
                apiUrl = apiUrl + '/';
            }
            
            // The external promo id is optional: unlike token and api_url, its absence does not
            // fail setup, and validate simply omits the promoId parameter.
            promoId = (String) params.get("external_promo_id");
            
            if (token == null || apiUrl == null) {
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
                
        // An empty token counts as missing here, although setup only rejects a null one.
        if (token == null || token.isEmpty()) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "setup", "Error in authentication for promo integration: " + this.fpi.getIdPromoIntegration(), LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
            return false;
        }
        
        String url = null;
        String result = null;

        try {
            // Token, promo id and code are URL-encoded as UTF-8, so characters such as spaces or
            // ampersands cannot break the query string.
            url = new StringBuilder(apiUrl)
                    .append("validate?type=json&token=")
                    .append(URLEncoder.encode(token, StandardCharsets.UTF_8.name())).toString();
            
            if (this.promoId != null) {
                url = url.concat( "&promoId=" + URLEncoder.encode(this.promoId, StandardCharsets.UTF_8.name()) );
            }
            
            if (promoCode != null) {
                url = url.concat( "&promoCode=" + URLEncoder.encode(promoCode, StandardCharsets.UTF_8.name()) );
            }

            // With the fluent client, a non-success HTTP status surfaces as an IOException and
            // ends in the catch below with a false result.
            result = Request.Get(url).execute().returnContent().asString();
            
            if (result == null || result.isEmpty()) {
                return false;
            }
            
            // The body is true only when it equals "true" ignoring case; any other text, such as
            // "1" or "yes", gives false.
            return new Boolean(result);

        } catch (IOException e) {
            
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "validate", "Error in validating for promo integration: " + this.fpi.getIdPromoIntegration() + ", code: " + promoCode, LogTicketing.ActivityLog.GENERIC, "Response: " + result, null, null, e, null);
            return false;
        }

    }

}
