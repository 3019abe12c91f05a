/*
 * Integer channel codes held as constants; the private constructor keeps the class from being
 * instantiated.
 */
package es.caldevel.util;

public final class ApplicationChannels 
{
	public final static int ALL 			= 0;
	public final static int BOXOFFICE 		= 1;
	public final static int WEB 			= 2;
	public final static int API 			= 3;
	
	private ApplicationChannels()
	{
		
	}

}
