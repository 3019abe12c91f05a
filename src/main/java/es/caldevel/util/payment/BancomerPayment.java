/*
 * Connects the ticketing payment flow to the BBVA charges API through the bbva client library. pay
 * builds a charge request from the buyer, the payment record and the company payment method, sends
 * it, and copies the response onto the PagoVenta through processPaymentResult.
 * checkPaymentConfirmation reads the same charge again by the charge id stored during pay, and
 * refund sends a refund for that id and maps the nested refund block of the response. getApi
 * builds a fresh client on each call, choosing the sandbox or production URL by the test flag. The
 * only instance state is currency, which setPaymentProperties must set before pay sends a charge.
 */
package es.caldevel.util.payment;

import com.google.gson.Gson;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.Evento;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Sesion;
import es.caldevel.datos.Venta;
import es.caldevel.datos.pago.bancomer.PaymentPlan;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.LogTicketing.ActivityLog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import mx.bbva.client.core.BbvaAPI;
import mx.bbva.client.core.requests.parameters.Parameter;
import mx.bbva.client.core.requests.parameters.ParameterContainer;
import mx.bbva.client.core.requests.parameters.SingleParameter;
import mx.bbva.client.core.requests.transactions.RefundParams;
import mx.bbva.client.exceptions.ServiceException;
import mx.bbva.client.exceptions.ServiceUnavailableException;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;
import org.json.simple.JSONObject;

public class BancomerPayment extends PaymentMethodBase {

    private static final String LOG_CLASS_NAME = "BancomerPayment";
	/**
	 * Holds the value of the "currency" payment property; it stays null until setPaymentProperties
	 * runs, and pay sends whatever it holds.
	 */
	private String currency;
	
	@Override
	public boolean initialize() {
		// Nothing needs preparing here, because each API operation builds its own client through
		// getApi.
		return true;
	}

	@Override
	public PagoVenta createNewPayment(Integer idSale, Integer nSeq,
			BigDecimal amount, FormaPagoEmpresa companyPaymentMethod, Integer idUser) {
		String LOG_METHOD_NAME = "createNewPayment";
		// The base class creates the record; this override only adds the log entry.
		PagoVenta pv = super.createNewPayment(idSale, nSeq, amount, companyPaymentMethod, idUser);
		LogTicketing.log(Level.INFO, 
				LOG_CLASS_NAME, 
				LOG_METHOD_NAME, 		
				"Payment create with Bancomer ",
				ActivityLog.PAYMENT,
				null,
				null,
				null,
				null,
				null,
				pv,
				null,
				LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
		return pv;
		
	}
	
	

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment,
			HttpServletRequest request) {
		if (payment != null) {
			// The order_id on the incoming request becomes refPagoTarjeta, the value pay later
			// sends as the charge's order_id. When the parameter is absent, the existing reference
			// is kept.
			String orderId = request.getParameter("order_id");
			if (orderId != null) {
				payment.setRefPagoTarjeta(orderId);
			}
		}
		return payment;
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod,
			PagoVenta payment, Comprador buyer, JSONObject browserInfo)
			throws PaymentException {
		return payment;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod,
			PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta order)
			throws PaymentException {
		// No buyer authentication step runs here; the status moves straight to finished so the
		// flow can go on to pay, which asks for 3D Secure itself.
		payment.setIdEstadoPago(EstadoPago.PAYMENT_BUYER_AUTHENTICATIONFINISHED.getIdEstadoPago());
		return payment;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod,
			PagoVenta payment, Comprador buyer, JSONObject browserInfo, Venta sale)
			throws PaymentException {
		String LOG_METHOD_NAME = "pay";
		
		LogTicketing.log(Level.INFO, 
				LOG_CLASS_NAME, 
				LOG_METHOD_NAME, 		
				"Start payment with Bancomer ",
				ActivityLog.PAYMENT,
				null,
				null,
				null,
				buyer,
				null,
				payment,
				null,
				LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
		
		BbvaAPI api = getApi(companyPaymentMethod);
    	
		// Built first and attached to the charge after the charge fields are set, through
		// addMultiValue.
		ParameterContainer customer = new ParameterContainer("customer");
		customer.addValue("name", buyer.getNombre());
		customer.addValue("last_name", buyer.getApellidos());
		customer.addValue("email", buyer.getEmail());
		customer.addValue("phone_number", buyer.getTelefono());
		
	    // "#.00" always gives two decimals and no grouping, and the replace turns a comma decimal
	    // separator into a dot. For example, 1234.5 becomes "1234.50", or "1234,50" and then
	    // "1234.50" in a comma locale. An amount below one has no leading digit: 0.5 becomes
	    // ".50".
	    DecimalFormat df = new DecimalFormat("#.00");
	    String importeFormateado = df.format(payment.getImporte()).replace(",", ".");
		ParameterContainer charge = new ParameterContainer("charge");
		charge.addValue("affiliation_bbva", companyPaymentMethod.getTerminal());
		charge.addValue("amount", importeFormateado);
		
		// In test mode the description is the product text of the first sale detail, or fixed text
		// when there is no sale or no detail. In production it is built from the "locator" extra;
		// a missing locator appends "null".
		if (companyPaymentMethod.getIsTest()) {
			if (sale != null && sale.getDetalle() != null && sale.getDetalle().length > 0) {
				DetalleVenta detail = sale.getDetalle()[0];
				charge.addValue("description", detail.getLitProducto());
			} else {
				charge.addValue("description", "3D Secure VPOS");
			}
		} else {
			charge.addValue("description", new StringBuilder("Cargo venta ").append(payment.getExtra("locator")).toString());
		}
		charge.addValue("currency", currency);
		// The order reference goes out as order_id, while the charge id in the response is stored
		// separately in refPagoTarjeta2.
		charge.addValue("order_id", payment.getRefPagoTarjeta());
		charge.addValue("redirect_url", payment.getUrlRedirectShopper());
		
		// 3D Secure is requested on every charge, so a pending charge normally comes back with a
		// redirect URL and type.
		charge.addValue("use_3d_secure", "true");
		
		charge.addMultiValue(customer);
		
		// clave3 may hold a JSON payment plan. If it fails to parse, the error is logged and the
		// charge goes ahead without a plan.
		if (companyPaymentMethod.getClave3() != null && companyPaymentMethod.getClave3().length() > 0) {
			PaymentPlan paymentPlan = null;
			try {
				paymentPlan = new Gson().fromJson(companyPaymentMethod.getClave3(), PaymentPlan.class);
			} catch (Exception e) {
				LogTicketing.log(Level.ERROR, 
						LOG_CLASS_NAME, 
						LOG_METHOD_NAME, 		
						"Exception to load payment plan.",
						ActivityLog.PAYMENT,
						new StringBuilder("Exception to load payment plan. ").append(companyPaymentMethod.getClave3()).toString(),
						null,
						null,
						buyer,
						null,
						payment,
						e,
						LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
			}
			// The plan is sent only when both payments and payments_type are present;
			// deferred_months is added only when it is set.
			if (paymentPlan != null && paymentPlan.getPayments() != null && paymentPlan.getPayments_type() != null) {
				ParameterContainer paymentPlanContainer = new ParameterContainer("payment_plan");
				paymentPlanContainer.addValue("payments", paymentPlan.getPayments());
				paymentPlanContainer.addValue("payments_type", paymentPlan.getPayments_type());
				if (paymentPlan.getDeferred_months() != null) {
					paymentPlanContainer.addValue("deferred_months", paymentPlan.getDeferred_months());
				}
				charge.addMultiValue(paymentPlanContainer);
			}
		}
		
		try {
			// The response map is wrapped under the name "charge", so processPaymentResult treats
			// its top-level id, amount and status as charge fields.
			Map chargeAsMap = api.charges().create(charge.getParameterValues());
			
			ParameterContainer chargeResponse = new ParameterContainer("charge", chargeAsMap);
			payment = processPaymentResult(chargeResponse, payment, chargeResponse.getParameterName());
			payment.setModificado(true);
			
		} catch (ServiceException | ServiceUnavailableException e) {
			LogTicketing.log(Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 		
					"Exception to payment sale",
					ActivityLog.PAYMENT,
					null,
					null,
					null,
					buyer,
					null,
					payment,
					e,
					LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}
	
		return payment;
	}
	
	
	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod,
			PagoVenta payment) throws PaymentException {
		String LOG_METHOD_NAME = "refund";
		LogTicketing.log(Level.INFO, 
				LOG_CLASS_NAME, 
				LOG_METHOD_NAME, 		
				"Start refund with Bancomer ",
				ActivityLog.PAYMENT,
				null,
				null,
				null,
				null,
				null,
				payment,
				null,
				LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
		
		// Si la devolución se solicita con la clave test, se devuelve en test
		BbvaAPI api = getApi(companyPaymentMethod);
    	
		RefundParams request = new RefundParams();
		// The refund targets the charge id saved from the charge response, not the order
		// reference.
		request.chargeId(payment.getRefPagoTarjeta2());
		if (!companyPaymentMethod.getIsTest()) {
			request.description(new StringBuilder("Monto de cargo devuelto. ").append(payment.getImporte().abs()).toString());			
		} else {
			request.description("Reembolso");
		}
		// abs makes the stored sign irrelevant: a stored amount of -25.00 or 25.00 both send
		// 25.00.
		request.amount(payment.getImporte().abs());
		
		try{
			Map<String, ?> chargeAsMap = api.charges().refund(request);
			
			ParameterContainer charge = new ParameterContainer("charge", (Map) chargeAsMap);
			// Only the nested "refund" block of the response decides the ANULACION_OK or
			// ANULACION_KO result.
			payment = processRefundResult(charge, payment, charge.getParameterName());
			payment.setModificado(true);
			
		}catch(ServiceException | ServiceUnavailableException e){
			// The status is set before logging, so the logged payment already shows the failed
			// refund.
			payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			LogTicketing.log(Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 		
					"Exception to refund sale",
					ActivityLog.PAYMENT,
					null,
					null,
					null,
					null,
					null,
					payment,
					e,
					LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
		}

		return payment;
		
	}

	

	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		// Only PAYMENT_REDIRECTED maps to "redirect"; every other status, KO included, gives
		// "redirect3D". A null status throws when it is unboxed.
		if (paymentStatus.intValue() == EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago().intValue()){
			return "redirect";
		}
		return "redirect3D";
	}

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request,
			PagoVenta payment) {
		return null;
	}

	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
		// A missing "currency" key leaves the field null.
		this.currency = paymentProperties.get("currency");
	}

	@Override
	public PagoVenta checkPaymentConfirmation(
			FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
			Comprador buyer, JSONObject browserInfo) throws PaymentException {
		String LOG_METHOD_NAME = "checkPaymentConfirmation";
		LogTicketing.log(Level.INFO, 
				LOG_CLASS_NAME, 
				LOG_METHOD_NAME, 		
				"Start check confirmation with Bancomer ",
				ActivityLog.PAYMENT,
				null,
				null,
				null,
				null,
				null,
				payment,
				null,
				LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
		
		BbvaAPI api = getApi(companyPaymentMethod);
		
		try {
			
			// The lookup needs refPagoTarjeta2, so it works only after a pay call whose response
			// carried the charge id.
			Map<String, ?> chargeAsMap = api.charges().get(payment.getRefPagoTarjeta2());
			ParameterContainer chargeResponse = new ParameterContainer("charge", (Map) chargeAsMap);
			// The extras are cleared first because the "type" and "status" branches of
			// processPaymentResult read each other's extras. A stale "redirect" type left from the
			// pay response could otherwise mark a re-read pending charge as redirected.
			payment.cleanExtra();
			payment = processPaymentResult(chargeResponse, payment, chargeResponse.getParameterName());
			payment.setModificado(true);
			
		} catch (ServiceException | ServiceUnavailableException e) {
			LogTicketing.log(Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 		
					"Exception to check payment sale",
					ActivityLog.PAYMENT,
					null,
					null,
					null,
					null,
					null,
					payment,
					e,
					LogTicketing.newMap("companyPaymentMethod", companyPaymentMethod));
			
			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
		}

	
		return payment;
	}
	
	/**
	 * clave1 and numComercio go to the client constructor together with the configured sandbox or
	 * production URL.
	 */
	private static BbvaAPI getApi(FormaPagoEmpresa companyPaymentMethod) {
		BbvaAPI api = null;
		
		if (companyPaymentMethod.getIsTest()) {
			api = new BbvaAPI(ConfiguracionTicketing.getParametroConfig("bancomer_payment_url_sandbox"), companyPaymentMethod.getClave1(), companyPaymentMethod.getNumComercio());
		} else {
			api = new BbvaAPI(ConfiguracionTicketing.getParametroConfig("bancomer_payment_url"), companyPaymentMethod.getClave1(), companyPaymentMethod.getNumComercio());
		}
		
		
		return api;
	}

	/**
	 * Walks a response container recursively. Single values are mapped by name, and each nested
	 * container is processed with its own name as mainElementName. So "id" sets refPagoTarjeta2 at
	 * top level or under "charge", goes to the extras under "customer", and is dropped under any
	 * other container. "amount" sets importe under "charge" and is stored as "amount_fee" under
	 * "fee".
	 */
	private PagoVenta processPaymentResult(ParameterContainer chargeResponse,
			PagoVenta paymentData, String mainElementName) {
		String LOG_METHOD_NAME = "processPaymentResult";
		PagoVenta payment = paymentData;
		LogTicketing.log(Level.INFO, 
				LOG_CLASS_NAME, 
				LOG_METHOD_NAME, 		
				new StringBuilder("Main Element: ").append(mainElementName).toString(),
				ActivityLog.PAYMENT,
				null,
				null,
				null,
				null,
				null,
				payment,
				null,
				null);
		ParameterContainer parametersContainer;
		// Field order matters for "type" and "status": PAYMENT_REDIRECTED is set by whichever of
		// the two arrives second. Example: status "charge_pending" arrives first and only records
		// the extra, then type "redirect" finds that extra and sets REDIRECTED.
		for (Parameter parameter : chargeResponse.getParameterValues()) {
			SingleParameter singleParameter = chargeResponse.getSingleValue(parameter.getParameterName());
			if (singleParameter != null) {
				
				LogTicketing.log(Level.INFO, 
						LOG_CLASS_NAME, 
						LOG_METHOD_NAME, 		
						new StringBuilder(String.valueOf(singleParameter.getParameterName())).append(" - ").append(singleParameter.getParameterValue()).toString(),
						ActivityLog.PAYMENT,
						null,
						null,
						null,
						null,
						null,
						payment,
						null,
						null);
				
				switch (singleParameter.getParameterName()) {
			        case "order_id":
			        	payment.setRefPagoTarjeta(singleParameter.getParameterValue()); break;
			        case "id":
			        	if (mainElementName == null || "charge".equals(mainElementName)) {
			        		payment.setRefPagoTarjeta2(singleParameter.getParameterValue());
			        	} else if ("customer".equals(mainElementName)) {
			        		payment.addExtra(singleParameter.getParameterName(), singleParameter.getParameterValue());
			        	}
			        	break;
			        case "url":
			        	payment.setUrlRedirectShopper(singleParameter.getParameterValue()); break;
			        case "type":
			        	payment.addExtra(singleParameter.getParameterName(), singleParameter.getParameterValue());
			        	if ("redirect".equals(singleParameter.getParameterValue())) {
			        		if (payment.getExtra("status") != null && "charge_pending".equals(payment.getExtra("status"))) {
			        			payment.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
			        		} else {
			        			payment.addExtra(singleParameter.getParameterName(), singleParameter.getParameterValue());
			        		}
			        	}
			        	break;
			        case "amount":
			        	if (mainElementName != null) {
			        		if ("charge".equals(mainElementName)) {
			        			payment.setImporte(new BigDecimal(singleParameter.getParameterValue()));	
			        		} else if ("fee".equals(mainElementName)) {
			        			payment.addExtra("amount_fee", singleParameter.getParameterValue());
			        		}
			        	}
			        	break;
			        case "authorization":
			        	payment.setAutorizacion(singleParameter.getParameterValue()); break;
			        case "method":
			        	// method, transaction_type and operation_type are appended to
			        	// tipoOperacion with "-". A null starting value becomes the text "null",
			        	// so "card" yields "null-card".
			        	payment.setTipoOperacion(new StringBuilder(String.valueOf(payment.getTipoOperacion())).append("-").append(singleParameter.getParameterValue()).toString()); break;
			        case "transaction_type":
			        	payment.setTipoOperacion(new StringBuilder(String.valueOf(payment.getTipoOperacion())).append("-").append(singleParameter.getParameterValue()).toString()); break;
			        case "operation_type":
			        	payment.setTipoOperacion(new StringBuilder(String.valueOf(payment.getTipoOperacion())).append("-").append(singleParameter.getParameterValue()).toString()); break;
			        // Status is acted on only inside "charge" or "refund" containers; a top-level
			        // status with a null element name is ignored. For a charge, completed gives
			        // OK, charge_pending with a redirect type gives REDIRECTED, and anything else
			        // gives KO. For a refund, completed gives ANULACION_OK and anything else
			        // ANULACION_KO.
			        case "status":
			        	if (mainElementName != null) {
			        		if ("charge".equals(mainElementName)) {
								payment.addExtra(singleParameter.getParameterName(), singleParameter.getParameterValue());
								if ("charge_pending".equals(singleParameter.getParameterValue())) {
				        			if (payment.getExtra("type") != null && "redirect".equals(payment.getExtra("type"))) {
				        				payment.setIdEstadoPago(EstadoPago.PAYMENT_REDIRECTED.getIdEstadoPago());
				        			} else {
				        				payment.addExtra(singleParameter.getParameterName(), singleParameter.getParameterValue());
				        			}
				    			} else if ("completed".equals(singleParameter.getParameterValue())) {
				        			payment.setIdEstadoPago(EstadoPago.PAYMENT_OK.getIdEstadoPago());
				        		} else {
				        			payment.setIdEstadoPago(EstadoPago.PAYMENT_KO.getIdEstadoPago());
				        		}
			        		} else if ("refund".equals(mainElementName)) {
			        			if ("completed".equals(singleParameter.getParameterValue())) {
			        				payment.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
			        			} else {
			        				payment.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
			        			}
			        		}
			        	}
			        	break;
			        case "error_message":
			        	payment.setRespuesta(singleParameter.getParameterValue()); break;
			        case "card_number":
			        	payment.setTarjeta(singleParameter.getParameterValue()); break;
			        case "bank_code":
			        	// bank_code and brand are both appended to tipoTarjeta with " - ", in the
			        	// order they arrive.
			        	payment.setTipoTarjeta(new StringBuilder(String.valueOf(payment.getTipoTarjeta())).append(" - ").append(singleParameter.getParameterValue()).toString()); break;
			        case "brand":
			        	payment.setTipoTarjeta(new StringBuilder(String.valueOf(payment.getTipoTarjeta())).append(" - ").append(singleParameter.getParameterValue()).toString()); break;
			        case "expiration_year":
			        	// The expiration year and month are joined onto caducidadTarjeta with "/",
			        	// in arrival order.
			        	payment.setCaducidadTarjeta(new StringBuilder(String.valueOf(payment.getCaducidadTarjeta())).append("/").append(singleParameter.getParameterValue()).toString()); break;
			        case "expiration_month":
			        	payment.setCaducidadTarjeta(new StringBuilder(String.valueOf(payment.getCaducidadTarjeta())).append("/").append(singleParameter.getParameterValue()).toString()); break;
			        case "holder_name":
			        	payment.setTitularTarjeta(singleParameter.getParameterValue()); break;
			        // Unrecognised fields are kept as extras, which is why
			        // checkPaymentConfirmation clears the extras before re-reading.
			        default:
			            payment.addExtra(singleParameter.getParameterName(), singleParameter.getParameterValue()); break;
			    }				
				
					
			} else {
				// A parameter that is not a single value is treated as a container and processed
				// with its name as context.
				parametersContainer = chargeResponse.getContainerValue(parameter.getParameterName());
				payment = processPaymentResult(parametersContainer, payment, parameter.getParameterName());
			}
			
		}
		return payment;
	}
	
	private PagoVenta processRefundResult(ParameterContainer chargeResponse,
			PagoVenta payment, String mainElementName) {
		// Only the nested "refund" container is processed; the top-level charge fields of the
		// refund response are not mapped.
		ParameterContainer parametersContainer = chargeResponse.getContainerValue("refund");
		return this.processPaymentResult(parametersContainer, payment, "refund");
	}


	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(
			FormaPagoEmpresa companyPaymentMethod, PagoVenta payment,
			HttpServletRequest request) {
		return payment;
	}

	@Override
	public Boolean checkParameterResult(PagoVenta payment,
			HttpServletRequest request) {
		String LOG_METHOD_NAME = "checkParameterResult";
		// The "id" on the return request must equal the stored charge id; an absent or different
		// id is logged at debug level and rejected.
		String orderId = request.getParameter("id");
		if (orderId != null && payment.getRefPagoTarjeta2() != null && payment.getRefPagoTarjeta2().equals(orderId)) {
			return true;
		}
		LogTicketing.log(Level.DEBUG, 
				LOG_CLASS_NAME, 
				LOG_METHOD_NAME, 		
				"Inconsistent data",
				ActivityLog.PAYMENT,
				null,
				null,
				null,
				null,
				null,
				payment,
				null,
				null);
		return false;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment,
			HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// Notifications are not used for this method, so no payment is returned.
		return null;
	}

	@Override
	public PagoVenta checkRefundNotification(PagoVenta payment,
			HttpServletRequest request, Object incomingParams, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return null;
	}

	@Override
	public boolean refundIsNotified() {
		// Refund results come from the synchronous refund response, not from a notification.
		return false;
	}

	@Override
	public String preparePaymentForInitialization(
			FormaPagoEmpresa companyPaymentMethod, Venta transaction,
			Comprador buyer, Evento event, Sesion session, HttpServletRequest request) {
		// No initialization data is prepared before paying.
		return null;
	}

	@Override
	public boolean hasToWaitForNotification() {
		// Payment results come from the redirect return and checkPaymentConfirmation, not from
		// waiting for a notification.
		return false;
	}

	@Override
	public PagoVenta refreshPayment(PagoVenta payment,
			FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		// No periodic refresh; the payment is returned unchanged.
		return payment;
	}

	@Override
	public DateTime getNextRefreshDate(PagoVenta payment,
			FormaPagoEmpresa companyPaymentMethod, DateTime executionTime) {
		return null;
	}

}
