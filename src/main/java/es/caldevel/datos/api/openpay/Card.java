/*
 * Card data from an Openpay webhook transaction, with brand, number, holder, expiry and a nested
 * Address, all kept as received.
 */
package es.caldevel.datos.api.openpay;

import java.io.Serializable;

/** Openpay webhook: transaction card (Gson: field names are the JSON keys). */
public class Card implements Serializable {

	private static final long serialVersionUID = -8302193421795284035L;

	private String brand;
	/**
	 * Underscored names match the JSON keys; renaming one stops Gson from filling it.
	 */
	private String card_number;
	private String holder_name;
	/**
	 * Month and year are strings, so leading zeros survive as sent, and no numeric range is
	 * checked here.
	 */
	private String expiration_month;
	private String expiration_year;
	/**
	 * Null when the card JSON has no address object.
	 */
	private Address address;

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getCard_number() {
		return card_number;
	}

	public void setCard_number(String card_number) {
		this.card_number = card_number;
	}

	public String getHolder_name() {
		return holder_name;
	}

	public void setHolder_name(String holder_name) {
		this.holder_name = holder_name;
	}

	public String getExpiration_month() {
		return expiration_month;
	}

	public void setExpiration_month(String expiration_month) {
		this.expiration_month = expiration_month;
	}

	public String getExpiration_year() {
		return expiration_year;
	}

	public void setExpiration_year(String expiration_year) {
		this.expiration_year = expiration_year;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}
}
