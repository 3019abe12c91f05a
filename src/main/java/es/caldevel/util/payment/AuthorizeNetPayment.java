/*
 * Charges and refunds card payments through the Authorize.Net SDK as one implementation of the
 * PaymentMethodBase contract, with the PagoVenta extras map carrying data between steps.
 * fetchPaymentPropertiesFromRequest copies the tokenized card data and card BIN from the HTTP
 * request into those extras. authentication only marks buyer authentication as finished. pay then
 * sends an auth-and-capture using the token, and saves the gateway transaction id and masked
 * account number on the payment. refund reads both of those values back to build a refund against
 * that transaction.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.LogTicketing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.authorize.Environment;
import net.authorize.api.contract.v1.CreateTransactionRequest;
import net.authorize.api.contract.v1.CreateTransactionResponse;
import net.authorize.api.contract.v1.CreditCardType;
import net.authorize.api.contract.v1.MerchantAuthenticationType;
import net.authorize.api.contract.v1.MessageTypeEnum;
import net.authorize.api.contract.v1.MessagesType;
import net.authorize.api.contract.v1.OpaqueDataType;
import net.authorize.api.contract.v1.OrderType;
import net.authorize.api.contract.v1.PaymentType;
import net.authorize.api.contract.v1.TransactionRequestType;
import net.authorize.api.contract.v1.TransactionResponse;
import net.authorize.api.contract.v1.TransactionTypeEnum;
import net.authorize.api.controller.CreateTransactionController;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

/**
 * Declares no fields of its own, so every call builds its request only from the FormaPagoEmpresa
 * credentials and the PagoVenta passed in.
 */
public class AuthorizeNetPayment extends PaymentMethodBase {

	private static final String LOG_CLASS_NAME = "AuthorizeNetPayment";

	/**
	 * Nothing needs preparing ahead of time because the credentials and environment are read from
	 * FormaPagoEmpresa on each pay and refund call.
	 */
	@Override
	public boolean initialize() {
		return true;
	}

	@Override
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq, BigDecimal amount,
			FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
		String LOG_METHOD_NAME = "createNewPayment";

		// Record creation is left wholly to the base class; the only addition here is a log entry
		// that carries the company payment method.
		PagoVenta pv = super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Payment create with authorized.net ",
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, pv, null,
				LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
		return pv;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		// These two keys must match the ones pay reads into OpaqueDataType. A request parameter
		// that is absent is stored as null.
		payment.addExtra("dataValue", request.getParameter("dataValue"));
		payment.addExtra("dataDescriptor", request.getParameter("dataDescriptor"));
		String bin = request.getParameter("cardBin");
		payment.addExtra("cardBin", request.getParameter("cardBin"));
		// The BIN is kept twice, once in the extras and once as the payment's card field.
		payment.setTarjeta(bin);

		return payment;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
	        JSONObject browserInfo, Venta order) throws PaymentException {
		// Sets the status straight to authentication finished without contacting the gateway,
		// since this method makes no authentication call.
		payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		return payment;
	}

	@Override
    public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, 
					                  JSONObject browserInfo) throws PaymentException{
		// Returns the payment unchanged; no extra data is collected for this gateway.
		return payment;
	}

    @Override
    public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, 
						 JSONObject browserInfo, Venta sale) throws PaymentException {
		String LOG_METHOD_NAME = "pay";

		Environment environment;
		// getIsTest is unboxed here, so a null value throws NullPointerException before any
		// request is built.
		if (companyPaymentMethod.getIsTest()) {
			environment = Environment.SANDBOX;

		} else {
			environment = Environment.PRODUCTION;
		}

		// numComercio is sent as the API login name and clave1 as the transaction key.
		MerchantAuthenticationType merchantAuthenticationType = new MerchantAuthenticationType();
		merchantAuthenticationType.setName(companyPaymentMethod.getNumComercio());
		merchantAuthenticationType.setTransactionKey(companyPaymentMethod.getClave1());

		PaymentType paymentType = new PaymentType();

		// The opaque token captured by fetchPaymentPropertiesFromRequest takes the place of raw
		// card data in the request.
		OpaqueDataType OpaqueData = new OpaqueDataType();
		OpaqueData.setDataDescriptor(payment.getExtra("dataDescriptor"));
		OpaqueData.setDataValue(payment.getExtra("dataValue"));

		paymentType.setOpaqueData(OpaqueData);

		TransactionRequestType txnRequest = new TransactionRequestType();
		// An auth-and-capture transaction authorizes and captures the amount in one call, so there
		// is no separate capture step afterwards.
		txnRequest.setTransactionType(TransactionTypeEnum.AUTH_CAPTURE_TRANSACTION.value());
		txnRequest.setPayment(paymentType);
		// The amount is rounded half-up to two decimals: 10.005 is sent as 10.01 and 10.004 as
		// 10.00.
		txnRequest.setAmount(payment.getImporte().setScale(2, RoundingMode.HALF_UP));
		txnRequest.setRefTransId(payment.getRefPagoTarjeta());
		// The invoice number is the locator, then "00", then the sequence number; locator "ABC123"
		// with nSeq 2 gives "ABC123002". The locator extra must be present, because StringBuilder
		// rejects a null string.
		String invoiceNumber = new StringBuilder(payment.getExtra("locator")).append("00").append(payment.getnSeq())
		        .toString();

		OrderType order = new OrderType();
		order.setInvoiceNumber(invoiceNumber);
		// The description carries the bare locator without the sequence suffix.
		order.setDescription(payment.getExtra("locator"));
		txnRequest.setOrder(order);

		// Make the API Request
		CreateTransactionRequest apiRequest = new CreateTransactionRequest();
		apiRequest.setMerchantAuthentication(merchantAuthenticationType);
		apiRequest.setTransactionRequest(txnRequest);
		CreateTransactionController controller = new CreateTransactionController(apiRequest);
		// After execute, getApiResponse can return null, which the final else branch handles.
		controller.execute(environment);

		CreateTransactionResponse response = controller.getApiResponse();

		// The status is preset to failed and the payment marked modified before the response is
		// inspected. Because of this, every path except the approved branch ends as PAYMENT_KO,
		// including a null response.
		payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		payment.setModificado(true);
		if (response != null) {

			// If API Response is ok, go ahead and check the transaction response
			if (response.getMessages().getResultCode() == MessageTypeEnum.OK) {

				// When the result code is OK, the transaction response is dereferenced without a
				// null check.
				TransactionResponse result = response.getTransactionResponse();
				if (result.getMessages() != null) {
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Payment OK.",
					        LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
					payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
					// refund later sends this transaction id as refTransId.
					payment.setRefPagoTarjeta2(result.getTransId());
					// respuesta is the response code, " - ", then the first message code; response
					// code X with message code Y gives "X - Y".
					payment.setRespuesta(new StringBuilder(String.valueOf(result.getResponseCode())).append(" - ")
					        .append((result.getMessages().getMessage().get(0)).getCode()).toString());
					payment.addExtra("Description", (result.getMessages().getMessage().get(0)).getDescription());
					payment.setAutorizacion(result.getAuthCode());
					// The masked account number is stored because refund needs it for its
					// CreditCardType.
					payment.addExtra("cardNumber", result.getAccountNumber());
					
				} else {
					// If neither messages nor errors are present, the payment keeps its failed
					// status, respuesta is left as it was, and nothing is logged.
					if (response.getTransactionResponse().getErrors() != null) {
						LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
						        response.getTransactionResponse().getErrors().getError().get(0).getErrorCode() + " - "
						                + response.getTransactionResponse().getErrors().getError().get(0).getErrorText(),
						        LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
						payment.setRespuesta(response.getTransactionResponse().getErrors().getError().get(0).getErrorCode()
						        + " - " + response.getTransactionResponse().getErrors().getError().get(0).getErrorText());
					}
				}
			} else { 
				// For an API-level error, the first transaction-level error is preferred over the
				// first top-level message when it exists.
				if (response.getTransactionResponse() != null && 
				    response.getTransactionResponse().getErrors() != null) {

					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
					        response.getTransactionResponse().getErrors().getError().get(0).getErrorCode() + " - "
					                + response.getTransactionResponse().getErrors().getError().get(0).getErrorText(),
					                LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
					payment.setRespuesta(response.getTransactionResponse().getErrors().getError().get(0).getErrorCode()
					        + " - " + response.getTransactionResponse().getErrors().getError().get(0).getErrorText());
				} else {
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
					        response.getMessages().getMessage().get(0).getCode() + " - "
					                + response.getMessages().getMessage().get(0).getText(),
					                LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
					payment.setRespuesta(response.getMessages().getMessage().get(0).getCode() + " - "
					        + response.getMessages().getMessage().get(0).getText());
				}
			}
		} else {
			// With no response the payment stays PAYMENT_KO and modified, and respuesta is not
			// touched.
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Null Response.",
			        LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
	     }
		return payment;
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) {
		String LOG_METHOD_NAME = "refund";

		// Runs the same credential and environment setup as pay, but sends a refund that refers
		// back to the charged transaction.
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Start refund.",
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);

		Environment environment;
		if (companyPaymentMethod.getIsTest()) {
			environment = Environment.SANDBOX;

		} else {
			environment = Environment.PRODUCTION;
		}

		MerchantAuthenticationType merchantAuthenticationType = new MerchantAuthenticationType();
		merchantAuthenticationType.setName(companyPaymentMethod.getNumComercio());
		merchantAuthenticationType.setTransactionKey(companyPaymentMethod.getClave1());

		// create a payment object with the masked card number of the payment's answer and a masked expiration date
		PaymentType paymentType = new PaymentType();
		CreditCardType creditCard = new CreditCardType();
		creditCard.setCardNumber(payment.getExtra("cardNumber"));
		creditCard.setExpirationDate("XXXX");
		paymentType.setCreditCard(creditCard);

		// build request using values from the payment object
		TransactionRequestType txnRequest = new TransactionRequestType();
		txnRequest.setTransactionType(TransactionTypeEnum.REFUND_TRANSACTION.value());
		// Refers to the transaction id that pay saved as refPagoTarjeta2.
		txnRequest.setRefTransId(payment.getRefPagoTarjeta2());
		// abs sends a negative importe as positive, so -25.00 goes out as 25.00. Unlike pay, the
		// amount is not rounded to two decimals here.
		txnRequest.setAmount(payment.getImporte().abs());
		txnRequest.setPayment(paymentType);

		// Make the API Request
		CreateTransactionRequest apiRequest = new CreateTransactionRequest();
		apiRequest.setMerchantAuthentication(merchantAuthenticationType);
		apiRequest.setTransactionRequest(txnRequest);
		CreateTransactionController controller = new CreateTransactionController(apiRequest);
		controller.execute(environment);

		CreateTransactionResponse response = controller.getApiResponse();

		// The status is preset to failed. Unlike pay, the payment is not marked modified on any
		// path.
		payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());

		if (response != null) {

			// If API Response is ok, go ahead and check the transaction response
			if (response.getMessages().getResultCode() == MessageTypeEnum.OK) {
				TransactionResponse result = response.getTransactionResponse();
				if (result.getMessages() != null) {
					// On success, refPagoTarjeta2 is overwritten with the refund's own transaction
					// id, so the charged transaction id is no longer on the payment afterwards.
					payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Refund OK.",
							LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
					payment.setRefPagoTarjeta2(result.getTransId());
					payment.setRespuesta(new StringBuilder(String.valueOf(result.getResponseCode())).append(" - ")
							.append((result.getMessages().getMessage().get(0)).getCode()).toString());
					payment.addExtra("Description", (result.getMessages().getMessage().get(0)).getDescription());
					payment.setAutorizacion(result.getAuthCode());

					// Collects the success details into one multi-line log entry so they are
					// written together.
					StringBuilder messageLog = new StringBuilder();
					messageLog.append(new StringBuilder("Successfully created transaction with Transaction ID: ")
							.append(result.getTransId()).append("\n").toString());
					messageLog.append(
							new StringBuilder("Response Code: ").append(result.getResponseCode()).append("\n").toString());
					messageLog
							.append(new StringBuilder("Message Code: ")
									.append((result.getMessages().getMessage().get(0)).getCode()).append("\n").toString());
					messageLog.append(new StringBuilder("Description: ")
							.append((result.getMessages().getMessage().get(0)).getDescription()).append("\n").toString());
					messageLog.append(
							new StringBuilder("Auth Code: ").append(result.getAuthCode()).append("\n").toString());

					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, messageLog.toString(),
							LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);

				} else {
					// On this path respuesta is left unchanged and the status stays ANULACION_KO.
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME,
							"Failed Transaction. Refund KO. result.getMessages() is null",
							LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
					// Only the first error is logged. When no errors are present, the
					// null-messages line above is the only record of the failure.
					if (response.getTransactionResponse().getErrors() != null) {
						StringBuilder messageLog = new StringBuilder();
						messageLog.append(
								new StringBuilder("Error Code: ")
										.append(response.getTransactionResponse().getErrors().getError().get(0).getErrorCode())
										.append("\n").toString());
						messageLog.append(
								new StringBuilder("Error message: ")
										.append(response.getTransactionResponse().getErrors().getError().get(0).getErrorText())
										.append("\n").toString());

						LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, messageLog.toString(),
								LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
					}
				}
			} else {
				// As in pay, the first transaction-level error is used when there is one;
				// otherwise the first top-level message is used.
				LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Failed Transaction. Refund KO.",
						LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
				if (response.getTransactionResponse() != null && response.getTransactionResponse().getErrors() != null) {
					StringBuilder messageLog = new StringBuilder();
					messageLog.append(new StringBuilder("Error Code: ")
							.append(response.getTransactionResponse().getErrors().getError().get(0).getErrorCode())
							.append("\n").toString());
					messageLog.append(new StringBuilder("Error message: ")
							.append(response.getTransactionResponse().getErrors().getError().get(0).getErrorText())
							.append("\n").toString());

					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, messageLog.toString(),
							LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
				} else {
					StringBuilder messageLog = new StringBuilder();
					messageLog.append(new StringBuilder("Error Code: ")
							.append(response.getMessages().getMessage().get(0).getCode()).append("\n").toString());
					messageLog.append(new StringBuilder("Error message: ")
							.append(response.getMessages().getMessage().get(0).getText()).append("\n").toString());

					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, messageLog.toString(),
							LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
				}
			}
		} else {
			// A missing response is logged at ERROR here, while pay logs the same case at INFO.
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME, "Null Response.",
					LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);
		}
		// Written on every path, so each refund attempt leaves both a start entry and an end entry
		// in the log.
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, LOG_METHOD_NAME, "Refund Finalized.",
				LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null, payment, null, null);

		return payment;
	}
	///////////////////////////////////////////////////////////////////////////
	//////////////////////////* UTILS *///////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	public static FormaPagoEmpresa[] getAvailablePaymentMethods(FormaPagoEmpresa companyPaymentMethod, 
			String countryCodeVenue, BigDecimal amountSale, String userAgent)  throws PaymentException {
	
		// Returns null for every input; the arguments are not read.
		return null;
	}

	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		// Maps the challenge and identify shopper statuses to their action names and any other
		// status to "error". A null paymentStatus throws when it is unboxed.
		if (paymentStatus.intValue() == EstadoPago.PAYMENT_BUYER_CHALLENGESHOPPER.getIdEstadoPago().intValue())
			return "challengeShopper";
		else if (paymentStatus.intValue() == EstadoPago.PAYMENT_BUYER_IDENTIFYSHOPPER.getIdEstadoPago().intValue())
			return "identifyShopper";
		else
			return "error";
	}

	/**
	 * Returns null whatever arrays are passed in.
	 */
	public static FormaPagoEmpresa[] mergeAdyenPaymentMethod(FormaPagoEmpresa[] companyPaymentMethods,
	        FormaPagoEmpresa[] adyenPaymentMethod) {
		return null;
	}	

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		// Returns null; no browser details are gathered for this gateway.
		return null;
	}

	/**
	 * The properties passed in are ignored.
	 */
	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
	}
	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer,
			JSONObject browserInfo) {
		// Returns the payment unchanged, since pay already sets the final status.
		return payment;
	}
	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod,
			PagoVenta payment, HttpServletRequest request) {
		// Returns the payment unchanged; the response request is not read.
		return payment;
	}

	@Override
    public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
        // Returns true without checking the request.
        return true;
    }

	@Override
    public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, 
	        	Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Returns null for every notification.
		return null;
	}	

	@Override
    public PagoVenta checkRefundNotification(PagoVenta payment, HttpServletRequest request, 
	        	Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Returns null for every refund notification.
		return null;
    }    

	@Override
    public boolean refundIsNotified() {
		// False, because refund sets the outcome directly from the gateway response.
		return false;
	}

	@Override
	public String preparePaymentForInitialization(FormaPagoEmpresa companyPaymentMethod, Venta transaction, 
			Comprador buyer, Evento event, Sesion session, HttpServletRequest request) {
		return null;
	}

	@Override
	public boolean hasToWaitForNotification() {
		// False, because pay has set the final status by the time it returns.
		return false;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Returns the payment as is, without querying the gateway.
		return payment;

}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment, FormaPagoEmpresa companyPaymentMethod,
			DateTime executionTime) {
		// Returns null, so no next refresh date is scheduled.
		return null;
	}
}
