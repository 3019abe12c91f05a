package es.caldevel.util.loyalty.puntoticket;

import com.google.gson.Gson;

import es.caldevel.util.ApiCallsUtil;
import es.caldevel.util.LogTicketing;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;

/**
 * Cliente del microservicio de promociones de PuntoTicket (URL base en el parámetro pt.promos.microservice).
 */
public final class PuntoTicketMicroservice {

    private static final String LOG_CLASS_NAME = "PuntoTicketMicroservice";

    private PuntoTicketMicroservice() {
    }

    /**
     * Hace un POST JSON {"Servicio": serviceName, "Parametros": {...}} a la url indicada.
     *
     * @param url url completa de la operación
     * @param serviceName servicio del microservicio (BinesServicio, PaseMovilidadServicio...)
     * @param parameters parámetros del servicio
     * @return respuesta del microservicio, o null si no hay respuesta
     */
    public static PromosPTMicroserviceResponse call(String url, String serviceName, Map<String, String> parameters) {

        final String LOG_METHOD_NAME = "call";

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Servicio", serviceName);
        body.put("Parametros", parameters);

        Gson gson = new Gson();
        String response = ApiCallsUtil.doHttpPostJsonCall(url, null, gson.toJson(body));

        if (response == null || response.isEmpty()) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Empty response from PuntoTicket microservice: " + url + ", service: " + serviceName, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
            return null;
        }

        return gson.fromJson(response, PromosPTMicroserviceResponse.class);
    }
}
