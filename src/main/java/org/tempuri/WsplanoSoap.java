/*
 * Declares the client-side contract of a SOAP service as a JAX-WS endpoint interface, so the
 * JAX-WS runtime can build a proxy whose methods each send one SOAP request and return the decoded
 * reply. Each method is one operation: the runtime packs its arguments into the request wrapper
 * class named on the method, sends it with the listed SOAP action, and reads the single result
 * element from the response wrapper class. The interface holds no state. Most operations take a
 * Logininfo argument; online, getIP and version take none. All results are String except
 * getXMLDte, which returns bytes.
 */
package org.tempuri;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "wsplanoSoap", targetNamespace = "http://tempuri.org")
@XmlSeeAlso({ObjectFactory.class})
public interface WsplanoSoap {


    /**
     * 
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "Online", action = "http://tempuri.org/Online")
    @WebResult(name = "OnlineResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "Online", targetNamespace = "http://tempuri.org", className = "org.tempuri.Online")
    @ResponseWrapper(localName = "OnlineResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.OnlineResponse")
    public String online();

    /**
     * 
     * @param folio
     * @param tipo
     * @param campo
     * @param login
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "AltNum", action = "http://tempuri.org/AltNum")
    @WebResult(name = "AltNumResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "AltNum", targetNamespace = "http://tempuri.org", className = "org.tempuri.AltNum")
    @ResponseWrapper(localName = "AltNumResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.AltNumResponse")
    public String altNum(
            @WebParam(name = "login", targetNamespace = "http://tempuri.org")
            Logininfo login,
            @WebParam(name = "folio", targetNamespace = "http://tempuri.org")
            String folio,
            @WebParam(name = "tipo", targetNamespace = "http://tempuri.org")
            String tipo,
            @WebParam(name = "campo", targetNamespace = "http://tempuri.org")
            String campo);



    // Unlike most operations here, no operationName is given, so JAX-WS takes the operation name
    // from the Java method name, getIP, which matches the wrapper's localName; renaming the method
    // would change the operation name the proxy uses. It takes no arguments, so the request
    // wrapper element has no parameter children, and the returned String is read from the
    // getIPResult element of the response wrapper.
    @WebMethod(action = "http://tempuri.org/getIP")
    @WebResult(name = "getIPResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "getIP", targetNamespace = "http://tempuri.org", className = "org.tempuri.GetIP")
    @ResponseWrapper(localName = "getIPResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.GetIPResponse")
    public String getIP();

    /**
     * 
     * @param tipo
     * @param login
     * @param folio
     * @param tpomov
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "EliminarDoc", action = "http://tempuri.org/EliminarDoc")
    @WebResult(name = "EliminarDocResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "EliminarDoc", targetNamespace = "http://tempuri.org", className = "org.tempuri.EliminarDoc")
    @ResponseWrapper(localName = "EliminarDocResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.EliminarDocResponse")
    public String eliminarDoc(
            @WebParam(name = "login", targetNamespace = "http://tempuri.org")
            Logininfo login,
            @WebParam(name = "tpomov", targetNamespace = "http://tempuri.org")
            String tpomov,
            @WebParam(name = "folio", targetNamespace = "http://tempuri.org")
            String folio,
            @WebParam(name = "tipo", targetNamespace = "http://tempuri.org")
            String tipo);


    /**
     * 
     * @param cedible
     * @param folio
     * @param tpomov
     * @param tipo
     * @param login
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "ObtenerLink", action = "http://tempuri.org/ObtenerLink")
    @WebResult(name = "ObtenerLinkResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "ObtenerLink", targetNamespace = "http://tempuri.org", className = "org.tempuri.ObtenerLink")
    @ResponseWrapper(localName = "ObtenerLinkResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.ObtenerLinkResponse")
    public String obtenerLink(
            @WebParam(name = "login", targetNamespace = "http://tempuri.org")
            Logininfo login,
            @WebParam(name = "tpomov", targetNamespace = "http://tempuri.org")
            String tpomov,
            @WebParam(name = "folio", targetNamespace = "http://tempuri.org")
            String folio,
            @WebParam(name = "tipo", targetNamespace = "http://tempuri.org")
            String tipo,
            @WebParam(name = "cedible", targetNamespace = "http://tempuri.org")
            String cedible);

    /**
     * 
     * @param tipo
     * @param login
     * @param folio
     * @param tpomov
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "AnularGuia", action = "http://tempuri.org/AnularGuia")
    @WebResult(name = "AnularGuiaResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "AnularGuia", targetNamespace = "http://tempuri.org", className = "org.tempuri.AnularGuia")
    @ResponseWrapper(localName = "AnularGuiaResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.AnularGuiaResponse")
    public String anularGuia(
            @WebParam(name = "login", targetNamespace = "http://tempuri.org")
            Logininfo login,
            @WebParam(name = "tpomov", targetNamespace = "http://tempuri.org")
            String tpomov,
            @WebParam(name = "folio", targetNamespace = "http://tempuri.org")
            String folio,
            @WebParam(name = "tipo", targetNamespace = "http://tempuri.org")
            String tipo);



    /**
     * 
     * @param file
     * @param login
     * @param formato
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "Procesar", action = "http://tempuri.org/Procesar")
    @WebResult(name = "ProcesarResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "Procesar", targetNamespace = "http://tempuri.org", className = "org.tempuri.Procesar")
    @ResponseWrapper(localName = "ProcesarResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.ProcesarResponse")
    public String procesar(
            @WebParam(name = "login", targetNamespace = "http://tempuri.org")
            Logininfo login,
            @WebParam(name = "file", targetNamespace = "http://tempuri.org")
            String file,
            @WebParam(name = "formato", targetNamespace = "http://tempuri.org")
            int formato);

    /**
     * 
     * @param puerto
     * @param login
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "RegIP", action = "http://tempuri.org/RegIP")
    @WebResult(name = "RegIPResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "RegIP", targetNamespace = "http://tempuri.org", className = "org.tempuri.RegIP")
    @ResponseWrapper(localName = "RegIPResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.RegIPResponse")
    public String regIP(
            @WebParam(name = "login", targetNamespace = "http://tempuri.org")
            Logininfo login,
            @WebParam(name = "puerto", targetNamespace = "http://tempuri.org")
            String puerto);



    // Also relies on the method name for its operation name, so the lowercase getBoletaTicket
    // spelling has to stay in line with the wrapper localName and the SOAP action. Arguments are
    // matched to wrapper elements by their @WebParam names, login and ticket, both qualified with
    // the target namespace, and the text of getBoletaTicketResult is handed back as it arrives,
    // with no parsing done by the proxy.
    @WebMethod(action = "http://tempuri.org/getBoletaTicket")
    @WebResult(name = "getBoletaTicketResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "getBoletaTicket", targetNamespace = "http://tempuri.org", className = "org.tempuri.GetBoletaTicket")
    @ResponseWrapper(localName = "getBoletaTicketResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.GetBoletaTicketResponse")
    public String getBoletaTicket(
            @WebParam(name = "login", targetNamespace = "http://tempuri.org")
            Logininfo login,
            @WebParam(name = "ticket", targetNamespace = "http://tempuri.org")
            String ticket);

    // The only operation that returns bytes: JAXB's default binding for byte[] is base64Binary, so
    // the runtime decodes the base64 text of the getXMLDteResult element and the caller receives
    // the raw bytes, not a string that still needs decoding. Like getIP, its operation name comes
    // from the method name. It takes the same login, tpomov, folio and tipo arguments as
    // eliminarDoc and anularGuia, each sent as an element named by its @WebParam, so callers can
    // reuse the same values across these three calls.
    @WebMethod(action = "http://tempuri.org/getXMLDte")
    @WebResult(name = "getXMLDteResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "getXMLDte", targetNamespace = "http://tempuri.org", className = "org.tempuri.GetXMLDte")
    @ResponseWrapper(localName = "getXMLDteResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.GetXMLDteResponse")
    public byte[] getXMLDte(
            @WebParam(name = "login", targetNamespace = "http://tempuri.org")
            Logininfo login,
            @WebParam(name = "tpomov", targetNamespace = "http://tempuri.org")
            String tpomov,
            @WebParam(name = "folio", targetNamespace = "http://tempuri.org")
            String folio,
            @WebParam(name = "tipo", targetNamespace = "http://tempuri.org")
            String tipo);


    /**
     * 
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "Version", action = "http://tempuri.org/Version")
    @WebResult(name = "VersionResult", targetNamespace = "http://tempuri.org")
    @RequestWrapper(localName = "Version", targetNamespace = "http://tempuri.org", className = "org.tempuri.Version")
    @ResponseWrapper(localName = "VersionResponse", targetNamespace = "http://tempuri.org", className = "org.tempuri.VersionResponse")
    public String version();


}
