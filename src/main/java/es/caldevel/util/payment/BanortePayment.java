/*
 * Charges cards through the Banorte Payworks gateway in two phases, and also refunds payments
 * through it. In the first phase, fetchPaymentPropertiesFromRequest captures the card fields and
 * setPaymentProperties supplies company values. pay then turns these into encrypted and plain
 * extras on the PagoVenta, caches the CVV under the 3D reference and marks the payment redirected,
 * so getActionAditionalData names a redirect servlet. On return, fetchPaymentPropertiesFromRespose
 * keeps the callback parameters and reference, and checkPaymentConfirmation rebuilds them into a
 * Payworks charge, posts it through callPayWorks and sets PAYMENT_OK or PAYMENT_KO from the reply
 * headers. refund sends a REFUND command to the same gateway, and per-payment data lives in
 * instance fields, so one instance must see these calls in that order for a single payment.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.datos.pago.BanorteCard;
import es.caldevel.datos.payment.banorte.BanortePaymentResponse;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Currencies;
import es.caldevel.util.Formatos;
import es.caldevel.util.JedisFactory;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.UtilTicketing;
import es.caldevel.util.VentaUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Instance fields carry data between separate calls: card data and company settings from the first
 * request feed pay, and the callback reference and parameters feed checkPaymentConfirmation.
 */
public class BanortePayment extends PaymentMethodBase {

    private static final String LOG_CLASS_NAME = "BanortePayment";
    private static final String REDIRECT_TO_MERCHANT_URL = "redirectBanortePayment";
    private static final String REDIRECT_TO_MERCHANT_URL_3DSPLUS = "redirectBanorte3DSPlusPayment";
    public static final String CARD_PROCESSING_MODE = "MANUAL";
    private static final String EXPIRY_DATE_SEPARATOR = "/";
    /**
     * Prefix of the cache key holding the CVV between pay and checkPaymentConfirmation; the
     * Reference3D value is appended to it.
     */
    public static final String CACHE_KEY_CVV = "ban_cvv";
    /**
     * Sent as MODE: refund and checkPaymentConfirmation pick this value when the payment method is
     * flagged as test, and the production value otherwise.
     */
    public static final String BANORTE_OPERATION_MODE_SANDBOX = "AUT";
    public static final String BANORTE_OPERATION_MODE_PRODUCTION = "PRD";
    /**
     * A deferment or payment count equal to this value counts as unset, so installment parameters
     * are sent only when at least one of the two differs from it.
     */
    public static final String DEFERMENT_VALUE_NOT_SPECIFIED = "00";
    /**
     * PLAN_TYPE sent whenever an initial deferment other than the unset value was chosen.
     */
    public static final String INITIAL_DEFERMENT_PLAN = "07";
    private static final String THREED_VERSION = "2";
    /**
     * Request parameter names read in fetchPaymentPropertiesFromRequest; the two names below are
     * the PagoVenta extra keys that hold the same values for checkPaymentConfirmation.
     */
    private static final String REQUEST_NUMBER_OF_PAYMENTS = "banorteNumberOfPayments";
    private static final String REQUEST_INITIAL_DEFERMENT = "banorteInitialDeferment";
    private static final String NUMBER_OF_PAYMENTS = "banortePaymentNumberOfPayments";
    private static final String INITIAL_DEFERMENT = "banortePaymentInitialDeferment";
    private static final String CARD_EXPIRES = "Expires";
    private static final String CARD_NUMBER = "CARD_NUMBER";
    /**
     * Filled by fetchPaymentPropertiesFromRequest and read by pay, which also normalises its month
     * and year in place.
     */
    private BanorteCard cardInfo;
    /**
     * Payment sequence parsed in setPaymentProperties; pay uses it in both card references.
     */
    private Integer paymentNSeq;
    /**
     * Base URL, business name and province come from setPaymentProperties and are read in pay; a
     * map without these keys leaves them null.
     */
    private String urlBase;
    private String companyBusinessName;
    private String companyProvince;
    /**
     * Set by fetchPaymentPropertiesFromRespose from the gateway callback; checkPaymentConfirmation
     * needs both to be non-empty and otherwise throws ERR_PAY_COMMUNICATION.
     */
    private String banortePaymentRef;
    private Map<String, String[]> banorteResponseParams;

    /**
     * Values sent as CMD_TRANS: CHARGE in checkPaymentConfirmation and REFUND in refund.
     */
    public enum BanorteOpts {

        CHARGE("AUTH"),
        REFUND("REFUND");
        protected final String value;

        BanorteOpts(String value) {
            this.value = value;

        }
    }

    /**
     * getCardType returns only VISA, MASTERCARD or NO_VALIDA, and pay rejects everything but the
     * first two; the value of the chosen constant is sent, encrypted, as the CardType extra.
     */
    private enum CardTypes {

        VISA("VISA"),
        MASTERCARD("MC"),
        AMERICAN_EXPRESS("AMEX"),
        DINERS_CLUB("DINRS"),
        JCB("JCB"),
        NO_VALIDA("ERROR");
        protected final String value;

        CardTypes(String value) {
            this.value = value;

        }
    }

    /**
     * Compared with the RESULTADO_PAYW header; in both the charge and refund flows only Aprobada
     * counts as success, and any other value, including null, is handled as a failure.
     */
    public enum Results {

        Aprobada("A"),
        Declinada("D"),
        Rechazada("R"),
        SinRespuesta("T");
        protected final String value;

        Results(String value) {
            this.value = value;
        }
    }
    /**
     * Indicate if 3DSecure+ method is used.
     */
    private Boolean uses3DSecurePlus = Boolean.TRUE;

    @Override
    public boolean initialize() {
        return true;
    }

    /**
     * Create and initialize a pay object
     *
     * @param idSale
     * @param nSeq
     * @param amount
     * @param companyPaymentMethod
     * @param idUser
     * @return
     */
    @Override
    public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount,
                                      FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
        return super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
    }

    /**
     * Must run on this instance before pay, which reads cardInfo without checking it.
     */
    @Override
    public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta pv, HttpServletRequest request) {
        cardInfo = new BanorteCard();
        cardInfo.setCardNumber(request.getParameter("banorteTarjeta"));
        cardInfo.setYear(request.getParameter("banorteTarjetaAno"));
        cardInfo.setMonth(request.getParameter("banorteTarjetaMes"));
        cardInfo.setCvv(request.getParameter("banorteCvv"));
        cardInfo.setCardType(request.getParameter("banorteCardType"));
        // Both installment extras are stored once either request value is non-empty, so one of
        // them may hold an empty or absent value while the other is set.
        if((request.getParameter(REQUEST_NUMBER_OF_PAYMENTS) != null && request.getParameter(REQUEST_NUMBER_OF_PAYMENTS).length() > 0 )||
            (request.getParameter(REQUEST_INITIAL_DEFERMENT) != null && request.getParameter(REQUEST_INITIAL_DEFERMENT).length() > 0)){
            pv.addExtra(NUMBER_OF_PAYMENTS,request.getParameter(REQUEST_NUMBER_OF_PAYMENTS));
            pv.addExtra(INITIAL_DEFERMENT,request.getParameter(REQUEST_INITIAL_DEFERMENT));
        }
        return pv;
    }

    @Override
    public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta pv, HttpServletRequest request) {

        // Only the exact text "true" in Clave3 selects the 3DSecure+ flow; null or any other text
        // selects the older flow. The two flows send the callback reference under different
        // parameter names.
        this.uses3DSecurePlus = companyPaymentMethod.getClave3() != null && "true".equals(companyPaymentMethod.getClave3());

        String paymentReferenceParam = "Reference3D";
        if (uses3DSecurePlus) {
            paymentReferenceParam = "REFERENCE3D";
        }
        this.banortePaymentRef = request.getParameter(paymentReferenceParam);
        // The servlet parameter map is kept as it is; checkPaymentConfirmation copies it into a
        // HashMap before changing anything, since maps from getParameterMap are immutable.
        this.banorteResponseParams = request.getParameterMap();

        return pv;
    }

    /**
     * Process and analyze the sent information from the buyer to determine
     * additional information
     *
     * @param companyPaymentMethod
     * @param pv
     * @param buyer client information
     * @param browserInfo
     * @return
     */
    @Override
    public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta pv, Comprador buyer, JSONObject browserInfo) throws PaymentException {
        //In this case do nothing on this step
        return pv;
    }

    /**
     * Marks the buyer authentication as finished unless the payment has already been redirected.
     *
     * @param companyPaymentMethod payment method configuration
     * @param pv previous registry pagoventas
     * @param buyer client data
     * @param browserInfo Information about client environment
     * @param order
     * @return the payment object
     */
    @Override
    public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta pv, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {

        // A payment that pay has already moved to PAYMENT_REDIRECTED keeps that state, which
        // getActionAditionalData relies on to pick the redirect servlet; any other state becomes
        // PAYMENT_BUYER_AUTHENTICATIONFINISHED.
        if (!pv.getIdEstadoPago().equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago())) {
            pv.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
        }
        pv.setModificado(Boolean.TRUE);
        return pv;
    }

    @Override
    public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta pv, Comprador buyer, JSONObject browserInfo, Venta order) throws PaymentException {
        final String LOG_METHOD_NAME = "pay";
        logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Banorte - credit card payment", pv, null, null);

        // Re-read here because pay may run on an instance where fetchPaymentPropertiesFromRespose
        // has not set the flag; the value decides both the gateway URL and the servlet returned
        // later.
        this.uses3DSecurePlus = companyPaymentMethod.getClave3() != null && "true".equals(companyPaymentMethod.getClave3());
        // A card number that matches neither pattern, including a null one, is denied with
        // ERR_PAY_DENIED before any extra or cache entry is written.
        CardTypes cardType = BanortePayment.getCardType(this.cardInfo.getCardNumber());
        if (!cardType.value.equals(BanortePayment.CardTypes.VISA.value) && !cardType.value.equals(CardTypes.MASTERCARD.value)) {
            logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
                    "Failed to process Banorte payment as the customer's card is not supported by Banorte", pv, null, null);
            throw new PaymentException(ErrorCode.ERR_PAY_DENIED);
        }

        String purchaseRef = pv.getExtra("locator");
        Integer idTransaction = pv.getIdVenta();
        // The second reference is the sale id, the letter n and the sequence, so sale 1234 with
        // sequence 2 gives "1234n2". It is also sent as Reference3D and forms part of the CVV
        // cache key, and a null sequence is appended as the text "null".
        pv.setRefPagoTarjeta(buildDefaultPaymentReference(idTransaction, paymentNSeq, true));
        String cardRef2 = idTransaction + "n" + paymentNSeq;
        pv.setRefPagoTarjeta2(cardRef2);

        // The chosen URL is stored below as the banortePaymentUrl extra, where the redirect step
        // can find it.
        String banortePaymentUrl = ConfiguracionTicketing.getParametroConfig("banorte_url_pago");
        if (this.uses3DSecurePlus) {
            banortePaymentUrl = ConfiguracionTicketing.getParametroConfig("banorte_url_pago_3ds_2");
        }
        // Builds the MM/YY expiry: a one-digit month gains a leading zero, a four-digit year keeps
        // only its last two digits, and two-digit values pass through unchanged.
        if (this.cardInfo.getMonth().length() == 1) {
            this.cardInfo.setMonth("0" + this.cardInfo.getMonth());
        }
        if (this.cardInfo.getYear().length() == 4) {
            this.cardInfo.setYear(this.cardInfo.getYear().substring(2));
        }
        String Card = this.cardInfo.getCardNumber();
        String Expires = this.cardInfo.getMonth() + EXPIRY_DATE_SEPARATOR + this.cardInfo.getYear();
        // The same currency formatter produces the amount again in checkPaymentConfirmation, so
        // the amount sent at redirect and the amount confirmed are rendered the same way.
        String Total = Currencies.formatBankCallsCurrency().format(pv.getImporte().doubleValue());
        String CardType = cardType.value;
        String MerchantId = pv.getNumComercio();
        String MerchantName = this.companyBusinessName;
        // Names longer than 24 characters are cut to their first 20, so a 24-character name stays
        // whole while a 25-character name drops to 20 characters.
        if (MerchantName != null && MerchantName.length() > 24) {
            MerchantName = MerchantName.substring(0, 20);
        }
        String MerchantCity = this.companyProvince;
        StringBuilder ForwardPath = new StringBuilder();
        // The return URL comes from the base class using the sale locator and the "OK" outcome; a
        // non-empty tkn_c extra is carried along as an extra query parameter.
        ForwardPath.append(buildCallbackUrl(companyPaymentMethod, purchaseRef, urlBase, "OK"));
        String tkn_c = pv.getExtra("tkn_c");
        if (tkn_c != null && !tkn_c.isEmpty()) {
            ForwardPath.append("&tkn_c=").append(tkn_c);
        }
        String Cert3D = ConfiguracionTicketing.getParametroConfig("banorte_cert_3d");
        String Reference3D = String.valueOf(pv.getRefPagoTarjeta2());
        // An empty or missing buyer country falls back to MX, so the state defaults below always
        // have a country code to test.
        String cardHolderCountry = "-";
        if (buyer.getPais() != null && buyer.getPais().length() > 0) {
            cardHolderCountry = buyer.getPais();
        } else {
            cardHolderCountry = "MX";
        }
        String cardHolderCity = "-";
        if (buyer.getPoblacion() != null && buyer.getPoblacion().length() > 0) {
            cardHolderCity = buyer.getPoblacion();
        }
        String cardHolderEmail = buyer.getEmail();
        String cardHolderName = buyer.getNombre();
        String cardHolderLastName = buyer.getApellidos();
        String cardHolderPostalCode = "-";
        if (buyer.getCp() != null && buyer.getCp().length() > 0) {
            cardHolderPostalCode = buyer.getCp();
        }
        // The state starts as "-", which never has two characters, so the country default always
        // applies: MX gives EM, US gives NY, CA gives ON, and any other country keeps "-".
        String cardHolderState = "-";
        if (cardHolderState == null || cardHolderState.length() != 2) {
            if ("MX".equals(cardHolderCountry)) {
                cardHolderState = "EM";
            } else if ("US".equals(cardHolderCountry)) {
                cardHolderState = "NY";
            } else if ("CA".equals(cardHolderCountry)) {
                cardHolderState = "ON";
            }
        }
        String cardHolderStreet = "-";
        if (buyer.getDireccion() != null && buyer.getDireccion().length() > 0) {
            cardHolderStreet = buyer.getDireccion();
        }
        String threedVersion = THREED_VERSION;
        // Phone defaults to "-"; otherwise a leading plus and all spaces are removed, so "+1 234
        // 567" becomes "1234567".
        String cardHolderPhone = "-";
        if (buyer.getTelefono() != null && buyer.getTelefono().length() > 0) {
            cardHolderPhone = buyer.getTelefono();
            if (cardHolderPhone.startsWith("+")) {
                cardHolderPhone = cardHolderPhone.substring(1);
            }
            cardHolderPhone = cardHolderPhone.replace(" ", "");
        }
        String cardCreditType = this.cardInfo.getCardType();
        // The CVV goes into the cache, not into the extras, under "ban_cvv" plus Reference3D, with
        // a lifetime argument of 900. checkPaymentConfirmation reads it and deletes it with the
        // callback reference, so that reference must equal the Reference3D sent here.
        JedisFactory.putInCache(CACHE_KEY_CVV + Reference3D, this.cardInfo.getCvv(), 900);
        pv.addExtra("banortePaymentUrl", banortePaymentUrl);
        // Card number, expiry, card type and credit type are passed through
        // VentaUtil.encryptCardDetails with the payment, while the other extras stay plain text.
        // checkPaymentConfirmation later decrypts Card and Expires using the ivKey extra.
        pv.addExtra("Card", VentaUtil.encryptCardDetails(pv, Card));
        pv.addExtra("Expires", VentaUtil.encryptCardDetails(pv, Expires));
        pv.addExtra("Total", Total);
        pv.addExtra("CardType", VentaUtil.encryptCardDetails(pv, CardType));
        pv.addExtra("MerchantId", MerchantId);
        pv.addExtra("MerchantName", UtilTicketing.getTextWithoutSpecialCharacters(MerchantName));
        // Only the merchant city is upper-cased after special characters are removed; names and
        // the street keep their case.
        pv.addExtra("MerchantCity", UtilTicketing.getTextWithoutSpecialCharacters(MerchantCity).toUpperCase());
        pv.addExtra("ForwardPath", ForwardPath.toString());
        pv.addExtra("Cert3D", Cert3D);
        pv.addExtra("Reference3D", Reference3D);
        pv.addExtra("cardHolderCity", UtilTicketing.getTextWithoutSpecialCharacters(cardHolderCity));
        pv.addExtra("cardHolderCountry", UtilTicketing.getTextWithoutSpecialCharacters(cardHolderCountry));
        pv.addExtra("cardHolderEmail", cardHolderEmail);
        pv.addExtra("cardHolderName", UtilTicketing.getTextWithoutSpecialCharacters(cardHolderName));
        pv.addExtra("cardHolderLastName", UtilTicketing.getTextWithoutSpecialCharacters(cardHolderLastName));
        pv.addExtra("cardHolderPostalCode", cardHolderPostalCode);
        pv.addExtra("cardHolderState", UtilTicketing.getTextWithoutSpecialCharacters(cardHolderState));
        pv.addExtra("cardHolderStreet", UtilTicketing.getTextWithoutSpecialCharacters(cardHolderStreet));
        pv.addExtra("threedVersion", threedVersion);
        pv.addExtra("cardHolderPhone", cardHolderPhone);
        pv.addExtra("cardCreditType", VentaUtil.encryptCardDetails(pv, cardCreditType));
        // PAYMENT_REDIRECTED makes getActionAditionalData return a redirect servlet name, and
        // authentication leaves this state untouched.
        pv.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
        pv.setModificado(Boolean.TRUE);

        return pv;
    }

    @Override
    public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta pv) throws PaymentException {
        String banorteMode = BANORTE_OPERATION_MODE_PRODUCTION;
        if (companyPaymentMethod.getIsTest()) {
            banorteMode = BANORTE_OPERATION_MODE_SANDBOX;
        }
        final String LOG_METHOD_NAME = "refund";
        LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Start to refund operations ", LogTicketing.ActivityLog.PAYMENT, "Start to refund operations ", null, null, null, null, pv, null, null);

        logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Banorte refund", pv, null, null);
        // The absolute value is sent, so a stored amount of -150.5 or 150.5 both become "150.5";
        // the text comes from String.valueOf on a double, not from the bank currency formatter
        // used in pay.
        String amount = String.valueOf(Math.abs(pv.getImporte().doubleValue()));
        String user = companyPaymentMethod.getUsuario();
        String password = companyPaymentMethod.getPassword();
        // If either the user or the password is null or empty, both are taken from Clave1 and
        // Clave2 together, never one from each source.
        if (user == null || password == null || user.isEmpty() || password.isEmpty()) {
            user = companyPaymentMethod.getClave1();
            password = companyPaymentMethod.getClave2();
        }

        // Each row must be a name and a value; callPayWorks drops rows of any other length.
        // REFERENCE is the card reference that checkPaymentConfirmation stored from the charge.
        String requestParams[][] = {
                {"MERCHANT_ID", pv.getNumComercio()},
                {"USER", user},
                {"PASSWORD", password},
                {"CMD_TRANS", BanorteOpts.REFUND.value},
                {"REFERENCE", pv.getRefPagoTarjeta()},
                {"TERMINAL_ID", pv.getTerminal()},
                {"AMOUNT", amount},
                {"MODE", banorteMode}
        };

        // With no URL given, callPayWorks posts to banorte_url_operacion and returns null on any
        // transport failure, which processRefundResult turns into an exception.
        BanortePaymentResponse refundResponse = callPayWorks(requestParams);
        LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Refund call is completed.", LogTicketing.ActivityLog.PAYMENT, "Request: " + requestParams + ", Response : " + refundResponse, null, null, null, null, pv, null, null);
        return processRefundResult(pv, refundResponse);
    }

    /**
     * Only a missing response throws; a reply that Banorte did not approve leaves the payment in
     * ANULACION_KO and is returned normally, so callers must check the state.
     */
    private static PagoVenta processRefundResult(PagoVenta pv, BanortePaymentResponse refundResponse) throws PaymentException {
        final String LOG_METHOD_NAME = "processRefundResult";
        if (refundResponse == null) {
            logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to communicate with Banorte for cancellation", pv, null, null);
            throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
        }

        String referencia = refundResponse.getReferencia();
        boolean cancellationApproved = Results.Aprobada.value.equals(refundResponse.getResultadoPayw());
        if (cancellationApproved) {
            // The charge reference is saved as refOriginal before the refund's REFERENCIA replaces
            // it, so both stay on the payment.
            pv.addExtra("refOriginal", pv.getRefPagoTarjeta());
            pv.setRefPagoTarjeta(referencia);
            pv.setAutorizacion(refundResponse.getCodigoAut());
            pv.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
            logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Banorte refund finsihed succesfully", pv, null, null);
        } else {
            pv.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
            logPaymentStep(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Banorte refund was denied", pv, null, null);
        }
        return pv;
    }

    /**
     * Get the name of a servlet to go to the site and route to a bank or online payment page.
     *
     * @param paymentStatus
     * @return The name of the servlet that redirects to the web page.
     */
    @Override
    public String getActionAditionalData(Integer paymentStatus) {
        // Only a payment in PAYMENT_REDIRECTED gets a servlet name, chosen by the flow flag; every
        // other status, and null, gets null. The flag defaults to TRUE until pay or
        // fetchPaymentPropertiesFromRespose sets it.
        if (paymentStatus != null && paymentStatus.equals(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago())) {
            if (uses3DSecurePlus) {
                return BanortePayment.REDIRECT_TO_MERCHANT_URL_3DSPLUS;
            }
            return BanortePayment.REDIRECT_TO_MERCHANT_URL;
        }
        return null;

    }

    @Override
    public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta pagoVenta) {
        //Do nothing here
        return null;
    }

    @Override
    public void setPaymentProperties(Map<String, String> paymentProperties) {
        // A null map leaves every property unchanged; a map without a key sets that property to
        // null.
        if (paymentProperties != null) {
            this.urlBase = paymentProperties.get("urlBase");
            String nSeqStr = paymentProperties.get("paymentNSeq");
            this.paymentNSeq = Formatos.tryParseInteger(nSeqStr);
            this.companyBusinessName = paymentProperties.get("companyBusinessName");
            this.companyProvince = paymentProperties.get("companyProvince");
        }
    }

    /**
     * Checks the payment result sent as a parameter in the GET request of the request
     *
     * @param pv - Object payment.
     * @param request
     * @return True if the payment result is parameterized correctly, False otherwise.
     */
    @Override
    public Boolean checkParameterResult(PagoVenta pv, HttpServletRequest request) {
        //No need to check the result of the payment operation here; only in final confirmation.
        return true;
    }

    @Override
    public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa cpm, PagoVenta pv, Comprador cliente, JSONObject jsonResultado) throws PaymentException {
        final String LOG_METHOD_NAME = "checkPaymentConfirmation";
        String banorteMode = BANORTE_OPERATION_MODE_PRODUCTION;
        if (cpm.getIsTest()) {
            banorteMode = BANORTE_OPERATION_MODE_SANDBOX;
        }

        logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Processing Banorte's payment result", pv, null, null);

        // Both the reference and the callback parameters must come from
        // fetchPaymentPropertiesFromRespose on this instance, otherwise the call fails with
        // ERR_PAY_COMMUNICATION before any cache access.
        if (this.banortePaymentRef == null || this.banortePaymentRef.isEmpty() || this.banorteResponseParams == null || this.banorteResponseParams.isEmpty()) {
            throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
        }

        Map<String, String[]> parametrosEntrada = new HashMap<>(this.banorteResponseParams);
        String paymentReference[] = {this.banortePaymentRef};
        // The callback reference is sent as CONTROL_NUMBER; preparePayworksInputParams has no case
        // for that key, so it passes through under the same name. The upper-case REFERENCE3D key
        // is removed here, while the mixed-case Reference3D is dropped later during mapping.
        parametrosEntrada.put("CONTROL_NUMBER", paymentReference);
        parametrosEntrada.remove("REFERENCE3D");
        // In the older flow the callback Total is overwritten with the amount formatted from the
        // payment, so AMOUNT comes from the stored importe. The value is parsed back into importe
        // after the call.
        if (!this.uses3DSecurePlus) {
            parametrosEntrada.put("Total", new String[]{Currencies.formatBankCallsCurrency().format(pv.getImporte().doubleValue())});
        }

        // The Status check reads the original callback map. Any value other than "200" ends the
        // payment as PAYMENT_KO without calling Payworks, clears the cached CVV and stores the
        // status as the response; a missing Status goes on to the charge.
        String statusResponse[] = this.banorteResponseParams.get("Status");

        if (statusResponse != null && statusResponse.length > 0) {
            String status = statusResponse[0];
            if (!"200".equals(status)) {
                logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Banorte payment was denied by merchant. Status=" + status, pv, null, null);
                JedisFactory.removeFromCache(CACHE_KEY_CVV + this.banortePaymentRef);
                pv.setRespuesta(status);
                pv.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
                pv.setModificado(Boolean.TRUE);
                return pv;
            }
        }

        // Build the mapped callback parameters first, then add the fixed rows.
        ArrayList<String[]> listaParametros = preparePayworksInputParams(parametrosEntrada);
        // The CVV is read and removed in one pass, so a second confirmation for the same reference
        // finds no CVV; an expired or missing entry leaves SECURITY_CODE null.
        String cvv = JedisFactory.getFromCache(CACHE_KEY_CVV + this.banortePaymentRef);
        JedisFactory.removeFromCache(CACHE_KEY_CVV + this.banortePaymentRef);
        // These rows always use the payment method's USER and PASSWORD, with no fallback to Clave1
        // and Clave2 as in refund.
        String[][] parametros = {
            {"USER", cpm.getUsuario()},
            {"PASSWORD", cpm.getPassword()},
            {"CMD_TRANS", BanortePayment.BanorteOpts.CHARGE.value},
            {"TERMINAL_ID", pv.getTerminal()},
            {"MODE", banorteMode},
            {"SECURITY_CODE", cvv},
            {"ENTRY_MODE", CARD_PROCESSING_MODE},
            {"CUSTOMER_REF3", pv.getExtra("locator")},};

        for (String[] parametro : parametros) {
            listaParametros.add(parametro);
        }

        // In 3DSecure+ the merchant, amount, card number and expiry come from the stored payment,
        // the last two decrypted from the extras written by pay, and not from the callback.
        if (this.uses3DSecurePlus) {
            String[][] params3DSPlus = {
                {"MERCHANT_ID", cpm.getNumComercio()},
                {"AMOUNT", Currencies.formatBankCallsCurrency().format(pv.getImporte().doubleValue())},
                {"CARD_NUMBER", VentaUtil.decryptCardDetails(pv.getExtra("ivKey"), pv.getExtra("Card"))},
                {"CARD_EXP", VentaUtil.decryptCardDetails(pv.getExtra("ivKey"), pv.getExtra("Expires"))},};

            for (String param[] : params3DSPlus) {
                listaParametros.add(param);
            }

            String[] params3DSecure2 = {"VERSION_3D", THREED_VERSION};
            listaParametros.add(params3DSecure2);
        }

        // Installment data is sent only when both extras exist and at least one is not "00"; for
        // example, deferment "00" with payments "06" qualifies, and "00" with "00" does not.
        if (pv.getExtra(INITIAL_DEFERMENT) != null && pv.getExtra(NUMBER_OF_PAYMENTS) != null && (!DEFERMENT_VALUE_NOT_SPECIFIED.equals(pv.getExtra(INITIAL_DEFERMENT)) || !DEFERMENT_VALUE_NOT_SPECIFIED.equals(pv.getExtra(NUMBER_OF_PAYMENTS)))) {
            JSONObject installmentPaymentData = null;
            JSONParser parser = new JSONParser();
            try {
                // The installment configuration is JSON text held in Clave2. A parse failure is
                // logged and leaves the data null, so the charge goes ahead without installment
                // rows.
                if (cpm.getClave2() != null && cpm.getClave2().length() > 0) {
                    installmentPaymentData = (JSONObject) parser.parse(cpm.getClave2());
                }
            } catch (Exception ex) {
                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when loading the payment installment", LogTicketing.ActivityLog.PAYMENT, "Error when loading the payment installment. " + cpm.getClave2(), null, null, cliente, null, pv, ex, LogTicketing.newMap("companyPaymentMethod", cpm));
            }
            if (installmentPaymentData != null) {
                String paramsInstallmentPayment[][] = {
                    {"INITIAL_DEFERMENT", pv.getExtra(INITIAL_DEFERMENT)},
                    {"PAYMENTS_NUMBER", pv.getExtra(NUMBER_OF_PAYMENTS)}
                };

                for (String[] param : paramsInstallmentPayment) {
                    listaParametros.add(param);
                }
                // Initial deferment takes precedence: a deferment other than "00" gives PLAN_TYPE
                // "07", otherwise the payments_type from the Clave2 JSON is used. For example,
                // deferment "03" with payments "06" still gives "07".
                String[] planType = {"PLAN_TYPE", null};
                if (!DEFERMENT_VALUE_NOT_SPECIFIED.equals(pv.getExtra(INITIAL_DEFERMENT))) {
                    planType[1] = INITIAL_DEFERMENT_PLAN;
                } else if (!DEFERMENT_VALUE_NOT_SPECIFIED.equals(pv.getExtra(NUMBER_OF_PAYMENTS))) {
                    planType[1] = installmentPaymentData.get("payments_type").toString();
                }

                listaParametros.add(planType);
            }
        }

        // toArray fills the pre-sized two-column array with the collected rows in list order.
        String parametrosConfirmacion[][] = new String[listaParametros.size()][2];
        parametrosConfirmacion = listaParametros.toArray(parametrosConfirmacion);
        BanortePaymentResponse respuestaConfirmacion = this.callPayWorks(parametrosConfirmacion);
        // A null response means the post failed or sent bad input; this is thrown as
        // ERR_PAY_COMMUNICATION and the payment is left unchanged.
        if (respuestaConfirmacion == null) {
            logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed to get a response from Banorte", pv, null, null);
            throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
        }

        // Reference, authorisation and response code are stored before the approval test, so a
        // declined charge keeps Banorte's codes too.
        pv.setRefPagoTarjeta(respuestaConfirmacion.getReferencia());
        pv.setAutorizacion(respuestaConfirmacion.getCodigoAut());
        if (!this.uses3DSecurePlus) {
            pv.setImporte(new BigDecimal(parametrosEntrada.get("Total")[0]));
        }
        pv.setRespuesta(respuestaConfirmacion.getCodigoPayw());

        // Only RESULTADO_PAYW equal to "A" gives PAYMENT_OK; a declined, rejected, timed-out or
        // missing result gives PAYMENT_KO.
        if (respuestaConfirmacion.getResultadoPayw() != null && respuestaConfirmacion.getResultadoPayw().equals(Results.Aprobada.value)) {
            logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Banorte payment completed succesfully", pv, null, null);
            pv.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
        } else {
            logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Banorte payment was denied by merchant", pv, null, null);
            pv.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
        }
        pv.setModificado(Boolean.TRUE);
        return pv;

    }

    /**
     * Returns null: this gateway sends no notification to process.
     */
    @Override
    public PagoVenta checkNotification(PagoVenta pv, HttpServletRequest request, Object o, FormaPagoEmpresa cpm) throws PaymentException {
        //Do nothing here
        return null;
    }

    /**
     * Visa needs a 4 followed by at least six digits, and Mastercard needs 51 to 55 followed by at
     * least five digits, with nothing else allowed. "4000000" is Visa, "5100000" is Mastercard,
     * and "400000" or a number with spaces is NO_VALIDA.
     */
    private static CardTypes getCardType(String cardNumber) {
        if (cardNumber != null) {

            Pattern visaPattern = Pattern.compile("^4[0-9]{6,}$");
            Matcher visaMatcher = visaPattern.matcher(cardNumber);

            Pattern masterCardPattern = Pattern.compile("^5[1-5][0-9]{5,}$");
            Matcher masterCardMatcher = masterCardPattern.matcher(cardNumber);

            if (visaMatcher.find()) {
                return CardTypes.VISA;
            } else if (masterCardMatcher.find()) {
                return CardTypes.MASTERCARD;
            }
        }

        return CardTypes.NO_VALIDA;
    }

    /**
     * Posts to the default operation URL.
     */
    private static BanortePaymentResponse callPayWorks(String parametros[][]
    ) {
        return callPayWorks(parametros, null);
    }

    /**
     * Posts the parameters to Payworks and builds the response from the returned headers.
     *
     * @param parametros
     * @param strUrl
     * @return
     */
    private static BanortePaymentResponse callPayWorks(String parametros[][], String strUrl) {
        // The result is built from the response headers; the body is only kept as HTML text. Any
        // encoding, protocol or I/O error is logged and yields null, which callers treat as a
        // communication failure.
        final String LOG_METHOD_NAME = "callPayWorks";
        BanortePaymentResponse respuesta = null;
        String resultado[][] = null;
        String url = strUrl;
        if (strUrl
                == null) {
            url = ConfiguracionTicketing.getParametroConfig("banorte_url_operacion");
        }

        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

        // Only the first row is checked here; later rows of the wrong length are logged and
        // skipped in the loop.
        if (parametros == null || parametros.length == 0 || parametros[0].length != 2) {
            return null;
        }

        StringBuilder parametrosLog = new StringBuilder();
        for (String[] parametro : parametros) {
            if (parametro.length == 2) {
                urlParameters.add(new BasicNameValuePair(parametro[0], parametro[1]));
                // Card number, expiry, password and security code go into the request but are left
                // out of the parameter log.
                if (!"CARD_NUMBER".equals(parametro[0]) && !"CARD_EXP".equals(parametro[0]) && !"PASSWORD".equals(parametro[0]) && !"SECURITY_CODE".equals(parametro[0])) {
                    parametrosLog.append("\n").append(parametro[0]).append(": ").append(parametro[1]);
                }
            } else {
                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error passing the parameter" + parametro, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
            }
        }

        LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, " url: " + url, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
        LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Parameters \n " + parametrosLog + " \n", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);

        // Connect and socket timeouts are both 90 seconds, so a call can block for that long on
        // either step; a new client is built for every call.
        RequestConfig configPeticion = RequestConfig.custom().setConnectTimeout((int) TimeUnit.SECONDS.toMillis(90))
                .setSocketTimeout((int) TimeUnit.SECONDS.toMillis(90)).build();
        HttpClient cliente = HttpClientBuilder.create().setConnectionTimeToLive(90, TimeUnit.SECONDS)
                .setDefaultRequestConfig(configPeticion).build();
        HttpPost post = new HttpPost(url);
        BufferedReader rd = null;
        try {

            // The parameters travel as a URL-encoded form body in the POST.
            post.setEntity(new UrlEncodedFormEntity(urlParameters));
            HttpResponse response = cliente.execute(post);
            LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Response Code -> " + response.getStatusLine().getStatusCode(), LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);

            rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            // The array holds one name and value row per response header, keeping the order and
            // any duplicates; processBanorteResponse maps it to the response fields.
            resultado = new String[response.getAllHeaders().length][2];
            int iCont = 0;
            LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Answer... ", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
            StringBuilder responseHeaders = new StringBuilder();
            for (Header header : response.getAllHeaders()) {
                resultado[iCont][0] = header.getName();
                resultado[iCont++][1] = header.getValue();
                responseHeaders.append("Header name -> ").append(header.getName()).append(", valor -> ").append(header.getValue()).append("\n");
            }
            LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Response Header. ", LogTicketing.ActivityLog.PAYMENT, responseHeaders.toString(), null, null, null, null);

            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }

            LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "resultado ", LogTicketing.ActivityLog.PAYMENT, "resultado -> " + result, null, null, null, null, null, null, null);

            // processBanorteResponse never returns null for a non-null array, so setHtml here
            // always has an object to fill.
            respuesta = processBanorteResponse(resultado);
            respuesta.setHtml(result.toString());

        } catch (UnsupportedEncodingException e) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "UnsupportedEncodingException ", LogTicketing.ActivityLog.PAYMENT, null, null, null, e, null);
        } catch (ClientProtocolException e) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "ClientProtocolException ", LogTicketing.ActivityLog.PAYMENT, null, null, null, e, null);
        } catch (IOException e) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "IOException ", LogTicketing.ActivityLog.PAYMENT, null, null, null, e, null);
        } finally {
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch (IOException e) {
                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error closing BufferedReader ", LogTicketing.ActivityLog.PAYMENT, null, null, null, e, null);
            }
            // Drops the local client reference; nothing else is released here.
            cliente = null;
        }
        return respuesta;
    }

    /**
     * Known header names fill the matching fields; other headers are ignored apart from a debug
     * line. If a name repeats, its last value wins, and a null array gives null.
     */
    private static BanortePaymentResponse processBanorteResponse(String array[][]) {
        String LOG_METHOD_NAME = "processBanorteResponse";
        if (array != null) {
            BanortePaymentResponse respuesta = new BanortePaymentResponse();
            for (String dato[] : array) {
                if (dato != null && dato.length == 2) {
                    String nombreParametro = dato[0];
                    // Matching is exact and case-sensitive, so a header sent as "resultado_payw"
                    // would leave the result null and be treated as not approved.
                    switch (nombreParametro) {
                        case "ID_AFILIACION":
                            respuesta.setIdAfiliacion(dato[1]);
                            break;
                        case "TEXTO":
                            respuesta.setTexto(dato[1]);
                            break;
                        case "RESULTADO_PAYW":
                            respuesta.setResultadoPayw(dato[1]);
                            break;
                        case "CODIGO_PAYW":
                            respuesta.setCodigoPayw(dato[1]);
                            break;
                        case "CODIGO_AUT":
                            respuesta.setCodigoAut(dato[1]);
                            break;
                        case "REFERENCIA":
                            respuesta.setReferencia(dato[1]);
                            break;
                        case "FECHA_RSP_CTE":
                            respuesta.setFechaRspCte(dato[1]);
                            break;
                        case "FECHA_REQ_CTE":
                            respuesta.setFechaReqCte(dato[1]);
                            break;
                        default:
                            LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Parsing Banorte response. ", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
                            break;
                    }
                }
            }
            return respuesta;
        }
        return null;
    }

    /**
     * Converts callback parameters to Payworks names, and only the first value of each
     * multi-valued parameter is used. Output order follows the map's iteration order, not the
     * order in the request.
     */
    private static ArrayList<String[]> preparePayworksInputParams(Map<String, String[]> parametrosEntrada) {
        final String LOG_METHOD_NAME = "preparePayworksInputParams";
        StringBuilder sb = new StringBuilder().append("Parametros de resultado de pago banorte:\n");
        ArrayList<String[]> listaParametros = new ArrayList<String[]>();
        ArrayList<String[]> listaParametrosOcultos = new ArrayList<String[]>();
        for (Map.Entry<String, String[]> entry : parametrosEntrada.entrySet()) {
            String parametro[] = new String[2];
            boolean incluyeParametro = true;
            sb.append('\t').append(entry.getKey()).append(": ").append(entry.getValue()[0]).append('\n');

            switch (entry.getKey()) {
                case "localizador":
                    incluyeParametro = false;
                    break;
                case "tkn_c":
                    incluyeParametro = false;
                    break;
                // Renamed keys: Number becomes CARD_NUMBER, Status becomes STATUS_3D, Total
                // becomes AMOUNT, Expires becomes CARD_EXP and MerchantId becomes MERCHANT_ID.
                case "Number":
                    parametro[0] = "CARD_NUMBER";
                    parametro[1] = entry.getValue()[0];
                    break;
                case "Status":
                    parametro[0] = "STATUS_3D";
                    parametro[1] = entry.getValue()[0];
                    break;
                case "Total":
                    parametro[0] = "AMOUNT";
                    parametro[1] = entry.getValue()[0];
                    break;
                case "idEmpresaFormaPago":
                    incluyeParametro = false;
                    break;
                // The expiry is also kept in a separate list so its value can be masked in the log
                // line below.
                case "Expires":
                    parametro[0] = "CARD_EXP";
                    parametro[1] = entry.getValue()[0];
                    listaParametrosOcultos.add(parametro);
                    break;
                case "MerchantId":
                    parametro[0] = "MERCHANT_ID";
                    parametro[1] = entry.getValue()[0];
                    break;
                case "MerchantCity":
                    incluyeParametro = false;
                    break;
                case "MerchantName":
                    incluyeParametro = false;
                    break;
                case "CardType":
                    incluyeParametro = false;
                    break;
                case "idVenta":
                    incluyeParametro = false;
                    break;
                case "Reference3D":
                    incluyeParametro = false;
                    break;
                // Any key not listed, such as CONTROL_NUMBER, passes through under its own name.
                default:
                    parametro[0] = entry.getKey();
                    parametro[1] = entry.getValue()[0];
                    break;
            }
            if (incluyeParametro) {
                listaParametros.add(parametro);
            }
        }

        // The log text is built before masking: the card number is replaced by
        // VentaUtil.enmascaraTarjetaInv output and each expiry by "****". Masking replaces every
        // occurrence of the value text anywhere in the log line.
        String cadenaLog = sb.toString();
        try {
            if (parametrosEntrada.get("Number") != null) {
                cadenaLog = cadenaLog.replace(parametrosEntrada.get("Number")[0], VentaUtil.enmascaraTarjetaInv(parametrosEntrada.get("Number")[0]));
            }
            for (String[] oculto : listaParametrosOcultos) {
                if (oculto[1] != null && !oculto[1].isEmpty()) {
                    cadenaLog = cadenaLog.replace(oculto[1], "****");
                }
            }
            LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Parameters received -> " + cadenaLog, LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
        } catch (Exception error) {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error hiding the card. error = " + error.getMessage(), LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
        }
        return listaParametros;
    }

    /**
     * Returns null: refunds are not notified by this gateway, which matches refundIsNotified.
     */
    @Override
    public PagoVenta checkRefundNotification(PagoVenta pv, HttpServletRequest request, Object o, FormaPagoEmpresa cpm) throws PaymentException {
        //Do nothing here
        return null;
    }

    @Override
    public boolean refundIsNotified() {
        return false;
    }

    /**
     * Nothing needs preparing before the card form, so no data is returned.
     */
    @Override
    public String preparePaymentForInitialization(FormaPagoEmpresa cpm, Venta sale, Comprador cliente, Evento evento, Sesion sesion, HttpServletRequest request) {
        return null;
    }

    /**
     * Confirmation arrives on the browser return through checkPaymentConfirmation, so no
     * asynchronous notification is awaited.
     */
    @Override
    public boolean hasToWaitForNotification() {
        return false;
    }

    /**
     * No status query is made; the payment comes back unchanged and getNextRefreshDate schedules
     * no further refresh.
     */
    @Override
    public PagoVenta refreshPayment(PagoVenta pv, FormaPagoEmpresa cpm) throws PaymentException {
        return pv;
    }

    @Override
    public DateTime getNextRefreshDate(PagoVenta pv, FormaPagoEmpresa cpm, DateTime dt) {
        return null;
    }
}
