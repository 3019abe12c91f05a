/*
 * Acts as the JAX-WS client entry point for the wsplano SOAP service. A static block parses a
 * fixed WSDL URL once, and the constructors bind either to that location or to one the caller
 * supplies. getWsplanoSoap then returns a typed WsplanoSoap proxy for the wsplanoSoap port. The
 * no-URL constructors go through __getWsdlLocation, which rethrows any URL parse failure kept from
 * class loading.
 */
package org.tempuri;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "wsplano", targetNamespace = "http://tempuri.org", wsdlLocation = "http://ws.facturacion.cl/WSDS/wsplano.asmx?wsdl")
public class Wsplano
    extends Service
{

    /**
     * Paired with WSPLANO_EXCEPTION: exactly one of the two is non-null after class
     * initialisation.
     */
    private final static URL WSPLANO_WSDL_LOCATION;
    private final static WebServiceException WSPLANO_EXCEPTION;
    private final static QName WSPLANO_QNAME = new QName("http://tempuri.org", "wsplano");

    static {
        // Locals gather the outcome first because each static final field may be assigned only
        // once.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://ws.facturacion.cl/WSDS/wsplano.asmx?wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping the error instead of throwing it keeps class loading from failing, and the
            // error surfaces only on default construction.
            e = new WebServiceException(ex);
        }
        WSPLANO_WSDL_LOCATION = url;
        WSPLANO_EXCEPTION = e;
    }

    public Wsplano() {
        super(__getWsdlLocation(), WSPLANO_QNAME);
    }

    public Wsplano(WebServiceFeature... features) {
        super(__getWsdlLocation(), WSPLANO_QNAME, features);
    }

    /**
     * Uses the caller's URL, so the stored parse failure is never thrown here.
     */
    public Wsplano(URL wsdlLocation) {
        super(wsdlLocation, WSPLANO_QNAME);
    }

    public Wsplano(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, WSPLANO_QNAME, features);
    }

    /**
     * serviceName replaces WSPLANO_QNAME and must name a service in the given WSDL.
     */
    public Wsplano(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public Wsplano(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns WsplanoSoap
     */
    @WebEndpoint(name = "wsplanoSoap")
    public WsplanoSoap getWsplanoSoap() {
        // Builds a fresh QName on each call.
        return super.getPort(new QName("http://tempuri.org", "wsplanoSoap"), WsplanoSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns WsplanoSoap
     */
    @WebEndpoint(name = "wsplanoSoap")
    public WsplanoSoap getWsplanoSoap(WebServiceFeature... features) {
        return super.getPort(new QName("http://tempuri.org", "wsplanoSoap"), WsplanoSoap.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the same exception instance on every call.
        if (WSPLANO_EXCEPTION!= null) {
            throw WSPLANO_EXCEPTION;
        }
        return WSPLANO_WSDL_LOCATION;
    }

}
