/*
 * Shows the service text held by AstgogooApp, read after get_config, as HTML in a TextView with
 * clickable links.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

public class ServiceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_hit);
		
		AstgogooApp appdata = (AstgogooApp) getApplicationContext();
        appdata.get_config();

        TextView textview_service_textview = (TextView) this.findViewById(R.id.textview_service);
        
        Spanned text = Html.fromHtml(appdata.get_service());
        textview_service_textview.setText(text);
        // LinkMovementMethod makes links in the parsed HTML respond to taps; without it they
        // render but do not open.
        textview_service_textview.setMovementMethod(LinkMovementMethod.getInstance());

	}
	
	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
	}
	
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();  
	}
}
