package es.caldevel.util;

import com.google.gson.Gson;

import es.caldevel.datos.ClaveValor;
import es.caldevel.util.LogTicketing.ActivityLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.Level;
import org.bouncycastle.util.encoders.Base64;

/**
 * <p>
 * RestServiceClient Class
 * </p>
 * Class to make calls to the rest services
 *
 */
public class RestServiceClient {

    /** Class name for logging */
    private static final String LOG_CLASS_NAME = "RestServiceClient";


    /** Maximum buffer size  */
    private static final int BUFFER_SIZE = 4096;


    private static final String BASIC_AUTHENTICATION = "Basic";

    /**
     * <p>
     * Enum that defines the type of call
     * </p>
     */
	public enum Type {
		GET,
		POST,
		PUT
	}

    private static String token = "";

    public static void setToken(String token) {
        RestServiceClient.token = token;
    }

	public RestServiceClient() {
        //None
	}

	/**
	 * Constructor with parameters
	 * @param url String url
	 * @param usuario String User name
	 * @param clave String password
	 */
    public RestServiceClient(String url, String usuario, String clave) {
        // create basic token: user:password encoded in Base64
        token = encodeBasicAuth(usuario, clave);
        token = call(url, Type.GET);
    }

    /**
     * Encode in Base 64 the user and password for basic authentication
     *
     * @param usuario User name to encode
     * @param clave Password to encode
     * @return String: String with the user and password encoded in Base 64
     */
    public static String encodeBasicAuth(String usuario, String clave) {
        String userpass = usuario + ":" + clave;
        byte[] encode = Base64.encode(userpass.getBytes());
        return new String(encode, StandardCharsets.UTF_8);
    }

    /**
     * Method that make a call to the rest service
     * @param strUrl String Url of the service
     * @param type Type Type of the call (GET, POST, PUT)
     * @return String The answer from the service
     */
	public String call(String strUrl, Type type) {
		return call(strUrl, type, -1);
	}

    /**
     * Check the authentication method and configure it in the connection
     * @param conn HttpURLConnection
     */
    private void checkAuthenticationMethod(HttpURLConnection conn) {
        if (token != null && token.length() > 0) {
            conn.setRequestProperty("Authorization", BASIC_AUTHENTICATION + " " + token);
        }
    }

	/**
	 * Method that make a call to the rest service with a timeout
	 * @param strUrl String Url of the service
     * @param type Type Type of the call (GET, POST, PUT)
     * @param timeOut Timeout
     * @return String The answer from the service
	 */
	@SuppressWarnings("resource")
	public String call(String strUrl, Type type, int timeOut)
	{
		StringBuilder respuesta = new StringBuilder();
		HttpURLConnection conn = null;
		
		try {
		    
		    URL url = new URL(strUrl.replace("+", "%2B"));
		    conn = (HttpURLConnection) url.openConnection();
		    	    
		    switch (type) {
            case GET:
                conn.setRequestMethod("GET");
                break;
            case POST:
                conn.setRequestMethod("POST");
                break;
            case PUT:
                conn.setRequestMethod("PUT");
                break;
            default:
                conn.setRequestMethod("GET");
                break;
            }

            checkAuthenticationMethod(conn);
		    
		    conn.setRequestProperty("Accept", "application/json");		  	    
		    
			if (timeOut > 0)
				conn.setReadTimeout(timeOut);
		    
		    if (conn.getResponseCode() != 200) 
		    {
			throw new RuntimeException("Failed : HTTP error code : "
			    + conn.getResponseCode());
		    }
		    BufferedReader br = new BufferedReader(new InputStreamReader(
					    (conn.getInputStream())));
		    
		    String output;
		    while ((output = br.readLine()) != null) 
		    {
				respuesta.append(output);
		    } 
		    
		} catch (IOException e) 
		{
		    LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                    "call", 
                    "Error calling rest url: " + strUrl, ActivityLog.GENERIC, null, null, null, e, null);
		}
		finally
		{
			if (conn != null)
		    {
		    	conn.disconnect();
		    }
		}
		 		 
		return respuesta.toString();
	}
	
	/**
     * Method that make a call to the rest service
     * @param strUrl String Url of the service
     * @param type Type Type of the call (GET, POST, PUT)
     * @param bean Object Instance of bean that will be serialized in json format and send as parameter to the posted method
     * @return String The answer from the service
     */
    public String call(String strUrl, Type type, Object bean)
    {
       Gson gson = new Gson();       
       
       String input = gson.toJson(bean);
       
       return call(strUrl, type, input);
    }

    /** As call(String, Type, Map, String) with the headers as name/value pairs (a String body is sent as it is, any other as JSON): the answer, also on an error code */
    public static String call(String strUrl, Type type, String[][] headers, Object body)
    {
        Map<String, String> header = new HashMap<>();
        for (String[] h : headers) {
            header.put(h[0], h[1]);
        }
        return new RestServiceClient().call(strUrl, type, header, body instanceof String ? (String) body : new Gson().toJson(body)).getValor();
    }
    
    
	/**
	 * Method that make a call to the rest service
	 * @param strUrl String Url of the service
	 * @param type Type Type of the call (GET, POST, PUT)
	 * @param input String String to send as parameter to the POST or PUT
	 * @return String The answer from the service
	 */
	@SuppressWarnings("resource")
	public String call(String strUrl, Type type, String input)
	{
		StringBuilder respuesta = new StringBuilder();
		HttpURLConnection conn = null;
		
		try {
		    URL url = new URL(strUrl);
		    conn = (HttpURLConnection) url.openConnection();
		    
		    conn.setDoOutput(true);
		    
		    switch (type) {
	            case GET:
	                conn.setRequestMethod("GET");
	                break;
	            case POST:
	                conn.setRequestMethod("POST");
	                break;
	            case PUT:
	                conn.setRequestMethod("PUT");
	                break;
	            default:
	                conn.setRequestMethod("POST");
	                break;
		    }

            checkAuthenticationMethod(conn);
		    
		    conn.setRequestProperty("Content-Type", "application/json");
		    conn.setRequestProperty("Accept", "application/json");
		    
		    if (type != Type.GET) {
		        try (OutputStream os = conn.getOutputStream()) {
				      byte[] contenido = input.getBytes();
				      os.write(contenido);
				      os.flush();
			    }
		    }
		
		    if (conn.getResponseCode() != 201 && conn.getResponseCode() != 200) 
		    {
			throw new RuntimeException("Failed : HTTP error code : "
			    + conn.getResponseCode());
		    }
		    BufferedReader br = new BufferedReader(new InputStreamReader(
					    (conn.getInputStream())));
		
		    String output;
		    while ((output = br.readLine()) != null) 
		    {
				respuesta.append(output);
		    }
		    
		} catch (IOException e) 
		{
		    LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                    "call",
                    "Error calling rest url: " + strUrl, ActivityLog.GENERIC, null, null, null, e, null);	    
		} catch (Exception e) 
		{
		    LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                    "call",
                    "Connection error: " + strUrl, ActivityLog.GENERIC, null, null, null, e, null);	    
		}
		finally
		{
			if (conn != null)
		    {
		    	conn.disconnect();
		    }
		}
		 		 
		return respuesta.toString();
	} 
	
	
        
	/**
	 * Method that make a call to the rest service
	 * @param strUrl String Url of the service
	 * @return String The answer from the service
	 */
    public String call(String strUrl)
    {
        HttpPost httpPost = new HttpPost(strUrl);
        httpPost.setHeader("Authorization", BASIC_AUTHENTICATION + " " + token);

        String output = null;
        StringBuilder responseOutput = new StringBuilder();
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        
        HttpResponse response;
        try
        {
            response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();        
            InputStream input = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
         
            while ((output = br.readLine()) != null) 
            {
                responseOutput.append(output);
            }
        } catch (IOException e) 
        {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, 
                    "call", 
                    "Connection error: " + strUrl, ActivityLog.GENERIC, null, null, null, e, null);
        }
        return responseOutput.toString();
    } 
	
        
       
	/**
	 * Method that make a POST call passing the array of parameters
	 * @param url String with url.
	 * @param parametros array of pair values for the parameters. Parameters:
	 *          [0]: Name of the parameter
	 *          [1]: Value of the parameter
	 * @return String with the answer of the call
	 */
	public static String call(String url, String[][] parametros)
	{
        StringBuilder respuesta = new StringBuilder();
		String[][] resultado = null;
        List<NameValuePair> urlParameters = new ArrayList<>();

		if (parametros == null || parametros.length == 0 || parametros[0].length != 2)
            return null;

		for (String[] parametro : parametros) {
			if (parametro.length == 2)
				urlParameters.add(new BasicNameValuePair(parametro[0], parametro[1]));
			else
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                        "call", 
                        "Error passing the parameter" + parametro, ActivityLog.GENERIC, null, null, null, null, null,
                        null, null, null);

		}

			try (CloseableHttpClient cliente = HttpClientBuilder.create().build())
			{
				HttpPost post = new HttpPost(url);

				// add params
	            post.setEntity(new UrlEncodedFormEntity(urlParameters));

	            try (CloseableHttpResponse response = cliente.execute(post);
	    				BufferedReader rd = new BufferedReader(
	    					new InputStreamReader(response.getEntity().getContent())))
				{
	    			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, 
                            "call", 
                            "Response Code -> " + response.getStatusLine().getStatusCode(), ActivityLog.GENERIC, null, null, null, null, null,
                            null, null, null);
					resultado = new String[response.getAllHeaders().length][2];

					String line = "";
					int iCont = 0;
	    			LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, 
                            "call", 
                            "Answer... ", ActivityLog.GENERIC, null, null, null, null, null, null, null, null);
					for (Header header : response.getAllHeaders()) {
						resultado[iCont][0] = header.getName();
						resultado[iCont++][1] = header.getValue();
						LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                                "call",
                                "Nombre -> " + header.getName() + ", valor -> " + header.getValue(),
						        ActivityLog.GENERIC, null, null, null, null, null, null, null, null);
					}

					while ((line = rd.readLine()) != null) {
						respuesta.append(line);
					}

					LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                            "call", 
                            "result -> " + respuesta, ActivityLog.GENERIC, null, null, null, null, null, null, null, null);

		    	}
			}
			catch (IOException e)
			{
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                        "call", 
                        "Error calling rest url: " + url, ActivityLog.GENERIC, null, null, null, e, null);
			}

		return respuesta.toString();       
	}
        
	/**
	 * Method that make a POST call passing the array of parameters and headers.
	 * @param url String with url
	 * @param headers array of pair values for the headers
	 * @param parameters array of pair values for the parameters
	 * @return String with the answer of the call
	 */
    public static String call(String url, String[][] headers, String[][] parameters)
    {
        StringBuilder respuesta = new StringBuilder();
		String[][] resultado = null;
        List<NameValuePair> urlParameters = new ArrayList<>();

		if (parameters == null || parameters.length == 0 || parameters[0].length != 2)
            return null;

		for (String[] parametro : parameters) {
			if (parametro.length == 2)
				urlParameters.add(new BasicNameValuePair(parametro[0], parametro[1]));
			else
                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                        "call", 
                        "Error passing the parameter" + parametro, ActivityLog.GENERIC, null, null, null, null, null,
                        null, null, null);

		}

			try (CloseableHttpClient cliente = HttpClientBuilder.create().build())
			{
				HttpPost post = new HttpPost(url);

				// add params
	            post.setEntity(new UrlEncodedFormEntity(urlParameters));

	            // add headers
		        for (String[] header : headers) {
	                if (header.length == 2)
	                    post.setHeader(header[0], header[1]);
		            else
		                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                                "call",
                                "Error passing the header" + header, ActivityLog.GENERIC, null, null, null, null, null,
                                null, null, null);
		        }

	            try (CloseableHttpResponse response = cliente.execute(post);
	    				BufferedReader rd = new BufferedReader(
	    					new InputStreamReader(response.getEntity().getContent())))
				{
                    LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                            "call", 
                            "Response Code -> " + response.getStatusLine().getStatusCode(), ActivityLog.GENERIC, null, null, null, null, null,
                            null, null, null);
					resultado = new String[response.getAllHeaders().length][2];

					String line = "";
					int iCont = 0;
                    LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, 
                            "call", 
                            "Answer... ", ActivityLog.GENERIC, null, null, null, null, null, null, null, null);
					for (Header header : response.getAllHeaders()) {
						resultado[iCont][0] = header.getName();
						resultado[iCont++][1] = header.getValue();
                        LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                                "call",
                                "Nombre -> " + header.getName() + ", valor -> " + header.getValue(), ActivityLog.GENERIC, null, null, null, null, null,
                                null, null, null);

					}

					while ((line = rd.readLine()) != null) {
						respuesta.append(line);
					}

                    LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                            "call", 
                            "result -> " + respuesta, ActivityLog.GENERIC, null, null, null, null, null, null, null, null);
		    	}
			}
			catch (IOException e)
			{
                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                        "call", 
                        "Error calling rest url: " + url, ActivityLog.GENERIC, null, null, null, e, null);
			}

		return respuesta.toString();       
	}

	/**
	 * Method that make a GET call to the rest service with the given headers
	 * @param strUrl String Url of the service
	 * @param header Map headers for GET method
	 * @return String The answer from the service, or null if the response code is not 200
	 */
    public static String call(String strUrl, Map<String, String> header)
    {
    	final String LOG_METHOD_NAME = "call";
    	StringBuilder respuesta = new StringBuilder();
    	HttpURLConnection conn = null;

    	try
    	{
            URL url = new URL(strUrl);
            LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                    LOG_METHOD_NAME, 
                    "[RestServiceClient.call]: URL: " + strUrl, ActivityLog.GENERIC, null, null, null,
                    null, null);
            conn = (HttpURLConnection) url.openConnection();

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");

            for (Map.Entry<String, String> entry : header.entrySet())
            {
                LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                        LOG_METHOD_NAME, 
                        "[RestServiceClient.call]: Key: " + entry.getKey() + ", Value : " + entry.getValue(),
                        ActivityLog.GENERIC, null, null, null, null, null);
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (conn.getResponseCode() != 200)
            {
                LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                        LOG_METHOD_NAME, 
                        "[RestServiceClient.call]: Error al realizar la llamada. conn = "
                                + conn.toString() + ", ResponseCode" + conn.getResponseCode() + ", ResponseMessage"
                                + conn.getResponseMessage(), ActivityLog.GENERIC, null, null, null, null, null);
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

            String output;

            while ((output = br.readLine()) != null)
            {
                respuesta.append(output);
            }
        } catch (IOException e)
        {
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                    LOG_METHOD_NAME, 
                    "Error calling rest url: " + strUrl, ActivityLog.GENERIC, null, null, null, e,
                    null);
        } finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return respuesta.toString();
    }
    
	/**
	 * Method that make a POST call passing the array of parameters
	 * @param url String with url.
	 * @param urlParameters List of parameters for the call
	 * @return String with the answer of the call
	 */
    public static String call(String url, List<NameValuePair> urlParameters) {
        return call(url, urlParameters,(List<NameValuePair>) null);
    }
	     
    
	/**
	 * Method that make a POST call passing the array of parameters
	 * @param url String with url.
	 * @param urlParameters List of parameters for the call
	 * @param headers List of headers for the call
	 * @return String with the answer of the call
	 */
    public static String call(String url, List<NameValuePair> urlParameters, List<NameValuePair> headers) {
        return RestServiceClient.call(url, urlParameters, headers, Boolean.FALSE);
    }
    
	/**
	 * Method that make a POST call passing the array of parameters
	 * @param url String with url.
	 * @param urlParameters List of parameters for the call
	 * @param headers List of headers for the call
	 * @param usesQueryParams if parameters will be passed in query param format
	 * @return String with the answer of the call
	 */
    public static String call(String url, List<NameValuePair> urlParameters, List<NameValuePair> headers, Boolean usesQueryParams) {
        StringBuilder respuesta = new StringBuilder();
		String[][] resultado = null;
            
        HttpPost post = new HttpPost(url);
            
        try (CloseableHttpClient cliente = HttpClientBuilder.create().build()) 
        {           
            // Add urlParameters
            if (usesQueryParams != null && usesQueryParams)
                setPostUri(post, urlParameters);
            else
                post.setEntity(new UrlEncodedFormEntity(urlParameters));
            
            if (headers != null) {
                for (NameValuePair nameValue : headers) {
                    post.setHeader(nameValue.getName(), nameValue.getValue());
                }
            } else {
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            }
          
			try (CloseableHttpResponse response = cliente.execute(post); 
			    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent())))
			{
                LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                        "call", 
			        "Response Code -> " + response.getStatusLine().getStatusCode(), ActivityLog.GENERIC,
                        null, null, null, null, null, null, null, null);
				resultado = new String[response.getAllHeaders().length][2];
			  
				String line;
				int iCont = 0;
			        LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME, 
                            "call", 
                            "Answer... ", ActivityLog.GENERIC, null, null, null, null, null, null, null, null);
            for (Header header : response.getAllHeaders()) {
                resultado[iCont][0] = header.getName();
                resultado[iCont++][1] = header.getValue();
                LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                        "call",
                        "Nombre -> " + header.getName() + ", valor -> " + header.getValue(), ActivityLog.GENERIC,
                        null, null, null, null, null);
            }
			    
				while ((line = rd.readLine()) != null) 
				{
					respuesta.append(line);
				}

                LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                        "call", 
                        "resultado -> " + respuesta, ActivityLog.GENERIC, null, null, null, null, null);
				}
			}
			catch (IOException e) 
			{
			    LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                        "call", 
                        "Error calling rest url: " + url, ActivityLog.GENERIC, null, null, null, e, null);			    
			}

        return respuesta.toString();       
	}
    
    private static void setPostUri(HttpPost httpPost, List<NameValuePair> urlParameters) {
        URI uri = null;
        try {
            uri = new URIBuilder(httpPost.getURI())
                .addParameters(urlParameters)
                .build();
            httpPost.setURI(uri);
        } catch (URISyntaxException e) {
            LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                    "call", 
                    "Error when building the URI with query params", ActivityLog.GENERIC, null, null, null,
                    null, null, null, null, null);
        }
    }

	/**
	 * Method that make a call to the rest service
	 * @param strUrl String Url of the service
	 * @param type Type Type of the call (GET, POST, PUT)
	 * @param input String String to send as parameter to the POST or PUT
	 * @param header Map headers
	 * @return String The answer from the service
	 * @throws RuntimeException 
	 */
	@SuppressWarnings("resource")
	public String call(String strUrl, Type type, String input, Map<String, String> header) throws RuntimeException
	{
		StringBuilder respuesta = new StringBuilder();
		HttpURLConnection conn = null;
		
		try {
		    URL url = new URL(strUrl);
		    conn = (HttpURLConnection) url.openConnection();
		    
		    conn.setDoOutput(true);
		    
		    switch (type) {
	            case GET:
	                conn.setRequestMethod("GET");
	                break;
	            case POST:
	                conn.setRequestMethod("POST");
	                break;
	            case PUT:
	                conn.setRequestMethod("PUT");
	                break;
	            default:
	                conn.setRequestMethod("POST");
	                break;
		    }

            checkAuthenticationMethod(conn);
		    
            for (Map.Entry<String, String> entry : header.entrySet())   
            {            
                LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                        "call", 
                        " Key: " + entry.getKey() + ", Value : " + entry.getValue(), ActivityLog.TICKET_PRINTING,
                        null, null, null, null, null, null, null, null);            
                conn.setRequestProperty(entry.getKey(), entry.getValue());            
            }
    
		    conn.setRequestProperty("Content-Type", "application/json");
		    
		    if (type != Type.GET) {
		        try (OutputStream os = conn.getOutputStream()) {
				      byte[] contenido = input.getBytes();
				      os.write(contenido);
			    }
		    }
		
		    if (conn.getResponseCode() != 201 && conn.getResponseCode() != 200)			
		    {			
		    	respuesta.append("{\"estado\":" + conn.getResponseCode() + "}");
		    	LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, 
                        "call", 
                        "Error making the call. conn =" + conn.toString() + ", ResponseCode"
                                + conn.getResponseCode() + ", ResponseMessage" + conn.getResponseMessage(),
                        ActivityLog.GENERIC, null, null, null, null, null, null, null, null);			    	
		    }			
		    else			
		    {										
		        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));				
		        String output;				
		        while ((output = br.readLine()) != null)				
		        {				
                    respuesta.append(output);						
                }
		    }
		    
		} catch (IOException e) 
		{
		    LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                    "call", 
                    "Error calling rest url: " + strUrl, ActivityLog.GENERIC, null, null, null, e, null);				    
		} 	
		finally
		{
			if (conn != null)
		    {
		    	conn.disconnect();
		    }
		}
		 		 
		return respuesta.toString();
    }
	
	/**
	 * Method that make a call to the rest service
	 * @param strUrl String Url of the service
	 * @param type Type Type of the call (GET, POST, PUT)
	 * @param headers Map headers
	 * @param input String String to send as parameter to the POST or PUT
	 * @return ClaveValor Response code as name and the answer from the service as value
	 * @throws RuntimeException 
	 */
	public ClaveValor call(String strUrl, Type type, Map<String, String> headers, String input) throws RuntimeException
	{
		return call(strUrl, type, headers, input, true);
	}

	/**
	 * Method that make a call to the rest service
	 * @param strUrl String Url of the service
	 * @param type Type Type of the call (GET, POST, PUT)
	 * @param headers Map headers
	 * @param input String String to send as parameter to the POST or PUT
	 * @param allowRedirect boolean Allows for follow redirects in the HTTP connection or not
	 * @return ClaveValor Response code as name and the answer from the service as value
	 * @throws RuntimeException 
	 */
	@SuppressWarnings("resource")
	public ClaveValor call(String strUrl, Type type, Map<String, String> headers, String input, boolean allowRedirect) throws RuntimeException
	{		
		StringBuilder respuesta = new StringBuilder();
		HttpURLConnection conn = null;
		
		int responseCode = -1;
		
		try {
		    URL url = new URL(strUrl);
		    conn = (HttpURLConnection) url.openConnection();
		    
			if (!allowRedirect) {
				conn.setInstanceFollowRedirects(false);
			}

		    conn.setDoOutput(true);
		    
		    
		    switch (type) {
	            case GET:
	                conn.setRequestMethod("GET");
	                break;
	            case POST:
	                conn.setRequestMethod("POST");
	                break;
	            case PUT:
	                conn.setRequestMethod("PUT");
	                break;
	            default:
	                conn.setRequestMethod("POST");
	                break;
		    }

            checkAuthenticationMethod(conn);
		    
           for (Map.Entry<String, String> entry : headers.entrySet())   
           {            
        	   LogTicketing.log(Level.DEBUG, LOG_CLASS_NAME,
                       "call", 
        			   " Key: " + entry.getKey() + ", Value : " + entry.getValue(), ActivityLog.TICKET_PRINTING,
                       null, null, null, null, null, null, null, null);            
               conn.setRequestProperty(entry.getKey(), entry.getValue());            
           }
    
		    conn.setRequestProperty("Content-Type", "application/json");
		    
		    if (type != Type.GET) {
		        try (OutputStream os = conn.getOutputStream()) {
				      byte[] contenido = input.getBytes();
				      os.write(contenido);
			    }
		    }
			
			responseCode = conn.getResponseCode();
		    
		    if (responseCode != 302 && responseCode != 201 && responseCode != 200 && responseCode != 202)
		    {			
		        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));				
				String output;				
				while ((output = br.readLine()) != null)				
				{														
					respuesta.append(output);
				}
		    	LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, 
                        "call", 
                        "Error making the call. conn =" + conn.toString() + ", ResponseCode"
                                + conn.getResponseCode() + ", ResponseMessage" + conn.getResponseMessage(),
                        ActivityLog.GENERIC, null, null, null, null, null, null, null, null);			    	
		    }			
		    else			
		    {										
		        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));				
		        String output;				
		        while ((output = br.readLine()) != null)				
		        {				
					respuesta.append(output);
				}
		    }
		    
		} catch (IOException e) 
		{
		    LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                    "call", 
                    "Error calling rest url: " + strUrl, ActivityLog.GENERIC, null, null, null, e, null);				    
		} 	
		finally
		{
			if (conn != null)
		    {
		    	conn.disconnect();
		    }
		}
		 		 
		ClaveValor responseParams = new ClaveValor();
		responseParams.setNombre(String.valueOf(responseCode));
		responseParams.setValor(respuesta.toString());

		return responseParams;
    }
	
	/**
	 * Method that make a call to the rest service
	 * @param strUrl String Url of the service
	 * @param type Type Type of the call (GET, POST, PUT)
	 * @param input String String to send as parameter to the POST or PUT
	 * @param bearerToken String Token sent as Bearer authorization
	 * @return String The answer from the service
	 */
	@SuppressWarnings("resource")
	public String call(String strUrl, Type type, String input, String bearerToken)
	{
		StringBuilder respuesta = new StringBuilder();
		HttpURLConnection conn = null;
		
		try {
		    URL url = new URL(strUrl);
		    conn = (HttpURLConnection) url.openConnection();
		    
		    conn.setDoOutput(true);
		    
		    switch (type) {
	            case GET:
	                conn.setRequestMethod("GET");
	                break;
	            case POST:
	                conn.setRequestMethod("POST");
	                break;
	            case PUT:
	                conn.setRequestMethod("PUT");
	                break;
	            default:
	                conn.setRequestMethod("POST");
	                break;
		    }
		     
            conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
		    conn.setRequestProperty("Content-Type", "application/json");
		    
		    if (type != Type.GET) {
		        try (OutputStream os = conn.getOutputStream()) {
				      byte[] contenido = input.getBytes();
				      os.write(contenido);
				      os.flush();
			    }
		    }
		
		    if (conn.getResponseCode() != 201 && conn.getResponseCode() != 200)
		    {
			throw new RuntimeException("Failed : HTTP error code : "
			    + conn.getResponseCode());
		    }
		    BufferedReader br = new BufferedReader(new InputStreamReader(
					    (conn.getInputStream())));
		
		    String output;
		    while ((output = br.readLine()) != null) 
		    {
				respuesta.append(output);
		    }
		    
		    
		} catch (IOException e) 
		{
		    LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,
                    "call", 
                    "Error calling rest url: " + strUrl, ActivityLog.GENERIC, null, null, null, e, null);				    
		} 
		finally
		{
			if (conn != null)
		    {
		    	conn.disconnect();
		    }
		}
		 		 
		return respuesta.toString();
    } 	
}
