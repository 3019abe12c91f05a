/*
 * Collects the result fields of one payment reply through setters. Only the result, code,
 * authorization code and reference have getters, so the affiliation id, text, both dates and the
 * HTML are write-only through this API and can be read back only through serialization or
 * reflection.
 */
package es.caldevel.datos.payment.banorte;

import java.io.Serializable;

/** Payworks (Banorte) response, read from the response headers plus the HTML body. */
public class BanortePaymentResponse implements Serializable {

	private static final long serialVersionUID = 6733131366023003391L;

	private String idAfiliacion;
	private String texto;
	private String resultadoPayw;
	private String codigoPayw;
	private String codigoAut;
	private String referencia;
	private String fechaRspCte;
	private String fechaReqCte;
	/**
	 * Can hold a full HTML body, so this one field may dominate the object's size when it is
	 * serialized.
	 */
	private String html;

	public void setIdAfiliacion(String idAfiliacion) {
		this.idAfiliacion = idAfiliacion;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public String getResultadoPayw() {
		return resultadoPayw;
	}

	public void setResultadoPayw(String resultadoPayw) {
		this.resultadoPayw = resultadoPayw;
	}

	public String getCodigoPayw() {
		return codigoPayw;
	}

	public void setCodigoPayw(String codigoPayw) {
		this.codigoPayw = codigoPayw;
	}

	public String getCodigoAut() {
		return codigoAut;
	}

	public void setCodigoAut(String codigoAut) {
		this.codigoAut = codigoAut;
	}

	public String getReferencia() {
		return referencia;
	}

	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}

	public void setFechaRspCte(String fechaRspCte) {
		this.fechaRspCte = fechaRspCte;
	}

	public void setFechaReqCte(String fechaReqCte) {
		this.fechaReqCte = fechaReqCte;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}
