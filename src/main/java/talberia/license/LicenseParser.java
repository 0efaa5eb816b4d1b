/*
 * Turns a reply array into License objects, one per element, with each element parsed from its
 * string form as a JSON object. A null or empty array, an empty element, or one not starting with
 * "{" or "[" makes the whole result null rather than a partial array.
 */
package talberia.license;

import android.text.TextUtils;

import talberia.crash.CrashHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseParser {

	public static License[] parseLicenses(JSONArray licensesJsonArray){
		License[] result = null;
		
		try{
			if(licensesJsonArray == null){
				return result;
			}
			
			int licensesCount = licensesJsonArray.length();  
			if(licensesCount == 0){return result;}
			
			License[] licenses = new License[licensesCount];

			JSONObject jsonObjectWrapper;
			for(int i = 0; i < licensesCount; i++){
				String jsonStringWrapper = licensesJsonArray.getString(i);
						
				if(TextUtils.isEmpty(jsonStringWrapper)){ return result; }
				if(!jsonStringWrapper.startsWith("{") && !jsonStringWrapper.startsWith("[")){ return result; }
				
				jsonObjectWrapper = new JSONObject(jsonStringWrapper);		
				licenses[i] = new License(jsonObjectWrapper);
			}
			return licenses;
		}catch(JSONException je){
			// A parse error on empty text is returned as null without logging; any other parse
			// error is logged first.
			if(!je.getMessage().contains("End of input at character 0")){
				CrashHandler.logException(Thread.currentThread(), je);
			}
		}		
		
		return result;
	}
	
}
