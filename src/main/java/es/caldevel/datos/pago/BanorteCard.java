/*
 * Serializable card bean holding number, expiry month and year, security code and card type. All
 * are strings, so leading zeros are kept as entered, and no format or length checks are made here.
 */
package es.caldevel.datos.pago;

import java.io.Serializable;

public class BanorteCard implements Serializable {

	private static final long serialVersionUID = -3692030070762553288L;

	private String cardNumber;
	private String month;
	private String year;
	private String cvv;
	/**
	 * Free text; no set of card types is enforced in this class.
	 */
	private String cardType;

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
}
