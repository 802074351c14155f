/*
 * Shows the offers text saved from field 8 of the login reply, rendered as HTML with clickable
 * links.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

public class NewffersActivity extends Activity {

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.newffers_hit);
	    
	    AstgogooApp appdata = (AstgogooApp) getApplicationContext();
	    // Config is loaded first so that get_newffers returns the last saved value.
	    appdata.get_config();
	    
	    
	    TextView textview_newffers = (TextView)findViewById(R.id.textview_newffers);
        Spanned text = Html.fromHtml(appdata.get_newffers());
        textview_newffers.setText(text);
        // LinkMovementMethod makes the links produced by Html.fromHtml respond to taps.
        textview_newffers.setMovementMethod(LinkMovementMethod.getInstance()); 
	}

	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
	}
	public void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();	
	}
	
}
