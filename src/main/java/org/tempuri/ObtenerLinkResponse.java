package org.tempuri;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Clase Java para anonymous complex type.
 * 
 * <p>El siguiente fragmento de esquema especifica el contenido que se espera que haya en esta clase.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ObtenerLinkResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "obtenerLinkResult"
})
@XmlRootElement(name = "ObtenerLinkResponse")
public class ObtenerLinkResponse {

    // The XML element is ObtenerLinkResult but the field is obtenerLinkResult, and this annotation
    // maps one to the other. propOrder names the Java field, so renaming it means updating both
    // places.
    @XmlElement(name = "ObtenerLinkResult")
    protected String obtenerLinkResult;

    /**
     * Obtiene el valor de la propiedad obtenerLinkResult.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObtenerLinkResult() {
        // Returns null when the response had no ObtenerLinkResult element, since the schema marks
        // it optional.
        return obtenerLinkResult;
    }

    /**
     * Define el valor de la propiedad obtenerLinkResult.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObtenerLinkResult(String value) {
        this.obtenerLinkResult = value;
    }

}
