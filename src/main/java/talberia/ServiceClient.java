/*
 * Sends GET and POST calls to the services endpoint and turns each reply body into a JSONArray,
 * with helpers for query strings and for opening pages in a browser. requestUrl and postUrl build
 * a fresh client through createHttpClient, run getRequest or postRequest, then shut that client's
 * connection manager down in a finally block. Both request methods hold one fair static lock while
 * they run, so calls from any thread go out one at a time. readResponse normalizes the body; most
 * network failures are logged and return null, while JSON errors (and, for POST, other I/O errors)
 * are rethrown unchecked.
 */
package talberia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import talberia.crash.CrashHandler;
import talberia.tls.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceClient {
	/**
	 * Resource names are appended directly with no separator, so each carries its own path and
	 * query string.
	 */
	public static String servicesUrl = "https://services.example/v1/services/";
	
	/**
	 * Fair mode grants the lock to waiting threads in arrival order; being static, it serializes
	 * requests from every client created here.
	 */
	private static ReentrantLock requestLock = new ReentrantLock(true);
	
	/**
	 * Builds one "name=value" pair, trimming both parts and URL-encoding the value as UTF-8:
	 * ("email", " a b@x ", false) gives "email=a+b%40x&". A null name or value yields "", so that
	 * pair is dropped from the query.
	 */
	public static String toQueryParam(String paramName, String paramValue, boolean lastParam){
		String result = "";
		if(paramName == null || paramValue == null){ return result;}
		
		try{
			result = paramName.trim() + "="+ URLEncoder.encode(paramValue.trim(), "UTF-8");
			
			// The "&" separates this pair from the next one; the last pair gets none.
			if(!lastParam){ result += "&"; }
		}catch(UnsupportedEncodingException uue){
			CrashHandler.logException(Thread.currentThread(), uue);
			// The fallback pair keeps the value unencoded.
			result = paramName.trim() + "="+ paramValue.trim();
		}
		
		return result;
	}
	
	/**
	 * Flattens a reply array to text: null or empty gives "", a single element gives that
	 * element's own string form, and longer arrays give the JSON text of the whole array. For
	 * example, a plain "true" reply that readResponse wrapped as ["true\n"] comes back as
	 * "true\n".
	 */
	public static String arrayToString(JSONArray jsonArray){
		String result = "";
		
		try{
			if(jsonArray == null){
				return result;
			}
			
			if(jsonArray.length() == 0){
				return result;
			}
			
			if(jsonArray.length() == 1){
				return jsonArray.get(0).toString();
			}
			
			result = jsonArray.toString();
		}catch(JSONException je){
			CrashHandler.logException(Thread.currentThread(), je);
		}
		
		return result;
	}

	
	/**
	 * Registers plain sockets on port 80 and the TLS socket factory on 443, sets HTTP/1.1 and
	 * attaches the request and response interceptors. If any step throws, a default client without
	 * these settings is returned instead.
	 */
	public static DefaultHttpClient createHttpClient(long connectionTimeoutMs){
		DefaultHttpClient httpClient;
		try{
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));

			HttpParams params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 30); 
			params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
			params.setParameter("http.protocol.expect-continue", true);
			
			// Only a timeout above 1000 ms is applied as the wait for a connection: requestPing's
			// 2000 is set, while postUrl's 0 leaves the library default.
			if(connectionTimeoutMs > 1000){
				params.setParameter("http.conn-manager.timeout", connectionTimeoutMs);	
			}
			
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	
			// One connection per manager is enough because each client here serves a single
			// request and is then shut down.
			SingleClientConnManager ccm = new SingleClientConnManager(params, schemeRegistry);
			httpClient = new DefaultHttpClient(ccm, params);
			
			httpClient.addRequestInterceptor(new RequestInterceptor());
			httpClient.addResponseInterceptor(new ResponseInterceptor());
		}catch(Exception e){
			CrashHandler.logException(Thread.currentThread(), e);
			httpClient = new DefaultHttpClient();
		}
			
		return httpClient;
	}	
	
	public static JSONArray requestService(String resourceName){
		// Plain service GETs wait up to 6000 ms for a connection.
		return ServiceClient.requestUrl(servicesUrl, resourceName, 6000);
    }
	
	public static JSONArray requestServiceWithTimeout(String resourceName, long timeOut){
		return ServiceClient.requestUrl(servicesUrl, resourceName, timeOut);
    }
	
	
	public static JSONArray requestUrl(String url, String resourceName, long timeout){
        // The finally block shuts this client's connection manager down even when getRequest
        // throws, releasing its connection.
        DefaultHttpClient httpClient = ServiceClient.createHttpClient(timeout);
        try {
            return ServiceClient.getRequest(httpClient, url, resourceName);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
	
	public static JSONArray postUrl(String url, String resourceName, JSONObject postObject){
        DefaultHttpClient httpClient = ServiceClient.createHttpClient(0);
        try {
            return ServiceClient.postRequest(httpClient, url, resourceName, postObject);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
	
	public static JSONArray postService(String resourceName, JSONObject postObject){
		return ServiceClient.postUrl(servicesUrl, resourceName, postObject);
    }
	
	
	/**
	 * Reads the whole body as UTF-8 line by line and appends "\n" after each line, so any
	 * non-empty text ends with a newline.
	 */
	private static JSONArray readResponse(HttpResponse response) throws IOException, JSONException {
        JSONArray jsonArray;
		StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
             
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                   builder.append(line).append("\n");
            }
        } finally {
            reader.close();
        }
        response.getStatusLine().getStatusCode();
        String responseContent = builder.toString();
             
        // The case is chosen by the first character only, with no trimming: "{"a":1}" becomes
        // [{"a":1}], "true" becomes ["true\n"], and a body starting with whitespace falls to the
        // plain-string case.
        if(responseContent.startsWith("[")){
       	 JSONTokener jtokener = new JSONTokener(builder.toString());
            jsonArray = new JSONArray(jtokener);
        }else{
       	 if(responseContent.startsWith("{")){
        		 JSONObject jsonObject = new JSONObject(builder.toString());
        		 jsonArray = new JSONArray();
                 // Setting index 0 of the empty array makes the object its only element.
                 jsonArray.put(0, jsonObject);
       	 }else{
        		 jsonArray = new JSONArray();
                 jsonArray.put(builder.toString());
       	 }
        }
        
        return jsonArray;
    }
	
	
	/**
	 * Sends postObject's JSON text as a UTF-8 application/json body. Connection, DNS, socket, TLS
	 * and protocol failures are logged and return null; any other IOException and every
	 * JSONException propagate unchecked through sneakyThrow.
	 */
	public static JSONArray postRequest(HttpClient httpClient, String url, String resourceName, JSONObject postObject){
        try {
               JSONArray jsonArray = null;
               try {
            	   // The lock is taken inside the try, and the outer finally releases it on every
            	   // exit path, including an uncaught exception from URI.create.
            	   ServiceClient.requestLock.lock();
            	   
            	   //remove unecessary characters at the end of resourceName
            	   while(resourceName.endsWith("&")){
            		   // Trailing "&" characters are stripped from the name before concatenation,
            		   // so "Ping?time=0&" becomes "Ping?time=0".
            		   resourceName = resourceName.substring(0, resourceName.length() - 1);
            	   } 
            	   
                   URI uri = URI.create(url + resourceName);
                   HttpPost httpPost = new HttpPost(uri);
                   
                   StringEntity entity = new StringEntity(postObject.toString(), "UTF-8");
                   entity.setContentType("application/json");
                   httpPost.setEntity(entity);
                   
                   HttpResponse response = httpClient.execute(httpPost);
                   jsonArray = readResponse(response);
               } catch (org.apache.http.conn.ConnectTimeoutException e) {
                     Log.w(Constants.logTag, e);
               } catch (java.net.UnknownHostException e){
                      Log.w(Constants.logTag, e);
               } catch (org.apache.http.conn.HttpHostConnectException e) {
                     Log.w(Constants.logTag, e);
               } catch (java.net.SocketException e){
                      Log.w(Constants.logTag, e);
               } catch (java.net.SocketTimeoutException e) {
                      Log.w(Constants.logTag, e);
               } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            	   Log.w(Constants.logTag, e);
               } catch (javax.net.ssl.SSLException e) {
                      Log.w(Constants.logTag, e);
               } catch (org.apache.http.client.ClientProtocolException e) {
            	   Log.w(Constants.logTag, e);
               } catch (IOException e) {
            	   Log.w(Constants.logTag, e);
                   throw sneakyThrow(e);
               } catch (JSONException e) {
            	   Log.w(Constants.logTag, e);
                   throw sneakyThrow(e);
               }  
               
               return jsonArray;
        }finally{
        	 requestLock.unlock();
        }
	}
	
	/**
	 * Same flow as postRequest but with a GET; here every IOException, including a failed body
	 * read, is logged and yields null, and only a JSONException escapes.
	 */
	public static JSONArray getRequest(DefaultHttpClient httpClient, String url, String resourceName){
	       try {
	              JSONArray jsonArray = null;
	              try {
	            	  requestLock.lock();
	            	  
	            	  //remove unecessary characters at the end of resourceName
	            	  while(resourceName.endsWith("&")){
	            		  resourceName = resourceName.substring(0, resourceName.length() - 1);
	            	  }
	            	  
	                  URI uri = URI.create(url + resourceName);
	                  HttpGet httpGet = new HttpGet(uri);
	                  HttpResponse response = httpClient.execute(httpGet);
	                  jsonArray = readResponse(response);
	              } catch (org.apache.http.conn.ConnectTimeoutException e) {
	                    Log.w(Constants.logTag, e);
	              } catch (java.net.UnknownHostException e){
	                     Log.w(Constants.logTag, e);
	              } catch (org.apache.http.conn.HttpHostConnectException e) {
	                    Log.w(Constants.logTag, e);
	              } catch (java.net.SocketException e){
	                     Log.w(Constants.logTag, e);
	              } catch (java.net.SocketTimeoutException e) {
	                     Log.w(Constants.logTag, e);
	              } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
	            	  Log.w(Constants.logTag, e);
	              } catch (javax.net.ssl.SSLException e) {
	                     Log.w(Constants.logTag, e);
	              } catch (org.apache.http.client.ClientProtocolException e) {
	            	  Log.w(Constants.logTag, e);
	              } catch (IOException e) {
	            	  Log.w(Constants.logTag, e);
	              } catch (JSONException e) {
	            	  Log.w(Constants.logTag, e);
	                  throw sneakyThrow(e);
	              }  
	  
	              // Null stands for any swallowed failure; arrayToString and LicenseParser turn it
	              // into "" and null respectively.
	              return jsonArray;
	       }finally{
	    	   requestLock.unlock();
	       }
		}
	
	public static void openSitePage(Context context, String page){
		// The page may carry its own query string, as startPurchaseOrRedirect's
		// "Purchase?appKey=..." does.
		openUrl(context, "https://www.storefront.example/" + page);
	}
	
	public static void openUrl(Context context, String url) {
	    Uri uri = Uri.parse(url);
	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    // FLAG_ACTIVITY_NEW_TASK lets the browser start from a non-Activity context such as an
	    // application context.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	}
	
	//rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original checked exception is thrown unchanged; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(e)" to end a
		// catch block.
		throw (T) thrown;
	}
}
