/*
 * Handles phone-state broadcasts after reloading the shared config on AstgogooApp. When a callback
 * is awaited (wait state 1), it stores the incoming number as the callback callee. Otherwise it
 * times a direct phone-network call: it records the start when the phone goes off-hook and adds
 * billed minutes to a running total when it returns to idle. On idle it also sends the outcall
 * service broadcast. In every case it ends by starting AutoAnswerIntentService.
 */
package com.tellafen.yltcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.sql.Date;

// 当有新的来电时，BroadcastReceiver会被安卓系统调用,然后启动AutoAnswerIntentService,以便监听通话状态。
public class AutoAnswerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String phone_state=intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String incoming=intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		AstgogooApp appdata=((AstgogooApp)context.getApplicationContext());
		
		appdata.get_config();
		        
        if(BuildConfig.DEBUG){Log.i("gogo", "AutoAnswerReceiver");}
        
        if(appdata.get_waitState()==1){
        	//回拨电话方式
            appdata.set_pstn_start_flag(0);
        	
        	appdata.set_callback_callee(incoming);
        }else{
    		TelephonyManager phone=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    		
        	// Clears the direct-network choice made in DialselectActivity once the phone is idle
        	// again, and persists it.
        	if(appdata.get_select_pstn()==1 && phone.getCallState()==TelephonyManager.CALL_STATE_IDLE){
        		appdata.set_select_pstn(0);
        		appdata.set_config();
        		if(BuildConfig.DEBUG){Log.i("gogo", "CALL_STATE_IDLE : set_select_pstn:0");}
        	}
        	
        	if(appdata.get_pstn_start_flag()==1){
            	
            	Date curDate = new Date(System.currentTimeMillis());
        		
            	if(phone.getCallState()==TelephonyManager.CALL_STATE_IDLE ){
            		appdata.set_pstn_start_flag(0);
            		// Billing rule: under 15 s bills nothing; 15 to 60 s bills one minute; above
            		// 60 s bills whole minutes, plus one more if the leftover exceeds 15 s. For
            		// example, 130 s gives 2 (remainder 10) and 140 s gives 3 (remainder 20).
            		long billminute=1;
            		long billsec=(curDate.getTime()-appdata.get_pstn_start_time())/1000;
            		if(billsec>=15){
	            		if(billsec>60){
	            			billminute=billsec/60;
	            			if(billsec%60>15){
	            				billminute++;
	            			}
	            		}
	            		long pstn_minute_cur=appdata.get_pstn_minute_cur()+billminute;
	            		appdata.set_pstn_minute_cur((int)pstn_minute_cur);
	            		appdata.set_config();
	            		if(BuildConfig.DEBUG){Log.i("gogo", "BroadcastReceiver: ok billsec:"+String.valueOf(billminute)+":"+String.valueOf(billsec));}
            		}else{
	            		if(BuildConfig.DEBUG){Log.i("gogo", "BroadcastReceiver: err billsec:"+String.valueOf(billminute)+":"+String.valueOf(billsec));}
            		}
            	}else if(phone.getCallState()==TelephonyManager.CALL_STATE_OFFHOOK ){
            		// The start time saved here is what the later idle broadcast subtracts from
            		// the current time.
            		appdata.set_pstn_start_time(curDate.getTime());
            		appdata.set_config();
            	}
            	if(BuildConfig.DEBUG){Log.i("gogo", "BroadcastReceiver:"+phone_state +"->"+String.valueOf(curDate.getTime()));}
            	
        	}
        	
        	if(phone.getCallState()==TelephonyManager.CALL_STATE_IDLE){
	            Intent phoneintent = new Intent("com.tellafen.yltcall.outcall.service.broadcast");
	            context.sendBroadcast(phoneintent);
        	}
        }
        
        Intent serviceIntent = new Intent(context, AutoAnswerIntentService.class);
        context.startService(serviceIntent);
	}

}
