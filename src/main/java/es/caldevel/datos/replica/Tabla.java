/*
 * Describes one table to replicate for a company. It holds the table name, two header strings, the
 * header field names, a types string, the unique-key columns and the rows as Registro objects. All
 * state is plain fields with getters and setters. Arrays are stored and returned by reference, so
 * changing a returned array changes this object.
 */
package es.caldevel.datos.replica;

import java.io.Serializable;

public class Tabla implements Serializable {

	private static final long serialVersionUID = -6029269538899737036L;

	/**
	 * Boxed Integer, so it is null until it is set.
	 */
	private Integer idEmpresa;
	private String nombreTabla;
	private String cabecera;
	private String cabeceraReplica;
	private String[] camposCabecera;
	private String tipos;
	/**
	 * Kept apart from camposCabecera, so the key columns are listed separately from the full
	 * header.
	 */
	private String[] claveUnica;
	private Registro[] registros;

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getNombreTabla() {
		return nombreTabla;
	}

	public void setNombreTabla(String nombreTabla) {
		this.nombreTabla = nombreTabla;
	}

	public String getCabecera() {
		return cabecera;
	}

	public void setCabecera(String cabecera) {
		this.cabecera = cabecera;
	}

	public String getCabeceraReplica() {
		return cabeceraReplica;
	}

	public void setCabeceraReplica(String cabeceraReplica) {
		this.cabeceraReplica = cabeceraReplica;
	}

	public String[] getCamposCabecera() {
		return camposCabecera;
	}

	public void setCamposCabecera(String[] camposCabecera) {
		this.camposCabecera = camposCabecera;
	}

	public String getTipos() {
		return tipos;
	}

	public void setTipos(String tipos) {
		this.tipos = tipos;
	}

	public String[] getClaveUnica() {
		return claveUnica;
	}

	public void setClaveUnica(String[] claveUnica) {
		this.claveUnica = claveUnica;
	}

	public Registro[] getRegistros() {
		return registros;
	}

	public void setRegistros(Registro[] registros) {
		this.registros = registros;
	}
}
