/*
 * SMTP settings for Correo: sender, server, whether to log in with a user and password, and
 * whether to use TLS or SSL.
 */
package es.caldevel.util;

import java.io.Serializable;

/**
 * Datos del servidor SMTP usados por {@link Correo}.
 */
public class ConfiguracionCorreo implements Serializable {

	private static final long serialVersionUID = 4719826035571120419L;

	private String remitente;
	private String servidor;
	/**
	 * Primitive booleans default to false, so a fresh object means no authentication, no TLS and
	 * no SSL.
	 */
	private boolean usarAutenticacion;
	private String usuario;
	private String passwd;
	/**
	 * usarTLS and usarSSL are independent flags; nothing here stops both from being true.
	 */
	private boolean usarTLS;
	private boolean usarSSL;

	public String getRemitente() {
		return remitente;
	}

	public void setRemitente(String remitente) {
		this.remitente = remitente;
	}

	public String getServidor() {
		return servidor;
	}

	public void setServidor(String servidor) {
		this.servidor = servidor;
	}

	public boolean getUsarAutenticacion() {
		return usarAutenticacion;
	}

	public void setUsarAutenticacion(boolean usarAutenticacion) {
		this.usarAutenticacion = usarAutenticacion;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public boolean getUsarTLS() {
		return usarTLS;
	}

	public void setUsarTLS(boolean usarTLS) {
		this.usarTLS = usarTLS;
	}

	public boolean getUsarSSL() {
		return usarSSL;
	}

	public void setUsarSSL(boolean usarSSL) {
		this.usarSSL = usarSSL;
	}
}
