/*
 * Shows the stored username, balance, bound phone and expiry date from AstgogooApp as one labelled
 * text block, rebuilt on creation and again on each restart.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

public class UserinfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo);
		
        disp_userinfo();
	}
	
	@Override
	protected void onRestart() {
	    // Rebuilding here picks up values stored on appdata since this screen was last shown.
	    disp_userinfo();
		super.onRestart();
	}

	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
	}
	
	/**
	 * Calls get_config first, then joins each resource label to its value, starting with a blank
	 * line and separating entries by blank lines; the first entry is the username label followed
	 * by get_username().
	 */
	private void disp_userinfo() {
		AstgogooApp appdata = (AstgogooApp) getApplicationContext();
        appdata.get_config();
        
        String userinfo_username = getResources().getString(R.string.userinfo_username);
        String  userinfo_balance = getResources().getString(R.string.userinfo_balance) ;
        String  userinfo_bindtel = getResources().getString(R.string.userinfo_bindtel);
        String  userinfo_expireddate = getResources().getString(R.string.userinfo_expireddate);
        
        String text = "\n";
        text += userinfo_username + appdata.get_username() + "\n\n" ;
        text += userinfo_balance  + appdata.get_balance() + "\n\n" ;
        text += userinfo_bindtel  + appdata.get_bindtel() + "\n\n" ;
        text += userinfo_expireddate  + appdata.get_expireddate() + "\n\n" ;
        
        TextView textview_userinfo = (TextView) this.findViewById(R.id.textview_userinfo);
        textview_userinfo.setText(text);

	}
	
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();  
	}
}
