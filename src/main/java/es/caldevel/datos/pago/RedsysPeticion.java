/*
 * JAXB maps each annotated field directly to an element under the DATOSENTRADA root, reading
 * fields rather than getters because of FIELD access. propOrder fixes the element order to the
 * listed sequence, which matters because the XML is signed, and a different order yields different
 * bytes. url and password travel with the request object but are kept out of the XML, and a field
 * left null produces no element.
 */
package es.caldevel.datos.pago;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/** Bloque DATOSENTRADA de una operación Redsys host-to-host (RedsysUtil lo firma y lo envía en XML). */
@XmlRootElement(name = "DATOSENTRADA")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "dsVersion", "dsMerchantAmount", "dsMerchantOrder", "dsMerchantMerchantcode", "dsMerchantCurrency",
		"dsMerchantTransactiontype", "dsMerchantTerminal", "dsMerchantMerchanturl", "dsMerchantLanguage" })
public class RedsysPeticion implements Serializable {

	// The XmlTransient marks do not affect Java serialization, so url and password are still
	// written when this object is serialized.
	private static final long serialVersionUID = -7392145716822530214L;

	// Element names are written exactly as shown and are case-sensitive: DS_Version is in mixed
	// case, while the merchant elements are upper case.
	@XmlElement(name = "DS_Version")
	private String dsVersion;
	// The amount is a string, so its formatting is whatever the caller sets, and JAXB writes it
	// unchanged.
	@XmlElement(name = "DS_MERCHANT_AMOUNT")
	private String dsMerchantAmount;
	@XmlElement(name = "DS_MERCHANT_ORDER")
	private String dsMerchantOrder;
	@XmlElement(name = "DS_MERCHANT_MERCHANTCODE")
	private String dsMerchantMerchantcode;
	@XmlElement(name = "DS_MERCHANT_CURRENCY")
	private String dsMerchantCurrency;
	@XmlElement(name = "DS_MERCHANT_TRANSACTIONTYPE")
	private String dsMerchantTransactiontype;
	@XmlElement(name = "DS_MERCHANT_TERMINAL")
	private String dsMerchantTerminal;
	@XmlElement(name = "DS_MERCHANT_MERCHANTURL")
	private String dsMerchantMerchanturl;
	// The field is named dsMerchantLanguage but marshals as DS_MERCHANT_CONSUMERLANGUAGE, and
	// propOrder refers to it by the field name.
	@XmlElement(name = "DS_MERCHANT_CONSUMERLANGUAGE")
	private String dsMerchantLanguage;

	// no forman parte del XML: URL del servicio y clave SHA256 del terminal
	@XmlTransient
	private String url;
	// XmlTransient is needed on each of these fields because FIELD access would otherwise marshal
	// every non-static, non-transient field.
	@XmlTransient
	private String password;

	public String getDsVersion() {
		return dsVersion;
	}

	public void setDsVersion(String dsVersion) {
		this.dsVersion = dsVersion;
	}

	public String getDsMerchantAmount() {
		return dsMerchantAmount;
	}

	public void setDsMerchantAmount(String dsMerchantAmount) {
		this.dsMerchantAmount = dsMerchantAmount;
	}

	public String getDsMerchantOrder() {
		return dsMerchantOrder;
	}

	public void setDsMerchantOrder(String dsMerchantOrder) {
		this.dsMerchantOrder = dsMerchantOrder;
	}

	public String getDsMerchantMerchantcode() {
		return dsMerchantMerchantcode;
	}

	public void setDsMerchantMerchantcode(String dsMerchantMerchantcode) {
		this.dsMerchantMerchantcode = dsMerchantMerchantcode;
	}

	public String getDsMerchantCurrency() {
		return dsMerchantCurrency;
	}

	public void setDsMerchantCurrency(String dsMerchantCurrency) {
		this.dsMerchantCurrency = dsMerchantCurrency;
	}

	public String getDsMerchantTransactiontype() {
		return dsMerchantTransactiontype;
	}

	public void setDsMerchantTransactiontype(String dsMerchantTransactiontype) {
		this.dsMerchantTransactiontype = dsMerchantTransactiontype;
	}

	public String getDsMerchantTerminal() {
		return dsMerchantTerminal;
	}

	public void setDsMerchantTerminal(String dsMerchantTerminal) {
		this.dsMerchantTerminal = dsMerchantTerminal;
	}

	public String getDsMerchantMerchanturl() {
		return dsMerchantMerchanturl;
	}

	public void setDsMerchantMerchanturl(String dsMerchantMerchanturl) {
		this.dsMerchantMerchanturl = dsMerchantMerchanturl;
	}

	public String getDsMerchantLanguage() {
		return dsMerchantLanguage;
	}

	public void setDsMerchantLanguage(String dsMerchantLanguage) {
		this.dsMerchantLanguage = dsMerchantLanguage;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
