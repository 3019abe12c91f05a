/*
 * Serializable key/value row tied to a sale id, with a sequence number and an operation date
 * alongside it, all set and read only through plain accessors.
 */
package es.caldevel.datos.pago;

import java.io.Serializable;
import org.joda.time.DateTime;

public class CheckoutAux implements Serializable {

	private static final long serialVersionUID = 3017375220482498139L;

	private Integer saleId;
	/**
	 * An Integer, so it is null rather than zero when unset.
	 */
	private Integer n_seq;
	private DateTime operationDate;
	private String key;
	/**
	 * Plain text; any structure in it is not parsed here.
	 */
	private String value;

	public Integer getSaleId() {
		return saleId;
	}

	public void setSaleId(Integer saleId) {
		this.saleId = saleId;
	}

	public Integer getN_seq() {
		return n_seq;
	}

	public void setN_seq(Integer n_seq) {
		this.n_seq = n_seq;
	}

	public DateTime getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(DateTime operationDate) {
		this.operationDate = operationDate;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
