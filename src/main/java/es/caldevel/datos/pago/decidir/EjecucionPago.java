/*
 * Collects the fields of one payment execution request as a mutable bean filled through setters
 * before it is serialized; it performs no checks of its own. The primitive int fields amount and
 * installments default to 0 rather than null, so an unset value still holds zero, while
 * payment_method_id is an Integer and can be left as null.
 */
package es.caldevel.datos.pago.decidir;

import java.io.Serializable;

/** Decidir: request body of POST payments (Gson: field names are the JSON keys). */
public class EjecucionPago implements Serializable {

	private static final long serialVersionUID = -1730142987879398416L;

	private String site_transaction_id;
	private String token;
	private Integer payment_method_id;
	private String bin;
	/**
	 * An int, so the amount holds no decimals in this type; the caller must already have scaled it
	 * to whole units, and values above Integer.MAX_VALUE cannot be represented.
	 */
	private int amount;
	private String currency;
	private int installments;
	private String description;
	private String payment_type;
	/**
	 * Typed as Object[], so any element type is accepted; an empty array and null are different
	 * states.
	 */
	private Object[] sub_payments;
	private String email;

	public String getSite_transaction_id() {
		return site_transaction_id;
	}

	public void setSite_transaction_id(String site_transaction_id) {
		this.site_transaction_id = site_transaction_id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Integer getPayment_method_id() {
		return payment_method_id;
	}

	public void setPayment_method_id(Integer payment_method_id) {
		this.payment_method_id = payment_method_id;
	}

	public String getBin() {
		return bin;
	}

	public void setBin(String bin) {
		this.bin = bin;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getInstallments() {
		return installments;
	}

	public void setInstallments(int installments) {
		this.installments = installments;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPayment_type() {
		return payment_type;
	}

	public void setPayment_type(String payment_type) {
		this.payment_type = payment_type;
	}

	public Object[] getSub_payments() {
		return sub_payments;
	}

	public void setSub_payments(Object[] sub_payments) {
		this.sub_payments = sub_payments;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
