/*
 * Holds a refund's description and amount as strings; the amount's format is left to the caller,
 * and nothing here parses or checks it.
 */
package es.caldevel.datos.payment.payu;

import java.io.Serializable;

/** The "refund" object of a PayU refund request. */
public class PayURefund implements Serializable {

	private static final long serialVersionUID = -3692030070762553288L;

	private String description;
	private String amount;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}
}
