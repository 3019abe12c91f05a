/*
 * Converts between JAXB-bound objects and XML text. Writing builds a marshaller from the bean's
 * runtime class and logs failures, then returns null. Reading parses through a StAX reader with
 * DTDs and external entities turned off, and returns null on failure.
 */
package es.caldevel.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Conversores útiles
 *
 */
public class Conversores {

	/**
	 * Convierte un bean a XML
	 * 
	 * @param bean
	 * @return
	 */
    public static String convertBeanToXml(Object bean) {
    	// Defaults to indented output that includes the XML declaration.
    	return convertBeanToXml(bean, true, true);
    }
    
    /**
     * Convierte un bean a XML
     * 
     * @param bean
     * @param formateado
     * @param incluyeCabecera
     * @return
     */
    public static String convertBeanToXml(Object bean, boolean formateado, boolean incluyeCabecera) {
    	
        try {
        	
        	// A new context is built on every call from the runtime class, so a null bean throws
        	// NullPointerException, which this catch does not handle.
        	JAXBContext jaxbContext = JAXBContext.newInstance(bean.getClass());

        	Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        	jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        	jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formateado);
        	
        	if (!incluyeCabecera) {
        		// Fragment mode leaves out the XML declaration, for text that will be embedded in
        		// another document.
        		jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        	}
        	
        	StringWriter escritor = new StringWriter();

        	// Output goes to characters, not bytes, so the UTF-8 setting only names the encoding
        	// in the declaration.
        	jaxbMarshaller.marshal(bean, escritor);
        	
        	return escritor.toString();
        	
        } catch (JAXBException e) {
        	
        	LogTicketing.LOGGER_TICKETING.error("[Conversores.convertBeanToXml]: Error al generar XML del bean: " + bean, e);
        	
        	return null;
        }
    }

    /**
     * Convierte un string a un objeto de la clase determinada
     * 
     * @param xml
     * @param clase
     * @return
     * @throws IOException
     */
	public static Object convertFromXMLToObject(String xml, Class<?> clase) throws IOException {
		
		Object resultado = null;
		
        try {
            JAXBContext context = JAXBContext.newInstance(clase);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            
            // A null xml throws NullPointerException here, outside the caught exceptions.
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            
            // lector sin DTD ni entidades externas
            XMLInputFactory factoria = XMLInputFactory.newFactory();
            // Both settings stop the reader from fetching external entities or processing a DTD.
            factoria.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            factoria.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            
            resultado = unmarshaller.unmarshal(factoria.createXMLStreamReader(stream));
            
        } catch (JAXBException | XMLStreamException e) {
            // The caller only sees a null result; the cause is printed, not rethrown.
            e.printStackTrace();
        }
        
        return resultado;
    }
}
