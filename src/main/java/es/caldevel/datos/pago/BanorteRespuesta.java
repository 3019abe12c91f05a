/*
 * Serializable holder of the fields a Banorte response carries: reference, affiliation id, text,
 * result and code, authorization code, request and response times, and an HTML body. Every field
 * is kept as a string exactly as set, so times are not parsed and codes are not mapped to outcomes
 * here.
 */
package es.caldevel.datos.pago;

import java.io.Serializable;

/** Respuesta de Payworks (Banorte). */
public class BanorteRespuesta implements Serializable {

	private static final long serialVersionUID = -1566622676683807415L;

	private String referencia;
	private String idAfiliacion;
	private String texto;
	/**
	 * Result and code are separate strings; nothing in this class derives one from the other.
	 */
	private String resultadoPayw;
	private String codigoPayw;
	private String codigoAut;
	/**
	 * Request and response times remain unparsed text.
	 */
	private String fechaReqCte;
	private String fechaRspCte;
	/**
	 * Raw HTML text, stored without escaping or validation.
	 */
	private String html;

	public String getReferencia() {
		return referencia;
	}

	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}

	public String getIdAfiliacion() {
		return idAfiliacion;
	}

	public void setIdAfiliacion(String idAfiliacion) {
		this.idAfiliacion = idAfiliacion;
	}

	public String getTexto() {
		return texto;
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

	public String getFechaReqCte() {
		return fechaReqCte;
	}

	public void setFechaReqCte(String fechaReqCte) {
		this.fechaReqCte = fechaReqCte;
	}

	public String getFechaRspCte() {
		return fechaRspCte;
	}

	public void setFechaRspCte(String fechaRspCte) {
		this.fechaRspCte = fechaRspCte;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}
