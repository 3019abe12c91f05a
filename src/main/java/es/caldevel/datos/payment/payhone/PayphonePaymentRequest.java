/*
 * Assembles one transaction-creation request through setters only, with contact fields as strings
 * and every money field as an int. The split into amount, with tax, without tax, tax, service and
 * tip is stored as given; nothing here checks that the parts add up to amount.
 */
package es.caldevel.datos.payment.payhone;

import java.io.Serializable;

/** Body of the Payphone "api/v2/transaction/create" call (Gson). Amounts in cents. */
public class PayphonePaymentRequest implements Serializable {

	private static final long serialVersionUID = 4590918294016240934L;

	private String data;
	private String phoneNumber;
	private String email;
	private String documentId;
	/**
	 * Being int, each unset money field is 0 rather than absent, and fractional values cannot be
	 * stored, so the caller must scale them before setting.
	 */
	private int amount;
	private int amountWithTax;
	private int amountWithoutTax;
	private int tax;
	private int service;
	private int tip;
	private String clientTransactionId;
	private String currency;
	private String storeId;

	public void setData(String data) {
		this.data = data;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setAmountWithTax(int amountWithTax) {
		this.amountWithTax = amountWithTax;
	}

	public void setAmountWithoutTax(int amountWithoutTax) {
		this.amountWithoutTax = amountWithoutTax;
	}

	public void setTax(int tax) {
		this.tax = tax;
	}

	public void setService(int service) {
		this.service = service;
	}

	public void setTip(int tip) {
		this.tip = tip;
	}

	public void setClientTransactionId(String clientTransactionId) {
		this.clientTransactionId = clientTransactionId;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
}
