package es.caldevel.datos.payment.serfinsa;

import java.io.Serializable;

/** Response of the Serfinsa payment call (Gson). */
public class SerfinsaResponse implements Serializable {

	private static final long serialVersionUID = 9077926645179537627L;

	private String jwtMerchantToken;

	public String getJwtMerchantToken() {
		return jwtMerchantToken;
	}
}
