/*
 * Builds the body for PayU order creation. Plain setters fill the order fields, setBuyer copies
 * the buyer's contact data from a Comprador, and setProducts turns each sale line into a product
 * priced per unit in the currency's smallest unit. Every amount and count is kept as a String, and
 * no getters are exposed.
 */
package es.caldevel.datos.payment.payu;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.DetalleVenta;

import java.io.Serializable;

/** Body of the PayU "/orders" call (Gson): buyer and products in PayU's form, amounts in the currency's smallest unit. */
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
	private Buyer buyer;
	private Product[] products;

	/**
	 * Built only inside setBuyer, so a caller cannot set its fields one at a time.
	 */
	private static class Buyer implements Serializable {
		private static final long serialVersionUID = 1L;
		private String email;
		private String phone;
		private String firstName;
		private String lastName;
		private String language;
	}

	/**
	 * Built only inside setProducts; one instance per sale line, in the same order.
	 */
	private static class Product implements Serializable {
		private static final long serialVersionUID = 1L;
		private String name;
		private String unitPrice;
		private String quantity;
	}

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

	public void setBuyer(Comprador comprador) {
		// Each call replaces any earlier buyer, and a null comprador throws NullPointerException
		// here.
		buyer = new Buyer();
		buyer.email = comprador.getEmail();
		buyer.phone = comprador.getTelefono();
		buyer.firstName = comprador.getNombre();
		buyer.lastName = comprador.getApellidos();
		buyer.language = comprador.getIdioma();
	}

	public void setProducts(DetalleVenta[] detalle) {
		// A null array leaves products as it was, which is null if this was never called.
		if (detalle == null) {
			return;
		}
		products = new Product[detalle.length];
		for (int i = 0; i < detalle.length; i++) {
			products[i] = new Product();
			products[i].name = detalle[i].getLitProducto();
			int cantidad = detalle[i].getCantidad().intValue();
			// The line total is scaled by 100 before the division and rounded to the nearest unit,
			// e.g. 25.50 for 3 units gives 2550 / 3 = 850. A quantity of zero or less divides by
			// 1, so the whole line total becomes the unit price.
			products[i].unitPrice = String.valueOf(Math.round(detalle[i].getImporteTotal().doubleValue() * 100 / (cantidad > 0 ? cantidad : 1)));
			products[i].quantity = String.valueOf(cantidad);
		}
	}
}
