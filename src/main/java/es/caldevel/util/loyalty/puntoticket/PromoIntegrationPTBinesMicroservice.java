/*
 * Validates promo codes by asking a PuntoTicket microservice for a membership, with the service
 * URL coming from global configuration and the remaining details from the integration's own JSON
 * configuration. setup stores the integration, the microservice URL and three configured strings
 * (service name, code type, integration type), and validate uses them to build the request
 * parameters. The call is delegated to PuntoTicketMicroservice, and a response code of "0" means
 * the code is accepted. For the bines service, manipulatePromoCode passes the code through
 * VentaUtil.enmascaraTarjetaInv; for any other service it leaves the code as is.
 */
package es.caldevel.util.loyalty.puntoticket;

import es.caldevel.datos.fidelizacion.FidePromoIntegration;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.VentaUtil;
import es.caldevel.util.loyalty.PromoIntegrationImplInterface;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class PromoIntegrationPTBinesMicroservice extends PromoIntegrationImplInterface {

    private static final String LOG_CLASS_NAME = "PromoIntegrationPTBinesMicroservice";
    /**
     * Service name that switches manipulatePromoCode from returning the code as is to transforming
     * it.
     */
    private static final String SERVICE_NAME_BINES = "BinesServicio";
    private FidePromoIntegration fpi;
    private String urlMicroservice;
    private String serviceName;
    private String codeType;
    private String integrationType;

    @Override
    protected boolean setup(FidePromoIntegration idPromoIntegration) {
        
        final String LOG_METHOD_NAME = "setup";
        
        if (idPromoIntegration == null) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Missing promo integration", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
            return false;
        }
        
        if (idPromoIntegration.getConfiguration() == null || idPromoIntegration.getConfiguration().isEmpty()) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Empty configuration to setup promo integration: " + idPromoIntegration.getIdPromoIntegration(), LogTicketing.ActivityLog.GENERIC, idPromoIntegration.toString(), null, null, null, null);
            return false;
        }

        this.fpi = idPromoIntegration;
        
        // The microservice URL is a global setting, shared by every integration of this type,
        // rather than part of the per-integration JSON.
        this.urlMicroservice = ConfiguracionTicketing.getParametroConfig("pt.promos.microservice");
        if (this.urlMicroservice == null) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Missing configuration for PuntoTicket promos microservice url", LogTicketing.ActivityLog.GENERIC, idPromoIntegration.toString(), null, null, null, null);
            return false;
        }
        
        try {

            JSONObject params = PromoIntegrationImplInterface.getJsonConfiguration(idPromoIntegration.getConfiguration());
            if (params == null) {
                return false;
            }
            
            // Missing keys leave these fields null without failing setup; only a null params
            // object or a parse error makes setup return false.
            this.serviceName = (String) params.get("service_name");
            this.codeType = (String) params.get("code_type");
            this.integrationType = (String) params.get("integration_type");
            
            return true;
             
        } catch (ParseException e) {
            
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to setup the configuration for promo integration: " + idPromoIntegration.getIdPromoIntegration(), LogTicketing.ActivityLog.GENERIC, "Config: " + idPromoIntegration.getConfiguration(), null, null, e, null);
            return false;
        }
    }

    @Override
    public boolean validate(String promoCode) {
                
        final String LOG_METHOD_NAME = "validate";
        
        // The fixed path is appended to the configured URL with its own leading slash, so the
        // configured value is expected without a trailing one.
        final String url = new StringBuilder(this.urlMicroservice).append("/Promocion/v1/SolicitarMembresia").toString();
        
        Map<String, String> parameters = new HashMap<>();
        parameters.put("Tipo", this.integrationType);
        // The configured code type is the parameter name under which the promo code is sent, so
        // the same class can submit different kinds of codes.
        parameters.put(this.codeType, promoCode);

        try {
            PromosPTMicroserviceResponse response = PuntoTicketMicroservice.call(url, this.serviceName, parameters);
            // Only a non-null response whose code is "0" validates; a null code makes equals
            // throw, which lands in the catch and returns false.
            return response != null && response.getCodigo().equals("0");

        } catch (Exception e) {

            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error in validating for promo integration: " + this.fpi.getIdPromoIntegration() + ", code: " + promoCode, LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
            return false;
        }

    }
    
    @Override
    public String manipulatePromoCode(String promoCode) {
        
        String result = promoCode;
        // For example, with service_name set to "BinesServicio" the code goes through
        // VentaUtil.enmascaraTarjetaInv; with any other name, or none, it comes back unchanged.
        if (SERVICE_NAME_BINES.equals(this.serviceName)) {
            result = VentaUtil.enmascaraTarjetaInv(promoCode);
        }
        return result;
    }

}
