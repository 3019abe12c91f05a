/*
 * Connects the ticketing payment flow to Transbank Webpay Plus. pay creates a remote transaction,
 * stores its token and redirect URL on the payment and marks it redirected, so
 * getActionAditionalData returns the redirect action. When the buyer comes back,
 * fetchPaymentPropertiesFromRespose copies the returned token into the payment extras.
 * checkPaymentConfirmation then checks that token against the stored one before committing, and
 * refund reuses the stored token. Each remote call builds its own client from the company's test
 * flag and credentials, and baseUrl, which pay uses for the callback URL, is only set by
 * setPaymentProperties.
 */
package es.caldevel.util.payment;

import cl.transbank.common.IntegrationApiKeys;
import cl.transbank.common.IntegrationCommerceCodes;
import cl.transbank.common.IntegrationType;
import cl.transbank.webpay.common.WebpayOptions;
import cl.transbank.webpay.exception.TransactionCommitException;
import cl.transbank.webpay.exception.TransactionRefundException;
import cl.transbank.webpay.webpayplus.WebpayPlus;
import cl.transbank.webpay.webpayplus.responses.WebpayPlusTransactionCommitResponse;
import cl.transbank.webpay.webpayplus.responses.WebpayPlusTransactionCreateResponse;
import cl.transbank.webpay.webpayplus.responses.WebpayPlusTransactionRefundResponse;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.LogTicketing;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

/**
 * Payment via Transbank
 *
 */
public class TransBankPayment extends PaymentMethodBase {

    /** constant for the log */
    final static String LOG_CLASS_NAME = "TransBankPayment";

    /** action returned while the buyer has to be redirected to Transbank */
    private static final String REDIRECT_TO_MERCHANT_URL = "redirectTransBankPayment";

    /**
     * Extra key for the token returned by the create call; checkPaymentConfirmation compares
     * against it and refund sends it back to Transbank.
     */
    private static final String TOKEN_WS = "token_ws";
    /**
     * Extra key for the token carried by the buyer's return request.
     * fetchPaymentPropertiesFromRespose writes this key as a literal string, so the two spellings
     * must stay identical.
     */
    private static final String TOKEN_WS_RETURNED = "token_ws_returned";
    /** keys for the transaction configuration map */
    private static final String MERCHANT_NUMBER = "merchantNumber";
    private static final String API_SECRET = "apiSecret";

    /**
     * Root URL taken from the "urlBase" property; it stays null until setPaymentProperties
     * receives a non-null map, and pay passes it unchecked into the callback URL.
     */
    private String baseUrl;

    @Override
    public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer, Evento event, Sesion session, HttpServletRequest request)
    throws PaymentException {
        // No preparation step exists for this method before initialization, so nothing is
        // returned.
        return null;
    }

    @Override
    public boolean initialize() {
        // Nothing needs setting up, so initialization always reports success.
        return true;
    }

    @Override
    public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
        // The outgoing request carries nothing this method needs, so the payment is returned
        // unchanged.
        return payment;
    }

    @Override
    public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
        // Records the TBK_ parameters exactly as the request sent them; absent parameters arrive
        // as null from getParameter, and nothing else in this class reads these extras.
        payment.addExtra("TBK_TOKEN", request.getParameter("TBK_TOKEN"));
        payment.addExtra("TBK_ID_SESION", request.getParameter("TBK_ID_SESION"));
        payment.addExtra("TBK_ORDEN_COMPRA", request.getParameter("TBK_ORDEN_COMPRA"));

        // Stored under the same key as TOKEN_WS_RETURNED; when the buyer abandons the form no
        // token_ws parameter is sent, the stored value is null and checkPaymentConfirmation treats
        // that as KO.
        payment.addExtra("token_ws_returned", request.getParameter("token_ws"));
        return payment;
    }

    @Override
    public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
        // we don't need any additional data
        return null;
    }

    @Override
    public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order)
    throws PaymentException {
        // we set the status of the payment
        payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
        // No remote authentication happens here; the payment only moves to the
        // authentication-finished state and is flagged as modified.
        payment.setModificado(Boolean.TRUE);
        return payment;
    }

    @Override
    public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {
        final String LOG_METHOD_NAME = "pay";
        try {
            LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransferBank pay method started", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null,
                             payment, null, LogTicketing.newMap("payment", payment.toString()));
            // 1.- Set configuration for transaction
            IntegrationType integrationType = setIntegrationType(companyPaymentMethod);
            // In test mode the library's integration commerce code and key are used whatever the
            // company fields hold; in live mode the company's commerce number and password are
            // used.
            HashMap<String, String> transactionConfiguration = setTransactionConfiguration(companyPaymentMethod);
            // create receives the default payment reference built from the sale id and sequence,
            // the order locator as session id, the amount as a double, and a callback URL built
            // with the "OK" outcome.
            WebpayPlus.Transaction tx = new WebpayPlus.Transaction(new WebpayOptions(transactionConfiguration.get(MERCHANT_NUMBER), transactionConfiguration.get(API_SECRET), integrationType));

            // 2.- Call Transbank to get payment url
            WebpayPlusTransactionCreateResponse response = tx.create(buildDefaultPaymentReference(payment.getIdVenta(), payment.getnSeq(), true), order.getLocalizador(),
                                                                     payment.getImporte().doubleValue(), buildCallbackUrl(companyPaymentMethod, order.getLocalizador(), baseUrl, "OK"));

            LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransferBank create transaction's response", LogTicketing.ActivityLog.PAYMENT, null, null, null, null,
                             null, null, null, LogTicketing.newMap("response", response.toString()));
            // 3.- Process the response
            processCreateOrderResponse(response.getToken(), response.getUrl(), payment);
        } catch (Exception e) {
            // Any exception, including a failed create call or a null response, ends here; the
            // payment is set to KO and returned instead of the exception propagating.
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when obtaining the payment url", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null,
                             payment, e, LogTicketing.newMap("payment", payment.toString()));
            payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
            payment.setModificado(Boolean.TRUE);
        }
        // If processCreateOrderResponse found an empty token or URL, the status is left as it was
        // when pay was called, neither redirected nor KO.
        return payment;
    }

    /**
     * Build the environment type to make the transaction based on the information provided by the company
     * @param companyPaymentMethod Company information
     * @return integrationType Type of environment of transbank
     */
    private IntegrationType setIntegrationType(FormaPagoEmpresa companyPaymentMethod) {
        // This same flag also decides which credentials setTransactionConfiguration returns, so
        // environment and credentials always match.
        if (companyPaymentMethod.getIsTest()) {
            return IntegrationType.TEST;
        }
        return IntegrationType.LIVE;
    }

    /**
     * Build the transaction configuration using the information provided by the company
     * @param companyPaymentMethod Company information
     * @return transactionConfiguration HashMap with the merchant code and the API_SECRET of transbank
     */
    private HashMap<String, String> setTransactionConfiguration(FormaPagoEmpresa companyPaymentMethod) {
        // Two entries are always filled, under MERCHANT_NUMBER and API_SECRET, which the callers
        // read back to build WebpayOptions.
        HashMap<String, String> transactionConfiguration = new HashMap<String, String>();
        if (companyPaymentMethod.getIsTest()) {
            transactionConfiguration.put(MERCHANT_NUMBER, IntegrationCommerceCodes.WEBPAY_PLUS);
            transactionConfiguration.put(API_SECRET, IntegrationApiKeys.WEBPAY);
        } else {
            transactionConfiguration.put(MERCHANT_NUMBER, companyPaymentMethod.getNumComercio());
            transactionConfiguration.put(API_SECRET, companyPaymentMethod.getPassword());
        }
        return transactionConfiguration;
    }

    /**
     * Process the create order response from Transbank
     * @param token String to get the payment status
     * @param url URL to redirect to the checkout of Transbank
     * @param payment Payment information
     */
    private void processCreateOrderResponse(String token, String url, PagoVenta payment) {
        final String LOG_METHOD_NAME = "processCreateOrderResponse";
        // A null or zero-length value in either field aborts without touching the payment, so no
        // token is stored and later confirmation or refund has nothing to match.
        if (token == null || token.length() == 0 || url == null || url.length() == 0) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "The token or url from the response were null", LogTicketing.ActivityLog.PAYMENT, null, null, null,
                             null, null, payment, null, LogTicketing.newMap("token", token, "url", url));
            return;
        }
        try {
            // save token and url to make the payment
            payment.addExtra(TOKEN_WS, token);
            // The redirect URL is kept under the literal key "url" next to the token so the
            // redirect step can send the buyer to Transbank's checkout.
            payment.addExtra("url", url);
            // the user now has to be redirected to the payment page
            payment.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
            // Setting PAYMENT_REDIRECTED is what makes getActionAditionalData return the redirect
            // action.
            payment.setModificado(Boolean.TRUE);
        } catch (Exception e) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when adding the token and url from the response to the payment", LogTicketing.ActivityLog.PAYMENT,
                             null, null, null, null, null, payment, e, LogTicketing.newMap("token", token, "url", url));
        }
    }

    /**
     * method to refund payment
     * @param companyPaymentMethod company payment method information
     * @param payment payment
     * @return payment updated
     * @throws PaymentException Exception
     */
    @Override
    public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {
        final String LOG_METHOD_NAME = "refund";
        try {
            // 1.- Set configuration for transaction
            IntegrationType integrationType = setIntegrationType(companyPaymentMethod);
            HashMap<String, String> transactionConfiguration = setTransactionConfiguration(companyPaymentMethod);
            LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransBank refund started", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null,
                             payment, null, LogTicketing.newMap("payment", payment.toString()));
            // The refund sends the token saved by pay, not the returned one, and the absolute
            // amount, so an importe of -25.50 is refunded as 25.50.
            WebpayPlus.Transaction tx = new WebpayPlus.Transaction(new WebpayOptions(transactionConfiguration.get(MERCHANT_NUMBER), transactionConfiguration.get(API_SECRET), integrationType));

            // 2.- Call Transbank to refund the payment
            WebpayPlusTransactionRefundResponse response = tx.refund(payment.getExtra(TOKEN_WS), Math.abs(payment.getImporte().doubleValue()));
            LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransBank refund response was successful", LogTicketing.ActivityLog.PAYMENT,
                             null, null, null, null, null, payment, null, LogTicketing.newMap("response", response.toString()));

            // Any response that arrives without an exception counts as success; its contents are
            // only logged, not inspected.
            payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
            payment.setModificado(Boolean.TRUE);
        } catch (TransactionRefundException e) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransBank rejected the refund", LogTicketing.ActivityLog.PAYMENT,
                             null, null, null, null, null, payment, e, LogTicketing.newMap("payment", payment.toString()));
            // A refund that Transbank rejects and a communication failure both end as
            // ANULACION_KO; other runtime exceptions are not caught here and reach the caller.
            payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
            payment.setModificado(Boolean.TRUE);
        } catch (IOException e) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransBank - There was an error while processing the refund", LogTicketing.ActivityLog.PAYMENT,
                             null, null, null, null, null, payment, e, LogTicketing.newMap("payment", payment.toString()));
            payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
            payment.setModificado(Boolean.TRUE);
        }
        return payment;
    }

    @Override
    public String getActionAditionalData(Integer paymentStatus) {
        // Only the redirected status needs an extra step; every other status gets an empty string,
        // meaning no additional action.
        if (paymentStatus.equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago())) {
            return REDIRECT_TO_MERCHANT_URL;
        } else {
            return "";
        }
    }

    @Override
    public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
        // not required
        return null;
    }

    @Override
    public void setPaymentProperties(Map<String, String> paymentProperties) {
        if (paymentProperties != null) {
            // Only the "urlBase" entry is read; a null map leaves any earlier baseUrl in place.
            baseUrl = paymentProperties.get("urlBase");
        }
    }

    @Override
    public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
        // Return parameters are not checked by this method, so no result is given.
        return null;
    }

    @Override
    public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
        final String LOG_METHOD_NAME = "checkPaymentConfirmation";
        // Success needs both values: status AUTHORIZED with response code 0 gives OK, while
        // AUTHORIZED with code -1, or code 0 with any other status, gives KO.
        final String SUCCESS_RESPONSE_CODE = "0";
        final String SUCCESS_STATUS = "AUTHORIZED";
        try {
            // A missing returned token ends as KO without contacting Transbank.
            if (payment.getExtra(TOKEN_WS_RETURNED) == null) {
                // this means the user left the payment form
                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransBank ws token was null - The user left the payment form", LogTicketing.ActivityLog.PAYMENT,
                                 null, null, null, null, null, payment, null, LogTicketing.newMap("payment", payment.toString()));
                payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
                payment.setModificado(Boolean.TRUE);
                return payment;
            }
            // The token from the return request must equal the one saved at creation; if no token
            // was saved, equals gets null, returns false and the payment is set to KO.
            if (!payment.getExtra(TOKEN_WS_RETURNED).equals(payment.getExtra(TOKEN_WS))) {
                // the returned token does not belong to the transaction created for this payment
                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransBank returned ws token does not match the payment token", LogTicketing.ActivityLog.PAYMENT,
                                 null, null, null, null, null, payment, null, LogTicketing.newMap("payment", payment.toString()));
                payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
                payment.setModificado(Boolean.TRUE);
                return payment;
            }
            LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransBank checkPaymentConfirmation started", LogTicketing.ActivityLog.PAYMENT, null, null, null,
                             null, null, payment, null, LogTicketing.newMap("payment", payment.toString()));

            // 1.- Set configuration for transaction
            IntegrationType integrationType = setIntegrationType(companyPaymentMethod);
            HashMap<String, String> transactionConfiguration = setTransactionConfiguration(companyPaymentMethod);
            // Credentials are rebuilt from the company configuration, so confirmation uses the
            // same environment as the create call did.
            WebpayPlus.Transaction tx = new WebpayPlus.Transaction(new WebpayOptions(transactionConfiguration.get(MERCHANT_NUMBER), transactionConfiguration.get(API_SECRET), integrationType));

            // 2.- Call Transbank to get payment status
            WebpayPlusTransactionCommitResponse response = tx.commit(payment.getExtra(TOKEN_WS_RETURNED));
            LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransBank payment status response", LogTicketing.ActivityLog.PAYMENT,
                             null, null, null, null, null, payment, null, LogTicketing.newMap("response", response.toString()));
            // The response code is turned into text before the comparison, so a numeric 0 becomes
            // "0" and matches SUCCESS_RESPONSE_CODE.
            String responseCode = String.valueOf(response.getResponseCode());
            if (SUCCESS_STATUS.equals(response.getStatus()) && SUCCESS_RESPONSE_CODE.equals(responseCode)) {
                payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
                payment.setModificado(Boolean.TRUE);
            } else {
                payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
                payment.setModificado(Boolean.TRUE);
            }
        } catch (TransactionCommitException e) {
            // A commit rejected by Transbank and an I/O failure both set KO; other runtime
            // exceptions still reach the caller.
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransBank rejected the payment", LogTicketing.ActivityLog.PAYMENT,
                             null, null, null, null, null, payment, e, LogTicketing.newMap("payment", payment.toString()));
            payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
            payment.setModificado(Boolean.TRUE);
        } catch (IOException e) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "TransBank - There was an error when checking the payment status", LogTicketing.ActivityLog.PAYMENT,
                             null, null, null, null, null, payment, e, LogTicketing.newMap("payment", payment.toString()));
            payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
            payment.setModificado(Boolean.TRUE);
        }
        return payment;
    }

    /**
     * Transbank sends no asynchronous notification in this flow; the outcome comes from the commit
     * call instead.
     */
    @Override
    public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
        // not required
        return null;
    }

    /**
     * Refund results come back synchronously from refund, so there is no notification to check.
     */
    @Override
    public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod)
    throws PaymentException {
        // not required
        return null;
    }

    @Override
    public boolean refundIsNotified() {
        // refund learns the result from the call itself, so no later refund notification is
        // expected.
        return false;
    }

    @Override
    public boolean hasToWaitForNotification() {
        // Confirmation happens through the commit call once the buyer returns, so there is no
        // waiting for a notification.
        return false;
    }

    @Override
    public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
        // No periodic refresh is done for this method, so no updated payment is returned.
        return null;
    }

    @Override
    public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
        // With no refresh there is no next refresh date to schedule.
        return null;
    }
}
