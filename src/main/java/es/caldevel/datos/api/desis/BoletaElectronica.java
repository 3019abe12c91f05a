package es.caldevel.datos.api.desis;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/** Boleta electrónica que DesisClient.procesar convierte a XML (JAXB) y envía a Desis. */
@XmlRootElement
public class BoletaElectronica implements Serializable {

	private static final long serialVersionUID = -4180960326357112645L;

}
