// Stand-in for the BBVA Bancomer Java client (mx.bbva.client), which no registry serves: replaces its
// ServiceUnavailableException, thrown when the API cannot be reached or read.
package mx.bbva.client.exceptions;

public class ServiceUnavailableException extends Exception {

	private static final long serialVersionUID = 2203684593326371960L;

	public ServiceUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
