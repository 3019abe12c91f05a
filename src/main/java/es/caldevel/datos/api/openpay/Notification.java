/*
 * Top level of an Openpay webhook: the event type string that TypeCall values name, the event
 * date, and the Transaction carrying the amount and card.
 */
package es.caldevel.datos.api.openpay;

import java.io.Serializable;

/** Openpay webhook notification (Gson: field names are the JSON keys). */
public class Notification implements Serializable {

	private static final long serialVersionUID = -6921692654056874783L;

	private String type;
	/**
	 * Kept as a raw string; no parsing or time zone is applied here.
	 */
	private String event_date;
	private Transaction transaction;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEvent_date() {
		return event_date;
	}

	public void setEvent_date(String event_date) {
		this.event_date = event_date;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}
}
