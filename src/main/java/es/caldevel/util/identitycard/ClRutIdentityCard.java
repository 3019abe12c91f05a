/*
 * Formats and checks a card made of a digit body and a final verifier character. normalize strips
 * dots, hyphens and leading zeros, then rebuilds the text with dots every three digits and a
 * hyphen before the last character. validate reverses the body, weights it 2 to 7 cyclically, and
 * compares the verifier with 11 minus the sum modulo 11, written as 0 for 11 and K for 10.
 */
package es.caldevel.util.identitycard;

import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.TicketingException;

public class ClRutIdentityCard extends IdentityCard {

	@Override
	public String normalize() throws TicketingException
	{
		String originalIdentityCard = identityCard;
		
		StringBuilder rut1 = new StringBuilder();
		boolean beginning  = true;
		for (int i = 0; i < originalIdentityCard.length(); i++)
		{
			char c = originalIdentityCard.charAt(i);
			if ((c != '.') && (c != '-')) {
				if (beginning) {
					if (c != '0') {
						beginning = false;
						rut1.append(c);
					}
				} else {
					rut1.append(c);
				}
			}
		}
		
		// The first block takes whatever is left after grouping the body in threes: "12.345.678-5"
		// becomes "123456785", the body has 8 digits, 8 % 3 = 2, giving "12" then ".345", ".678"
		// and "-5".
		int numDigitFirstBlock = (rut1.length() - 1) % 3;
		int p = 0;
		StringBuilder rutFinal = new StringBuilder();
		if (numDigitFirstBlock == 0) {
			numDigitFirstBlock = 3;
		}
		// Input made only of dots, hyphens and zeros leaves nothing to format and is rejected.
		if ((rut1 == null) || (rut1.length() < 1)) {
			throw new TicketingException(ErrorCode.ERR_TI_TICKET_DATA_ID_CARD_INVALID);
		}
		rutFinal.append(rut1.substring(p, numDigitFirstBlock));
		for (p = numDigitFirstBlock; p + 3 < rut1.length(); p = p + 3) {
			rutFinal.append('.').append(rut1.substring(p, p + 3));
		}
		rutFinal.append('-').append(rut1.substring(rut1.length() - 1));
		
		return rutFinal.toString();
	}
	
	@Override
	public boolean validate() throws TicketingException
	{	
		boolean resultado = false;
		if (identityCard != null && identityCard.length() != 0)
	    {
	      String[] rutDig = identityCard.split("-");

	      if (rutDig.length != 2) {

	      	return false;
	      }

	      String rutModificado = rutDig[0];

	      rutModificado = rutModificado.replaceAll("\\.", "");
	      
	      String[] vRut = rutModificado.split("");
	      int digitoControl;
	      try {
	        digitoControl = ClRutIdentityCard.getValorDigitoControl(vRut);
	      } catch (NumberFormatException e) {
	        return false;
	      }
	      int resto = digitoControl % 11;
	      String digito = String.valueOf(11 - resto);
	      if (digito.equals("11")) {
	        digito = "0";
	      } else if (digito.equals("10")) {
	        digito = "K";
	      }
	      // Upper-casing lets a lower-case k match the K verifier.
	      resultado = rutDig[1].toUpperCase().equals(digito);
	
	      return resultado;
	    }
	    return false;
		
	}
	
	/**
	 * Weights go 2, 3, 4, 5, 6, 7, then restart at 2; for "12345678" the reversed digits give 138,
	 * 138 % 11 = 6, so the verifier is 5.
	 */
	private static int getValorDigitoControl(String[] vRut)
	{
		String[] rutInvertido = invertir(vRut);
		int a = 2;
		int rutSumado = 0;
		  for (String digRut : rutInvertido)
		  {
			  int valorDigito = Integer.parseInt(digRut) * a;
		      rutSumado += valorDigito;
		      if (a == 7) {
		        a = 1;
		      }
		      a++;
		 }
		return rutSumado;
	}
	
	/**
	 * Copies the elements into a new array from its last slot backwards, so the input array is
	 * left unchanged.
	 */
	private static String[] invertir(String[] array)
	{
		String[] invertir_int = new String[array.length];
		int maximo = array.length;
		for (String element : array)
		{
			invertir_int[maximo - 1] = element;
			maximo--;
		}
		return invertir_int;
	}

}
