package es.caldevel.datos.payment.payu;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.DetalleVenta;

import java.io.Serializable;

/** Body of the PayU "/orders" call (Gson). */
public class PayUCreateOrderRequest implements Serializable {

	private static final long serialVersionUID = -6921692654056874783L;

	private String merchantPosId;
	private String notifyUrl;
	private String continueUrl;
	private String customerIp;
	private String description;
	private String currencyCode;
	private String extOrderId;
	private String totalAmount;
	private Comprador buyer;
	private DetalleVenta[] products;

	public void setMerchantPosId(String merchantPosId) {
		this.merchantPosId = merchantPosId;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public void setContinueUrl(String continueUrl) {
		this.continueUrl = continueUrl;
	}

	public void setCustomerIp(String customerIp) {
		this.customerIp = customerIp;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setExtOrderId(String extOrderId) {
		this.extOrderId = extOrderId;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public void setBuyer(Comprador buyer) {
		this.buyer = buyer;
	}

	public void setProducts(DetalleVenta[] products) {
		this.products = products;
	}
}
