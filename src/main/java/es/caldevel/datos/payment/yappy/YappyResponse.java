/*
 * Holds the values Gson reads from the Yappy API-key validation reply; the wrapper types stay null
 * when the reply omits a key, so callers must null-check success.
 */
package es.caldevel.datos.payment.yappy;

import java.io.Serializable;

/** Response of the Yappy "validateapikeymerchand" call (Gson). */
public class YappyResponse implements Serializable {

	private static final long serialVersionUID = 774678826663027296L;

	private Boolean success;
	private String accessToken;
	private Long unixTimestamp;

	public Boolean getSuccess() {
		return success;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Long getUnixTimestamp() {
		return unixTimestamp;
	}
}
