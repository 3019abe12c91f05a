/*
 * Holds one signed request for JAXB to marshal as a REQUEST element; because access is by field,
 * JAXB reads the private fields directly and the accessors serve only Java callers. Nothing here
 * ties the signature to the payload, so callers must set both.
 */
package es.caldevel.datos.pago;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Mensaje REQUEST de Redsys host-to-host: DATOSENTRADA más su firma. */
@XmlRootElement(name = "REQUEST")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "datosEntrada", "signatureVersion", "signature" })
public class RedsysRequest implements Serializable {

	private static final long serialVersionUID = 2815379045634218770L;

	// The propOrder list names these Java fields, not the XML names, so renaming a field means
	// editing that list too, or JAXB rejects the class.
	@XmlElement(name = "DATOSENTRADA")
	private RedsysPeticion datosEntrada;
	@XmlElement(name = "DS_SIGNATUREVERSION")
	private String signatureVersion;
	@XmlElement(name = "DS_SIGNATURE")
	private String signature;

	public RedsysPeticion getDatosEntrada() {
		return datosEntrada;
	}

	public void setDatosEntrada(RedsysPeticion datosEntrada) {
		this.datosEntrada = datosEntrada;
	}

	public String getSignatureVersion() {
		return signatureVersion;
	}

	public void setSignatureVersion(String signatureVersion) {
		this.signatureVersion = signatureVersion;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
