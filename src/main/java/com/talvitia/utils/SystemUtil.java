/*
 * Checks whether a process with the given name appears in ActivityManager's running-process list
 * and logs the outcome. The match is exact, so uri must equal the process name.
 */
package com.talvitia.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class SystemUtil {

	public static boolean isAppAlive(Context context, String uri) { 
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);        
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses(); 
		
		for (int i = 0; i < procInfos.size(); i++) { 
			if (procInfos.get(i).processName.equals(uri)) { 
				Log.i("SystemUtil",String.format("the %s is running, isAppAlive return true", uri));    
				return true; 
			} 
		} 
		
		Log.i("SystemUtil",String.format("the %s is not running, isAppAlive return false", uri));    
		return false; 
	} 
}
