/*
 * Handles the new-outgoing-call broadcast: it strips formatting from the dialled number and, if
 * the user is online, picks a route. If PSTN minutes remain under a positive quota, it sets a flag
 * and lets the call go ahead. If select_pstn is 1, it only logs. Otherwise call type 1 ends the
 * call and opens the callback screen, and type 2 ends it and opens DialselectActivity.
 * setResultData(null) then cancels the original call. init must run before endcall, because
 * endcall uses the services that init stores.
 */
package com.tellafen.yltcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class OutgoingCallReceiver extends BroadcastReceiver
{
	private final String PHONE_STATE = "android.intent.action.PHONE_STATE";
	private ITelephony iTelephony;
	private TelephonyManager telephonyMgr;
	private static final String TAG = "IncomingCallReceiver";
	private AudioManager audioManager;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any other action is ignored; for this one, getResultData holds the number being dialled.
		if(!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) return;
		AstgogooApp appdata = (AstgogooApp) context.getApplicationContext();
		appdata.get_config();
		appdata.init_pstn_minute();
			
		String phone = getResultData().trim();			
		try {
			// Removes spaces, dashes, every "+86" and then any remaining "+", so "+86 1-23-45"
			// becomes "12345".
			phone=phone.replaceAll(" ", "");
			phone=phone.replaceAll("-", "");
			phone=phone.replace("+86", "");
			phone=phone.replace("+", "");
		} catch (Exception e) {
		}   			
		Log.i("gogo", "OutgoingCallReceiver appdata.get_loginState():" + appdata.get_loginState());
			// Users who are not online get no change, and the call proceeds untouched.
			if(!appdata.get_loginState().equals("online")) return;
				int calltype = appdata.get_callType();//设置中拨打电话的方式
				appdata.set_callee(phone);
				
			    		// For example, with 10 minutes used of a 60-minute quota, the PSTN start
			    		// flag is saved and the call goes ahead, since the result data is left
			    		// alone.
			    		if(	appdata.get_pstn_minute_cur()<appdata.get_pstn_minute() && //PSTN线路流量未使用完
			    			appdata.get_pstn_minute()						>0 ){//PSTN线路可用
			        		appdata.set_pstn_start_flag(1);
				        	appdata.set_config();
			        	}
			    		else if(appdata.get_select_pstn()==1){
			    			//如果是选择拨打PSTN线路
	        				String Logtext = appdata.get_username() + "phone:" + phone + "appdata.get_select_pstn():" + String.valueOf(appdata.get_select_pstn());
	        				Log.i("gocall", Logtext);
			    		}
			    		else{
				        	if(calltype == 1){//回拨
								//谨慎：下面两个变量在根据情况OutgoingCallActivity会用
				        		appdata.set_callee(phone);
								init(context);
								endcall("");
								appdata.set_select_pstn(0);//确保是0
								// Sets the submit flag and saves it so that OutgoingCallActivity
								// sends the callback request for this callee.
								appdata.set_submit(1);
								appdata.set_config();
								Intent outintent 	= new Intent(context, OutgoingCallActivity.class);
		    					outintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(outintent);
								// Clearing the result data of this ordered broadcast cancels the
								// outgoing call that was dialled.
								setResultData(null);
							}
							else if(calltype == 2){
								init(context);
								endcall("");
								Intent outintent 	= new Intent(context, DialselectActivity.class);
		    					outintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(outintent);
								setResultData(null);	
							}
			    		}
	}
	
	/**
	 * Looks up the audio and telephony services, then gets the ITelephony object through
	 * reflection on TelephonyManager's declared getITelephony method. On failure the error is
	 * logged and iTelephony keeps its previous value.
	 */
	public void init(Context context){    	
		audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			Method getITelephonyMethod = TelephonyManager.class.getDeclaredMethod("getITelephony");
			//private method setAccessible
			getITelephonyMethod.setAccessible(true);

			iTelephony = (ITelephony) getITelephonyMethod.invoke(telephonyMgr);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Switches the ringer to silent around endCall and then restores the saved mode. A null
	 * iTelephony, or a runtime linkage failure, is caught and logged, so the ringer mode is still
	 * restored.
	 */
	public void endcall(String state){
		int ringerMode = audioManager.getRingerMode();
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		try {
			iTelephony.endCall();
		}
		catch (Exception | LinkageError e)
		{
			Log.e(TAG, e.toString());
		}
		audioManager.setRingerMode(ringerMode);
	}
	
}
