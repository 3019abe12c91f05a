/*
 * Rebuilds a query string from a servlet request's parameters. Each name and value is URL-encoded
 * as UTF-8, and the name=value pairs are joined with ampersands.
 */
package es.caldevel.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;

public class UrlUtil {

	/**
	 * Log
	 */
	private static final String LOG_CLASS_NAME = UrlUtil.class.getSimpleName();	
	
	public static String getQueryStringParametersFromRequest(HttpServletRequest request) {
		StringBuilder queryStringParameters = new StringBuilder();
		Enumeration<String> e = request.getParameterNames();
		
		try {
			// isFirst puts '&' before every pair except the first, so parameters a=1 and b=2 give
			// "a=1&b=2"; a request without parameters gives an empty string.
			boolean isFirst = true;
			while (e.hasMoreElements()) {
			    final String param = e.nextElement();
			    if (isFirst)
			    	isFirst = false;
			    else
			    	queryStringParameters.append('&');
			    
			    queryStringParameters.append(URLEncoder.encode(param, StandardCharsets.UTF_8.name()))
			    					 .append('=')
			    					 .append(URLEncoder.encode(request.getParameter(param), StandardCharsets.UTF_8.name()));			    				   
			}
		} catch (UnsupportedEncodingException ex) {
			// The partly built string is still returned after this is logged.
			LogTicketing.log(Level.ERROR,LOG_CLASS_NAME, "getQueryStringParametersFromRequest",  "Error encoding url parameters", LogTicketing.ActivityLog.TICKET_PRINTING, null, null, null, null, null, null, ex, null);
		}

		return queryStringParameters.toString();
	}
}
