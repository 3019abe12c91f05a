/*
 * Describes a payment method configured for a company. It holds the link, company and method ids,
 * the method name, merchant number and terminal, user, password and three keys, currency, a test
 * flag, two margins and an array of payment parameters. Most fields have only getters, so they are
 * filled outside these methods, for instance by deserialization. Only formaPago, terminal and
 * paymentParameters have setters.
 */
package es.caldevel.datos;

import java.io.Serializable;

import es.caldevel.datos.pago.AdyenPaymentParameter;

public class FormaPagoEmpresa implements Serializable {

	private static final long serialVersionUID = 7702915384460267319L;

	private Integer idEmpresaFormaPago;
	private Integer idEmpresa;
	private Integer idFormaPago;
	private String formaPago;
	private String businessName;
	private String numComercio;
	private String terminal;
	private String usuario;
	private String password;
	private String clave1;
	private String clave2;
	private String clave3;
	private String currencyCode;
	/**
	 * Primitive, so it defaults to false when never filled; read through getIsTest.
	 */
	private boolean isTest;
	/**
	 * pagoTiendaMargenInformado and pagoTiendaMargenReal are separate nullable Integers; this
	 * class relates neither to the other.
	 */
	private Integer pagoTiendaMargenInformado;
	private Integer pagoTiendaMargenReal;
	private AdyenPaymentParameter[] paymentParameters;

	public Integer getIdEmpresaFormaPago() {
		return idEmpresaFormaPago;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public Integer getIdFormaPago() {
		return idFormaPago;
	}

	public String getFormaPago() {
		return formaPago;
	}

	public void setFormaPago(String formaPago) {
		this.formaPago = formaPago;
	}

	public String getBusinessName() {
		return businessName;
	}

	public String getNumComercio() {
		return numComercio;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getUsuario() {
		return usuario;
	}

	public String getPassword() {
		return password;
	}

	public String getClave1() {
		return clave1;
	}

	public String getClave2() {
		return clave2;
	}

	public String getClave3() {
		return clave3;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public Integer getPagoTiendaMargenInformado() {
		return pagoTiendaMargenInformado;
	}

	public Integer getPagoTiendaMargenReal() {
		return pagoTiendaMargenReal;
	}

	public AdyenPaymentParameter[] getPaymentParameters() {
		return paymentParameters;
	}

	public void setPaymentParameters(AdyenPaymentParameter[] paymentParameters) {
		this.paymentParameters = paymentParameters;
	}

	public boolean getIsTest() {
		return isTest;
	}
}
