/*
 * Adyen notification item filled by Gson, carrying the event code, amount, merchant account and
 * reference, payment method, PSP reference, reason and success value, plus a nested AdditionalData
 * holding the HMAC signature. Callers read these values through the getters; nothing here checks
 * the signature or interprets the event.
 */
package es.caldevel.datos.api.adyen;

import com.adyen.model.Amount;

/** Item of an Adyen notification (Gson: field names are the JSON keys). */
public class NotificationRequestItem {

	/**
	 * Null when the notification JSON has no additionalData object, so check it before reading
	 * hmacSignature.
	 */
	private AdditionalData additionalData;
	private Amount amount;
	private String eventCode;
	private String merchantAccountCode;
	private String merchantReference;
	private String paymentMethod;
	private String pspReference;
	private String reason;
	/**
	 * Held as text, so a success check compares strings, not a boolean.
	 */
	private String success;

	public AdditionalData getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(AdditionalData additionalData) {
		this.additionalData = additionalData;
	}

	public Amount getAmount() {
		return amount;
	}

	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	public String getEventCode() {
		return eventCode;
	}

	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}

	public String getMerchantAccountCode() {
		return merchantAccountCode;
	}

	public void setMerchantAccountCode(String merchantAccountCode) {
		this.merchantAccountCode = merchantAccountCode;
	}

	public String getMerchantReference() {
		return merchantReference;
	}

	public void setMerchantReference(String merchantReference) {
		this.merchantReference = merchantReference;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getPspReference() {
		return pspReference;
	}

	public void setPspReference(String pspReference) {
		this.pspReference = pspReference;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getSuccess() {
		return success;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

	/**
	 * Static so Gson can create it without an enclosing instance; only hmacSignature is mapped, so
	 * any other additionalData keys are ignored.
	 */
	public static class AdditionalData {

		private String hmacSignature;

		public String getHmacSignature() {
			return hmacSignature;
		}

		public void setHmacSignature(String hmacSignature) {
			this.hmacSignature = hmacSignature;
		}

		// stored as the payment's "additionalData" extra
		@Override
		public String toString() {
			// Prints the literal null when no signature was received.
			return "AdditionalData [hmacSignature=" + hmacSignature + "]";
		}
	}
}
