/*
 * Carries a buyer's identity, contact, address, language, registration and login details as a
 * serializable bean. Several fields, such as idComprador, phoneCountryCode, address2, poblacion,
 * stateCode, distrito, pais, fechaNacimientoStr, fechaAlta and datosFacturacion, have only getters
 * here. They can therefore be filled only by means that bypass setters, such as Java
 * deserialization. Dates come in two forms: the birth date as text and the registration date as a
 * Joda-Time DateTime.
 */
package es.caldevel.datos;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Comprador implements Serializable {

	private static final long serialVersionUID = 2918466730127754190L;

	/**
	 * Boxed so an unset id is null rather than 0.
	 */
	private Integer idComprador;
	private String nombre;
	private String apellidos;
	private String email;
	private String telefono;
	private String phoneCountryCode;
	private String nif;
	private String direccion;
	private String address2;
	private String cp;
	private String poblacion;
	private String provincia;
	private String stateCode;
	private String distrito;
	private String pais;
	private String idioma;
	/**
	 * Birth date kept as text, while fechaAlta below is a DateTime; nothing here converts one form
	 * into the other.
	 */
	private String fechaNacimientoStr;
	private DateTime fechaAlta;
	private String username;
	private String oauthId;
	private String oauthProvider;
	private String customCompr1;
	private String customCompr2;
	/**
	 * External ids as JSON text, stored and returned verbatim without parsing.
	 */
	private String externalIdJson;
	/**
	 * Billing addresses; getDatosFacturacion returns this same array, which may be null, so edits
	 * to its elements show up in this buyer.
	 */
	private CompradorFacturacion[] datosFacturacion;

	public Integer getIdComprador() {
		return idComprador;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getApellidos() {
		return apellidos;
	}

	public void setApellidos(String apellidos) {
		this.apellidos = apellidos;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getPhoneCountryCode() {
		return phoneCountryCode;
	}

	public String getNif() {
		return nif;
	}

	public void setNif(String nif) {
		this.nif = nif;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getAddress2() {
		return address2;
	}

	public String getCp() {
		return cp;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public String getPoblacion() {
		return poblacion;
	}

	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public String getStateCode() {
		return stateCode;
	}

	public String getDistrito() {
		return distrito;
	}

	public String getPais() {
		return pais;
	}

	public String getIdioma() {
		return idioma;
	}

	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}

	public String getFechaNacimientoStr() {
		return fechaNacimientoStr;
	}

	public DateTime getFechaAlta() {
		return fechaAlta;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setOauthId(String oauthId) {
		this.oauthId = oauthId;
	}

	public void setOauthProvider(String oauthProvider) {
		this.oauthProvider = oauthProvider;
	}

	public void setCustomCompr1(String customCompr1) {
		this.customCompr1 = customCompr1;
	}

	public void setCustomCompr2(String customCompr2) {
		this.customCompr2 = customCompr2;
	}

	public String getExternalIdJson() {
		return externalIdJson;
	}

	public void setExternalIdJson(String externalIdJson) {
		this.externalIdJson = externalIdJson;
	}

	public CompradorFacturacion[] getDatosFacturacion() {
		return datosFacturacion;
	}
}
