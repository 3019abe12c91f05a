package org.tempuri;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the org.tempuri package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _String_QNAME = new QName("http://tempuri.org", "string");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: org.tempuri
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link VersionResponse }
     * 
     */
    public VersionResponse createVersionResponse() {
        return new VersionResponse();
    }

    /**
     * Create an instance of {@link Procesar }
     * 
     */
    public Procesar createProcesar() {
        return new Procesar();
    }

    /**
     * Create an instance of {@link Logininfo }
     * 
     */
    public Logininfo createLogininfo() {
        return new Logininfo();
    }

    /**
     * Create an instance of {@link ObtenerLinkResponse }
     * 
     */
    public ObtenerLinkResponse createObtenerLinkResponse() {
        return new ObtenerLinkResponse();
    }

    /**
     * Create an instance of {@link GetIP }
     * 
     */
    public GetIP createGetIP() {
        return new GetIP();
    }

    /**
     * Create an instance of {@link ProcesarResponse }
     * 
     */
    public ProcesarResponse createProcesarResponse() {
        return new ProcesarResponse();
    }

    /**
     * Create an instance of {@link OnlineResponse }
     * 
     */
    public OnlineResponse createOnlineResponse() {
        return new OnlineResponse();
    }

    /**
     * Create an instance of {@link GetXMLDte }
     * 
     */
    public GetXMLDte createGetXMLDte() {
        return new GetXMLDte();
    }

    /**
     * Create an instance of {@link RegIP }
     * 
     */
    public RegIP createRegIP() {
        return new RegIP();
    }

    /**
     * Create an instance of {@link ObtenerLink }
     * 
     */
    public ObtenerLink createObtenerLink() {
        return new ObtenerLink();
    }

    /**
     * Create an instance of {@link GetIPResponse }
     * 
     */
    public GetIPResponse createGetIPResponse() {
        return new GetIPResponse();
    }

    /**
     * Create an instance of {@link RegIPResponse }
     * 
     */
    public RegIPResponse createRegIPResponse() {
        return new RegIPResponse();
    }

    /**
     * Create an instance of {@link AltNum }
     * 
     */
    public AltNum createAltNum() {
        return new AltNum();
    }

    /**
     * Create an instance of {@link GetBoletaTicketResponse }
     * 
     */
    public GetBoletaTicketResponse createGetBoletaTicketResponse() {
        return new GetBoletaTicketResponse();
    }

    /**
     * Create an instance of {@link AnularGuiaResponse }
     * 
     */
    public AnularGuiaResponse createAnularGuiaResponse() {
        return new AnularGuiaResponse();
    }

    /**
     * Create an instance of {@link EliminarDocResponse }
     * 
     */
    public EliminarDocResponse createEliminarDocResponse() {
        return new EliminarDocResponse();
    }

    /**
     * Create an instance of {@link Version }
     * 
     */
    public Version createVersion() {
        return new Version();
    }

    /**
     * Create an instance of {@link AltNumResponse }
     * 
     */
    public AltNumResponse createAltNumResponse() {
        return new AltNumResponse();
    }

    /**
     * Create an instance of {@link EliminarDoc }
     * 
     */
    public EliminarDoc createEliminarDoc() {
        return new EliminarDoc();
    }

    /**
     * Create an instance of {@link GetXMLDteResponse }
     * 
     */
    public GetXMLDteResponse createGetXMLDteResponse() {
        return new GetXMLDteResponse();
    }

    /**
     * Create an instance of {@link Online }
     * 
     */
    public Online createOnline() {
        return new Online();
    }

    /**
     * Create an instance of {@link AnularGuia }
     * 
     */
    public AnularGuia createAnularGuia() {
        return new AnularGuia();
    }

    /**
     * Create an instance of {@link GetBoletaTicket }
     * 
     */
    public GetBoletaTicket createGetBoletaTicket() {
        return new GetBoletaTicket();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://tempuri.org", name = "string")
    public JAXBElement<String> createString(String value) {
        return new JAXBElement<String>(_String_QNAME, String.class, null, value);
    }

}
