// Stand-in for the BBVA Bancomer Java client (mx.bbva.client), which no registry serves: replaces its
// ServiceException, thrown when the API answers with an error.
package mx.bbva.client.exceptions;

public class ServiceException extends Exception {

	private static final long serialVersionUID = -6179424305326617346L;

	public ServiceException(String message) {
		super(message);
	}
}
