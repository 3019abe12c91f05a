/*
 * Accepts the value only when it is exactly eight digits; null fails isNumeric first, so length()
 * never runs on it.
 */
package es.caldevel.util.identitycard;

import es.caldevel.exceptions.TicketingException;

import org.apache.commons.lang.StringUtils;

public class PeDniIdentityCard extends IdentityCard{


	@Override
	public boolean validate() throws TicketingException
	{	
		//Validar si es numeroico
		if(StringUtils.isNumeric(identityCard)==true && identityCard.length() ==8)
		{
			return true;
		}else {
			return false;
		}
		
	}

}
