/*
 * Serializable bean carrying a single authentication method key string, returned unchanged and
 * null until set.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class UserAuthenticationMethod implements Serializable {

	private static final long serialVersionUID = -1879085684670311173L;

	private String authenticationMethodKey;

	public String getAuthenticationMethodKey() {
		return authenticationMethodKey;
	}

	public void setAuthenticationMethodKey(String authenticationMethodKey) {
		this.authenticationMethodKey = authenticationMethodKey;
	}
}
