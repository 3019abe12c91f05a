/*
 * Read-only result of a transaction creation, filled only through deserialization; transactionId
 * is a primitive int, so a missing id reads as 0 instead of null.
 */
package es.caldevel.datos.payment.payhone;

import java.io.Serializable;

/** Response of the Payphone "api/v2/transaction/create" call (Gson). */
public class PayphonePaymentResponse implements Serializable {

	private static final long serialVersionUID = 1876632572181650306L;

	private String status;
	private String authorizationCode;
	private int transactionId;

	public String getStatus() {
		return status;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public int getTransactionId() {
		return transactionId;
	}
}
