package es.caldevel.exceptions;

/**
 * Es un complemento a la clase ErrorCode, y se utiliza para identificar el tipo de error
 *
 */
public class TypeErrorCode {
	/**
	 * Error
	 */
	public static final Integer ERROR = 0;
	
	/**
	 * Aviso
	 */
	public static final Integer WARNING = 1;
	
	/**
	 * Informacion
	 */
	public static final Integer INFO = 2; 
	
}
