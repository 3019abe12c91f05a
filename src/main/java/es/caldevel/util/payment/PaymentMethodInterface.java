package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.PaymentException;

import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public interface PaymentMethodInterface {

    /**
     * Prepare the data that needs to be bundled with the payment before its initialization.
     *
     * @param companyPaymentMethod Company payment method configuration for this payment
     * @param transaction Transaction being paid
     * @param buyer Buyer
     * @param event Event
     * @param session Session
     * @param request Servlet request
     * @return Processed data enclosed in the specific structure defined for each payment gateway implementation
     * @throws PaymentException
     */
    String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod,
            Venta transaction, Comprador buyer, Evento event, Sesion session,
            HttpServletRequest request) throws PaymentException;

    boolean initialize();

    PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount,
                               FormaPagoEmpresa companyPaymentMethod, Integer idUser);

    PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request);

    PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod,
            PagoVenta payment, HttpServletRequest request);

    /**
     * Method for retrieving final data to be save in payment venta
     *
     * @param companyPaymentMethod Company specific payment method configuration
     * @param payment Transaction payment being added data to
     * @param buyer Buyer
     * @param additionalData Additional data returned from the payment gateway after authentication
     * @return Transaction payment with added additional data
     * @throws PaymentException
     */
    PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod,
            PagoVenta payment, Comprador buyer, JSONObject additionalData) throws PaymentException;

    /**
     * Authenticate payment
     *
     * @param companyPaymentMethod
     * @param payment Pago venta information
     * @param buyer Buyer
     * @param additionalData Additional data needed for certain gateways
     * @param transaction Transaction
     * @return Pago venta information
     * @throws PaymentException
     */
    PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod,
            PagoVenta payment, Comprador buyer, JSONObject additionalData,
            Venta transaction) throws PaymentException;

    /**
     * Execute payment
     *
     * @param companyPaymentMethod
     * @param payment Pago venta information
     * @param buyer Buyer
     * @param additionalData Additional data needed for certain gateways
     * @param transaction Transaction
     * @return Pago venta information
     * @throws PaymentException
     */
    PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
            Comprador buyer, JSONObject additionalData, Venta transaction) throws PaymentException;

    /**
     * Process the refund payment with the payment gateway
     *
     * @param companyPaymentMethod Company specific payment method configuration
     * @param payment Transaction payment to refund
     * @return Transaction payment with refund process data
     * @throws PaymentException
     */
    PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PaymentException;

    String getActionAditionalData(Integer idPaymentMethod);

    JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment);

    void setPaymentProperties(Map<String, String> properties);

    Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request);

    /**
     * Call payment gateway to check the status of the payment and synchronize payment record data
     *
     * @param companyPaymentMethod Company specific payment method object
     * @param payment Payment to be confirmed
     * @param buyer Buyer (if available). NULL if not available
     * @param additionalData Additional data in a JSONObject (if available). NULL if not available
     * @return Updated payment
     * @throws PaymentException
     */
    PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject additionalData) throws PaymentException;

    PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request,
            Object notification, FormaPagoEmpresa companyPaymentMethod) throws PaymentException;

    PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request,
            Object notification, FormaPagoEmpresa companyPaymentMethod) throws PaymentException;

    boolean refundIsNotified();

    boolean hasToWaitForNotification();

    /**
     * Refresh status of payment
     *
     * @param payment Transaction payment being refreshed
     * @param companyPaymentMethod Company specific payment method object
     * @return Updated payment
     * @throws PaymentException
     */
    PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException;

    /**
     * Generate next status refresh date
     *
     * @param payment Transaction payment being refreshed
     * @param companyPaymentMethod Company specific payment method configuration
     * @param executionTime Payment processing start time
     * @return Next status refresh start date
     */
    DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod, DateTime executionTime);

    /**
     * Get the external payment id in the format needed (if one is required)
     *
     * @param payment Transaction payment
     * @return External payment reference
     */
    public String getExternalReference(PagoVenta payment);

}
