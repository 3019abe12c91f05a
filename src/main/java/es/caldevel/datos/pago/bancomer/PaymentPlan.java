/*
 * Groups three installment values, all kept as strings, into one serializable bean; every field is
 * null until set, and nothing converts or checks the counts or months.
 */
package es.caldevel.datos.pago.bancomer;

import java.io.Serializable;

/** Plan de pagos de BBVA Bancomer (Gson: field names are the JSON keys). */
public class PaymentPlan implements Serializable {

	private static final long serialVersionUID = 9077926645179537627L;

	/**
	 * Fields keep their snake_case names; renaming one changes the key written by any serializer
	 * that works from field names.
	 */
	private String payments;
	private String payments_type;
	private String deferred_months;

	public String getPayments() {
		return payments;
	}

	public void setPayments(String payments) {
		this.payments = payments;
	}

	public String getPayments_type() {
		return payments_type;
	}

	public void setPayments_type(String payments_type) {
		this.payments_type = payments_type;
	}

	public String getDeferred_months() {
		return deferred_months;
	}

	public void setDeferred_months(String deferred_months) {
		this.deferred_months = deferred_months;
	}
}
