package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.TipoPrecio;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.Constantes;
import es.caldevel.util.Formatos;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.UtilTicketing;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public abstract class PaymentMethodBase implements PaymentMethodInterface {

    // Log constants
    private static final String LOG_CLASS_NAME = "PaymentMethodBase";

    // Static fields shared with heirs
    protected static final String URL_NOTIFICATIONS_CALLBACK_BASE = "/api2/v2/paymentNotifications/";
    protected static final String HEADER_AUTHORIZATION = "Authorization";

    public static final char TRANSACTION_DEFAULT_REF_SEPARATOR = 'n';
    public static final char TRANSACTION_RANDOM_COMPONENT_SEPARATOR = 'r';
    protected static final String TRANSACTION_DEFAULT_REF_PREFIX = "000000000";
    protected static final String PAYMENT_RESULT_OK = "OK";
    protected static final String PAYMENT_RESULT_KO = "KO";

    
    protected static final String PARAM_TOKEN = "token";
    protected static final String PARAM_CARD_HOLDER = "cardHolder";
    
    
    

    /**
     * Generate a <code>PagoVenta</code> object. All not previously specified
     * fields are assigned with default values
     *
     * @param idSale Sale identifier
     * @param nSeq
     * @param amount Amount to charge
     * @param companyPaymentMethod Company specific payment method
     * @return Transaction payment object
     */
    @Override
    public PagoVenta createNewPayment(
            Integer idSale, Integer nSeq, BigDecimal amount, FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
        PagoVenta pv = new PagoVenta();
        pv.setFecha(DateTime.now());
        pv.setImporte(amount);
        pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
        pv.setIdEmpresaFormaPago(companyPaymentMethod.getIdEmpresaFormaPago());
        pv.setIdFormaPago(companyPaymentMethod.getIdFormaPago());
        pv.setNumComercio(companyPaymentMethod.getNumComercio());
        pv.setTerminal(companyPaymentMethod.getTerminal());

        pv.setRefPagoTarjeta(null);
        pv.setAutorizacion(null);
        pv.setIdUsuario(idUser);

        // Default payment reference: sale id padded to 9 digits, separator and a random string
        String sIdVenta = TRANSACTION_DEFAULT_REF_PREFIX + idSale.toString();
        sIdVenta = sIdVenta.substring(sIdVenta.length() - 9);
        String randomString = UtilTicketing.getCadenaAlfanumAleatoria("", 5);
        randomString = randomString.replace(TRANSACTION_DEFAULT_REF_SEPARATOR, 'N');
        pv.setRefPagoTarjeta(sIdVenta + TRANSACTION_DEFAULT_REF_SEPARATOR + randomString);

        pv.setIdVenta(idSale);
        pv.setnSeq(null);
        pv.setModificado(Boolean.TRUE);
        pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));
        return pv;
    }

    /**
     * Prepare and log as payment activity for a step in the processing of a payment
     *
     * @param level Log level
     * @param className Class generating the payment
     * @param methodName Method generating the payment
     * @param message Log message
     * @param payment Transaction receiving the payment
     * @param e Exception being logged
     * @param extra Extra info map
     */
    protected static void logPaymentStep(Level level, String className, String methodName, String message,
            PagoVenta payment, Exception e, Map<String, Object> extra) {
        Map<String, Object> logParams = null;
        if (payment != null) {
            logParams = LogTicketing.newMap("_payment_ref", payment.getRefPagoTarjeta(),
                    "_booking_ref", payment.getExtra("locator"), "_order_id", payment.getIdVenta());
        }
        if (extra != null && logParams != null) {
            logParams.putAll(extra);
        }
        LogTicketing.log(level, className, methodName, message, LogTicketing.ActivityLog.PAYMENT,
                null, null, null, e, logParams);
    }

    /**
     * Recover the next payment identifier to be assigned
     *
     * @param transaction Transaction receiving a new payment
     * @return Next unassigned payment identifier
     */
    protected static Integer getPaymentNextNSeq(Venta transaction) {

        if (transaction != null && transaction.getPago() != null) {
            PagoVenta[] payments = transaction.getPago();
            return payments.length + 1;
        } else {
            return 1;
        }
    }

    /**
     * Generate a default payment reference according to established default configuration
     *
     * @param idTransaction Transaction identifier
     * @param nSeq Payment identifier within transaction
     * @param addRandomToken Add a random token to reference
     * @return Payment reference string
     */
    protected static String buildDefaultPaymentReference(Integer idTransaction, Integer nSeq, boolean addRandomToken) {
        // The payment reference structure is as follows: vvvvvvvvvnccrrrr
        // vvvvvvvvv - Sale identifier number left padded with 0 up to 9 digits
        // n         - literal character to mark sale id section end and begin of next section
        // cc        - Payment identifier within sale
        // r         - literal character to mark payment reference end and begin of random hash (optional)
        // rrr       - Random string (optional)

        String sIdVenta = new StringBuilder(TRANSACTION_DEFAULT_REF_PREFIX).append(idTransaction).toString();
        sIdVenta = sIdVenta.substring(sIdVenta.length() - 9);
        String randomComponent = UtilTicketing.getRandomAlphanumericString(3, true);
        StringBuilder sb = new StringBuilder();
        sb.append(sIdVenta).append(TRANSACTION_DEFAULT_REF_SEPARATOR).append(Formatos.FORMATO_ENTERO_2.format(nSeq));
        if (addRandomToken) {
            sb.append(TRANSACTION_RANDOM_COMPONENT_SEPARATOR).append(randomComponent);
        }

        return sb.toString();
    }

    /**
     * Generate the URL of the function to be called by the payment gateway to pass the result of the transaction
     *
     * @param companyPaymentMethod Company specific payment method definition
     * @param purchaseRef Purchase reference
     * @param urlBase Payment callback URL base
     * @param paymentResult Payment result (if known)
     * @return Payment callback URL
     */
    protected static String buildCallbackUrl(FormaPagoEmpresa companyPaymentMethod, String purchaseRef, String urlBase,
            String paymentResult) {

        final String CALLBACK_PAYMENT_OK = "payCompleted";
        final String CALLBACK_PAYMENT_KO = "checkout";
        final String LOG_METHOD_NAME = "buildCallbackUrl";

        StringBuilder callbackUrlSb = new StringBuilder();
        StringBuilder urlQueryParams = new StringBuilder();
        urlQueryParams.append("?localizador=").append(purchaseRef);

        if (paymentResult != null) {
            if (PAYMENT_RESULT_OK.equals(paymentResult)) {
                urlQueryParams.append ("&idEmpresaFormaPago=").append(companyPaymentMethod.getIdEmpresaFormaPago().toString());
                
                String urlBaseFinal = urlBase;
                
                try {
                	if (companyPaymentMethod.getClave1() != null && !companyPaymentMethod.getClave1().isEmpty()
                    		&& companyPaymentMethod.getIdFormaPago().equals(FormaPago.TARJETA_CREDITO_BANORTE.getIdFormaPago())) {
                        JSONObject urlConfiguration = null;    
                        JSONParser parser = new JSONParser();
            
                        urlConfiguration = (JSONObject) parser.parse(companyPaymentMethod.getClave1());
                        urlBaseFinal = urlConfiguration.get("url_confirmation").toString();
                        
                        if (urlBaseFinal != null && !urlBaseFinal.isEmpty()) {
                        	urlQueryParams.append("&originalUrl=" + urlBase);
                        } else {
                        	urlBaseFinal = urlBase;
                        }
                    }
                } catch (Exception e) {
                	LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Parameter key_1 is not parseable.", 
                    		LogTicketing.ActivityLog.TRANSACTION, null, null, null, null, null, null, null, null);
                }
                
                callbackUrlSb.append(urlBaseFinal).append(CALLBACK_PAYMENT_OK).append(urlQueryParams.toString());
            } else if (PAYMENT_RESULT_KO.equals(paymentResult)) {
                urlQueryParams.append("&vieneDePagoKO=true");
                callbackUrlSb.append(urlBase).append(CALLBACK_PAYMENT_KO).append(urlQueryParams);
            }

        } else {
            callbackUrlSb.append(urlBase).append(CALLBACK_PAYMENT_OK);
        }

        return callbackUrlSb.toString();
    }

    /**
     * Build the default description for a payment
     *
     * @param payment Transaction payment
     * @return Description string
     */
    protected static String buildDefaultPaymentDescription(PagoVenta payment) {
        String purchaseRef = payment.getExtra("locator");
        return new StringBuilder("Tickets ").append(purchaseRef).toString();
    }

    /**
     * Apply the currency factor to a value to prepare it for payment
     *
     * @param amount Amount being converted
     * @param conversionFactor Factor for conversion into an integer amount in cents
     * @return Converted amount in cents
     * @throws PaymentException
     */
    protected static int factorizeAmount(BigDecimal amount, int conversionFactor) throws PaymentException {
        if (amount == null) {
            throw new PaymentException(ErrorCode.ERR_GL_INVALID_PARAMETERS);
        }
        return amount.multiply(new BigDecimal(conversionFactor)).intValue();
    }

    /**
     * Generate an MD5 checksum of a message string
     *
     * @param message Message to generate checksum for
     * @return Messags's checksum
     */
    public static String encodeMD5(String message) {
        final String LOG_METHOD_NAME = "md5";
        String md5;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(message.getBytes("UTF-8"));
            //converting byte array to Hexadecimal String
            StringBuilder sb = new StringBuilder(2 * hash.length);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            md5 = sb.toString();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            md5 = null;
            LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME,
                    "Failed to generate md5 checksum", LogTicketing.ActivityLog.TRANSACTION, null, null, null, null, null, null, null, null);
        }
        return md5;
    }

    /**
     * Generate a default next status refresh date
     *
     * @param payment
     * @param executionTime Payment processing start time
     * @return Next status refresh start date
     */
    public static DateTime getNextRefreshDateDefault(PagoVenta payment, DateTime executionTime) {
        final int TIER_ONE = 1, TIER_TWO = 3, TIER_THREE = 5, TIER_FOUR = 10, TIER_FIVE = 25;
        DateTime paymentDate = payment.getFecha();
        DateTime nextRefreshDate = null;
        if (paymentDate.isAfter(executionTime.minusMinutes(TIER_ONE))) {
            nextRefreshDate = paymentDate.plusMinutes(TIER_ONE);
        } else if (paymentDate.isAfter(executionTime.minusMinutes(TIER_TWO))) {
            nextRefreshDate = paymentDate.plusMinutes(TIER_TWO);
        } else if (paymentDate.isAfter(executionTime.minusMinutes(TIER_THREE))) {
            nextRefreshDate = paymentDate.plusMinutes(TIER_THREE);
        } else if (paymentDate.isAfter(executionTime.minusMinutes(TIER_FOUR))) {
            nextRefreshDate = paymentDate.plusMinutes(TIER_FOUR);
        } else if (paymentDate.isAfter(executionTime.minusMinutes(TIER_FIVE))) {
            nextRefreshDate = paymentDate.plusMinutes(TIER_FIVE);
        }
        return nextRefreshDate;
    }

    /**
     * Obtain the total amount of a transaction
     *
     * @param transaction Sale to get the total amount for
     * @return Total amount
     */
    public static BigDecimal getTransactionTotalAmount(Venta transaction) {
        BigDecimal totalAmount = null;
        if (transaction.getImporteTotal().compareTo(BigDecimal.ZERO) > 0) {
            totalAmount = transaction.getImporteTotal();
        } else {
            for (DetalleVenta dv : transaction.getDetalle()) {
                if (dv.getIdPriceType().equals(TipoPrecio.GIFT_CARD.getIdTipoPrecio()) && transaction.getPago()[0].getImporte().compareTo(BigDecimal.ZERO) < 0) {
                    totalAmount = transaction.getPago()[0].getImporte().negate();
                }
            }
        }
        return totalAmount;
    }

    /**
     * Get the external payment id in the format needed (if one is required)
     *
     * @param payment Transaction payment
     * @return External payment reference
     */
    @Override
    public String getExternalReference(PagoVenta payment) {
        return null;
    }

    /**
     * Clean the buyer's data before paying
     *
     * @param buyer Buyer data
     * @return Cleaned buyer data
     */
    protected static Comprador preProcessBuyerData(Comprador buyer) {
        final String LOG_METHOD_NAME = "preProcessBuyerData";
        try {
            if (buyer != null && buyer.getTelefono() != null && !buyer.getTelefono().isEmpty()) {
                String phoneNumber = buyer.getTelefono();
                //Remove any character exepct numers
                phoneNumber = phoneNumber.replaceAll("[^\\d]", "");

                Integer phoneFormatted = Integer.valueOf(phoneNumber);
                if (phoneFormatted != null) {
                    buyer.setTelefono(phoneNumber);
                } else {
                    buyer.setTelefono(null);
                }
            }
        } catch (NumberFormatException e) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "The buyer's phone number is too long",
                    LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, e,
                    LogTicketing.newMap("Buyer's phone", buyer.getTelefono()));
            buyer.setTelefono(null);
        } catch (Exception e) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when pre processing the buyer's data",
                    LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, e,
                    LogTicketing.newMap("Buyer's phone", buyer.getTelefono()));
        }

        return buyer;
    }
}
