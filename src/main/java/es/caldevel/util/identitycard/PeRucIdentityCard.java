package es.caldevel.util.identitycard;

import es.caldevel.exceptions.TicketingException;
import es.caldevel.util.ApiCallsUtil;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Peruvian RUC identity card.
 *
 * The accepted prefixes for the RUC are: 10, 15, 16, 17, 20
 *
 */
public class PeRucIdentityCard extends IdentityCard
{
    private static final String LOG_CLASS_NAME = "PeRucIdentityCard";

    @Override
    public boolean validate() throws TicketingException
    {
        LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "validate",
                "Validating RUC " + identityCard, LogTicketing.ActivityLog.GENERIC,
                null, null, null, null, null, null, null, null);

        if(StringUtils.isNumeric(identityCard) && identityCard.length() == 11
                && isRUCValid()
                && isRUCRegistered()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Verifies if the given RUC is valid or not
     *
     * @return boolean
     */
    private boolean isRUCValid()
    {
        if(identityCard == null) {
            return false;
        }

        int[] multipliers = {5,4,3,2,7,6,5,4,3,2};
        String[] prefixes = {"10", "20", "15", "16", "17", "20"};

        /*
          * The length of the RUC number contains the multipliers size + the last digit
          * e.g. 10 + 1
          */
        int length = multipliers.length + 1;

        // RUC length is always 11
        if (identityCard.length() != length) {
            return false;
        }

        // The RUC prefix must be 10, 20, 15, 16 or 17
        boolean isPrefixOk = false;
        for (String prefix : prefixes) {
            if (identityCard.substring(0,2).equals(prefix)) {
                isPrefixOk = true;
                break;
            }
        }
        if(!isPrefixOk) {
            return false;
        }

        // Check if all the characters from the RUC, except the last one, are numbers
        int sum = 0;
        for (int i = 0; i < multipliers.length; i++) {
            char section = identityCard.charAt(i);
            if (!Character.isDigit(section)) {
                return false;
            } else {
                sum += Character.getNumericValue(identityCard.charAt(i)) * multipliers[i];
            }
        }

        // Calculate the rest of RUC
        int rest = sum % length;

        // Calculate RUC module
        String response = String.valueOf(length - rest);
        // Verify if the last digit from the RUC
        // matches with the last digit calculated
        if(response.charAt(response.length() -1 ) == identityCard.charAt(identityCard.length() -1)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Verifies if the given RUC is already registered or not
     *
     * @return boolean
     */
    private boolean isRUCRegistered()
    {
        LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "isRUCRegistered",
                "Checking registered RUCs",
                LogTicketing.ActivityLog.GENERIC,
                null, null, null, null, null, null, null, null);

        String validationService = ConfiguracionTicketing.getParametroConfig("idcards_validation_service_url");

        LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "isRUCRegistered",
                "Validation service = " + validationService,
                LogTicketing.ActivityLog.GENERIC,
                null, null, null, null, null, null, null, null);

        // Check if the validation service URL for the RUC is configured
        if (validationService != null && validationService.length() > 15) {
            String request = null;
            String response = null;
            try {
                StringBuilder validationServiceUrl = new StringBuilder(validationService)
                        .append("?card_id=").append(identityCard)
                        .append("&card_type=").append(Integer.toString(IdentityCard.PE_RUC));

                request = validationServiceUrl.toString();

                LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "isRUCRegistered",
                        "Calling validation service. Request: " + request,
                        LogTicketing.ActivityLog.GENERIC,
                        null, null, null, null, null, null, null, null);

                response = ApiCallsUtil.callGetMethod(request, null, null);

                LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, "isRUCRegistered",
                        "Validation service response: " + response,
                        LogTicketing.ActivityLog.GENERIC,
                        null, null, null, null, null, null, null, null);

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonValidation =  (JSONObject)jsonParser.parse(response);
                Boolean rucRegistered = (Boolean) jsonValidation.get("valid");

                return rucRegistered;
            } catch (Exception e) {
                LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "isRUCRegistered",
                        "Exception (" + e.getMessage()
                                + ") calling validation service (" + request + "): "
                                + response,
                        LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, e, null);
                // Handle error in validation service call as not registered RUC
                return false;
            }
        } else {
            // No validation service configured: treat as not registered
            return false;
        }
    }
}
