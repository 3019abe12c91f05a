/*
 * Combines a double amount with a nested VisaNetAntifraud block for one session token request;
 * both are set only, and the amount defaults to 0.0 when unset.
 */
package es.caldevel.datos.payment.visanet.beams;

import java.io.Serializable;

/** Body of the VisaNet (Niubiz) "token/session" call (Gson). */
public class VisaNetSessionTokenRequest implements Serializable {

	private static final long serialVersionUID = 6488255561890694923L;

	private double amount;
	private VisaNetAntifraud antifraud;

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setAntifraud(VisaNetAntifraud antifraud) {
		this.antifraud = antifraud;
	}
}
