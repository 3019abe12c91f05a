/*
 * Accepts the value only when it is exactly eleven digits; null fails isNumeric, so length() is
 * never reached.
 */
package es.caldevel.util.identitycard;

import org.apache.commons.lang.StringUtils;

public class ArCuitIdentityCard extends IdentityCard{


	@Override
	public boolean validate() 
	{	
		if(StringUtils.isNumeric(identityCard)==true && identityCard.length() ==11)
		{
			return true;
		}else {
			return false;
		}
		
	}

}
