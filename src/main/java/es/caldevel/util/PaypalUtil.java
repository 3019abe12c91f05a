package es.caldevel.util;

import com.paypal.api.payments.Amount;
import com.paypal.api.payments.Details;
import com.paypal.api.payments.Links;
import com.paypal.api.payments.Payer;
import com.paypal.api.payments.Payment;
import com.paypal.api.payments.PaymentExecution;
import com.paypal.api.payments.RedirectUrls;
import com.paypal.api.payments.Refund;
import com.paypal.api.payments.Sale;
import com.paypal.api.payments.Transaction;
import com.paypal.base.rest.APIContext;
import com.paypal.base.rest.OAuthTokenCredential;
import com.paypal.base.rest.PayPalRESTException;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.util.entorno.Entorno;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Static helpers to create, confirm and refund PayPal payments. Every operation requests a new
 * access token from the company's credentials.
 */
public final class PaypalUtil {

    /**
     * Constante para el modo de pago de paypal con cuenta de paypal
     */
    public static String PAYPAL = "paypal";

    /**
     * Constante para el modo de pago de paypal sin cuenta de paypal (directamente con tarjeta)
     */
    public static String PAYPAL_CREDIT_CARD = "credit_card";

    /**
     * Constante para indicar el tipo de pago que se va a realizar.
     */
    private static String PAYMENT_INTENT_SALE = "sale";

    /**
     * Constante que devuelve el formato que debe usar el importe que se envía a paypal
     */
    public static NumberFormat FORMATO_MONEDA_PAYPAL = NumberFormat.getInstance(Locale.US);
    static {
        // These settings always give exactly two decimals, at least one integer digit, a dot as
        // separator and no grouping. For example, 0.5 becomes "0.50" and 1234567 becomes
        // "1234567.00".
        FORMATO_MONEDA_PAYPAL.setMaximumFractionDigits(2);
        FORMATO_MONEDA_PAYPAL.setMinimumFractionDigits(2);
        FORMATO_MONEDA_PAYPAL.setMinimumIntegerDigits(1);
        FORMATO_MONEDA_PAYPAL.setGroupingUsed(false);
    }

    /**
     * Propiedad con el formato del importe "base" formateado para poder hacer operaciones con el mismo.
     */
    private static String IMPORTE_CERO_PAYPAL = FORMATO_MONEDA_PAYPAL.format(0L);

    /**
     * Constructor privado : no se deben generar instancias de esta clase.
     */
    private PaypalUtil() {}

    /**
     * Metodo para crear un nuevo pago en Paypal.
     *
     * @param importe : importe del pago
     * @param modoPago : paypal / credit_card
     * @param descripcion : descripcion que aparecera al cliente
     * @return el pago creado.
     * @throws PayPalRESTException
     */
    public static Payment crearPagoPaypal(Integer idVenta, Integer nSeq, BigDecimal importe, String modoPago, String descripcion,
                                          FormaPagoEmpresa formaPagoPaypal, String urlBase) throws PayPalRESTException {
        // The environment gives the currency sent with every amount.
        Entorno entorno = ConfiguracionTicketing.getInstance().getEntorno();

        // Definimos el pago a crear en Paypal.
        Payment payment = new Payment();

        // Obtenemos el importe del pago formateado y separadas la parte entera de la decimal por un punto.
        String importeTotal;
        // The shared NumberFormat is not thread-safe, so every format call locks on it. For
        // example, 1234.5 becomes "1234.50".
        synchronized (FORMATO_MONEDA_PAYPAL) {
            importeTotal = FORMATO_MONEDA_PAYPAL.format(importe);
        }

        // Definimos como valor del pago el almacenado en la propiedad "Importe"
        Details amountDetails = new Details();
        amountDetails.setShipping(IMPORTE_CERO_PAYPAL);
        amountDetails.setSubtotal(importeTotal);
        amountDetails.setTax(IMPORTE_CERO_PAYPAL);

        Amount amount = new Amount();
        amount.setCurrency(entorno.getPaypalCurrency());
        amount.setTotal(importeTotal);
        amount.setDetails(amountDetails);

        Transaction transaction = new Transaction();
        transaction.setAmount(amount);
        transaction.setDescription(descripcion);

        List<Transaction> transactions = new ArrayList<Transaction>();
        transactions.add(transaction);

        Payer payer = new Payer();
        // Indicamos el método de pago utilizando PAYPAL ó CREDIT_CARD
        payer.setPaymentMethod(modoPago);

        // Finalmente definimos el tipo de pago que se va a realizar.
        payment.setIntent(PAYMENT_INTENT_SALE);

        // Stays null unless modoPago is "paypal" (case ignored). Any other mode sends nothing to
        // PayPal and returns null.
        Payment paymentCreado = null;

        // Sólo si el modo de pago es PayPal generamos los datos necesarios
        if (PAYPAL.equalsIgnoreCase(modoPago)) {
            // Indicamos las dos url que se usarán al redireccionar al usuario al sitio web de PayPal para pagar y
            // según que caso la devuelta a nuestro sitio web.
            RedirectUrls redirectUrls = new RedirectUrls();
            // Utilizamos los diferentes parametros para tener identificado el pago.
            String parametros = new StringBuilder("?idVenta=").append(idVenta.toString())
                                                              .append("&nSeq=").append(nSeq.toString())
                                                              .append("&idEmpresaFormaPago=").append(formaPagoPaypal.getIdEmpresaFormaPago().toString())
                                                              .toString();
            // Both URLs carry the same query, for example
            // "?idVenta=5&nSeq=1&idEmpresaFormaPago=3", so the return page can identify the sale
            // either way. urlBase is joined as is, so it must end where the page name can follow
            // directly.
            redirectUrls.setReturnUrl(urlBase + "paypalPagoOk" + parametros);
            redirectUrls.setCancelUrl(urlBase + "paypalPagoError" + parametros);
            payment.setRedirectUrls(redirectUrls);

            payment.setPayer(payer);
            payment.setTransactions(transactions);

            // Añadimos los datos de acceso del comercio y generamos el AccessToken
            String accessToken = PaypalUtil.generaAccessToken(formaPagoPaypal);
            // Indicamos el Id. de la solicitud.
            String requestId = UUID.randomUUID().toString();

            // Each call uses a new random request id, so requests never share one.
            APIContext apiContext = new APIContext(accessToken, requestId);

            // Realizamos la petición de creación a Paypal y devolveremos el pago creado o se lanzará una excepción
            paymentCreado = payment.create(apiContext);
        }
        return paymentCreado;
    }

    /**
     * Metodo que confirma el pago y devuelve el pago
     *
     * @throws PayPalRESTException
     */
    public static Payment confirmarPagoPaypal(String paymentId, String payerId, FormaPagoEmpresa formaPagoPaypal) throws PayPalRESTException {
        Payment paymentConfirmado = new Payment();
        paymentConfirmado.setId(paymentId);

        PaymentExecution paymentExecute = new PaymentExecution();
        paymentExecute.setPayerId(payerId);

        String accessToken = PaypalUtil.generaAccessToken(formaPagoPaypal);
        String requestId = UUID.randomUUID().toString();
        APIContext apiContext = new APIContext(accessToken, requestId);

        // The payment built here holds only the id. It is replaced by the payment that PayPal
        // returns from execute.
        paymentConfirmado = paymentConfirmado.execute(apiContext, paymentExecute);

        return paymentConfirmado;
    }

    /**
     * Método para devolver un pago con Paypal refunded
     * @param formaPagoPaypal : forma de pago de la empresa (con los datos de Paypal para realizar la petición)
     * @param importe a devolver
     * @param idSale : referencia de la venta en paypal (sale)
     */
    public static Sale devolverPago(FormaPagoEmpresa formaPagoPaypal, BigDecimal importe, String idSale) {
        Entorno entorno = ConfiguracionTicketing.getInstance().getEntorno();

        // Obtenemos el Token de acceso a Paypal
        String accessToken = generaAccessToken(formaPagoPaypal);
        // Indicamos el Id. de la solicitud.
        String requestId = UUID.randomUUID().toString();

        APIContext apiContext = new APIContext(accessToken, requestId);

        // Obtenemos el importe del pago formateado y separadas la parte entera de la decimal por un punto.
        String importeTotal;
        synchronized (FORMATO_MONEDA_PAYPAL) {
            // The refund is always sent as a positive amount, even when the stored import is
            // negative. For example, -12.5 is sent as "12.50". The value goes through double
            // before formatting.
            importeTotal = FORMATO_MONEDA_PAYPAL.format(Math.abs(importe.doubleValue()));
        }

        Sale sale = new Sale();
        sale.setId(idSale);

        Refund refund = new Refund();

        Amount amount = new Amount();
        amount.setCurrency(entorno.getPaypalCurrency());
        amount.setTotal(importeTotal);
        refund.setAmount(amount);

        Sale saleDevuelto = null;
        // A failed refund is only logged and gives null, so callers must check for null. On
        // success, the returned Sale is the local object, which holds only the id. The Refund
        // returned by PayPal is not kept.
        try {
            sale.refund(apiContext, refund);
            saleDevuelto = sale;
        } catch (PayPalRESTException e) {
            saleDevuelto = null;
            LogTicketing.LOGGER_PAGOS.error("[PaypalUtil.devolverPago] Error al devolver el pafo: " + idSale + " con importe " + importe);
        }

        return saleDevuelto;
    }

    /**
     * Metodo para generar el token de acceso a Paypal.
     *
     * @param formaPagoPaypal : forma de pago con los datos de acceso del comercio
     * @return el token de acceso a Paypal
     */
    public static String generaAccessToken(FormaPagoEmpresa formaPagoPaypal) {
        // The company's payment method stores the PayPal client id in numComercio and the secret
        // in clave1.
        String clientID = formaPagoPaypal.getNumComercio();
        String clientSecret = formaPagoPaypal.getClave1();

        try {
            OAuthTokenCredential oAuthToken = new OAuthTokenCredential(clientID, clientSecret);
            LogTicketing.LOGGER_PAGOS.debug("[PaypalUtil.generaAccessToken] : genera el token : clientID " + clientID);
            return oAuthToken.getAccessToken();
        } catch (PayPalRESTException e) {
            LogTicketing.LOGGER_PAGOS.error("[PaypalUtil.generaAccessToken] Error al generar el token de acceso a Paypal: " + clientID, e);
            // Returns null when no token can be obtained. Callers still build their APIContext
            // with that value.
            return null;
        }
    }

    /**
     * Método que devuelve la URL a redireccionar para poder realizar el pago con Paypal
     *
     * @throws UnsupportedEncodingException
     */
    public static String getApprovalURL(Payment payment) throws UnsupportedEncodingException {
        String redirectUrl = null;
        List<Links> links = payment.getLinks();
        // The first link whose rel is "approval_url" (case ignored) wins, and its href is
        // URL-decoded as UTF-8. Returns null when there is no such link.
        for (Links l : links) {
            if (l.getRel().equalsIgnoreCase("approval_url")) {
                redirectUrl = URLDecoder.decode(l.getHref(), "UTF-8");
                break;
            }
        }
        return redirectUrl;
    }

    /**
     * Metodo para crear un objeto pagoVenta con los datos correspondientes a un pago con paypal
     *
     * @param formaPagoPaypal : con la información de la forma de pago de paypal válida para la empresa
     * @param idUsuario : Id del usuario que está iniciando el pago
     */
    public static PagoVenta crearNuevoPagoPaypal(Integer idVenta, Integer nSeq, BigDecimal importe, FormaPagoEmpresa formaPagoPaypal, Integer idUsuario) {
        // Creamos un objeto con los datos de esta orden.
        PagoVenta pv = new PagoVenta();
        // Inicializamos el objeto PagoVenta
        pv.setFecha(DateTime.now());
        pv.setImporte(importe);
        // A new PayPal payment starts in INICIANDO_PAGO. Card reference and authorization stay
        // null until PayPal confirms the payment.
        pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
        pv.setIdEmpresaFormaPago(formaPagoPaypal.getIdEmpresaFormaPago());
        pv.setIdFormaPago(formaPagoPaypal.getIdFormaPago());
        pv.setNumComercio(formaPagoPaypal.getNumComercio());
        pv.setTerminal(formaPagoPaypal.getTerminal());
        pv.setRefPagoTarjeta(null);
        pv.setAutorizacion(null);

        pv.setIdUsuario(idUsuario);

        pv.setIdVenta(idVenta);
        pv.setnSeq(nSeq);
        pv.setModificado(Boolean.TRUE);
        // fechaStr is derived from fecha, so it must be set after setFecha.
        pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));

        return pv;
    }
}
