/*
 * Openpay transaction from a webhook, linking id, authorization code, status and amount to its
 * Card and PaymentMethod; it only carries deserialized data.
 */
package es.caldevel.datos.api.openpay;

import java.io.Serializable;
import java.math.BigDecimal;

/** Openpay webhook: transaction (Gson: field names are the JSON keys). */
public class Transaction implements Serializable {

	private static final long serialVersionUID = 1876632572181650306L;

	private String id;
	private String authorization;
	private String status;
	/**
	 * BigDecimal keeps the amount exactly as parsed, so decimal fractions are not rounded as they
	 * would be with a double.
	 */
	private BigDecimal amount;
	private Card card;
	/**
	 * Underscored to match the payment_method JSON key, which Gson maps by field name.
	 */
	private PaymentMethod payment_method;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public PaymentMethod getPayment_method() {
		return payment_method;
	}

	public void setPayment_method(PaymentMethod payment_method) {
		this.payment_method = payment_method;
	}
}
