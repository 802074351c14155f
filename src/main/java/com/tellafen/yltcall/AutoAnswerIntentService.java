/*
 * Answers a ringing call while the app waits for a callback. It reads the saved state, and only
 * when waitState is 1 and the phone is ringing does it accept the call through TelecomManager.
 */
package com.tellafen.yltcall;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

// 等待回拨时, 回拨电话响铃后自动接听
public class AutoAnswerIntentService extends IntentService {

	public AutoAnswerIntentService() {
		super("AutoAnswerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AstgogooApp appdata = (AstgogooApp) getApplicationContext();
		appdata.get_config();
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (appdata.get_waitState() == 1 && phone.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
			TelecomManager telecom = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
			telecom.acceptRingingCall();
			if (BuildConfig.DEBUG) { Log.i("gogo", "AutoAnswerIntentService: callback answered"); }
			// Clearing and saving the state keeps a later ring from being answered.
			appdata.set_waitState(0);
			appdata.set_config();
		}
	}
}
