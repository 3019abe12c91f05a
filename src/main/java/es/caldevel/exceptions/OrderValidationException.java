/*
 * Defines an exception for sale validation failures that adds nothing to TicketingException: each
 * of its four constructors passes the ErrorCode, and any message or cause, straight to the
 * matching superclass constructor.
 */
package es.caldevel.exceptions;

/**
 * clase exception para controlar errores de validacion al crear una venta
 *
 */
public class OrderValidationException extends TicketingException{

	private static final long serialVersionUID = 7468010221046118882L;

	public OrderValidationException (ErrorCode errorCode){
		super(errorCode);
	}
	
	public OrderValidationException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	
	}

	public OrderValidationException(ErrorCode errorCode, String message, Throwable cause){
		super(errorCode, message, cause);
	}
	
	public OrderValidationException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

}
