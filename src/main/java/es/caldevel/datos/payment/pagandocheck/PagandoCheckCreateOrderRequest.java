/*
 * Builds one order-creation request through setters only; having no getters, its values leave the
 * object only through serialization of the fields. It bundles payer credentials, a text amount, an
 * address broken into separate parts and the sold lines as DetalleVenta objects.
 */
package es.caldevel.datos.payment.pagandocheck;

import es.caldevel.datos.DetalleVenta;

import java.io.Serializable;

/** Body of the PagandoCheck "orders/create-order" call (Gson). */
public class PagandoCheckCreateOrderRequest implements Serializable {

	private static final long serialVersionUID = -8907186339906318643L;

	private String aftToken;
	private String userId;
	/**
	 * The amount is a String, so its format, such as the decimal separator and number of digits,
	 * is whatever the caller writes; nothing converts or checks it.
	 */
	private String amount;
	private String cardId;
	private String pin;
	private String concept;
	private String country;
	private String state;
	private String city;
	private String district;
	private String zipCode;
	private String street;
	private String noExt;
	/**
	 * A primitive boolean, so it holds a value even when never set: false.
	 */
	private boolean expediteShipping;
	private DetalleVenta[] items;

	public void setAftToken(String aftToken) {
		this.aftToken = aftToken;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setNoExt(String noExt) {
		this.noExt = noExt;
	}

	public void setExpediteShipping(boolean expediteShipping) {
		this.expediteShipping = expediteShipping;
	}

	public void setItems(DetalleVenta[] items) {
		this.items = items;
	}
}
