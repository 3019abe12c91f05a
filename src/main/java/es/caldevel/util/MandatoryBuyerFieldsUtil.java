/*
 * Converts a list of field codes between an array and one '#'-joined string, and merges two such
 * arrays. A code ending in '+' counts as the optional form of the same code without it, and
 * merging keeps one entry per code with the required form winning. All methods are static and keep
 * no state.
 */
package es.caldevel.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MandatoryBuyerFieldsUtil 
{
	public static final String[] SIN_DATOS_OBLIGATORIOS = {};
	public static final String SEPARADOR_DATOS_OBLIGATORIOS = "#";
	public static final char OPTIONAL = '+';

	private MandatoryBuyerFieldsUtil() {}

	/**
	 * Splits on '#' and drops empty segments: "a##b+#" gives ["a", "b+"].
	 */
	public static String[] fromString(String sMandatoryFields)
	{
		String[] mandatoryFields = SIN_DATOS_OBLIGATORIOS;

		if (sMandatoryFields != null && !sMandatoryFields.isEmpty())
		{
			mandatoryFields = sMandatoryFields.split(SEPARADOR_DATOS_OBLIGATORIOS);
			List<String> lDatos = new ArrayList<>(); 
			for (String s : mandatoryFields) 
			{
				if (!s.isEmpty()) lDatos.add(s);
			}
			// Sized to the kept segments so toArray fills it in place; if none remain, this new
			// zero-length array is returned.
			mandatoryFields = new String[lDatos.size()];
			if (!lDatos.isEmpty())
			{
				mandatoryFields = lDatos.toArray(mandatoryFields);
			}
		}

		return mandatoryFields;
	}

	public static String toString(String[] mandatoryFields)
	{
		// Stays null for a null or empty array, so an empty string is never returned; ["a", "b+"]
		// gives "a#b+".
		String sMandatoryFields = null;

		if (mandatoryFields != null && mandatoryFields.length > 0)
		{
			StringBuilder sb = new StringBuilder();

			boolean first = true;

			for (String s : mandatoryFields)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append(SEPARADOR_DATOS_OBLIGATORIOS);
				}
				sb.append(s);
			}

			sMandatoryFields = sb.toString();
		}

		return sMandatoryFields;
	}
	
	/**
	 * If either array is null or empty, the other is returned as is, not copied; two nulls give
	 * null.
	 */
	public static String[] mergeMandatoryFields(String[] mandatoryFields1, String[] mandatoryFields2) 
	{
	    if (mandatoryFields1 == null || mandatoryFields1.length == 0)
	    {
	        return mandatoryFields2;
	    }

	    if (mandatoryFields2 == null || mandatoryFields2.length == 0)
	    {
	        return mandatoryFields1;
	    }

	    List<String> lFields = new ArrayList<>(Arrays.asList(mandatoryFields1));

	    for (String s2 : mandatoryFields2)
	    {
	    	boolean found = false;
	        for (int i1 = 0; i1 < mandatoryFields1.length; i1++)
	        {
		        String s1 = mandatoryFields1[i1];
	            if (s1.startsWith(s2) || s2.startsWith(s1))
	            {
	            	if (s2.length() == s1.length())
	            	{
	            		found = true;
	            		break;
	            	}
	            	else if (s2.length() == s1.length() - 1 && s1.charAt(s1.length() - 1) == OPTIONAL)
	            	{
	            		found = true;
	            		lFields.set(i1, s2);
	            		break;
	            	}
	            	else if (s2.length() == s1.length() + 1 && s2.charAt(s2.length() - 1) == OPTIONAL)
	            	{
	            		found = true;
	            		break;
	            	}
	            }
	        }
	        if (!found)
	        {
	            lFields.add(s2);
	        }
	    }

	    String[] merged = new String[lFields.size()];
		merged = lFields.toArray(merged);
		return merged;
	}
}
