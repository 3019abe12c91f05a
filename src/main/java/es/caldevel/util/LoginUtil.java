package es.caldevel.util;

import es.caldevel.datos.UserAuthenticationMethod;
import es.caldevel.datos.Usuario;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.Level;

public class LoginUtil 
{
	private LoginUtil() {}

	private static final String LOG_CLASS_NAME = "LoginUtil";

	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	/**
	 * A partir de un salt length obtiene el salt generado aleatoriamente
	 * @param saltLength
	 * @return salt
	 */
	public static String getRandomSalt(Integer saltLength)
	{
		int sLength = 0;
		if (saltLength != null && saltLength > 0) 
		{
			sLength = saltLength;
		}
		// Start and end of 0, with letters and digits both true, draw only ASCII letters and
		// digits. A null or non-positive length gives an empty salt. Example: length 8 gives eight
		// characters from A-Z, a-z and 0-9.
		String salt = RandomStringUtils.random(sLength, 0, 0, true, true, null, SECURE_RANDOM);
		return salt;
	}


	/**
	 * Compara la cadena de autenticación de usuario con el passowrd proporcionado 
	 * @param userAuthPasswordKey
	 * @param password introducido por el usuario
	 * @return resultado de la comparativa
	 */
	public static Boolean compareHashPassword(String userAuthPasswordKey,
			String password) 
	{
		Boolean bResult = Boolean.FALSE;

		// A null or empty stored key always fails.
		if(userAuthPasswordKey != null && userAuthPasswordKey.length() > 0)
		{
			// The stored key holds salt and hash as "salt#hash". The entered password is hashed
			// with that salt and must match the stored hash as text.
			String[] passwordAuthKey = userAuthPasswordKey.split("#");
			String passwdSalt = passwordAuthKey[0];
			String userStoredHashPassword = passwordAuthKey[1];
			String userLoginhashPasswd = PasswordHash.generaHashPassword(passwdSalt, password);

			if(userStoredHashPassword.equals(userLoginhashPasswd)) 
			{
				bResult = Boolean.TRUE;
			}
		}
		return bResult;

	}


	/**
	 * Comprueba que el código de google es correcto respecto al user y su authenticationMethod
	 * @param user
	 * @param googleCode
	 * @param userAuthMethod
	 * @return resultado
	 */
	public static Boolean googleAuthLogin(Usuario user, 
			String googleCode,					
			UserAuthenticationMethod userAuthMethod)
	{
		String LOG_METHOD_NAME = "googleAuthLogin";
		Boolean bResult = Boolean.FALSE;
		if (userAuthMethod!=null && user!=null && googleCode!=null && userAuthMethod.getAuthenticationMethodKey()!= null &&
				!userAuthMethod.getAuthenticationMethodKey().isEmpty())
		{
			try 
			{
				
				String googleCurrentPasswd = SecondFactorAuth.generateCurrentNumberString(userAuthMethod.getAuthenticationMethodKey());
				// The code is compared as text with the value derived from the stored key. A null
				// value counts as a mismatch.
				if(googleCurrentPasswd == null || !googleCurrentPasswd.equals(googleCode))
				{
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
							"Login not allowed", LogTicketing.ActivityLog.SECURITY, 
							"User Try to log in with a wrong 2FA Google 2FA Password", 
							null, user, null, null, null, null, null);
				}
				else bResult = Boolean.TRUE;
			} 
			catch (Exception e) 
			{
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_METHOD_NAME,
						"Error google 2FA", LogTicketing.ActivityLog.SECURITY,
						"Error trying to generate google 2FA current password", null,
						user, null, null, null, e, null);
			} 
		}
		
		return bResult;
	}
}
