// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// InvalidCredentialsException, thrown when the Settings lack the endpoint or the merchant credentials.
package com.pixel.sdk.exceptions;

public class InvalidCredentialsException extends Exception {

	private static final long serialVersionUID = 4518532209143512201L;

	public InvalidCredentialsException(String message) {
		super(message);
	}
}
