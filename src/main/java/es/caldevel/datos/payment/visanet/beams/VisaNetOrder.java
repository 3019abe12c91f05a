package es.caldevel.datos.payment.visanet.beams;

import java.io.Serializable;

/** VisaNet (Niubiz) "order" object, sent in the authorization request and read back in its response. */
public class VisaNetOrder implements Serializable {

	private static final long serialVersionUID = 631200871636111610L;

	private String tokenId;
	private String purchaseNumber;
	private double amount;
	private String currency;

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getPurchaseNumber() {
		return purchaseNumber;
	}

	public void setPurchaseNumber(String purchaseNumber) {
		this.purchaseNumber = purchaseNumber;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
}
