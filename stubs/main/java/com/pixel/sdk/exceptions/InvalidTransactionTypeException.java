// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// InvalidTransactionTypeException, thrown when a transaction is not of a kind the service can send.
package com.pixel.sdk.exceptions;

public class InvalidTransactionTypeException extends Exception {

	private static final long serialVersionUID = -2904637741962512077L;

	public InvalidTransactionTypeException(String message) {
		super(message);
	}
}
