/*
 * Charges, confirms and refunds sale payments through the Stripe Java library, plugged into the
 * PaymentMethodBase flow. Settings arrive through setPaymentProperties (currency and amount
 * factor), and request values through fetchPaymentPropertiesFromRequest (card token or payment
 * intent id). pay then either turns the token into a card payment method and a new payment intent,
 * or re-reads an existing intent in checkPaymentConfirmation. Both routes end in
 * processPaymentIntentResult, which maps the intent status onto the PagoVenta state, card
 * reference and extras. refund reads the stored intent id and factor back from the payment to
 * create a Stripe refund, and the fields carry state between these calls, so their order matters.
 */
package es.caldevel.util.payment;

import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.PaymentIntent;
import com.stripe.model.PaymentMethod;
import com.stripe.model.Refund;
import com.stripe.net.RequestOptions;
import com.stripe.param.PaymentIntentCreateParams;
import com.stripe.param.PaymentMethodCreateParams;
import com.stripe.param.RefundCreateParams;

import es.caldevel.datos.ClaveValor;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.LogTicketing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

/**
 * Implementation of the Stripe payment method (through <a href="https://stripe.com">stripe.com</a>).
 *
 */
public class StripePayment extends PaymentMethodBase {

    private static final String LOG_CLASS_NAME = "StripePayment";

    /**
     * Extra key under which the factor used for a charge is stored on the payment, so
     * buildRefundParams can rebuild the integer amount with that same factor.
     */
    private static final String CURRENCY_FACTOR_PARAM = "currFactor";
    private static final String CHARGE_DESCRIPTION_PREFIX = "Tickets ";
    /**
     * Status strings compared with PaymentIntent.getStatus(), and the succeeded value also with
     * Refund.getStatus().
     */
    private static final String STATUS_SUCCEEDED = "succeeded";
    private static final String STATUS_REQUIRES_CONFIRMATION = "requires_confirmation";
    private static final String STATUS_REQUIRES_ACTION = "requires_action";

    private static final String ACTION_USE_STRIPE_SDK = "use_stripe_sdk";

    private static final String CONFIRMATION_METHOD_AUTOMATIC = "automatic";

    /**
     * Card token read from the request parameter "token"; buildPaymentMethod wraps it into a
     * Stripe card payment method.
     */
    private String token;
    private String currency;
    /**
     * Multiplier from the sale amount to Stripe's integer amount: with the default 100, 12.34
     * becomes 1234; setPaymentProperties may replace it.
     */
    private BigDecimal currencyFactor = BigDecimal.valueOf(100);
    /**
     * Intent id read from the request; when non-null, pay skips creating a new intent and checks
     * this one instead.
     */
    private String paymentIntentId;
    /**
     * Per-request key used by requestOptions, taken from getClave2() at the start of each method
     * that calls Stripe.
     */
    private String stripeApiKey;

    /**
     * Creates an intent for the whole sale total, with the currency of the company payment method
     * rather than the currency field, and returns its client secret for the browser; any Stripe
     * failure is logged and becomes ERR_PAY_DENIED.
     */
    @Override
    public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, Comprador buyer,
            Evento event, Sesion session, HttpServletRequest request)
                    throws PaymentException {

        String LOG_METHOD_NAME = "preparePaymentForInitialization";

        // Sets both the library-wide static key and the instance key that requestOptions passes
        // with each call.
        setStripeApiKey(companyPaymentMethod.getClave2());
        this.stripeApiKey = companyPaymentMethod.getClave2();

        BigDecimal transactionAmount = getTransactionTotalAmount(transaction);
        // Amount example: a total of 25.50 with factor 100 gives 2550; longValue drops any
        // fraction that remains after multiplying.
        PaymentIntentCreateParams params = PaymentIntentCreateParams
                .builder()
                .setCurrency(companyPaymentMethod.getCurrencyCode())
                .setAmount(
                        transactionAmount.multiply(currencyFactor).longValue())
                .build();

        try {

            PaymentIntent intent = PaymentIntent.create(params, requestOptions());
            return intent.getClientSecret();

        } catch (StripeException e) {
            logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to create payment intent for Apple/Google payment", null, e, null);
            throw new PaymentException(ErrorCode.ERR_PAY_DENIED);
        }
    }

    @Override
    public boolean initialize() {
        return true;
    }

    @Override
    public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount,
            FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
        return super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
    }

    @Override
    public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
        // Must run before pay, which reads both fields to choose its route.
        this.token = request.getParameter("token");
        this.paymentIntentId = request.getParameter("paymentIntentId");
        // An empty intent id is turned into null so pay treats it as absent and takes the token
        // route.
        if (this.paymentIntentId != null && this.paymentIntentId.length() == 0) {
            // empty = null
            this.paymentIntentId = null;
        }
        return payment;
    }

    @Override
    public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
            Comprador buyer, JSONObject browserInfo) throws PaymentException {
        // not needed here
        return payment;
    }

    /**
     * No buyer authentication is done with Stripe at this step; a non-null payment is simply
     * marked as authentication finished, and null is returned unchanged.
     */
    @Override
    public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
            Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {
        if (payment != null) {
            setStripeApiKey(companyPaymentMethod.getClave2());
            payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
        }
        return payment;
    }

    /**
     * Stripe.apiKey is static and shared by every caller in the process; a null or empty key
     * leaves the previous value in place.
     */
    private static void setStripeApiKey(String apiKey) {
        if (apiKey != null && !apiKey.isEmpty()) {
            Stripe.apiKey = apiKey;
        }
    }

    /**
     * Without a key here the library falls back to the static Stripe.apiKey.
     */
    private RequestOptions requestOptions() {
        RequestOptions.RequestOptionsBuilder builder = RequestOptions.builder();
        if (stripeApiKey != null && !stripeApiKey.isEmpty()) {
            builder.setApiKey(stripeApiKey);
        }
        return builder.build();
    }

    @Override
    public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
            JSONObject browserInfo, Venta sale) throws PaymentException {

        String LOG_METHOD_NAME = "pay";

        logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Stripe payment", payment, null, null);
        this.stripeApiKey = companyPaymentMethod.getClave2();

        // With neither a token nor an intent id there is nothing to charge, so the payment is
        // denied before any Stripe call.
        if (this.token == null && this.paymentIntentId == null) {
            throw new PaymentException(ErrorCode.ERR_PAY_DENIED, "Can't charge without the payment intent token");
        }

        // When both values are present, the intent id wins and no new charge is created.
        if (this.paymentIntentId != null) {
            return this.checkPaymentConfirmation(companyPaymentMethod, payment, buyer, browserInfo);
        }

        // buildPaymentMethod throws PaymentException itself, outside the try below, so its
        // failures are not logged here.
        PaymentMethod paymentMethod = buildPaymentMethod(buyer);
        PaymentIntentCreateParams paymentIntentParams = buildPaymentIntentParams(payment, buyer, paymentMethod);
        try {
            // The intent is created without confirming it; processPaymentIntentResult confirms it
            // when it needs automatic confirmation.
            PaymentIntent paymentIntent = PaymentIntent.create(paymentIntentParams, requestOptions());
            processPaymentIntentResult(paymentIntent, payment);
            return payment;

        }
        catch (StripeException e) {
            logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Couldn't process Stripe payment intent through 3DSecure", payment, e, null);
            throw new PaymentException(ErrorCode.ERR_PAY_DENIED);
        }
    }

    /**
     * Billing name, email and phone come from the buyer; the stored token becomes the card, and a
     * Stripe failure is rethrown as ERR_PAY_DENIED with the cause attached.
     */
    private PaymentMethod buildPaymentMethod(Comprador buyer) throws PaymentException {
        PaymentMethodCreateParams cardParams = PaymentMethodCreateParams
                .builder()
                .setBillingDetails(
                        PaymentMethodCreateParams.BillingDetails.builder()
                        .setName(buyer.getNombre())
                        .setEmail(buyer.getEmail())
                        .setPhone(buyer.getTelefono())
                        .build())
                .setCard(PaymentMethodCreateParams.Token.builder().setToken(this.token).build())
                .setType(PaymentMethodCreateParams.Type.CARD)
                .build();
        try {
            return PaymentMethod.create(cardParams, requestOptions());
        }
        catch (StripeException s) {
            throw new PaymentException(ErrorCode.ERR_PAY_DENIED, s);
        }
    }

    private PaymentIntentCreateParams buildPaymentIntentParams(PagoVenta payment, Comprador buyer, PaymentMethod paymentMethod) {
        // The description is "Tickets " plus the locator extra, e.g. locator ABC gives "Tickets
        // ABC"; if getExtra returns null, StringBuilder appends the word null.
        String bookingReference = payment.getExtra("locator");
        // Uses the current currencyFactor, which processPaymentIntentResult later stores on the
        // payment for refunds.
        Long amountToPay = payment.getImporte().multiply(currencyFactor).longValue();
        String paymentDescription = new StringBuilder(CHARGE_DESCRIPTION_PREFIX).append(bookingReference).toString();

        return PaymentIntentCreateParams.builder()
                .setAmount(amountToPay)
                .setCurrency(currency)
                .setReceiptEmail(buyer.getEmail())
                .setDescription(paymentDescription)
                .setPaymentMethod(paymentMethod.getId()).build();
    }

    /**
     * Maps the intent's final status to the payment: succeeded gives PAYMENT_OK, requires_action
     * with the SDK action gives a 3D Secure challenge, and every other status gives PAYMENT_KO
     * with the decline code and reason.
     */
    private void processPaymentIntentResult(PaymentIntent paymentIntent, PagoVenta payment) {
        final String LOG_METHOD_NAME = "processPaymentIntentResult";
        PaymentIntent currentPaymentIntent = paymentIntent;
        String paymentDeniedReason = null;
        String paymentDeniedCode = null;

        // Only intents awaiting automatic confirmation are confirmed here; if confirm throws, the
        // original intent is kept, so it still requires confirmation and falls to the KO branch
        // with the captured code and message.
        if (STATUS_REQUIRES_CONFIRMATION.equals(currentPaymentIntent.getStatus())
                && CONFIRMATION_METHOD_AUTOMATIC.equals(currentPaymentIntent.getConfirmationMethod())) {

            try {
                currentPaymentIntent = currentPaymentIntent.confirm(requestOptions());
            }
            catch (StripeException e) {
                paymentDeniedCode = e.getCode();
                paymentDeniedReason = e.getMessage();
                logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Stripe payment was denied in automatic confirmation.", payment, e, null);
            }
        }

        if (STATUS_SUCCEEDED.equals(currentPaymentIntent.getStatus())) {
            payment.setRefPagoTarjeta(currentPaymentIntent.getId());
            // The factor is saved so refund multiplies by the same value even if the settings
            // change later.
            payment.addExtra(CURRENCY_FACTOR_PARAM, currencyFactor.toString());
            payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
            payment.setModificado(Boolean.TRUE);
            logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Stripe payment finished succesfully", payment, null, null);

        }
        else if (STATUS_REQUIRES_ACTION.equals(currentPaymentIntent.getStatus())) {
            payment.addExtra(CURRENCY_FACTOR_PARAM, currencyFactor.toString());
            payment.setRefPagoTarjeta(currentPaymentIntent.getId());
            // Only the use_stripe_sdk action starts a challenge; any other action type leaves the
            // state as it was, with just the extras and reference updated.
            if (ACTION_USE_STRIPE_SDK.equals(currentPaymentIntent.getNextAction().getType())) {
                // For cards that are enrolled in '3D Secure' 
                payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago());
                payment.setUrlRedirectShopper ("challengeShopperStripe");
                // The client secret goes back in the response so the browser can finish 3D Secure,
                // and the intent id it returns is then read by fetchPaymentPropertiesFromRequest.
                payment.setRespuesta(currentPaymentIntent.getClientSecret());
                payment.setModificado(Boolean.TRUE);
            }
        }
        else {
            // Code and reason stay null unless the automatic confirmation above threw.
            payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
            List<ClaveValor> reasonOfDecline = new ArrayList<>();
            reasonOfDecline.add(new ClaveValor("paymentDeniedCode", paymentDeniedCode));
            reasonOfDecline.add(new ClaveValor("paymentDeniedReason", paymentDeniedReason));
            // Creates the extra list when the payment has none yet; otherwise the two entries are
            // appended to it.
            if (payment.getExtra() == null) {
                payment.setExtra(reasonOfDecline);
            }
            else {
                payment.getExtra().addAll(reasonOfDecline);
            }
            payment.setModificado(Boolean.TRUE);

            Map<String, Object> logPaymentDeniedParams = LogTicketing.newMap("PAYMENT_DENIED_CODE", paymentDeniedCode,
                    "PAYMENT_DENIED_REASON", paymentDeniedReason);
            logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Stripe payment was denied.", payment, null,
                    logPaymentDeniedParams);
        }

    }

    /**
     * Builds the refund from the stored payment data, asks Stripe for it and maps the result; a
     * Stripe failure becomes ERR_PAY_REFUND with the cause attached.
     */
    @Override
    public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException {

        String LOG_METHOD_NAME = "refund";

        logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Stripe refund", payment, null, null);
        setStripeApiKey(companyPaymentMethod.getClave2());
        this.stripeApiKey = companyPaymentMethod.getClave2();

        // Built outside the try, so a missing or non-numeric currFactor extra fails here with a
        // runtime exception rather than a PaymentException.
        RefundCreateParams refundParams = buildRefundParams(payment);

        try
        {
            Refund refund = Refund.create(refundParams, requestOptions());
            processRefundResult(refund, payment);
            return payment;

        }
        catch (StripeException e) {
            logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Couldn't process Stripe refund", payment, e, null);
            throw new PaymentException(ErrorCode.ERR_PAY_REFUND, e);
        }

    }
    /**
     * Creates the params to refund a charge
     */
    private static RefundCreateParams buildRefundParams(PagoVenta payment) {

        String currencyFactorStr = payment.getExtra(CURRENCY_FACTOR_PARAM);
        BigDecimal paymentCurrencyFactor = new BigDecimal(currencyFactorStr);
        // Negates the product: an amount of -12.50 with factor 100 gives 1250.
        Long amountToRefund = -payment.getImporte().multiply(paymentCurrencyFactor).longValue();

        return RefundCreateParams.builder()
                .setPaymentIntent(payment.getRefPagoTarjeta())
                .setAmount(amountToRefund)
                .build();
    }

    /*
     * Marks the payment as cancelled when Stripe reports the refund as succeeded.
     */
    private static void processRefundResult(Refund refund, PagoVenta payment) {
        final String LOG_METHOD_NAME = "processRefundResult";
        // Any status other than succeeded, pending included, is recorded as ANULACION_KO.
        if (STATUS_SUCCEEDED.equals(refund.getStatus())) {
            // The refund id goes into the second card reference, so the first one keeps the intent
            // id.
            payment.setRefPagoTarjeta2(refund.getId());
            payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
            logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Stripe refund finsihed succesfully", payment, null, null);

        }
        else {
            payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
            logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Stripe refund was denied", payment, null, null);
        }

    }

    @Override
    public String getActionAditionalData(Integer paymentStatus) {
        // Returns the same label that processPaymentIntentResult sets as the redirect for a
        // challenge; a null status throws NullPointerException.
        if (paymentStatus.equals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago())) {
            return "challengeShopperStripe";
        }
        else {
            return null;
        }

    }

    @Override
    public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
        return null;
    }

    @Override
    public void setPaymentProperties(Map<String, String> paymentProperties) {
        // currency is overwritten even when the map lacks that key, while the factor changes only
        // for a non-empty value; a non-numeric factor throws NumberFormatException.
        if (paymentProperties != null) {
            this.currency = paymentProperties.get("currency");
            String currencyFactorString = paymentProperties.get("currencyFactor");
            if (currencyFactorString != null && currencyFactorString.length() > 0) {
                this.currencyFactor = new BigDecimal(currencyFactorString);
            }
        }
    }

    /**
     * Re-reads the intent named by paymentIntentId and checks it belongs to this payment before
     * mapping its status.
     */
    @Override
    public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
            Comprador buyer, JSONObject browserInfo) throws PaymentException {
        final String LOG_METHOD_NAME = "checkPaymentConfirmation";
        try {
            this.stripeApiKey = companyPaymentMethod.getClave2();
            PaymentIntent paymentIntent = PaymentIntent.retrieve(this.paymentIntentId, requestOptions());
            // Recomputed with the current factor, e.g. 40.00 × 100 = 4000, and compared with the
            // intent's integer amount.
            Long expectedAmount = payment.getImporte().multiply(currencyFactor).longValue();
            // Rejects the intent when the amounts differ, or when the payment already has a card
            // reference that differs from the intent id; a null reference skips the id check.
            if (!expectedAmount.equals(paymentIntent.getAmount())
                    || (payment.getRefPagoTarjeta() != null && !payment.getRefPagoTarjeta().equals(paymentIntent.getId()))) {
                logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Stripe payment intent does not match the payment", payment, null, null);
                // This PaymentException is not a StripeException, so it passes the catch below
                // unchanged.
                throw new PaymentException(ErrorCode.ERR_PAY_DENIED, "Payment intent does not match the payment");
            }
            processPaymentIntentResult(paymentIntent, payment);
            return payment;
        }
        catch (StripeException e) {
            logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Stripe refund was denied", payment, null, null);
            throw new PaymentException(ErrorCode.ERR_PAY_DENIED, e);
        }
    }

    @Override
    public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod,
            PagoVenta payment, HttpServletRequest request) {
        // not needed
        return payment;
    }

    @Override
    public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
        return Boolean.TRUE;
    }

    /**
     * Returns null rather than the payment, as does checkRefundNotification.
     */
    @Override
    public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request,
            Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
        // not needed
        return null;
    }

    @Override
    public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request,
            Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
        // not needed
        return null;
    }

    /**
     * Refund and payment results come back synchronously from Stripe here, so no notification is
     * awaited.
     */
    @Override
    public boolean refundIsNotified() {
        return false;
    }

    @Override
    public boolean hasToWaitForNotification() {
        return false;
    }

    @Override
    public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
        // not needed
        return payment;
    }

    @Override
    public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod,
            DateTime executionTime) {
        // not needed
        return null;
    }

}
