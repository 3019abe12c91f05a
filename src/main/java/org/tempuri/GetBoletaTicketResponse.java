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
 *         &lt;element name="getBoletaTicketResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
    "getBoletaTicketResult"
})
@XmlRootElement(name = "getBoletaTicketResponse")
public class GetBoletaTicketResponse {

    protected String getBoletaTicketResult;

    /**
     * Obtiene el valor de la propiedad getBoletaTicketResult.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGetBoletaTicketResult() {
        return getBoletaTicketResult;
    }

    /**
     * Define el valor de la propiedad getBoletaTicketResult.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGetBoletaTicketResult(String value) {
        this.getBoletaTicketResult = value;
    }

}
