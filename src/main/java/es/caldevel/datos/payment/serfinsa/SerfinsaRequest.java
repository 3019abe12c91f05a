/*
 * Builds one payment request through setters; only idTransaccionCliente can be read back, and the
 * other fields leave the object solely through serialization.
 */
package es.caldevel.datos.payment.serfinsa;

import java.io.Serializable;

/** Body of the Serfinsa payment call (Gson). */
public class SerfinsaRequest implements Serializable {

	private static final long serialVersionUID = 3017375220482498139L;

	private String tokeyComercio;
	private String idTransaccionCliente;
	/**
	 * A double, so an amount such as 0.1 is stored as the nearest binary value and may print with
	 * extra digits; round before setting if the exact decimal matters.
	 */
	private double monto;
	private String conceptoPago;
	private String adicionales;
	private String urlOrigin;
	private String urlRedirect;

	public void setTokeyComercio(String tokeyComercio) {
		this.tokeyComercio = tokeyComercio;
	}

	public String getIdTransaccionCliente() {
		return idTransaccionCliente;
	}

	public void setIdTransaccionCliente(String idTransaccionCliente) {
		this.idTransaccionCliente = idTransaccionCliente;
	}

	public void setMonto(double monto) {
		this.monto = monto;
	}

	public void setConceptoPago(String conceptoPago) {
		this.conceptoPago = conceptoPago;
	}

	public void setAdicionales(String adicionales) {
		this.adicionales = adicionales;
	}

	public void setUrlOrigin(String urlOrigin) {
		this.urlOrigin = urlOrigin;
	}

	public void setUrlRedirect(String urlRedirect) {
		this.urlRedirect = urlRedirect;
	}
}
