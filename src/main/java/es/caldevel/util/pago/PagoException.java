package es.caldevel.util.pago;

import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.PaymentException;

/**
 * Subtype of PaymentException so that implementations of PaymentMethodInterface may declare it
 */
public class PagoException extends PaymentException {

	private static final long serialVersionUID = -6410378125537961094L;

	public PagoException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
