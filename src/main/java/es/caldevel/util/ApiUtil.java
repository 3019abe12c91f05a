/*
 * Performs the same GET and POST calls as ApiCallsUtil's methods of the same names, but without
 * logging or catching. Any failure, from a malformed url to a connection error or a missing
 * response entity, propagates to the caller as an exception. Each call opens and closes its own
 * client and returns the body decoded as UTF-8.
 */
package es.caldevel.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class ApiUtil {
	
private static final String LOG_CLASS_NAME = "ApiUtil";
	
	
	public static String callGetMethod(String url,String contentType,String auth ) throws ClientProtocolException, IOException, URISyntaxException {
				
			
		String strResponse = null;
		
		
		try(CloseableHttpClient httpClient = HttpClientBuilder.create().build())
		{
			HttpGet httpRequest = new HttpGet(url);
			if(contentType != null)
			{
				httpRequest.addHeader("Content-Type", contentType);
			}
			if(auth != null)
			{
				httpRequest.addHeader("Authorization", auth);
			}
					
			try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) 
			{
				// The body is read before the response closes; a response with no entity makes
				// EntityUtils.toString throw out of the method.
				strResponse = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
			} 
			
		} 
		
		
		return strResponse;
	}		
	
	
public static String callPostMethod(String url,String contentType,String auth,String strJsonParameters,String strParameters) throws ClientProtocolException, IOException, URISyntaxException {
		
		
		String strResponse = null;
		
		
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
			
			// Exact, case-sensitive matches on contentType choose the body: JSON is sent as UTF-8,
			// form data uses the library default charset, and any other type sends no body.
			if("application/json".equals(contentType) && strJsonParameters != null)
			{
				StringEntity params = new StringEntity(strJsonParameters, StandardCharsets.UTF_8);
	        	httpRequest.setEntity(params);				
			}
			
			if("application/x-www-form-urlencoded".equals(contentType))
			{
				StringEntity params = new StringEntity(strParameters);
	        	httpRequest.setEntity(params);
			}
			
			try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) 
			{
				strResponse = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
			} 
			
		} 
		
		
		return strResponse;
	}

}
