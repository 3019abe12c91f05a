/*
 * Checked exception for database errors, built with a message and optionally with the underlying
 * cause.
 */
package es.caldevel.util.jdbc;

public class DbException extends Exception {

	private static final long serialVersionUID = -2718290473155106732L;

	public DbException(String message) {
		super(message);
	}

	public DbException(String message, Throwable cause) {
		super(message, cause);
	}
}
