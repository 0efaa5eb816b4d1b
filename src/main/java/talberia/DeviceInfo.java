/*
 * Picks one identifier for the device: a Google account name containing "@", then any account name
 * containing "@", then the SIM line number, then the Android secure ID. Each lookup caches its
 * result in a static field, so repeat calls skip the system services, and getDeviceId also caches
 * whichever value it ends on.
 */
package talberia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {

	private static String deviceId = null;
	private static String phoneNumber;
	private static String accountEmail = null;

	
	public static String getDeviceId(Context context) {
		// Once a non-null value is stored it is returned for the rest of the process, even if it
		// came from a later fallback.
		if(deviceId != null){return deviceId;}
		
		// A null or empty result from a source falls through to the next source.
		deviceId = getAccountEmail(context);
		if(deviceId != null && deviceId.length() > 0){ return deviceId;}
		
		deviceId = getPhoneNumber(context);
		if(deviceId != null && deviceId.length() > 0){ return deviceId;}
		
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    return deviceId;
	 }
	
	public static String getPhoneNumber(Context context){
	 try{
		// A null line number is never cached, so the telephony lookup repeats on later calls until
		// it yields a value.
		if(phoneNumber != null){return phoneNumber;}
		
 		TelephonyManager telephonyManager =((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
 		phoneNumber = telephonyManager.getLine1Number();
		
 		return phoneNumber;
 	 }catch(Exception e){
 		 return null;
 	 }
	}
	
	public static String getAccountEmail(Context context){
	try{
		
		if(accountEmail == null){
			AccountManager manager = AccountManager.get(context); 
		    Account[] accounts = manager.getAccountsByType("com.google"); 
		    // Only the first matching name is taken, so account order decides which address is
		    // used.
		    for (Account account : accounts) { 
		      String possibleEmail = account.name; 
		      if(possibleEmail.contains("@")) {
		    	  accountEmail = possibleEmail;
		    	  return possibleEmail;
		      }
		    }
		    
		    Account[] accountsAll = manager.getAccounts();
		    for (Account account : accountsAll) {
		    	String possibleEmail = account.name; 
		    	if(possibleEmail.contains("@")) {
		    		accountEmail = possibleEmail;
		    		return accountEmail;
		    	}
		    }
		    
		    // A miss is not cached, so the next call searches the accounts again.
		    return null;
		 }else{
			 return accountEmail;
		 }
	  }catch(Exception e){
	   return null;
	  }
	}
}
