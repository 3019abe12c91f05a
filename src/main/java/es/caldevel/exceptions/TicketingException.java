/*
 * Checked exception that carries an ErrorCode alongside the usual message and cause.
 */
package es.caldevel.exceptions;

public class TicketingException extends Exception {

	private static final long serialVersionUID = -2046583927305614721L;

	private final ErrorCode errorCode;

	public TicketingException(ErrorCode errorCode) {
		// With no message given, the code of errorCode becomes the message; a null errorCode
		// leaves the message null.
		super(errorCode != null ? errorCode.getCode() : null);
		this.errorCode = errorCode;
	}

	public TicketingException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public TicketingException(ErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public TicketingException(ErrorCode errorCode, Throwable cause) {
		// Throwable(cause) sets the message to cause.toString() when the cause is not null.
		super(cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
