/*
 * Holds one external access-control barcode record as a mutable, serializable bean: the code
 * itself, its locator, session, zone, list flags, status, product, buyer details, quantity, room
 * and owner. Every field starts null and is filled through its setter. No setter checks or
 * converts its input, so the values are whatever the filling code supplies. Dates stay as plain
 * strings rather than parsed types, and numeric ids use boxed Integer so an absent value stays
 * null instead of becoming 0.
 */
package es.caldevel.datos;

import java.io.Serializable;

/**
 * Código de barras externo de control de acceso, leído de CSV (BarcodeCsvUtil).
 */
public class AccessControlExternalBarcode implements Serializable {

	/**
	 * Fixed serialization id: previously serialized instances stay readable after recompiling, as
	 * long as the field set stays compatible; changing it makes those stored forms fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 4325894415107534904L;

	private String barcode;
	private String locator;
	/**
	 * Purchase date and time as raw text; no format is parsed or checked here, so callers that
	 * need a date must parse it themselves.
	 */
	private String purchaseDatetimeStr;
	/**
	 * Boxed ids, this one and the others below, are null until set, so unboxing them without a
	 * null check throws NullPointerException.
	 */
	private Integer sessionId;
	private Integer zoneId;
	/**
	 * The white-list and black-list flags are separate nullable Booleans, so each can be true,
	 * false or unset regardless of the other.
	 */
	private Boolean isWhiteList;
	private Boolean isBlackList;
	private Integer statusId;
	private String statusName;
	private Integer productId;
	private Integer buyerId;
	private String buyerName;
	private String buyerSurname;
	private String buyerPhone;
	private String buyerEmail;
	private String buyerAddress;
	private String buyerCountry;
	/**
	 * Buyer birth date kept as text in whatever form it was supplied, like the purchase timestamp.
	 */
	private String buyerBirthDateStr;
	/**
	 * Quantity is a boxed Integer with no default, so it is null rather than 0 or 1 until set.
	 */
	private Integer qty;
	private Integer roomId;
	private String ownerName;
	private String ownerId;

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getLocator() {
		return locator;
	}

	public void setLocator(String locator) {
		this.locator = locator;
	}

	public String getPurchaseDatetimeStr() {
		return purchaseDatetimeStr;
	}

	public void setPurchaseDatetimeStr(String purchaseDatetimeStr) {
		this.purchaseDatetimeStr = purchaseDatetimeStr;
	}

	public Integer getSessionId() {
		return sessionId;
	}

	public void setSessionId(Integer sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getZoneId() {
		return zoneId;
	}

	public void setZoneId(Integer zoneId) {
		this.zoneId = zoneId;
	}

	public Boolean getIsWhiteList() {
		return isWhiteList;
	}

	public void setIsWhiteList(Boolean isWhiteList) {
		this.isWhiteList = isWhiteList;
	}

	public Boolean getIsBlackList() {
		return isBlackList;
	}

	public void setIsBlackList(Boolean isBlackList) {
		this.isBlackList = isBlackList;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public Integer getProductId() {
		return productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	public Integer getBuyerId() {
		return buyerId;
	}

	public void setBuyerId(Integer buyerId) {
		this.buyerId = buyerId;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	public String getBuyerSurname() {
		return buyerSurname;
	}

	public void setBuyerSurname(String buyerSurname) {
		this.buyerSurname = buyerSurname;
	}

	public String getBuyerPhone() {
		return buyerPhone;
	}

	public void setBuyerPhone(String buyerPhone) {
		this.buyerPhone = buyerPhone;
	}

	public String getBuyerEmail() {
		return buyerEmail;
	}

	public void setBuyerEmail(String buyerEmail) {
		this.buyerEmail = buyerEmail;
	}

	public String getBuyerAddress() {
		return buyerAddress;
	}

	public void setBuyerAddress(String buyerAddress) {
		this.buyerAddress = buyerAddress;
	}

	public String getBuyerCountry() {
		return buyerCountry;
	}

	public void setBuyerCountry(String buyerCountry) {
		this.buyerCountry = buyerCountry;
	}

	public String getBuyerBirthDateStr() {
		return buyerBirthDateStr;
	}

	public void setBuyerBirthDateStr(String buyerBirthDateStr) {
		this.buyerBirthDateStr = buyerBirthDateStr;
	}

	public Integer getQty() {
		return qty;
	}

	public void setQty(Integer qty) {
		this.qty = qty;
	}

	public Integer getRoomId() {
		return roomId;
	}

	public void setRoomId(Integer roomId) {
		this.roomId = roomId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
}
