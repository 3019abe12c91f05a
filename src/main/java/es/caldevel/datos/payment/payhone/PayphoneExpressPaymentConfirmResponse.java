/*
 * Read-only view of a confirmation result with no setters or constructor arguments, so the fields
 * get values only through reflection-based deserialization, and any field absent from the input
 * stays null, statusCode included.
 */
package es.caldevel.datos.payment.payhone;

import java.io.Serializable;

/** Response of the Payphone "api/button/V2/Confirm" call (Gson). */
public class PayphoneExpressPaymentConfirmResponse implements Serializable {

	private static final long serialVersionUID = -8302193421795284035L;

	private Integer statusCode;
	private String transactionStatus;
	private String authorizationCode;
	private String clientTransactionId;
	private String transactionId;

	public Integer getStatusCode() {
		return statusCode;
	}

	public String getTransactionStatus() {
		return transactionStatus;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public String getClientTransactionId() {
		return clientTransactionId;
	}

	public String getTransactionId() {
		return transactionId;
	}
}
