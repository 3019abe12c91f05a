/*
 * Defines a TicketingException subclass whose four constructors only forward the ErrorCode, plus
 * any message or cause, to the matching superclass constructor.
 */
package es.caldevel.exceptions;

public class VentaException extends TicketingException{

	private static final long serialVersionUID = 7274211848601522490L;

	public VentaException (ErrorCode errorCode){
		super(errorCode);
	}
	
	public VentaException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	
	}

	public VentaException(ErrorCode errorCode, String message, Throwable cause){
		super(errorCode, message, cause);
	}
	
	public VentaException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
