/*
 * Checked exception carrying only a message, for failures in utility code.
 */
package es.caldevel.util;

public class UtilException extends Exception {

	private static final long serialVersionUID = 5527310946182273485L;

	public UtilException(String message) {
		super(message);
	}
}
