/*
 * Builds the per-language HTML bodies for mailing-campaign emails and fills their $-placeholders.
 * getProcessedMailTemplate copies a campaign's language list and puts the default template, read
 * from disk by loadDefaultTemplate, into every language slot. Each replace method takes a
 * TextoMultiidioma and returns a new one with the same languages array and edited texts, so the
 * methods can be applied one after another to the same content. No state is kept between calls
 * apart from the constant paths and patterns.
 */
package es.caldevel.util;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.MailingCampaign;
import es.caldevel.datos.TextoMultiidioma;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.logging.log4j.Level;

public class MailingCampaignsUtil
{
	private static final String LOG_CLASS_NAME = "MailingCampaignsUtil";
	
	private static final String DIR_TEMPLATES_MAILING_CAMPAIGNS = "/email/mailingCampaigns/";
	private static final String DEFAULT_TEMPLATE_FILE_NAME = "default_template.html";
	
	/**
	 * These are regex patterns, not plain strings: the backslash makes each $ match a literal
	 * dollar sign, so "\\$buyerName" matches the text $buyerName in a template.
	 */
	private static final String REPLACEABLE_ITEM_BUYER_NAME = "\\$buyerName";
	private static final String REPLACEABLE_ITEM_BUYER_SURNAME = "\\$buyerSurname";
	private static final String REPLACEABLE_ITEM_BUYER_EMAIL = "\\$buyerEmail";
	private static final String REPLACEABLE_ITEM_BOTTOM_BUY = "\\$bottomBuy";
	private static final String REPLACEABLE_ITEM_URL_ACCEPT_INVITATION = "\\$urlAcceptInvitation";

	
	/**
	 * The template file is read before the campaign is checked, so it is loaded even when an empty
	 * result is returned. Every language gets the same template text, not the campaign's own
	 * per-language text. If the campaign or its multilingual content is null, the result has
	 * neither languages nor texts set. If the file is missing, every slot holds null.
	 */
	public static TextoMultiidioma getProcessedMailTemplate (MailingCampaign campaign, Comprador buyer)
	{
		String defaultTemplateContent = loadDefaultTemplate();
		
		TextoMultiidioma processedTemplate = new TextoMultiidioma();
		if (campaign != null && campaign.getMailContentMultilanguage() != null)
		{
			processedTemplate.setIdiomas(campaign.getMailContentMultilanguage().getIdiomas());
			
			// The array has one entry per language, so texts[i] lines up with the language at the
			// same index.
			String[] texts = new String[processedTemplate.getIdiomas().length];
			
			for (int i = 0 ; i < processedTemplate.getIdiomas().length ; i++)
				texts[i] =  defaultTemplateContent;
			
			processedTemplate.setTextos(texts);
			return processedTemplate;
		}	
		else
			return processedTemplate;
	}
	
	private static String loadDefaultTemplate()
	{
        // For example, a base directory of /opt/app resolves to
        // /opt/app/email/mailingCampaigns/default_template.html.
        String dirPath = ConfiguracionTicketing.getInstance().getDirectorioBase() + DIR_TEMPLATES_MAILING_CAMPAIGNS;
        
        File templateFile = new File(dirPath, DEFAULT_TEMPLATE_FILE_NAME);
        
    	// A missing file gives null rather than an empty string, and that null is copied into each
    	// language slot by getProcessedMailTemplate.
    	if (!templateFile.exists()) 
        {
        	LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, 
        			"loadDefaultTemplate", "Couldn't find mailing campaigns default template file",
        			LogTicketing.ActivityLog.TICKET_PRINTING, null, null, null, null, null);
        	return null;
        }
    	
    	StringBuilder templateContent = new StringBuilder();
    	
    	// The reader uses the platform default charset. The try-with-resources block closes the
    	// stream on every path.
    	try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(templateFile))))
    	{
    		String line = "";
    	  
    		while ((line = br.readLine()) != null)
    		{
    			// readLine drops line terminators and nothing is put back, so a multi-line
    			// template is joined into a single line.
    			templateContent.append(line);
    		}
    	}
    	catch (FileNotFoundException e)
    	{
			// After a read error, whatever was appended before the failure is still returned.
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, 
					"loadDefaultTemplate", "The file was not found",
					LogTicketing.ActivityLog.DATABASE, null, null, null, e, null);
        }
    	catch (IOException e)
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, 
					"loadDefaultTemplate", "The file could not be read",
					LogTicketing.ActivityLog.DATABASE, null, null, null, e, null);
		}
		
		return templateContent.toString();
	}
	
	/**
	 * The buyer's name, surname and email are substituted into every language text in turn. The
	 * content must have at least as many texts as languages, because the loop indexes getTextos()
	 * up to the language count.
	 */
	public static TextoMultiidioma replaceMailContentVariables (TextoMultiidioma content, Comprador buyer)
	{
		String buyerName = buyer.getNombre();
		String buyerSurname = buyer.getApellidos();
		String buyerEmail = buyer.getEmail();
		
		TextoMultiidioma processedMailContent = new TextoMultiidioma();
		
		processedMailContent.setIdiomas(content.getIdiomas());
		
		String[] contentTexts = new String[content.getIdiomas().length];
		
		//Con cada idioma
		for (int i = 0; i < contentTexts.length ; i++)
		{
			String text = content.getTextos()[i];
			String textEditted = text.replaceAll(REPLACEABLE_ITEM_BUYER_NAME, buyerName);
			textEditted = textEditted.replaceAll(REPLACEABLE_ITEM_BUYER_SURNAME, buyerSurname);
			textEditted = textEditted.replaceAll(REPLACEABLE_ITEM_BUYER_EMAIL, buyerEmail);
			contentTexts[i] = textEditted;
		}
		
		processedMailContent.setTextos(contentTexts);	
		
		return processedMailContent;
	}
	
	public static String replaceMailContentHtmlVariables (String html, Comprador buyer)
	{
		String buyerName = buyer.getNombre();
		String buyerSurname = buyer.getApellidos();
		String buyerEmail = buyer.getEmail();
		
		// This does the same three substitutions as replaceMailContentVariables, but on a single
		// HTML string instead of per language.
		String htmlEdited = html.replaceAll(REPLACEABLE_ITEM_BUYER_NAME, buyerName);
		htmlEdited = htmlEdited.replaceAll(REPLACEABLE_ITEM_BUYER_SURNAME, buyerSurname);
		htmlEdited = htmlEdited.replaceAll(REPLACEABLE_ITEM_BUYER_EMAIL, buyerEmail);

		return htmlEdited;
	}
	
	public static TextoMultiidioma replaceMailContentBottom (TextoMultiidioma content, String bottomHtml)
	{
		TextoMultiidioma processedMailContent = new TextoMultiidioma();
		
		processedMailContent.setIdiomas(content.getIdiomas());
		
		String[] contentTexts = new String[content.getIdiomas().length];
		
		//Con cada idioma
		for (int i = 0; i < contentTexts.length ; i++)
		{
			String text = content.getTextos()[i];
			// quoteReplacement makes any $ or \ in the bottom HTML be copied literally instead of
			// being read as a group reference.
			contentTexts[i] = text.replaceAll(REPLACEABLE_ITEM_BOTTOM_BUY, Matcher.quoteReplacement(bottomHtml));
		}
		
		processedMailContent.setTextos(contentTexts);	
		
		return processedMailContent;
	}
	
	public static TextoMultiidioma replaceMailContentUrlButton (TextoMultiidioma content, String urlInvitation)
	{
		TextoMultiidioma processedMailContent = new TextoMultiidioma();
		
		processedMailContent.setIdiomas(content.getIdiomas());
		
		String[] contentTexts = new String[content.getIdiomas().length];
		
		//Con cada idioma
		for (int i = 0; i < contentTexts.length ; i++)
		{
			String text = content.getTextos()[i];
			contentTexts[i] = text.replaceAll(REPLACEABLE_ITEM_URL_ACCEPT_INVITATION, urlInvitation);
		}
		
		processedMailContent.setTextos(contentTexts);	
		
		return processedMailContent;
	}
	
	/**
	 * For each entry, the key is placed after a literal $ and used as a regex. For example, the
	 * entry {price: "10$"} turns $price into 10$, because the value is quoted. A regex character
	 * in a key is read as regex syntax.
	 */
	public static TextoMultiidioma replaceMailBottomParameters(TextoMultiidioma content, HashMap<String, String> params) 
	{
	    TextoMultiidioma processedMailContent = new TextoMultiidioma();
	    
	    if (content != null) 
	    {
	        processedMailContent.setIdiomas(content.getIdiomas());
	        String[] contentTexts = new String[content.getIdiomas().length];

	        // Para cada idioma
	        for (int i = 0; i < contentTexts.length; i++) 
	        {
	            // If there are fewer texts than languages, the extra slots stay null in the
	            // result.
	            if (content.getTextos() != null && content.getTextos().length > i)
	            {
	                String text = content.getTextos()[i];
	                contentTexts[i] = text;
	                
	                // A null value leaves its placeholder in the text and only logs a warning.
	                if (text != null && params != null) {
	                    for (Map.Entry<String, String> entry : params.entrySet()) 
	                    {
	                        String key = entry.getKey().toString();
	                        String value = entry.getValue();

	                        if (value != null) 
	                        {
	                            contentTexts[i] = text.replaceAll("\\$" + key, Matcher.quoteReplacement(value));
	                            // Feeding the result back into text makes the next entry work on
	                            // the text already replaced. The order of the entries follows
	                            // HashMap iteration, which is not specified.
	                            text = contentTexts[i];
	                        } 
	                        else 
	                        { 	// Debug info, to let you know what's not being replaced, and why.
	                        	LogTicketing.log(Level.WARN, LOG_CLASS_NAME, 
	    	        					"replaceMailBottomParameters",
	    	        					"NULL value in parameters.",
	    	        					LogTicketing.ActivityLog.GENERIC,
	    	        					"Null value for parameter key: " + key, null,
	    	        					null, null, null);
	                        }
	                    }
	                }
	                else 
	                { 	 // If the text or params is null show log msg
	                	// A null text is kept as null in the output slot.
	                	LogTicketing.log(Level.WARN, LOG_CLASS_NAME, 
	        					"replaceMailBottomParameters",
	        					"NULL ContentText or params",
	        					LogTicketing.ActivityLog.GENERIC,
	        					"ContentText for language " + content.getIdiomas() + " = " + text, null,
	        					null, null, null);
	                }
	            }
	        }
	        processedMailContent.setTextos(contentTexts);
	    }
	    else
	    {
	    	// Null content gives back an empty TextoMultiidioma, not null.
	    	LogTicketing.log(Level.WARN, LOG_CLASS_NAME, 
					"replaceMailBottomParameters",
					"No content to search through.",
					LogTicketing.ActivityLog.GENERIC,
					null, null,
					null, null, null);
	    }

	    return processedMailContent;
	}
}
