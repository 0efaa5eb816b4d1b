/*
 * Talks to the licensing service: it fetches the highest-priced active license for a client and
 * product, pings the service, and starts a purchase in the browser. Each request is a resource
 * name plus query string sent through ServiceClient, and failures are logged and mapped to null or
 * false.
 */
package talberia.license;

import android.content.Context;
import android.text.TextUtils;

import talberia.ServiceClient;
import talberia.crash.CrashHandler;

import org.json.JSONArray;

public class LicenseApi {
	
	/**
	 * Returns the first license in the reply, or null when the reply is empty, cannot be parsed or
	 * the call throws.
	 */
	public static License findPriciestLicense(String clientId, String productKey){
		try{
			JSONArray licensesJson = requestPriciestLicense(clientId, productKey);
			License[] licenses = LicenseParser.parseLicenses(licensesJson);
			
			if((licenses == null) || (licenses.length < 1)){
				return null;
			}
			
			return licenses[0];
		}catch(Exception e){
			CrashHandler.logException(Thread.currentThread(), e);
			return null;
		}
	}
	
	public static boolean isServiceAvailable(){
		try{
			String available = ServiceClient.arrayToString(requestPing());
			// A plain "true" reply flattens to "true\n"; contains accepts it despite the newline,
			// which Boolean.valueOf would read as false.
			if(available.contains("true")){return true;}
			return Boolean.valueOf(available);
		}catch(Exception e){
			CrashHandler.logException(Thread.currentThread(), e);
			return false;
		}
	}
	
	public static boolean startPurchase(Context context, String productKey, String clientId, String email){
		return startPurchaseOrRedirect(context, productKey, clientId, email, null, false);
	}
		
	public static boolean startPurchaseOrRedirect(Context context, String productKey, String clientId, String email, String redirectPageUrl, boolean useSandbox){
		if(!isServiceAvailable()){
			// When the service cannot be reached, the fallback page is opened only if one is
			// given, and false is returned either way.
			if(!TextUtils.isEmpty(redirectPageUrl)){
				ServiceClient.openUrl(context, redirectPageUrl);
			}
			
			return false;
		}
		
		// With the cached entry removed, the next getLicense finds nothing stored and fetches from
		// the server.
		License.clearLicense(context, productKey);	
		
		String params = "?";
		params += ServiceClient.toQueryParam("appKey", productKey, false);
		params += ServiceClient.toQueryParam("clientId", clientId, false);
		params += ServiceClient.toQueryParam("email", email, true);
		// With sandbox on, the page becomes
		// "Purchase?appKey=k&clientId=c&email=e&showSandbox=true".
		params += (!useSandbox? "": "&" + ServiceClient.toQueryParam("showSandbox", "true", true));
		
		ServiceClient.openSitePage(context, "Purchase" + params);
		return true;
	}
	
	public static JSONArray requestPing() {
		String params = "?";
		params += ServiceClient.toQueryParam("time", "0", true);
		// The 2000 ms timeout is above ServiceClient's 1000 ms threshold, so it is applied.
		return ServiceClient.requestServiceWithTimeout("Ping" + params, 2000);
	}
	
	public static JSONArray requestPriciestLicense(String clientId, String productKey) {
		String params = "?";
		params += ServiceClient.toQueryParam("clientId", clientId, false);
		params += ServiceClient.toQueryParam("appKey", productKey, true);
		
		return ServiceClient.requestService("GetPriciestActiveLicense" + params);
	}
}
