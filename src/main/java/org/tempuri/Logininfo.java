package org.tempuri;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Clase Java para logininfo complex type.
 * 
 * <p>El siguiente fragmento de esquema especifica el contenido que se espera que haya en esta clase.
 * 
 * <pre>
 * &lt;complexType name="logininfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Usuario" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Rut" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Clave" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Puerto" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="IncluyeLink" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logininfo", propOrder = {
    "usuario",
    "rut",
    "clave",
    "puerto",
    "incluyeLink"
})
public class Logininfo {

    @XmlElement(name = "Usuario")
    protected String usuario;
    @XmlElement(name = "Rut")
    protected String rut;
    @XmlElement(name = "Clave")
    protected String clave;
    @XmlElement(name = "Puerto")
    protected String puerto;
    @XmlElement(name = "IncluyeLink")
    protected String incluyeLink;

    /**
     * Obtiene el valor de la propiedad usuario.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUsuario() {
        return usuario;
    }

    /**
     * Define el valor de la propiedad usuario.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUsuario(String value) {
        this.usuario = value;
    }

    /**
     * Obtiene el valor de la propiedad rut.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRut() {
        return rut;
    }

    /**
     * Define el valor de la propiedad rut.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRut(String value) {
        this.rut = value;
    }

    /**
     * Obtiene el valor de la propiedad clave.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClave() {
        return clave;
    }

    /**
     * Define el valor de la propiedad clave.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClave(String value) {
        this.clave = value;
    }

    /**
     * Obtiene el valor de la propiedad puerto.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPuerto() {
        return puerto;
    }

    /**
     * Define el valor de la propiedad puerto.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPuerto(String value) {
        this.puerto = value;
    }

    /**
     * Obtiene el valor de la propiedad incluyeLink.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIncluyeLink() {
        return incluyeLink;
    }

    /**
     * Define el valor de la propiedad incluyeLink.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIncluyeLink(String value) {
        this.incluyeLink = value;
    }

}
