/*
 * Makes itself the process's default uncaught-exception handler once init runs. Each crash is
 * printed and reported through TalviTiaClient, then offered to the context if it implements
 * OnCrashListener; otherwise it goes to the earlier default handler.
 */
package com.talvitia;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
	
	public static final String TAG = "CrashHandler";
	
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;
	private OnCrashListener crashListener;
	
	public void init(Context context){
		mContext = context;
		crashListener = context instanceof OnCrashListener ? (OnCrashListener)context : null;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		TalviTiaClient.getInstance().reportCrash(thread, ex);
		boolean handled = false;
		if(crashListener!=null){
			handled = crashListener.onException(thread, ex);
		}
		// A listener returning true keeps the crash from reaching the earlier handler.
		if(!handled){
			if(mDefaultHandler!=null){
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}
	
	public interface OnCrashListener{
		boolean onException(Thread t, Throwable ex);
	}

}
