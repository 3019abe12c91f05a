/*
 * Describes one line of a refund, placed in the items array of EciRefundRequest. Quantity, line
 * number and both amounts are primitive longs that default to 0, whereas tax is a float, so its
 * value is subject to float precision. Two fields are typed Object and pass through whatever
 * structure the caller supplies.
 */
package es.caldevel.datos.pago.eci;

import java.io.Serializable;

/** ECI: line of a refund request (Gson: field names are the JSON keys). */
public class EciItemRefundRequest implements Serializable {

	private static final long serialVersionUID = 3052300788000325047L;

	/**
	 * The accessors getoC and setoC follow the field name with its lowercase first letter, so bean
	 * introspection sees the property as oC; rename the field and both accessors together.
	 */
	private Object oC;
	private Object omnistoreRaw;
	private String reference;
	private String externalReference;
	private String type;
	private long quantity;
	private String description;
	private long lineNumber;
	/**
	 * amount and amountWithTax are separate values; nothing here keeps amountWithTax consistent
	 * with amount and tax.
	 */
	private long amount;
	private long amountWithTax;
	private float tax;
	private String taxCode;

	public Object getoC() {
		return oC;
	}

	public void setoC(Object oC) {
		this.oC = oC;
	}

	public Object getOmnistoreRaw() {
		return omnistoreRaw;
	}

	public void setOmnistoreRaw(Object omnistoreRaw) {
		this.omnistoreRaw = omnistoreRaw;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getExternalReference() {
		return externalReference;
	}

	public void setExternalReference(String externalReference) {
		this.externalReference = externalReference;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(long lineNumber) {
		this.lineNumber = lineNumber;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public long getAmountWithTax() {
		return amountWithTax;
	}

	public void setAmountWithTax(long amountWithTax) {
		this.amountWithTax = amountWithTax;
	}

	public float getTax() {
		return tax;
	}

	public void setTax(float tax) {
		this.tax = tax;
	}

	public String getTaxCode() {
		return taxCode;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}
}
