/*
 * Read-only company record: id, currency code, active languages (CompanyLanguage) and social
 * logins (EmpresaRedSocial). Its getters return the stored arrays themselves, and its fields are
 * filled outside these methods.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class Empresa implements Serializable {

	private static final long serialVersionUID = 4466183027531908216L;

	private Integer idEmpresa;
	private String currencyCode;
	private CompanyLanguage[] activeLanguages;
	private EmpresaRedSocial[] redesSociales;

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public CompanyLanguage[] getActiveLanguages() {
		return activeLanguages;
	}

	public EmpresaRedSocial[] getRedesSociales() {
		return redesSociales;
	}
}
