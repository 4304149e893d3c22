/*
 * Manages at most one ProgressDialog for an activity. show replaces any current dialog, while
 * dismiss and setMessage act only on the current one. Both show and dismiss return immediately
 * once the activity is finishing.
 */
package com.talvitia.ycy.controls;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressBox{
	private Activity activity;
	private ProgressDialog dialog;
	
	public ProgressBox(Activity activity){
		this.activity = activity;
	}
	
	public void dismiss(){
		if(activity.isFinishing()) return;
		
		if(dialog != null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			
			dialog = null;
		}
	}
	
	public void show(String message){
		show(message, true, true);
	}
	
	public void show(String message,boolean indeterminate,boolean cancelable){
		if(activity.isFinishing()) return;
		
		// Each call makes a new dialog and first dismisses the previous one, which dismiss could
		// no longer reach.
		dismiss();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
	}
	
	/**
	 * Ignored when no dialog is showing, such as before the first show or after dismiss.
	 */
	public void setMessage(String message){
		if(dialog != null){
			dialog.setMessage(message);
		}
	}
}
