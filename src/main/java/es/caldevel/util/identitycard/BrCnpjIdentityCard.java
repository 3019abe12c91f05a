/*
 * Checks a card written as body, hyphen and two-digit suffix: dots and slashes are removed from
 * the body, and the suffix must equal two check digits computed from the body's digits. Each check
 * digit is 11 minus a weighted sum modulo 11, with results of 10 or 11 becoming 0; the two static
 * helpers supply the sums.
 */
package es.caldevel.util.identitycard;

import es.caldevel.exceptions.TicketingException;

public class BrCnpjIdentityCard extends IdentityCard {

	@Override
	public boolean validate() throws TicketingException
	{	
		boolean resultado = false;
		if (identityCard != null && identityCard.length() != 0)
	    {
	      String[] cnpjDig = identityCard.split("-");

	      // Exactly one hyphen is required; a trailing hyphen leaves a single part and fails here.
	      if (cnpjDig.length != 2) {

	      	return false;
	      }

	      String cpfModificado1 = cnpjDig[0];

	      cpfModificado1 = cpfModificado1.replaceAll("\\.", "");
	      cpfModificado1 = cpfModificado1.replaceAll("/", "");
	      if (!cpfModificado1.matches("[0-9]+")) {
	      	return false;
	      }
	      
	      String[] vCpf = cpfModificado1.split("");
	      int digitoControl1 = BrCnpjIdentityCard.getValorDigitoControlCnpj1(vCpf);
	      int resto1 = digitoControl1 % 11;
	      int digito1 = 11 - resto1;
	      // For example a remainder of 1 gives 10 and a remainder of 0 gives 11, and both become
	      // 0.
	      if (digito1 > 9) {
	        digito1 = 0;
	      }
		
	      int digitoControl2 = BrCnpjIdentityCard.getValorDigitoControlCnpj2(vCpf);
	      int resto2 = digitoControl2 % 11;
	      int digito2 = 11 - resto2;
	      if (digito2 > 9) {
	        digito2 = 0;
	      }
		
	      String cadena = Integer.toString(digito1);
		  cadena = cadena + Integer.toString(digito2);
		  resultado = cnpjDig[1].equals(cadena);
	
	      return resultado;
	    }
	    return false;
		
	}
	
	/**
	 * Weights run 5, 4, 3, 2, then 9 down to 2 and wrap back to 9, so twelve digits get
	 * 5,4,3,2,9,8,7,6,5,4,3,2.
	 */
	private static int getValorDigitoControlCnpj1(String[] Cnpj)
	{
		int a = 5;
		int cnpjSumado = 0;
		  for (String digRut : Cnpj)
		  {
			  int valorDigito = Integer.parseInt(digRut) * a;
		      cnpjSumado += valorDigito;
		      if (a >= 3) {
		        a--;
		      } else {
		        a = 9;
		      }
		 }
		return cnpjSumado;
	}
	
	/**
	 * Weights start at 6 instead of 5, and the first check digit is recomputed and added with
	 * weight 2, so the sum covers the body plus that digit.
	 */
	private static int getValorDigitoControlCnpj2(String[] Cnpj)
	{
		int a = 6;
		int cnpjSumado = 0;
		  for (String digRut : Cnpj)
		  {
			  int valorDigito = Integer.parseInt(digRut) * a;
		      cnpjSumado += valorDigito;
		      if (a >= 3) {
		        a--;
		      } else {
		        a = 9;
		      }
		 }
		  int digito1 = BrCnpjIdentityCard.getValorDigitoControlCnpj1(Cnpj);
	      int resto1 = digito1 % 11;
	      digito1 = 11 - resto1;
	      if (digito1 > 9) {
	        digito1 = 0;
	      }
	      digito1 = 2 * digito1;
	      cnpjSumado += digito1;
		return cnpjSumado;
	}

}
