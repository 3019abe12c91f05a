/*
 * Checks a card written as body, hyphen and two-digit suffix: dots are removed from the body, and
 * the suffix must equal two check digits derived from weighted sums of the body's digits. Each
 * digit is 11 minus the sum modulo 11, with 10 or 11 becoming 0, and the second sum also includes
 * the first digit.
 */
package es.caldevel.util.identitycard;

import es.caldevel.exceptions.TicketingException;

public class BrCpfIdentityCard extends IdentityCard{

	/**
	 * Returns the stored card text unchanged.
	 */
	@Override
	public String normalize() throws TicketingException
	{
		String result = identityCard;
		return result;
	}
	
	@Override
	public boolean validate() throws TicketingException
	{	
		boolean resultado = false;
		if (identityCard != null && identityCard.length() != 0)
	    {
	      String[] cpfDig = identityCard.split("-");

	      if (cpfDig.length != 2) {

	      	return false;
	      }

	      String cpfModificado1 = cpfDig[0];

	      cpfModificado1 = cpfModificado1.replaceAll("\\.", "");
	      // \p{Nd} accepts any Unicode decimal digit, which Integer.parseInt in the helpers can
	      // also read.
	      if (!cpfModificado1.matches("\\p{Nd}+")) {
	      	return false;
	      }
	      
	      String[] vCpf = cpfModificado1.split("");
	      int digitoControl1 = BrCpfIdentityCard.getValorDigitoControlCpf1(vCpf);
	      int resto1 = digitoControl1 % 11;
	      int digito1 = 11 - resto1;
	      if (digito1 > 9) {
	        digito1 = 0;
	      }
		
	      int digitoControl2 = BrCpfIdentityCard.getValorDigitoControlCpf2(vCpf);
	      // The first check digit enters the second sum with weight 2, one below the last weight
	      // the helper uses for nine digits.
	      int digitoEncontrado = 2 * digito1;
	      digitoControl2 += digitoEncontrado;
	      int resto2 = digitoControl2 % 11;
	      int digito2 = 11 - resto2;
	      if (digito2 > 9) {
	        digito2 = 0;
	      }
		
	      String cadena = Integer.toString(digito1);
		  cadena = cadena + Integer.toString(digito2);
		  resultado = cpfDig[1].equals(cadena);
	
	      return resultado;
	    }
	    return false;
		
	}
	
	/**
	 * Weights fall by one per digit from 10, so nine digits get 10 down to 2.
	 */
	private static int getValorDigitoControlCpf1(String[] Cpf)
	{
		int a = 10;
		int cpfSumado = 0;
		  for (String digRut : Cpf)
		  {
			  int valorDigito = Integer.parseInt(digRut) * a;
		      cpfSumado += valorDigito;
		      a--;
		 }
		return cpfSumado;
	}
	
	/**
	 * Same as the first sum but starting at 11, so nine digits get 11 down to 3.
	 */
	private static int getValorDigitoControlCpf2(String[] Cpf)
	{
		int a = 11;
		int cpfSumado = 0;
		  for (String digRut : Cpf)
		  {
			  int valorDigito = Integer.parseInt(digRut) * a;
		      cpfSumado += valorDigito;
		      a--;
		 }
		return cpfSumado;
	}
	

}
