// Stand-in for the BBVA Bancomer Java client (mx.bbva.client), which no registry serves: replaces its
// RefundParams, the charge to refund plus the refund's JSON body (description, amount).
package mx.bbva.client.core.requests.transactions;

import java.math.BigDecimal;

public class RefundParams {

	private String chargeId;
	private String description;
	private BigDecimal amount;

	public RefundParams chargeId(String chargeId) {
		this.chargeId = chargeId;
		return this;
	}

	public RefundParams description(String description) {
		this.description = description;
		return this;
	}

	public RefundParams amount(BigDecimal amount) {
		this.amount = amount;
		return this;
	}

	public String getChargeId() {
		return chargeId;
	}

	public String getDescription() {
		return description;
	}

	public BigDecimal getAmount() {
		return amount;
	}
}
