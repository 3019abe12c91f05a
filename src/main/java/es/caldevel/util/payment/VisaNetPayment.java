package es.caldevel.util.payment;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.exceptions.PaymentException;
import es.caldevel.util.pago.PagoException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

public class VisaNetPayment extends PaymentMethodBase {

	@Override
	public boolean initialize() {
		return false;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRequest(PagoVenta payment, HttpServletRequest request) {
		return null;
	}

	@Override
	public PagoVenta fetchPaymentPropertiesFromRespose(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, HttpServletRequest request) {
		return null;
	}

	@Override
	public PagoVenta addAditionalData(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return null;
	}

	@Override
	public PagoVenta authentication(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return null;
	}

	@Override
	public PagoVenta pay(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo) throws PaymentException {
		return null;
	}

	@Override
	public PagoVenta refund(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment) throws PagoException {
		return null;
	}

	@Override
	public String getActionAditionalData(Integer paymentStatus) {
		return null;
	}

	@Override
	public JSONObject processBrowserInfo(HttpServletRequest request, PagoVenta payment) {
		return null;
	}

	@Override
	public void setPaymentProperties(Map<String, String> paymentProperties) {
	}

	@Override
	public Boolean checkParameterResult(PagoVenta payment, HttpServletRequest request) {
		return null;
	}

	@Override
	public PagoVenta checkPaymentConfirmation(FormaPagoEmpresa companyPaymentMethod, PagoVenta payment, Comprador buyer, JSONObject browserInfo)
			throws PaymentException {
		return null;
	}

	@Override
	public PagoVenta checkNotification(PagoVenta payment, HttpServletRequest request, String json, FormaPagoEmpresa companyPaymentMethod) throws PaymentException {
		return null;
	}

	@Override
	public boolean paymentIsNotified() {
		return false;
	}
}
