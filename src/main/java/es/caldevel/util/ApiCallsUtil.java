/*
 * Sends GET, POST and DELETE requests through Apache HttpClient and returns each response body as
 * a UTF-8 string. Every method builds a fresh client, adds the given headers and body, executes
 * once, reads the body before the response closes and then closes the client, so calls share no
 * connection state. Failures inside the try blocks are caught and logged through LogTicketing
 * rather than thrown, so a caller gets null both on error and when no body could be read. Most
 * methods also log the URL before the call and the received body afterwards.
 */
package es.caldevel.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Level;

/**
 * Utilidad para la invocación a servicios REST
 */
public class ApiCallsUtil 
{
	
	/**
	 * Class name passed as the source label in every LogTicketing.log call of this class.
	 */
	private static final String LOG_CLASS_NAME = "ApiCallsUtil";
		
	/**
	 * Ejecuta una llamada GET a un servicio REST
	 * 
	 * @param url URL a invocar
	 * @param contentType Content type
	 * @param auth Autorización encoded en BASE64
	 * @return Respuesta de la llamada al servicio
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static String callGetMethod(final String url, final String contentType, final String auth) throws ClientProtocolException, IOException, URISyntaxException
	{
		String METHOD_NAME = "callGetMethod";
		
		// Stays null unless the body is read successfully; the catch blocks never assign it, which
		// is how any failure reaches the caller.
		String strResponse = null;
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Executing get call " +url, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
		
		// The client exists only for this call and is closed by try-with-resources. Failures while
		// building it, in the HttpGet constructor (for example a malformed url) or while closing
		// it go to the outer catch.
		try(CloseableHttpClient httpClient = HttpClientBuilder.create().build())
		{
			HttpGet httpRequest = new HttpGet(url);
			// Headers are added only for non-null arguments, so passing null omits Content-Type or
			// Authorization entirely rather than sending an empty value.
			if(contentType != null)
			{
				httpRequest.addHeader("Content-Type", contentType);
			}
			if(auth != null)
			{
				httpRequest.addHeader("Authorization", auth);
			}
					
			// The body has to be read inside this block, because closing the response releases its
			// connection and the entity can no longer be consumed afterwards.
			try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) 
			{
				if(httpResponse != null)
				{
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Response status = " +httpResponse.getStatusLine()+" - Executing post call " +url, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
					
					// A response without an entity, such as a 204, makes EntityUtils.toString
					// reject the null entity; the inner catch logs that and strResponse stays
					// null.
					strResponse = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
				}
				else
				{
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Error executing get call [response is NULL] to " +url, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
				}
			} 
			catch (Exception e) 
			{
				// Covers failures of execute and of reading the body. They are logged with the
				// exception and the method returns null normally, so none of them reaches the
				// declared throws clause.
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Exception encoding response.", LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
			} 
		} 
		catch (Exception e) 
		{
			// Reached for setup failures and for exceptions while closing the client; a body
			// already read before a close failure is still returned.
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Exception executing call.", LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
		}
		
		return strResponse;
	}		
	
	/**
	 * Invoca una llamada POST a un servlet
	 * 
	 * @param url URL a invocar
	 * @param contentType Content Type
	 * @param auth Autorización encoded en BASE64
	 * @return Respuesta de la llamada al servicio
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static String callPostMethod(final String url, final String contentType, final String auth, final String strJsonParam, final String strParam) throws ClientProtocolException, IOException, URISyntaxException
	{
		String METHOD_NAME = "callPostMethod";
		
		String strResponse = null;
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Executing post call " +url, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
		
		try(CloseableHttpClient httpClient = HttpClientBuilder.create().build())
		{
			HttpPost httpRequest = new HttpPost(url);
			if(contentType != null)
			{
				httpRequest.addHeader("Content-Type", contentType);
			}
			if(auth != null)
			{
				httpRequest.addHeader("Authorization", auth);
			}
			
			// The JSON body is attached only for the exact, case-sensitive value application/json
			// and a non-null strJsonParam. For example, "application/json; charset=UTF-8" sends
			// the POST with no body.
			if("application/json".equals(contentType) && strJsonParam != null)
			{
				StringEntity params = new StringEntity(strJsonParam, StandardCharsets.UTF_8);
	        	httpRequest.setEntity(params);				
			}
			
			// Form data goes through StringEntity(String), which encodes with the library default
			// ISO-8859-1 rather than UTF-8. A null strParam makes that constructor throw, and the
			// outer catch turns it into a null return. Any content type other than these two sends
			// no body.
			if("application/x-www-form-urlencoded".equals(contentType))
			{
				StringEntity params = new StringEntity(strParam);
	        	httpRequest.setEntity(params);
			}
			
			try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) 
			{
				if(httpResponse != null)
				{
					LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Response status = " +httpResponse.getStatusLine()+" - Executing post call " +url, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
					
					strResponse = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
				}
				else
				{
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Error executing post call [response is NULL] to " +url, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
				}
			} 
			catch (Exception e) 
			{
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Exception encoding response.", LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
			} 
		} 
		catch (Exception e) 
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Exception executing call.", LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
		}
		
		// Logs the whole body at INFO level, or null if anything failed, after both the response
		// and the client are closed.
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Response for post call " +url+ ": " +strResponse, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
		
		return strResponse;
	}
	
	/**
	 * Invoca una llamada GET con cabecera JSON a un servlet
	 * 
	 * @param url URL a invocar
	 * @param headers Cabeceras adicionales
	 * @param json JSON (no se envía en la llamada GET)
	 * @return Respuesta de la llamada al servicio
	 */
	public static String doHttpGetJsonCall(String url, Map<String,String> headers, String json)
	{
		String METHOD_NAME = "doHttpPostJsonCall";
		
		String strResponse = null;
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Executing post call " +url, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
		
		try(CloseableHttpClient httpClient = HttpClientBuilder.create().build())
		{
			HttpGet  httpPostRequest = new HttpGet(url);

			// Content-Type is set before the caller's headers, and addHeader appends. A
			// Content-Type key in headers therefore produces a second header rather than replacing
			// this one.
			httpPostRequest.addHeader("Content-Type", "application/json");
			if(headers != null)
			{
				for(Map.Entry<String,String> entry:headers.entrySet())
				{
					httpPostRequest.addHeader(entry.getKey(),entry.getValue());
				}
			}
	        
			// There is no null check on the response here, unlike callGetMethod; a missing entity
			// still ends in the inner catch with a null result.
			try(CloseableHttpResponse httpPostResponse = httpClient.execute(httpPostRequest))
			{
				strResponse = EntityUtils.toString(httpPostResponse.getEntity(), StandardCharsets.UTF_8);
			} 
			catch (Exception e) 
			{
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Exception encoding response.", LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
			} 
		} 
		catch (Exception e) 
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Exception executing call.", LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
		}
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Response for post call " +url+ ": " +strResponse, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
		
		return strResponse;
	}
	/**
	 * Invoca una llamada POST a un servlet
	 * 
	 * @param url URL a invocar
	 * @param headers Cabeceras adicionales
	 * @param json JSON con los parámetros de la llamada POST
	 * @return Respuesta de la llamada al servicio
	 */
	public static String doHttpPostJsonCall(String url,Map<String,String> headers, String json)
	{
		String METHOD_NAME = "doHttpPostJsonCall";
		
		String strResponse = null;
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Executing post call " +url, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
		
		try(CloseableHttpClient httpClient = HttpClientBuilder.create().build())
		{
			HttpPost  httpPostRequest = new HttpPost(url);

			// The same header order applies as in doHttpGetJsonCall, so caller headers are
			// appended after the fixed JSON Content-Type.
			httpPostRequest.addHeader("Content-Type", "application/json");
			if(headers != null)
			{
				for(Map.Entry<String,String> entry:headers.entrySet())
				{
					httpPostRequest.addHeader(entry.getKey(),entry.getValue());
				}
			}
		    // With json null the POST goes out with no body but still declares application/json;
		    // otherwise the body is encoded as UTF-8.
		    if(json != null)
		    {
		    	httpPostRequest.setEntity(new StringEntity(json,StandardCharsets.UTF_8));
		    }
	        
			try(CloseableHttpResponse httpPostResponse = httpClient.execute(httpPostRequest))
			{
				strResponse = EntityUtils.toString(httpPostResponse.getEntity(), StandardCharsets.UTF_8);
			} 
			catch (Exception e) 
			{
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Exception encoding response.", LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
			} 
		} 
		catch (Exception e) 
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Exception executing call.", LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
		}
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Response for post call " +url+ ": " +strResponse, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
		
		return strResponse;
	}
	
	/**
	 * Invoca una llamada DELETE a un servlet
	 * 
	 * @param url URL a invocar
	 * @param headers Cabeceras adicionales
	 * @return Respuesta de la llamada al servicio
	 */
	public static String doHttpDeleteJsonCall(String url,Map<String,String> headers)
	{
		String METHOD_NAME = "doHttpDeleteJsonCall";
		
		String strResponse = null;
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Executing post call " +url, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
		
		try(CloseableHttpClient httpClient = HttpClientBuilder.create().build())
		{
			// HttpDelete takes no entity, so the request carries only the URL and headers, even
			// though it declares a JSON content type.
			HttpDelete  httpDeleteRequest = new HttpDelete(url);
			httpDeleteRequest.addHeader("Content-Type", "application/json");
			
			if(headers != null)
			{
				for(Map.Entry<String, String> entry :headers.entrySet())
				{
					httpDeleteRequest.addHeader(entry.getKey(),entry.getValue());
				}
			}
			
			try(CloseableHttpResponse httpDeleteResponse = httpClient.execute(httpDeleteRequest))
			{
				strResponse = EntityUtils.toString(httpDeleteResponse.getEntity(), StandardCharsets.UTF_8);
			} 
			catch (Exception e) 
			{
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Exception encoding response.", LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
			} 
		} 
		catch (Exception e) 
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, METHOD_NAME, "Exception executing call.", LogTicketing.ActivityLog.GENERIC, null, null, null, e, null);
		}
		
		// The full response body, or null after a failure, is logged at INFO level just as in the
		// POST variants.
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, METHOD_NAME, "Response for post call " +url+ ": " +strResponse, LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
		
		return strResponse;
	}
}
