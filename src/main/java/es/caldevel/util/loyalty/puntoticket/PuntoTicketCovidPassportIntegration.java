/*
 * Checks every attendee of a sale against an external membership microservice before the sale is
 * accepted. validateTransaction walks the sale's detail lines in order and stops at the first
 * attendee that fails. validateAttendee needs a tax id and a birthdate, reformats the birthdate,
 * and passes them to validate. validate reads the service base URL from configuration and sends
 * event id, RUT and birthdate through PuntoTicketMicroservice.call. Failures are logged and
 * reported as false rather than thrown.
 */
package es.caldevel.util.loyalty.puntoticket;

import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.Venta;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;

public class PuntoTicketCovidPassportIntegration   {    
    
    private static final String LOG_CLASS_NAME = "PuntoTicketCovidPassportIntegration";
    private static final String SERVICE_NAME = "PaseMovilidadServicio";
    
    
    public static boolean validateTransaction(Venta transaction) {
        
        // Starting at true means a sale with no detail lines is accepted.
        boolean result = true;
        
        for (DetalleVenta dv: transaction.getDetalle()) {
            
            // Dato1 is passed on as the attendee's birthdate.
            result = validateAttendee(dv.getIdEvento(), dv.getFechaCelebracionStr(), dv.getTitularNif(), dv.getDato1());
            
            if (!result) {
                break;
            }
        }
        
        return result;
    }
    
    
    public static boolean validateAttendee(Integer idEvent, String eventDate, String nif, String birthdate) {
        
        final String LOG_METHOD_NAME = "validateTransaction";
                
        // Empty strings are rejected here, while validate only checks for null.
        if (nif == null || nif.isEmpty() || birthdate == null || birthdate.isEmpty() ) {
            LogTicketing.log(Level.WARN, LOG_CLASS_NAME, LOG_METHOD_NAME, "Missing required params for communication with PTs microservice. Asking buyers for RUT and birthdate is mandatory in this event", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
            return false;
        }
        

        // Unparseable input is forwarded as written and left for the service to judge.
        String formattedBirthdate = formatBirthdate(birthdate);

        boolean buyerValidated = validate(idEvent, nif, formattedBirthdate);

        if (!buyerValidated) {            
            LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to validate buyer against PTs Covid Passport microservice", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
            return false;
        }    

        return true;
    }
    
    
    
    private static boolean validate(Integer idEvent, String buyerRUT, String buyerBirthdate) {
                
        final String LOG_METHOD_NAME = "validate";
        
        // The base URL is read from configuration on each call.
        final String urlMicroservice = ConfiguracionTicketing.getParametroConfig("pt.promos.microservice");
        if (urlMicroservice == null || urlMicroservice.isEmpty()) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Missing configuration for PuntoTicket microservice url", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
            return false;
        }
        
        if (idEvent == null || buyerRUT == null || buyerBirthdate == null) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Missing configuration for PuntoTicket microservice url", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
            return false;
        }
        
        // The path is appended to the base as given, so a base ending in '/' yields a double
        // slash.
        final String url = new StringBuilder(urlMicroservice).append("/Promocion/v1/SolicitarMembresia").toString();
                
        Map<String, String> parameters = new HashMap<>();
        parameters.put("EventoID", idEvent.toString());
        parameters.put("RUT", buyerRUT);
        parameters.put("FechaNacimiento", buyerBirthdate);

        try {
            PromosPTMicroserviceResponse response = PuntoTicketMicroservice.call(url, SERVICE_NAME, parameters);
            // Only a Codigo of "0" counts as validated; a null Codigo throws inside the try and
            // ends as false.
            return response != null && response.getCodigo().equals("0");

        } catch (Exception e) {

            // Any exception, including one from the call itself, is logged and treated as a failed
            // validation.
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to validate covid passport for user with RUT " + buyerRUT, LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
            return false;
        }

    }
    
    
    // Converts yyyy-MM-dd to dd-MM-yyyy; unparseable input is returned unchanged
    private static String formatBirthdate(String birthdate) {

        // Formatters are created per call because SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient parsing makes "2000-13-40" fail instead of rolling over into a later date;
        // "1990-07-05" becomes "05-07-1990".
        formatter.setLenient(false);
        try {
            Date date = formatter.parse(birthdate);
            SimpleDateFormat newFormatter = new SimpleDateFormat("dd-MM-yyyy");
            return newFormatter.format(date);

        } catch (ParseException e) {
            return birthdate;
        }
        
    }
}
