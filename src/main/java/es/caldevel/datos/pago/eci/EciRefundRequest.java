/*
 * Represents a whole refund: order and sale identifiers, a currency code, totals as longs and an
 * array of EciItemRefundRequest lines. The totals are stored apart from the items, so nothing here
 * checks that they equal the sum of the lines; the caller must compute them. Every String, the
 * Object and the items array are null until set, while both totals default to 0.
 */
package es.caldevel.datos.pago.eci;

import java.io.Serializable;

/** ECI: refund request (Gson: field names are the JSON keys). */
public class EciRefundRequest implements Serializable {

	private static final long serialVersionUID = 4003377155545844410L;

	private String orderId;
	private String externalOrderId;
	private String saleTransactionId;
	private String currencyCode;
	private long totalAmount;
	private long totalAmountWithTax;
	private Object externalCustomProperties;
	/**
	 * The array is stored and returned as the same reference, so later changes the caller makes to
	 * it show up in this request.
	 */
	private EciItemRefundRequest[] items;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getExternalOrderId() {
		return externalOrderId;
	}

	public void setExternalOrderId(String externalOrderId) {
		this.externalOrderId = externalOrderId;
	}

	public String getSaleTransactionId() {
		return saleTransactionId;
	}

	public void setSaleTransactionId(String saleTransactionId) {
		this.saleTransactionId = saleTransactionId;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public long getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(long totalAmount) {
		this.totalAmount = totalAmount;
	}

	public long getTotalAmountWithTax() {
		return totalAmountWithTax;
	}

	public void setTotalAmountWithTax(long totalAmountWithTax) {
		this.totalAmountWithTax = totalAmountWithTax;
	}

	public Object getExternalCustomProperties() {
		return externalCustomProperties;
	}

	public void setExternalCustomProperties(Object externalCustomProperties) {
		this.externalCustomProperties = externalCustomProperties;
	}

	public EciItemRefundRequest[] getItems() {
		return items;
	}

	public void setItems(EciItemRefundRequest[] items) {
		this.items = items;
	}
}
