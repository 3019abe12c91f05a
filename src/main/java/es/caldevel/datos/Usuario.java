/*
 * Serializable user bean that exposes only getters, with no setters or constructor arguments, so
 * nothing in this class fills its id, login, profile or venue list.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class Usuario implements Serializable {

	private static final long serialVersionUID = -8307521486410179123L;

	private Integer idUsuario;
	private String login;
	private Perfiles perfil;
	private Recinto[] listaRecintos;

	public Integer getIdUsuario() {
		return idUsuario;
	}

	public String getLogin() {
		return login;
	}

	public Perfiles getPerfil() {
		return perfil;
	}

	public Recinto[] getListaRecintos() {
		return listaRecintos;
	}
}
