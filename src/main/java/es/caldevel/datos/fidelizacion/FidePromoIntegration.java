/*
 * Serializable bean tying a promotion integration id to an integration id and a configuration
 * string. The configuration is stored as one opaque string, and any parsing of it happens outside
 * this class; the ids stay null until set.
 */
package es.caldevel.datos.fidelizacion;

import java.io.Serializable;

public class FidePromoIntegration implements Serializable {

	private static final long serialVersionUID = 4597675821553136063L;

	private Integer idPromoIntegration;
	private Integer idIntegration;
	private String configuration;

	public Integer getIdPromoIntegration() {
		return idPromoIntegration;
	}

	public void setIdPromoIntegration(Integer idPromoIntegration) {
		this.idPromoIntegration = idPromoIntegration;
	}

	public Integer getIdIntegration() {
		return idIntegration;
	}

	public void setIdIntegration(Integer idIntegration) {
		this.idIntegration = idIntegration;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}
}
