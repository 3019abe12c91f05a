/*
 * Base type for identity-document validators. The static factory maps an integer type code to a
 * subclass and stores the raw string in the shared protected field. Callers then invoke normalize
 * or validate on the returned object. Subclasses override validate and read that field directly.
 */
package es.caldevel.util.identitycard;

import es.caldevel.exceptions.TicketingException;

public abstract class IdentityCard
{
	public final static int CL_RUT = 1;
	public final static int ES_NIF = 2;
	public final static int BR_CPF = 3;
	public final static int BR_CNPJ = 4;
	public final static int PASSPORT = 5;
	public final static int ES_NIE = 6;
	public final static int ES_CIF = 7;
	public final static int PE_DNI = 8;
	public final static int PE_RUC = 9;
	public final static int MX_INE = 10;
	public final static int MX_RFC = 11;
	public final static int PL_PESEL = 12;
	public final static int AR_DNI = 13;
	public final static int AR_CUIL = 14;
	public final static int AR_CUIT = 15;
	protected String identityCard;

	public static IdentityCard createIdentityCard(int typeIdentityCard, String identityCard)
	{
		IdentityCard result  = null;
		switch (typeIdentityCard)
		{
		case CL_RUT: result = new  ClRutIdentityCard(); break;
		case ES_NIF: result = new  EsNifIdentityCard(); break;
		case BR_CPF: result = new  BrCpfIdentityCard(); break;
		case BR_CNPJ: result = new  BrCnpjIdentityCard(); break;
		case PASSPORT: result = new  passportIdentityCard(); break;
		case ES_NIE: result = new  EsNieIdentityCard(); break;
		case ES_CIF: result = new  EsCifIdentityCard(); break;
		case PE_DNI: result = new PeDniIdentityCard(); break;
		case PE_RUC: result = new PeRucIdentityCard(); break;
		case PL_PESEL: result = new PlPeselIdentityCard(); break;
		case AR_DNI: result = new ArDniIdentityCard(); break;
		case AR_CUIL: result = new ArCuilIdentityCard(); break;
		case AR_CUIT: result = new ArCuitIdentityCard(); break;
		// Any code without a case, including MX_INE and MX_RFC, gets a DefaultIdentityCard.
		default: result = new DefaultIdentityCard();
		}
		// The value is set only after construction, so subclass constructors never see it, and it
		// may be null.
		result.identityCard = identityCard;
		return result;
	}
	public String normalize() throws TicketingException
	{
		// Returns the stored value unchanged, null included.
		return (identityCard == null) ? null : identityCard;
	}
	/**
	 * Base validation accepts any value, and subclasses narrow it.
	 */
	public boolean validate() throws TicketingException { return true; };
}
