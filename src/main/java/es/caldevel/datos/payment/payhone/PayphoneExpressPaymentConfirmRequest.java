/*
 * Holds the two identifiers needed to confirm one payment; both are only set, never read here, so
 * serialization of the fields is their sole way out.
 */
package es.caldevel.datos.payment.payhone;

import java.io.Serializable;

/** Body of the Payphone "api/button/V2/Confirm" call (Gson). */
public class PayphoneExpressPaymentConfirmRequest implements Serializable {

	private static final long serialVersionUID = 1739443552384596695L;

	private String id;
	private String clientTxId;

	public void setID(String id) {
		this.id = id;
	}

	public void setClientTxId(String clientTxId) {
		this.clientTxId = clientTxId;
	}
}
