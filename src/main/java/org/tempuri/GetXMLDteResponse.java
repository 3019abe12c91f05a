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
 *         &lt;element name="getXMLDteResult" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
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
    "getXMLDteResult"
})
@XmlRootElement(name = "getXMLDteResponse")
public class GetXMLDteResponse {

    protected byte[] getXMLDteResult;

    /**
     * Obtiene el valor de la propiedad getXMLDteResult.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getGetXMLDteResult() {
        return getXMLDteResult;
    }

    /**
     * Define el valor de la propiedad getXMLDteResult.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setGetXMLDteResult(byte[] value) {
        this.getXMLDteResult = value;
    }

}
