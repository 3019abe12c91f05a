/*
 * Wraps a PayURefund so that it serializes under the key refund; the SerializedName annotation
 * renames the field for Gson while the Java name stays refundRequest.
 */
package es.caldevel.datos.payment.payu;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** Body of the PayU "/orders/{orderId}/refunds" call (Gson): {"refund": {...}}. */
public class PayUCreateRefundRequest implements Serializable {

	private static final long serialVersionUID = -3196725921109904760L;

	@SerializedName("refund")
	private PayURefund refundRequest;

	public void setRefundRequest(PayURefund refundRequest) {
		this.refundRequest = refundRequest;
	}
}
