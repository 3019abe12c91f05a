package es.caldevel.util.impresion;

/**
 * Excepción para tratamiento y envio de los errores producidos
 */
public class ReportException extends Exception
{
	private static final long serialVersionUID = 732418234110392259L;

	/**
	 * Constructor sin parametros.
	 */
	public ReportException() 
	{
		super();
	}

	/**
	 * Constructor con parametros.
	 * @param msg
	 */
	public ReportException(String msg) 
	{
		super(msg);
	}
}
