package es.caldevel.datos.pago.webpay;

import java.io.Serializable;

/** Salida de initTransaction de WebPay: token y URL del formulario de pago. */
public class WebPaySalida implements Serializable {

	private static final long serialVersionUID = 6301924518076335724L;

	private String token;
	private String url;

	public WebPaySalida(String token, String url) {
		this.token = token;
		this.url = url;
	}

	public String getToken() {
		return token;
	}

	public String getUrl() {
		return url;
	}
}
