/*
 * Looks up message texts in a ResourceBundle by id, fills numbered placeholders with MessageFormat
 * in the stored locale where arguments are given, and escapes the result as HTML4 in the msgHtml
 * methods. Each method catches any exception, logs it at error level through LogTicketing, and
 * returns the id itself in place of the text.
 */
package es.caldevel.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.Level;

public class MsgUtilResourceBundle implements MsgUtil 
{
	private Locale locale ;
	private ResourceBundle resourceBundle ;
	private static final String LOG_CLASS_NAME = "MsgUtilResourceBundle";

	public MsgUtilResourceBundle(ResourceBundle resourceBundle, Locale locale)
	{
		this.resourceBundle = resourceBundle;
		this.locale = locale;
	}
	
	@Override
	public String msg(String mensajeID)
	{
		try 
		{
			return resourceBundle.getString(mensajeID);
		} 
		catch (Exception e) 
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,"msg",
				"Failed to showing message of the idioms reosurce", 
				LogTicketing.ActivityLog.DATABASE,
				null, null, null, e, null); 
			return mensajeID;
		} 
	}

	/**
	 * Varargs here still overrides the array parameter of the interface; callers holding only a
	 * MsgUtil must pass an array.
	 */
	@Override
	public String msg(String mensajeID, Object... parametros)
	{
		try 
		{
			// MessageFormat treats a single quote as the start of a quoted section, so bundle
			// texts read here need apostrophes doubled.
			return new MessageFormat(resourceBundle.getString(mensajeID),
				locale).format(parametros);
		} 
		catch (Exception e) 
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,"msg",
				"Failed to showing message of the idioms reosurce", 
				LogTicketing.ActivityLog.DATABASE,
				null, null, null, e, null); 
			return mensajeID;
		} 
	}

	@Override
	public String msgHtml(String mensajeID)
	{
		try 
		{
			// On failure the id comes back unescaped, since escaping runs only on a text that was
			// found.
			return StringEscapeUtils.escapeHtml4(resourceBundle.getString(mensajeID));
		} 
		catch (Exception e) 
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,"msgHtml",
				"Failed to showing message of the idioms reosurce for html", 
				LogTicketing.ActivityLog.DATABASE,
				null, null, null, e, null); 
			return mensajeID;
		} 
	}
	
	@Override
	public String msgHtml(String mensajeID, Object... parametros)
	{
		try 
		{
			// Arguments are formatted into the text before escaping, so markup in the arguments is
			// escaped too.
			return StringEscapeUtils.escapeHtml4(new MessageFormat(resourceBundle.getString(mensajeID),
				locale).format(parametros));
		} 
		catch (Exception e) 
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,"msgHtml",
				"Failed to showing message of the idioms reosurce for html", 
				LogTicketing.ActivityLog.DATABASE,
				null, null, null, e, null); 
			return mensajeID;
		} 
	}
}
