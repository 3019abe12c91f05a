/*
 * Carries the fields of one gateway reply, filled through setters by the code that parses it and
 * read back through getters; it does no parsing or validation itself. Amounts, currency codes and
 * order numbers stay as the text received, so any numeric use needs parsing by the caller. The
 * only non-text field is the operacionCorrecta flag.
 */
package es.caldevel.datos.pago;

import java.io.Serializable;

/** Respuesta (RETORNOXML) de una operación Redsys host-to-host, leída por RedsysUtil. */
public class RedsysRespuesta implements Serializable {

	private static final long serialVersionUID = -4561354762132204739L;

	/**
	 * Every String field starts as null, and a getter returns null for any value the reply did not
	 * supply, so callers must null-check before comparing.
	 */
	private String dsVersion;
	private String codigo;
	/**
	 * Kept as the raw string from the reply, with no unit or decimal handling here; parse it
	 * before doing arithmetic.
	 */
	private String dsMerchantAmount;
	private String dsMerchantCurrency;
	private String dsMerchantOrder;
	private String firma;
	private String dsMerchantMerchantcode;
	private String dsMerchantTerminal;
	private String respuesta;
	private String autorizacion;
	private String dsMerchantTransactiontype;
	private String pagoSeguro;
	private String dsMerchantLanguage;
	private String dsMerchantMerchantdata;
	/**
	 * A primitive boolean, so it cannot be null: an object whose setter was never called reports
	 * false, just as an explicit failure does, and a half-filled object therefore reads as a
	 * failed operation.
	 */
	private boolean operacionCorrecta;
	/**
	 * Not transient, so it is written out with the rest of the object whenever the object is
	 * serialized.
	 */
	private String password;

	public String getDsVersion() {
		return dsVersion;
	}

	public void setDsVersion(String dsVersion) {
		this.dsVersion = dsVersion;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getDsMerchantAmount() {
		return dsMerchantAmount;
	}

	public void setDsMerchantAmount(String dsMerchantAmount) {
		this.dsMerchantAmount = dsMerchantAmount;
	}

	public String getDsMerchantCurrency() {
		return dsMerchantCurrency;
	}

	public void setDsMerchantCurrency(String dsMerchantCurrency) {
		this.dsMerchantCurrency = dsMerchantCurrency;
	}

	public String getDsMerchantOrder() {
		return dsMerchantOrder;
	}

	public void setDsMerchantOrder(String dsMerchantOrder) {
		this.dsMerchantOrder = dsMerchantOrder;
	}

	public String getFirma() {
		return firma;
	}

	public void setFirma(String firma) {
		this.firma = firma;
	}

	public String getDsMerchantMerchantcode() {
		return dsMerchantMerchantcode;
	}

	public void setDsMerchantMerchantcode(String dsMerchantMerchantcode) {
		this.dsMerchantMerchantcode = dsMerchantMerchantcode;
	}

	public String getDsMerchantTerminal() {
		return dsMerchantTerminal;
	}

	public void setDsMerchantTerminal(String dsMerchantTerminal) {
		this.dsMerchantTerminal = dsMerchantTerminal;
	}

	public String getRespuesta() {
		return respuesta;
	}

	public void setRespuesta(String respuesta) {
		this.respuesta = respuesta;
	}

	public String getAutorizacion() {
		return autorizacion;
	}

	public void setAutorizacion(String autorizacion) {
		this.autorizacion = autorizacion;
	}

	public String getDsMerchantTransactiontype() {
		return dsMerchantTransactiontype;
	}

	public void setDsMerchantTransactiontype(String dsMerchantTransactiontype) {
		this.dsMerchantTransactiontype = dsMerchantTransactiontype;
	}

	public String getPagoSeguro() {
		return pagoSeguro;
	}

	public void setPagoSeguro(String pagoSeguro) {
		this.pagoSeguro = pagoSeguro;
	}

	public String getDsMerchantLanguage() {
		return dsMerchantLanguage;
	}

	public void setDsMerchantLanguage(String dsMerchantLanguage) {
		this.dsMerchantLanguage = dsMerchantLanguage;
	}

	public String getDsMerchantMerchantdata() {
		return dsMerchantMerchantdata;
	}

	public void setDsMerchantMerchantdata(String dsMerchantMerchantdata) {
		this.dsMerchantMerchantdata = dsMerchantMerchantdata;
	}

	public boolean isOperacionCorrecta() {
		return operacionCorrecta;
	}

	public void setOperacionCorrecta(boolean operacionCorrecta) {
		this.operacionCorrecta = operacionCorrecta;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
