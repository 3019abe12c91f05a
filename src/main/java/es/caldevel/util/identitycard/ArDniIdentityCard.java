/*
 * Accepts a value of seven or eight digits only; null fails isNumeric first, so the length checks
 * never run on it.
 */
package es.caldevel.util.identitycard;

import org.apache.commons.lang.StringUtils;

public class ArDniIdentityCard extends IdentityCard{

	


	@Override
	public boolean validate() 
	{	
		//Validar si es numeroico
		if(StringUtils.isNumeric(identityCard)==true && (identityCard.length() >=7 && identityCard.length()<=8))
		{
			return true;
		}else {
			return false;
		}
		
	}

}
