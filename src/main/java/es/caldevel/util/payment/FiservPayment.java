/*
 * Prepares the form fields for a redirect to Fiserv's hosted card payment page and turns the
 * single-letter result Fiserv returns into a payment state. The instance holds state across calls:
 * setPaymentProperties stores the callback base URL, and fetchPaymentPropertiesFromRequest stores
 * the currency, installments and token cookie. authentication sets the payment reference, which
 * pay later sends as the order id, so these calls must run on the same instance before pay. pay
 * only fills extras on the PagoVenta and sets a state that getActionAditionalData maps to the
 * redirect action. The final state comes from the return request through
 * fetchPaymentPropertiesFromRespose and checkPaymentConfirmation, or from the notification through
 * checkNotification, which both share checkResponseCode.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.UtilTicketing;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class FiservPayment extends PaymentMethodBase {

  private static final String LOG_CLASS_NAME = "FiservPayment";

  /**
   * Action to concatenate to for redirecting to the payment merchant.
   */
  private static final String REDIRECT_TO_MERCHANT_URL = "redirectFiservPayment";

  /**
   * Sandbox url of the payment merchant.
   */
  private static final String FISERV_SANDBOX_URL = "https://test.ipg-online.com/connect/gateway/processing";

  /**
   * Value of the parameter in the redirect url received from the payment merchant which indicate that the payment was
   * successful.
   */
  private static final String PAYMENT_SUCCESSFUL_CODE = "Y";

  /**
   * Value of the parameter in the redirect url received from the payment merchant which indicate that the payment
   * failed.
   */
  private static final String PAYMENT_FAILURE_CODE = "N";

  /**
   * Value of the parameter in the redirect url received from the payment merchant which indicate that the payment is
   * pending.
   */
  private static final String PAYMENT_PENDING_CODE = "?";

  /**
   * Value of the parameter in the redirect url received from the payment merchant which indicate that the authentication 
   * attempt was made but not completed.
   */
  private static final String ATTEMPTED_AUTHENTICATION_CODE = "A";

  /**
   * Value of the parameter in the redirect url received from the payment merchant which indicate that the authentication 
   * process was rejected by the cardholder.
   */
  private static final String REJECTED_AUTHENTICATION_CODE = "R";

  /**
   * Value of the parameter in the redirect url received from the payment merchant which indicate that it's not possible 
   * to verify the enrollment for authentication in the moment of attempting the authentication request and the authentication 
   * is not performed.
   */
  private static final String UNABLE_TO_AUTHENTICATE_CODE = "U";

  /**
   * Callback base URL; null until setPaymentProperties gets a map containing "urlBase".
   */
  private String urlBase;
  private String currency;
  /**
   * Value of the "tkn_c" cookie, appended to the callback URL so the buyer's request after the
   * redirect carries it back.
   */
  private String tokenC = null;
  /**
   * First letter of approval_code from the return request, upper-cased; checkPaymentConfirmation
   * reads it.
   */
  private String transactionResult = null;
  /**
   * Stays null when no installments were chosen, and pay then sends an empty string.
   */
  private Integer installmentsSelected = null;

  @Override
  public String preparePaymentForInitialization(FormaPagoEmpresa formaPagoEmpresa, Venta venta, Comprador comprador,
      Evento evento, Sesion sesion, HttpServletRequest request) throws PaymentException {
    return null;
  }

  @Override
  public boolean initialize() {
    return true;
  }

  @Override
  public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta pagoVenta, HttpServletRequest request) {
    currency = request.getParameter("fiservCurrencyCode");
    String fiservInstallmentsSelected = request.getParameter("fiservInstallmentsSelected");
    if (fiservInstallmentsSelected != null && fiservInstallmentsSelected.length() > 0) {
      // A value that is present but not numeric throws NumberFormatException out of this method.
      installmentsSelected = Integer.valueOf(request.getParameter("fiservInstallmentsSelected"));
    }

    Cookie[] requestCookies = request.getCookies();
    if (requestCookies != null && requestCookies.length > 0) {
      for (Cookie cookie : requestCookies) {
        // Once a token is stored it is never replaced, even by a later call on the same instance.
        if (tokenC == null) {
          // Look for the token cookie
          if ("tkn_c".equals(cookie.getName())) {
            tokenC = cookie.getValue();
            break;
          }
        }
      }
    }

    return pagoVenta;
  }

  @Override
  public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa formaPagoEmpresa, PagoVenta pagoVenta, HttpServletRequest request) {
    final String LOG_METHOD_NAME = "fetchPaymentPropertiesFromRespose";
    logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting fiserv method fetchPaymentPropertiesFromRespose",
        pagoVenta, null, null);

    // The oid echoed back is the reference that pay sent, so it can be matched to this payment.
    pagoVenta.setRefPagoTarjeta2(request.getParameter("oid"));
    String approvalCode = request.getParameter("approval_code");
    if (approvalCode != null) {
      // Keeps only the result letter, for example "y:012345" gives "Y". An empty approval_code
      // makes substring throw here.
      transactionResult = approvalCode.toUpperCase().substring(0, 1);
    }
    return pagoVenta;
  }

  @Override
  public PagoVenta addAditionalData(FormaPagoEmpresa pagadorEmpresa, PagoVenta pagoVenta, Comprador comprador,
      JSONObject browserInfo) throws PaymentException {
    return null;
  }

  @Override
  public PagoVenta authentication(FormaPagoEmpresa pagadorEmpresa, PagoVenta pagoVenta, Comprador comprador,
      JSONObject browserInfo, final Venta venta) throws PaymentException {
    // Fiserv authenticates the buyer on its own page, so this step only advances the state and
    // sets the reference that pay sends as oid.
    pagoVenta.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
    pagoVenta.setModificado(Boolean.TRUE);

    // Prepare reference for payment
    pagoVenta.setRefPagoTarjeta(
        buildDefaultPaymentReference(pagoVenta.getIdVenta(), pagoVenta.getnSeq(), true));
    return pagoVenta;
  }

 /**
   * To proceed with the payment.
   */
  @Override
  public PagoVenta pay(FormaPagoEmpresa pagadorEmpresa, PagoVenta pagoVenta, Comprador comprador, JSONObject browserInfo,
      Venta venta) throws PaymentException {
    final String LOG_METHOD_NAME = "pay";
    logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Starting Fiserv payment", pagoVenta, null, null);

    String fiservPaymentUrl = null;
    // Test companies go to the sandbox gateway; otherwise the gateway URL comes from the
    // "fiserv_url" config entry.
    if (pagadorEmpresa.getIsTest()) {
      fiservPaymentUrl = FISERV_SANDBOX_URL;
    } else {
      fiservPaymentUrl = ConfiguracionTicketing.getParametroConfig("fiserv_url");
    }

    try {
      // Success and error send the buyer back to the same URL because the result is read from
      // approval_code, not from the URL. If tokenC was never found, string concatenation appends
      // the text "null".
      String redirectUrl = buildCallbackUrl(pagadorEmpresa, venta.getLocalizador(), urlBase, "OK") + "&tkn_c=" + tokenC;
      // Server-to-server notifications reach the "fiserv" payment notification endpoint on this
      // platform's own base URL, and checkNotification processes them.
      String notificationUrl = ConfiguracionTicketing.getInstance().getUrlBase() + "/api2/v2/paymentNotifications/" +
          "fiserv";

      // We add the data of the form to send to the payment service
      pagoVenta.addExtra("fiservPaymentUrl", fiservPaymentUrl);
      pagoVenta.addExtra("successRedirectUrl", redirectUrl);
      pagoVenta.addExtra("errorRedirectUrl", redirectUrl);
      pagoVenta.addExtra("notificationUrl", notificationUrl);
      // Store credentials and currency are stripped of special characters before being placed in
      // the form.
      pagoVenta.addExtra("storeName", UtilTicketing.getTextWithoutSpecialCharacters(pagadorEmpresa.getUsuario()));
      pagoVenta.addExtra("storeSecret", UtilTicketing.getTextWithoutSpecialCharacters(pagadorEmpresa.getPassword()));
      pagoVenta.addExtra("currency", UtilTicketing.getTextWithoutSpecialCharacters(currency));
      pagoVenta.addExtra("oid", pagoVenta.getRefPagoTarjeta());

      String installmentSelected = "";
      if (installmentsSelected != null) {
        installmentSelected = installmentsSelected.toString();
      }
      pagoVenta.addExtra("numberOfInstallments", installmentSelected);

      String separator = " ";
      if (comprador.getNombre() != null && comprador.getApellidos() != null) {
        // The buyer's name is sent only when both first name and surname exist; otherwise "bname"
        // is left out.
        pagoVenta.addExtra("bname", new StringBuilder(comprador.getNombre()).append(separator).append(comprador.getApellidos()).toString());
      }
      pagoVenta.addExtra("bcity", comprador.getPoblacion());
      pagoVenta.addExtra("bcountry", comprador.getPais());
      pagoVenta.addExtra("baddr1", comprador.getDireccion());
      pagoVenta.addExtra("baddr2", comprador.getAddress2());
      pagoVenta.addExtra("bzip", comprador.getCp());
      pagoVenta.addExtra("bstate", comprador.getProvincia());
      pagoVenta.addExtra("email", comprador.getEmail());
      pagoVenta.addExtra("phone", comprador.getTelefono());

      // CHALLENGESHOPPER is the state that getActionAditionalData turns into the redirect action,
      // which sends the buyer to the gateway with these extras.
      pagoVenta.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago());
      pagoVenta.setModificado(Boolean.TRUE);
      return pagoVenta;

    } catch (Exception e) {
      LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when preparing the payment fields",
          LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pagoVenta, e,
          LogTicketing.newMap("orderId", venta.getIdVenta()));

      // Any failure while building the fields, such as a null comprador, is logged and reported as
      // a communication error.
      throw new PaymentException(ErrorCode.ERR_PAY_COMMUNICATION);
    }
  }

  @Override
  public PagoVenta refund(FormaPagoEmpresa pagadorEmpresa, PagoVenta pagoVenta) throws PaymentException {
    return null;
  }

  @Override
  public String getActionAditionalData(Integer idEstadoPago) {
    // idEstadoPago must not be null, because equals is called on it.
    if (idEstadoPago.equals(EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago())) {
      return REDIRECT_TO_MERCHANT_URL;
    }
    return "";
  }

  @Override
  public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta pagoVenta) {
    return null;
  }

  @Override
  public void setPaymentProperties(Map<String, String> paymentProperties) {
    if (paymentProperties != null) {
      urlBase = paymentProperties.get("urlBase");
    }
  }

  @Override
  public Boolean checkParameterResult(PagoVenta pagoVenta, HttpServletRequest request) {
    return null;
  }

  @Override
  public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa pagadorEmpresa, PagoVenta pagoVenta, Comprador comprador,
      JSONObject browserInfo) throws PaymentException {
    final String LOG_METHOD_NAME = "checkPaymentConfirmation";

    try {
      // If no approval_code came back, transactionResult is null, startsWith throws, and the
      // exception is only logged, so the payment keeps its previous state and is not marked as
      // modified.
      checkResponseCode(pagoVenta, transactionResult, Boolean.FALSE);
    } catch (Exception e) {
      LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when processing Fiserv's payment response",
          LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pagoVenta, e,
          LogTicketing.newMap("paymentId", pagoVenta.getIdVenta()));
    }
    
    return pagoVenta;
  }

  @Override
  public PagoVenta checkNotification(PagoVenta pagoVenta, HttpServletRequest request, Object incomingParams,
      FormaPagoEmpresa pagadorEmpresa) throws PaymentException {
    final String LOG_METHOD_NAME = "checkNotification";

    JSONObject responseParams = null;
    if (incomingParams != null) {
      // The incoming parameters are expected to be a Map; they are wrapped so their keys can be
      // read.
      responseParams = new JSONObject((Map) incomingParams);
    }

    if (responseParams == null || responseParams.isEmpty()) {
      LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "No incoming params received from the notification",
        LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pagoVenta, null, LogTicketing.newMap("paymentId", pagoVenta.getIdVenta()));

      // With nothing to read, the payment is returned unchanged and stays waiting.
      return pagoVenta;
    }

    // The first character of approval_code is the result: Y / N / ? / R / U / A
    String responseCode = ((String)responseParams.get("approval_code")).substring(0, 1);

    try {
      checkResponseCode(pagoVenta, responseCode, Boolean.TRUE);
    } catch (Exception e) {
      LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Error when processing Fiserv's payment notification",
          LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pagoVenta, e,
          LogTicketing.newMap("paymentId", pagoVenta.getIdVenta()));
    }

    return pagoVenta;
  }

  /**
   * Maps one result letter to a state: Y gives OK, N, R, U or A give KO, and ? gives pending. Any
   * other letter leaves the state as it is but still marks the payment as modified.
   */
  private static void checkResponseCode(PagoVenta pagoVenta, String responseCode, Boolean isNotification) {
    final String LOG_METHOD_NAME = "checkResponseCode";

    StringBuilder message = new StringBuilder();
    message.append("Fiserv payment ");

    if (isNotification) {
      message.append("notification ");
    }
    
    // Callers pass a single character, so startsWith acts here as an equality test on "Y".
    if (PAYMENT_SUCCESSFUL_CODE.startsWith(responseCode)) {
      pagoVenta.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
      message.append("response was payment succesful");
      logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, message.toString(),
          pagoVenta, null, null);
    
    } else if (PAYMENT_FAILURE_CODE.equals(responseCode)
        || REJECTED_AUTHENTICATION_CODE.equals(responseCode)
        || UNABLE_TO_AUTHENTICATE_CODE.equals(responseCode)
        || ATTEMPTED_AUTHENTICATION_CODE.equals(responseCode)) {
      pagoVenta.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
      message.append("response was payment failure");
      logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, message.toString(),
          pagoVenta, null, null);

    } else if (PAYMENT_PENDING_CODE.equals(responseCode)) {
      pagoVenta.setIdEstadoPago(EstadoPago.PAYMENT_PENDING.getIdEstadoPago());
      message.append("response was payment pending");
      logPaymentStep(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, message.toString(),
          pagoVenta, null, null);
    }

    pagoVenta.setModificado(Boolean.TRUE);
  }

  @Override
  public PagoVenta checkRefundNotification(PagoVenta pagoVenta, HttpServletRequest request, Object incomingParams,
      FormaPagoEmpresa pagadorEmpresa) throws PaymentException {
    return null;
  }

  @Override
  public boolean refundIsNotified() {
    return false;
  }

  @Override
  public boolean hasToWaitForNotification() {
    // The final state is expected from the gateway's notification, not from the return request
    // alone.
    return true;
  }

  @Override
  public PagoVenta refreshPayment(PagoVenta pagoVenta, FormaPagoEmpresa fpe) throws PaymentException {
    return null;
  }

  @Override
  public DateTime getNextRefreshDate(PagoVenta pagoVenta, FormaPagoEmpresa fpe, DateTime runTime) {
    return null;
  }

}
