/*
 * Describes one HTTPS call to the login server and runs it either on the calling thread or on the
 * shared executor. The URL is serverUrl plus the Behavior name, with the session's token, auth
 * code, identity type, user id and identity id added unless the caller set them. POST requests
 * also send the same parameter bundle as a JSON body. The Response is read from the connection,
 * the connection is closed, and the callback runs on the same thread before the Response is
 * returned.
 */
package com.solnonia.login;

import android.net.Uri;
import android.os.Bundle;

import com.solnonia.login.constant.Behavior;
import com.solnonia.login.constant.HttpMethod;
import com.solnonia.login.exception.TWMLoginException;
import com.solnonia.login.utils.L;
import com.solnonia.login.utils.Settings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    private static final String ACCESS_TOKEN_PARAM = "token";
    private static final String UID_PARAM = "userId";
    private static final String AUTH_CODE_PARAM = "authCode";
    private static final String IDENTITY_TYPE_PARAM = "identityType";
    private static final String IDENTITY_ID_PARAM = "identityId";
    private static final String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Used for both the connect and the read timeout: 10 * 1000 = 10000 ms, so each phase may wait
     * up to ten seconds.
     */
    private static final int timeoutInMilliseconds = 10 * 1000;

    private TWMSession session;
    private HttpMethod httpMethod;
    private Bundle parameters;
    private String serverUrl;
    private Callback callback;
    private Behavior behavior;
    /**
     * Off unless setStaging is called; toHttpConnection reads it for each connection it builds.
     */
    private Boolean isStaging = false;

    public interface Callback {

        void onCompleted(Response response, Behavior behavior);
    }

    public Request(TWMSession session, String serverUrl) {
        // The three nulls are parameters, method and behavior, so this request starts with an
        // empty bundle and GET.
        this(session, serverUrl, null, null, null);
    }

    public Request(TWMSession session, String serverUrl, Bundle parameters, HttpMethod httpMethod,
            Behavior behavior, Callback callback) {
        // A null session falls back to the active session, which addCommonParameters later reads.
        this.session = session == null ? TWMSession.getActiveSession() : session;
        this.serverUrl = serverUrl;
        this.callback = callback;
        this.behavior = behavior;
        this.setHttpMethod(httpMethod);
        if (parameters != null) {
            // The caller's bundle is copied, so keys added later by addCommonParameters do not
            // appear in it.
            this.parameters = new Bundle(parameters);
        } else {
            this.parameters = new Bundle();
        }
    }

    public Request(TWMSession session, String serverUrl, Bundle parameters, HttpMethod httpMethod,
            Behavior behavior) {
        this(session, serverUrl, parameters, httpMethod, behavior, null);
    }

    public static Request newPostRequest(TWMSession session, String serverUrl, Behavior behavior,
            Callback callback) {
        return new Request(session, serverUrl, null, HttpMethod.POST,
                behavior, callback);
    }

    public final HttpMethod getHttpMethod() {
        return this.httpMethod;
    }

    public final void setHttpMethod(HttpMethod httpMethod) {
        // Null becomes GET, so getHttpMethod never returns null.
        this.httpMethod = (httpMethod == null) ? HttpMethod.GET : httpMethod;
    }

    public final Behavior getBehavior() {
        return this.behavior;
    }

    public final Bundle getParameters() {
        return this.parameters;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * whether is staging mode
     * 
     * @param isStaging true(set), false(no)
     */
    public final void setStaging(Boolean isStaging) {
    	this.isStaging = isStaging;
    }
	
    /**
     * get whether is staging mode
     * 
     * @return true(set), false(no)
     */
    public final Boolean isStaging() {
		return isStaging;
	}
	
    public final TWMSession getTWMSession() {
        return this.session;
    }

    public final void setTWMSession(TWMSession session) {
        this.session = session;
    }

    public final Callback getCallback() {
        return callback;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final Response executeAndWait() {
        return executeAndWait(this);
    }
    
    /**
     * The Response is not returned to the caller here; it reaches code only through the callback,
     * which runs on the executor's thread.
     */
    public final void startRequest(){
    	Runnable executeTask = new Runnable() {

			@Override
			public void run() {
				executeAndWait();
			}
		};
		
		Settings.getExecutor().execute(executeTask);
    }

    /**
     * Building the URL also adds the common parameters to this request's bundle. Every failure,
     * unchecked ones included, is wrapped in TWMLoginException, which executeAndWait then turns
     * into an error Response.
     */
    public static HttpURLConnection toHttpConnection(Request request) {
		URL url = null;
		try {
		    url = new URL(request.getUrlForSingleRequest());
		} catch (MalformedURLException e) {
			throw new TWMLoginException("could not construct URL for request", e);
		}
	
		HttpURLConnection connection;
		try {
		    connection = createConnection(url);
		    // a staging server's certificate is trusted for its own connection only
		    if (request.isStaging()) {
		    	disableSSLCertificateChecking((HttpsURLConnection) connection);
		    }
	
		    serializeToUrlConnection(request, connection);
		} catch (IOException e) {
			throw new TWMLoginException("could not construct request body", e);
	    } catch (JSONException e) {
			throw new TWMLoginException("could not construct request body", e);
		} catch (Exception e) {
			throw new TWMLoginException("could not construct request body", e);
		}
	
		return connection;
    }

    public static Response executeAndWait(Request request) {
    	HttpURLConnection connection;
		try{
			// When the connection cannot be built, the error Response is returned without
			// runCallback, so a callback gets no notice of it.
			connection = toHttpConnection(request);
		} catch (Exception ex) {
		    return Response.constructErrorResponse(request, null,
		    		new TWMLoginException(ex));
		}
	    return executeConnectionAndWait(connection, request);
    }

    public static Response executeConnectionAndWait(HttpURLConnection connection, 
    		final Request request) {
		// The Response is built while the connection is still open, and disconnect comes only
		// afterwards.
		final Response response = Response.fromHttpConnection(connection, request);

		if (connection instanceof HttpURLConnection) {
		    connection.disconnect();
		}
	    runCallback(request, response);
	    return response;
    }

    /**
     * The runnable is run directly rather than posted, so the callback executes on the calling
     * thread before executeConnectionAndWait returns.
     */
    static void runCallback(final Request request, final Response response) {
		Runnable runnable = new Runnable() {
	        public void run() {
				Callback callback = request.getCallback();
				if (callback != null) {
				    callback.onCompleted(response, request.getBehavior());
				}
	        }
		};
		runnable.run();
    }

    static HttpURLConnection createConnection(URL url) throws IOException {
        // The cast holds for http and https URLs, and getUrlForSingleRequest always builds https.
        return (HttpURLConnection) url.openConnection();
    }
    
    private static void disableSSLCertificateChecking(HttpsURLConnection connection) {
    	
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                	return null;
                }
                
				@Override
				public void checkClientTrusted(
						X509Certificate[] arg0, String arg1)
						throws CertificateException {
					
				}
				
				@Override
				public void checkServerTrusted(
						X509Certificate[] arg0, String arg1)
						throws CertificateException {
					
				}
            }        
        };
            
        try { 
            SSLContext sc = SSLContext.getInstance("TLS"); 
            sc.init(null, trustAllCerts, new java.security.SecureRandom()); 
            
            connection.setSSLSocketFactory(sc.getSocketFactory()); 

            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() {
            	
            	@Override
            	public boolean verify(String hostname, SSLSession session) {
            		return true;
            	}
            };

            // Install the all-trusting host verifier
            connection.setHostnameVerifier(allHostsValid);
        } catch (KeyManagementException e) { 
            L.e(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) { 
        	L.e(e.getMessage(), e);
        } 
    } 

    /**
     * Each key is filled from the session only when getString returns null, so a caller's String
     * value wins. A key holding a non-String value also gives null from getString, so it is
     * replaced by the session value.
     */
    private void addCommonParameters() {
		if (parameters.getString(ACCESS_TOKEN_PARAM) == null) {
		    parameters.putString(ACCESS_TOKEN_PARAM, session.getAccessToken());
		}
		if (parameters.getString(AUTH_CODE_PARAM) == null) {
		    parameters.putString(AUTH_CODE_PARAM, session.getAuthCode());
		}
		if (parameters.getString(IDENTITY_TYPE_PARAM) == null) {
		    parameters.putString(IDENTITY_TYPE_PARAM, session.getIdentityType().name());
		}
		if (parameters.getString(UID_PARAM) == null) {
		    parameters.putString(UID_PARAM, session.getUserId());
		}
		if (parameters.getString(IDENTITY_ID_PARAM) == null) {
		    parameters.putString(IDENTITY_ID_PARAM, session.getIdentityId());
		}
    }

    private String appendParametersToBaseUrl(String baseUrl) {
		Uri.Builder uriBuilder = new Uri.Builder().encodedPath(baseUrl);
		Set<String> keys = parameters.keySet();
		
		for (String key : keys) {
		    Object value = parameters.get(key);
	
		    if (value == null) {
		    	value = "";
		    }
	
		    if (isSupportedParameterType(value)) {
		    	String stringValue = parameterToString(value);
				uriBuilder.appendQueryParameter(key, stringValue);
				
		    } else if (this.httpMethod == HttpMethod.GET) {
				throw new IllegalArgumentException(
		    		String.format("Unsupported parameter type for GET request: %s",
		    				value.getClass().getSimpleName()));
		    }
		}
	
		return uriBuilder.toString();
    }

    final String getUrlForSingleRequest() {
		String format = "https://%s/%s";
		// behavior.toString() supplies the path segment, so a request built without a behavior
		// fails here and ends as an error Response.
		String baseUrl = String.format( 
		    format, serverUrl, behavior.toString());
		// Each call adds any missing keys to the bundle, so a second call finds them already
		// present and changes nothing.
		addCommonParameters();
		
		// get url
		String url = appendParametersToBaseUrl(baseUrl);
		// the query string carries the token and auth code, so only the base url is logged
		L.d("connect to "+baseUrl);
		return url;
    }

    /**
     * Every method gets the request method and both timeouts, but only POST gets headers and a
     * body. For other methods nothing is written and the parameters travel only in the query
     * string.
     */
    final static void serializeToUrlConnection(Request request, HttpURLConnection connection) 
    		throws Exception {
		HttpMethod httpMethod = request.getHttpMethod();
		
		connection.setRequestMethod(httpMethod.name());

		connection.setConnectTimeout(timeoutInMilliseconds);
		connection.setReadTimeout(timeoutInMilliseconds);
	
		boolean isPost = (httpMethod == HttpMethod.POST);
	
		if (isPost) {
		    connection.setRequestProperty("Content-Type", "application/json");
		    connection.setRequestProperty("Content-Language", "utf-8");
	
		    connection.setUseCaches(false);
		    connection.setDoInput(true);
		    // setDoOutput must come before getOutputStream, which opens the connection for
		    // writing.
		    connection.setDoOutput(true);
	
		    OutputStream outputStream = null;
		    try {
		    	outputStream = new BufferedOutputStream(connection.getOutputStream());
				processRequest(request, outputStream);
			} catch (SocketTimeoutException e) {
				L.e(e.getMessage(), e);
			} catch (Exception e) {
				L.e(e.getMessage(), e);
			}finally {
				if (outputStream != null) {
					// The writer in serializeParameters is never closed itself; its data reaches
					// the server through this flush and close of the buffered stream.
					outputStream.flush();
					outputStream.close();
				}
			}
		}
    }

    private static void processRequest(Request request, OutputStream outputStream) 
    		throws IOException, JSONException {
    	serializeParameters(request.getParameters(), outputStream);
    }

    /**
     * Every value is written as a JSON string, so Boolean true becomes "true" rather than true.
     * Null values fail isSupportedParameterType and are left out, unlike the query string, where
     * they become empty strings.
     */
    private static void serializeParameters(Bundle bundle, OutputStream outputStream) 
    		throws JSONException, IOException {
    	
    	Set<String> keys = bundle.keySet();
    	// The writer uses the platform's default charset.
    	OutputStreamWriter out = new OutputStreamWriter(outputStream);
    	JSONObject jsonParam = new JSONObject();
    	for(String key:keys){
    	Object value = bundle.get(key);
            if (isSupportedParameterType(value)) {
                jsonParam.put(key, parameterToString(value));
            }
    	}
    	// Send request to server
    	out.write(jsonParam.toString());
    	// Pushes the JSON into the buffered stream; the caller then flushes and closes that
    	// stream.
    	out.flush();
    }

    private static boolean isSupportedParameterType(Object value) {
		// Null is none of these types, so it gives false.
		if (value instanceof String ||
		value instanceof Boolean ||
		value instanceof Number ||
		value instanceof Date) 
		{
			return true;
		} else {
			return false;
		}
    }

    /**
     * Dates are formatted in the device's time zone with a fixed locale, and the zone appears as a
     * numeric offset of sign, hours and minutes; any type other than String, Boolean, Number or
     * Date throws.
     */
    private static String parameterToString(Object value) {
    	String string;
    	
		if (value instanceof String) {
		    string = (String) value;
		} else if (value instanceof Boolean || value instanceof Number) {
		    string = value.toString();
		} else if (value instanceof Date) {
		    SimpleDateFormat iso8601DateFormat = new SimpleDateFormat(
		        ISO_8601_FORMAT_STRING, 
		        Locale.TAIWAN);
		    string = iso8601DateFormat.format(value);
		} else {
		    throw new IllegalArgumentException("Unsupported parameter type.");
		}	
		return string;
    }
}
