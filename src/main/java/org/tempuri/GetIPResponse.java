package org.tempuri;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="getIPResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
    "getIPResult"
})
@XmlRootElement(name = "getIPResponse")
public class GetIPResponse {

    // There is no @XmlElement here, so the element name is taken from the field name getIPResult,
    // which matches the lowercase name in the schema. Renaming the field changes the element that
    // is expected.
    protected String getIPResult;

    /**
     * Obtiene el valor de la propiedad getIPResult.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGetIPResult() {
        // Returns null when getIPResult was absent from the response, which the schema allows.
        return getIPResult;
    }

    /**
     * Define el valor de la propiedad getIPResult.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGetIPResult(String value) {
        this.getIPResult = value;
    }

}
