/*
 * Maps each constant to the exact key string Adyen uses, read back through getName; the string,
 * not the constant name, is what matches Adyen's data.
 */
package es.caldevel.datos.pago;

/** Keys of Adyen's input details (InputDetail.getKey()) sent back as the payment's extras. */
public enum AdyenParameterKey {

	/**
	 * UNDEFINED carries its own key text, undefined, like every other constant.
	 */
	UNDEFINED("undefined"),
	TYPE("type"),
	NUMBER("number"),
	EXPIRY_MONTH("expiryMonth"),
	EXPIRY_YEAR("expiryYear"),
	HOLDER_NAME("holderName"),
	CVC("cvc"),
	INSTALLMENT_CONFIGURATION_KEY("installmentConfigurationKey"),
	PERSONAL_DETAILS("personalDetails"),
	ENCRYPTED_CARD_NUMBER("encryptedCardNumber"),
	ENCRYPTED_EXPIRED_MOUNTH("encryptedExpiryMonth"),
	ENCRYPTED_EXPIRED_YEAR("encryptedExpiryYear"),
	ENCRYTED_SECURITY_CODE("encryptedSecurityCode"),
	RECURRING_DETAIL_REFERENCE("recurringDetailReference"),
	STORE_DETAILS("storeDetails"),
	IDEAL_ISSUER("issuer"),
	/**
	 * Dotted keys are matched as whole strings, including the dot.
	 */
	SEPA_OWNER_NAME("sepa.ownerName"),
	SEPA_IBAN_NUMBER("sepa.ibanNumber");

	private final String name;

	private AdyenParameterKey(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
