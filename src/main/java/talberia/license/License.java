/*
 * Holds one product license and caches it per product key as a JSON string in the "LICENSING"
 * shared preferences. getOrFetchLicense prefers a fresh cached copy, then a stale one, which may
 * be refreshed by a background LicenseRefreshTask, and only blocks on the server through
 * fetchLicense when nothing is cached. loadLicense recomputes the remaining trial hours from the
 * stored creation time, and toJson writes the fields under the names the JSON constructor reads,
 * plus TimeObjectCreated.
 */
package talberia.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class License {
	/**
	 * Age limit in hours that getOrFetchLicense compares against a stale active copy.
	 */
	public static int maxCacheHours = 120;
	
	public String licenseNumber = "";
	public String versionKey = "";
	public String versionName = "";
	public boolean isTrial = false;
	public int trialHoursRemaining = 0;
	public boolean isActive = false;
	public long timeCreated = new Date().getTime();
	
	private License(){}
	
	/**
	 * Missing keys take the opt defaults ("", false, 0); timeCreated is set to now, so loadLicense
	 * must overwrite it with the stored time.
	 */
	public License(JSONObject jsonObject){
		licenseNumber = jsonObject.optString("LicenseNumber");
		versionKey = jsonObject.optString("VersionKey");
		versionName = jsonObject.optString("VersionName");
		isTrial = jsonObject.optBoolean("IsTrial");
		trialHoursRemaining = jsonObject.optInt("TrialHoursRemaining");
		isActive = jsonObject.optBoolean("IsActive");
		timeCreated = new Date().getTime();
	}
	
	//get Cached License or if needs refresh get Clouded (which refreshes cache)
	public static License getLicense(Context context, String proKey, String client) throws JSONException {
		// A cached copy counts as fresh for 24 hours.
		return getOrFetchLicense(context, proKey, client, 24);
	}
	
	//returns the cached license if younger than maxRefreshHours; otherwise falls back to any cached copy
	//(refreshed in the background unless it is active and older than maxCacheHours) or fetches one when nothing is cached
	public static License getOrFetchLicense(Context context, String proKey, String client, int maxRefreshHours) throws JSONException {
		// The first pass applies the age limit; null here means nothing is stored or the copy is
		// older than maxRefreshHours.
		License result = loadLicense(context, proKey, maxRefreshHours);	
		    if(result == null){	//ignore the cache age
		    	result = loadLicense(context, proKey, 0);
			    
		    	// Ages are whole hours, truncated. Example with 24 hours: a 30-hour-old inactive
		    	// copy is returned at once and a refresh thread is started; with nothing stored,
		    	// the call waits on fetchLicense.
		    	if((result == null) || (!result.isActive) || ((int) ((new Date().getTime() - result.timeCreated) / (1000 * 60 * 60)) <= License.maxCacheHours)){
			    	if(result == null){
			    		result = fetchLicense(context, proKey, client);
			    	}else{
			    		new Thread(new LicenseRefreshTask(context, proKey, client)).start();
			    	}
		    	}
		    }
		
		return result;
	}
	
	private String toJsonField(String name, int value){
		return "\"" + name + "\":" + value;
	}
	
	private String toJsonField(String name, long value){
		return "\"" + name + "\":" + value;
	}
	
	private String toJsonField(String name, String value){
		// A null value is written as the quoted text "null", which reads back as that four-letter
		// string.
		return "\"" + name + "\":\"" + ((value != null) ? value : "null") + "\"";
	}
	
	private String toJsonField(String name, boolean value){
		return "\"" + name + "\":" + (value ? "true" : "false");
	}
	
	/**
	 * Returns null when context is null or nothing is stored; malformed JSON or a missing
	 * TimeObjectCreated throws JSONException. A maxRefreshHours of 0 or less turns the age check
	 * off.
	 */
	public static License loadLicense(Context context, String proKey, int maxRefreshHours) throws JSONException{
		if(context == null){ return null; }
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("LICENSING", 0);
		License result = null;
		
		String licenseJson = sharedPrefs.getString(proKey, null);
		if((licenseJson == null) || (licenseJson.length() == 0)){
			return result;
		}
		
		JSONObject jsonObject = new JSONObject(licenseJson);	
		result = new License(jsonObject);
		result.timeCreated = jsonObject.getLong("TimeObjectCreated");
		
		// Whole hours since the copy was saved, truncated, so 90 minutes counts as 1.
		int hoursSinceLastUpdate = (int) ((new Date().getTime() - result.timeCreated) / (1000 * 60 * 60));
		if((maxRefreshHours > 0) && (hoursSinceLastUpdate > maxRefreshHours)){		
			//expired
			result = null;
		}else{
			if(!result.isTrial){
				result.trialHoursRemaining = 0;
			}else{
				// Example: a stored 48 trial hours saved 10 hours ago gives 38; the stored 48 is
				// left as is, so each load subtracts from the same base.
				result.trialHoursRemaining = (result.trialHoursRemaining - hoursSinceLastUpdate);
				if(result.trialHoursRemaining <= 0){
					result.trialHoursRemaining = 0;
					result.isActive = false;
					// Saving the expired trial makes its inactive state persist for later loads.
					saveLicense(context, proKey, result);
				}
			}
		}
		
		return result;
	}
	
	public static void clearLicense(Context context, String proKey){
		// MODE_PRIVATE is 0, the same mode the other methods pass.
		SharedPreferences prefs = context.getSharedPreferences("LICENSING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(proKey);
		editor.commit();
	}
	
	public static void saveLicense(Context context, String proKey, License license){
		if(context == null){ return; }
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("LICENSING", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		if(license == null){
			editor.remove(proKey);
		}else{
			String jsonObject = license.toJson();
			editor.putString(proKey, jsonObject);
		}
		
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * The server result is used first, then any cached copy regardless of age, then an empty
	 * inactive License with timeCreated set to now. Whatever is chosen is saved, so the cache
	 * always holds an entry for proKey after this call.
	 */
	public static License fetchLicense(Context context, String proKey, String client) throws JSONException {
		License result = LicenseApi.findPriciestLicense(client, proKey);

		//if internet and server error return cached
		if(result == null){
			result = loadLicense(context, proKey, 0);
		}
		
		if(result == null){
			result = new License();
		}
		
		saveLicense(context, proKey, result);
		
		return result;
	}
	
	public String toJson(){
		String result = "{";
		// TimeObjectCreated is the key loadLicense reads back with getLong to restore the creation
		// time.
		result += toJsonField("TimeObjectCreated", timeCreated) + ",";
		result += toJsonField("LicenseNumber", licenseNumber) + ",";
		result += toJsonField("VersionKey", versionKey) + ",";
		result += toJsonField("VersionName", versionName) + ",";
		result += toJsonField("IsTrial", isTrial) + ",";
		result += toJsonField("TrialHoursRemaining", trialHoursRemaining)  + ",";
		result += toJsonField("IsActive", isActive);
		result += "}";
		
		return result;
	}
}
