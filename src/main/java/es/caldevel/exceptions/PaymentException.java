/*
 * Payment-specific subtype of TicketingException. Each constructor passes its arguments straight
 * to the matching parent constructor, so the rules for error code and message are the parent's.
 */
package es.caldevel.exceptions;

public class PaymentException extends TicketingException {

	private static final long serialVersionUID = 3815204996172340857L;

	public PaymentException(ErrorCode errorCode) {
		super(errorCode);
	}

	public PaymentException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}

	public PaymentException(ErrorCode errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public PaymentException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
