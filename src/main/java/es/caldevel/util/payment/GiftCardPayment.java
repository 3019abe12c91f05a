/*
 * Pays all or part of a sale from a gift card, and refunds it, by posting JSON to the platform's
 * own gift card REST endpoints. fetchPaymentPropertiesFromRequest stores the card data from the
 * request in instance fields, and pay reads them, so both calls must run on the same instance in
 * that order. pay caps the charge at the card's funds, sends it as a negative amount and copies
 * the returned loyalty operation onto the PagoVenta. refund reuses the card number and amount that
 * pay left on the PagoVenta. The result is known as soon as the call returns, so the class does
 * not wait for notifications.
 */
package es.caldevel.util.payment;

import com.google.gson.Gson;

import es.caldevel.datos.ClaveValor;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.datos.fidelizacion.FideOperacion;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.RestServiceClient;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class GiftCardPayment extends PaymentMethodBase {

  private static final String LOG_CLASS_NAME = "GiftCardPayment";

  // Success code to check against a giftcard payment api response code.
  private static final String SUCCESS_RESPONSE = "200";

  // url for the giftcard payment.
  private static final String URL_GIFT_CARD_PAYMENT = "/api2/v2/giftCard/";

  /**
   * These fields are filled by fetchPaymentPropertiesFromRequest and are sent unchanged in the pay
   * request.
   */
  private String cardNumber;
  private Integer giftCardPromotionId;
  private Integer giftCardLoyaltyCategoryId;
  private String giftCardExpirationDate;
  private BigDecimal giftCardFunds;
  private Integer giftCardExpirationDays;

  @Override
  public boolean initialize() {
    return true;
  }

  @Override
  public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta pagoVenta, HttpServletRequest request) {

    cardNumber = request.getParameter("giftCardNumber");
    // Each numeric parameter must be present and parseable. Otherwise NumberFormatException, or
    // NullPointerException for a missing giftCardFunds, escapes this method.
    giftCardPromotionId = Integer.valueOf(request.getParameter("giftCardPromotionId"));
    giftCardLoyaltyCategoryId = Integer.valueOf(request.getParameter("giftCardLoyaltyCategoryId"));
    giftCardExpirationDate = request.getParameter("giftCardExpirationDate");
    giftCardFunds = new BigDecimal(request.getParameter("giftCardFunds"));
    giftCardExpirationDays = Integer.valueOf(request.getParameter("giftCardExpirationDays"));

    return pagoVenta;
  }

  @Override
  public String preparePaymentForInitialization(FormaPagoEmpresa formaPagoEmpresa, Venta venta, Comprador comprador, Evento evento, Sesion sesion,
      HttpServletRequest request) {
    return null;
  }

  @Override
  public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa formaPagoEmpresa, PagoVenta pagoVenta, HttpServletRequest request) {
    return pagoVenta;
  }

  @Override
  public PagoVenta addAditionalData(FormaPagoEmpresa pagadorEmpresa, PagoVenta pagoVenta, Comprador comprador, JSONObject browserInfo)
      throws PaymentException {
    return null;
  }

  @Override
  public PagoVenta authentication(FormaPagoEmpresa pagadorEmpresa, PagoVenta pagoVenta, Comprador comprador, JSONObject browserInfo, Venta venta)
      throws PaymentException {
    pagoVenta.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
    pagoVenta.setModificado(Boolean.TRUE);
    return pagoVenta;
  }

  /**
   * Process the payment with giftCard.
   */
  @Override
  @SuppressWarnings("unchecked")
  public PagoVenta pay(FormaPagoEmpresa pagadorEmpresa, PagoVenta pagoVenta, Comprador comprador, JSONObject browserInfo, Venta venta)
      throws PaymentException {
    final String LOG_METHOD_NAME = "pay";

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("cardNumber", cardNumber);
    jsonObject.put("giftCardExpirationDate", giftCardExpirationDate);
    jsonObject.put("giftCardPromotionId", giftCardPromotionId);
    jsonObject.put("giftCardLoyaltyCategoryId", giftCardLoyaltyCategoryId);
    jsonObject.put("giftCardFunds", giftCardFunds);
    jsonObject.put("giftCardExpirationDays", giftCardExpirationDays);
    BigDecimal paymentAmount = pagoVenta.getImporte();
    // Example: funds 30.00 and amount 50.00 give a charge of 30.00, the payment's amount is
    // lowered to 30.00, and the remaining 20.00 is left to pay. With funds of 60.00, the full
    // 50.00 is charged.
    if (giftCardFunds.compareTo(pagoVenta.getImporte()) < 0) {
      // The giftCard funds are less than the sale's amount.
      // The giftCard is only used for the amount of funds left and the remainder is left to be paid.
      paymentAmount = giftCardFunds;
      pagoVenta.setImporte(paymentAmount);
    }
    // The charge is sent as a negative double, for example -30.0, with operation type "R".
    jsonObject.put("amount", paymentAmount.negate().doubleValue());
    jsonObject.put("companyId", pagadorEmpresa.getIdEmpresa());
    jsonObject.put("buyerId", comprador.getIdComprador());
    jsonObject.put("operationType", "R");
    // Stores the card number on the payment so that refund can send it later.
    pagoVenta.setRefPagoTarjeta2(cardNumber);

    HashMap<String, String> header = new HashMap<>();
    StringBuilder sb = new StringBuilder();
    sb.append(ConfiguracionTicketing.getInstance().getUrlBase()).append(URL_GIFT_CARD_PAYMENT).append("pay");

    RestServiceClient client = new RestServiceClient();

    try {

      LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Start payment request", LogTicketing.ActivityLog.PAYMENT, null, null, null, 
          null, null, null, null, LogTicketing.newMap("paymentRequest", jsonObject));

      // No extra headers are sent; the map is empty.
      ClaveValor response = client.call(sb.toString(), RestServiceClient.Type.POST, header, jsonObject.toString());

      LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Payment response", LogTicketing.ActivityLog.PAYMENT, null, null, null, 
          null, null, null, null, LogTicketing.newMap("paymentResponse", response));

      if (!SUCCESS_RESPONSE.equals(response.getNombre())) {
        LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Payment response error", LogTicketing.ActivityLog.PAYMENT, null, null, null, 
          null, null, null, null, LogTicketing.newMap("paymentResponse", response));

        // This exception is caught by the catch below, so the caller always sees ERR_PAY_DENIED
        // with the gift card funds message and a KO state.
        throw new PaymentException(ErrorCode.ERR_PAY_DENIED);
      } else {

        // Without a body, the payment succeeds but no promotion or operation is linked to it.
        if (response.getValor() != null) {
          Gson gson = new Gson();
          FideOperacion giftCardOperation = gson.fromJson(response.getValor(), FideOperacion.class);
          pagoVenta.setIdPromocion(giftCardOperation.getIdPromocion());
          pagoVenta.setIdFideOperacion(giftCardOperation.getIdFideOperacion());
          pagoVenta.setTipoOperacion(giftCardOperation.getTipoOperacion());
        }

      }
    } catch (Exception e) {
      pagoVenta.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
      LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
          new StringBuilder("Payment unsuccessful for sale ").append(venta.getLocalizador()).toString(),
          LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null, LogTicketing.newMap("Locator", venta.getLocalizador()));

      throw new PaymentException(ErrorCode.ERR_PAY_DENIED, "Error when updating the gift card funds");
    }

    // Reached only when the call returned the success code.
    pagoVenta.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
    return pagoVenta;
  }

  @Override
  @SuppressWarnings("unchecked")
  public PagoVenta refund(FormaPagoEmpresa pagadorEmpresa, PagoVenta pagoVenta) throws PaymentException {
    final String LOG_METHOD_NAME = "refund";

    StringBuilder sb = new StringBuilder();
    sb.append(ConfiguracionTicketing.getInstance().getUrlBase()).append(URL_GIFT_CARD_PAYMENT).append("refund");
    RestServiceClient client = new RestServiceClient();
    HashMap<String, String> header = new HashMap<>();

    JSONObject jsonObject = new JSONObject();
    // Uses the card number and amount that pay stored, so after a partial payment only the capped
    // amount is refunded.
    jsonObject.put("cardNumber", pagoVenta.getRefPagoTarjeta2());
    // The amount follows the same negation as in pay; operation type "F" marks this as a refund.
    jsonObject.put("amount", pagoVenta.getImporte().negate().doubleValue());
    jsonObject.put("companyId", pagadorEmpresa.getIdEmpresa());
    jsonObject.put("operationType", "F");

    try {

      LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Start refund request", LogTicketing.ActivityLog.PAYMENT, null, null, null, 
          null, null, null, null, LogTicketing.newMap("refundRequest", jsonObject));

      ClaveValor response = client.call(sb.toString(), RestServiceClient.Type.POST, header, jsonObject.toString());

      LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, LOG_METHOD_NAME, "Refund response", LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null, 
          LogTicketing.newMap("refundResponse", response));

      if (!SUCCESS_RESPONSE.equals(response.getNombre())) {
        LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Refund response error", LogTicketing.ActivityLog.PAYMENT, null, null, null, 
          null, null, null, null, LogTicketing.newMap("refundResponse", response));

        // Jumps to the catch block so that a rejected response is handled like any other failure.
        throw new Exception();
      } else {
        if (response.getValor() != null) {
          Gson gson = new Gson();
          FideOperacion giftCardOperation = gson.fromJson(response.getValor(), FideOperacion.class);
          pagoVenta.setIdPromocion(giftCardOperation.getIdPromocion());
          pagoVenta.setIdFideOperacion(giftCardOperation.getIdFideOperacion());
          pagoVenta.setTipoOperacion(giftCardOperation.getTipoOperacion());
        }
      }

      return pagoVenta;

    } catch (Exception e) {
      pagoVenta.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
      LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, 
          new StringBuilder("Error when refunding the gift card ").append(pagoVenta.getRefPagoTarjeta2()).toString(), 
          LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, null, null, null);
      
      // Every failure, including a rejected response, sets the payment to KO and throws
      // ERR_PAY_REFUND.
      throw new PaymentException(ErrorCode.ERR_PAY_REFUND, "Error when refunding the payment");
    }
  }

  @Override
  public String getActionAditionalData(Integer idEstadoPago) {
    return null;
  }

  @Override
  public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta pagoVenta) {
    return null;
  }

  @Override
  public void setPaymentProperties(Map<String, String> paymentProperties) {
  }

  @Override
  public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa pagadorEmpresa, PagoVenta pagoVenta, Comprador comprador, JSONObject browserInfo) {
    return pagoVenta;
  }

  @Override
  public Boolean checkParameterResult(PagoVenta pagoVenta, HttpServletRequest request) {
    // There is no redirect result to check, so it always reports success.
    return Boolean.TRUE;
  }

  @Override
  public PagoVenta checkNotification(PagoVenta pagoVenta, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa pagadorEmpresa)
      throws PaymentException {
    return null;
  }

  @Override
  public PagoVenta checkRefundNotification(PagoVenta pagoVenta, HttpServletRequest request, Object incomingParams, FormaPagoEmpresa pagadorEmpresa)
      throws PaymentException {
    return null;
  }

  @Override
  public boolean refundIsNotified() {
    return false;
  }

  @Override
  public boolean hasToWaitForNotification() {
    // pay already sets the final state, so there is nothing to wait for.
    return false;
  }

  @Override
  public PagoVenta refreshPayment(PagoVenta pagoVenta, FormaPagoEmpresa fpe) throws PaymentException {
    // There is no remote state to refresh, so the payment is returned unchanged.
    return pagoVenta;
  }

  @Override
  public DateTime getNextRefreshDate(PagoVenta pagoVenta, FormaPagoEmpresa fpe, DateTime runTime) {
    return null;
  }
}
