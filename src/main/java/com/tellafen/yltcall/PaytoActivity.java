/*
 * Runs a top-up screen. The user enters a card name, card password and amount, and the button
 * sends a pay command to the server asynchronously. A reply matching the "200" rule stores the new
 * balance and expiry and closes the screen; any other reply, or a network failure, shows a toast.
 * A separate link opens the server's pay.php page in the browser.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class PaytoActivity  extends Activity  {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payto);
		final Button   btnPayto        = (Button)findViewById(R.id.btnPayto);
		final AstgogooApp appdata = (AstgogooApp) getApplicationContext();
		appdata.get_config();					
		//监听Pay按钮事件接口
		btnPayto.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				EditText cardname_edit    = (EditText)findViewById(R.id.cardname);
				EditText cardpwd_edit     = (EditText)findViewById(R.id.cardpwd);
				EditText cardbanlace_edit = (EditText)findViewById(R.id.cardbanlace);
				
				String cardname     	= cardname_edit.getText().toString().trim();
				String cardpwd  	= cardpwd_edit.getText().toString().trim();
				String cardbanlace  = cardbanlace_edit.getText().toString().trim();
				// The button is enabled again as soon as action_payto returns, which happens right
				// after the request is queued, not when the reply arrives.
				btnPayto.setEnabled(false);
				// Card name and password must both be non-empty after trimming, while the amount
				// may be empty. If either is empty, nothing is sent and no message is shown.
				if(!cardname.equals("") && !cardpwd.equals("")){
					Resources appinfo 	= getApplicationContext().getResources();
					String caption		= appinfo.getString(R.string.app_caption_submit);
					showToast(caption);
					action_payto(appdata,PaytoActivity.this,cardname,cardpwd,cardbanlace); 
				}
				btnPayto.setEnabled(true);
			}			
		});
		
		TextView wappayScreen = (TextView) findViewById(R.id.link_to_wappay);
		// Listening to wap pay link
		wappayScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { 
				// The pay page lives under the same server address that is used for the API calls.
				String http_url = appdata.get_server()+"/pay.php";
		  		Uri uri = Uri.parse(http_url); 
		  		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}
	@Override
	protected void onRestart(){
		super.onRestart();
	}
	/**
	 * Builds the same key and password hash as the other requests, adds the three card fields
	 * through Uri.encode, and sends the request as a GET.
	 */
	public void action_payto(final AstgogooApp appdata,Activity mActivity,String cardname,String cardpwd,String cardbanlace){
	    			String username 	= appdata.get_username();
			        String userpwd 		= appdata.get_userpwd();
			        String md5userpwd 	= appdata.MD5(userpwd);       
					String signstr 		= "astgojifei" + username;
			    	String key			= appdata.MD5(signstr);
			    	String post_url = appdata.get_server() + "/call.php?action=jiefei&key=" + key + "&cmd=pay&username=" + Uri.encode(username) + "&userpwd=" + md5userpwd + "&cardname=" + Uri.encode(cardname) + "&cardpwd=" + Uri.encode(cardpwd) + "&cardbanlace=" + Uri.encode(cardbanlace);
			        Log.i("gogo", "action_payto");
			        int wapnet = 0;
			        if (appdata.network_wap()) {
						wapnet = 1;
					}
			        AsyncHttpClient client = new AsyncHttpClient();
			        client.set_network_wap(wapnet);
		    		client.get(post_url, new AsyncHttpResponseHandler() {
			            @Override
			            public void onSuccess(String response) {
			                System.out.println(response);
			                Log.i("gogo", "action_payto:response>" + response );
			               	String res 		= "";
							 String[] sres		= response.trim().split(",");               	
							 int lenres =sres.length;
							 if(lenres>0) res 		= sres[0].trim();
							 if(res.length()>0){    
								 String fres = res.substring(0,1);
								 try {
								     // A non-digit first character is stripped, so "A200" is
								     // tested as "200".
								     int n = Integer.valueOf(fres);
								     Log.i("gogo", "fres>" + fres + ":" + String.valueOf(n) );
								     } catch (Exception e) {
								    	 res = res.substring(1).trim();
								    	 Log.i("gogo", "Exception res>" + res );
								     }
							 }                    
							 // Same "200" rule as login, so "1200" passes and "2005" fails. Only
							 // balance and expiry are taken from the reply, and they are not saved
							 // here before the screen closes.
							 if (res.equals("200") || res.indexOf("200") > 0) {
								 	 if(lenres>1) appdata.set_balance(sres[1]);
								 	 if(lenres>2) appdata.set_expireddate(sres[2]);
									 finish();//返回 
							 }else{
								 Resources appinfo 	= getApplicationContext().getResources();
								 String caption		= appinfo.getString(R.string.app_caption_payerr);						 
								 // Shows the error caption, a colon and the raw status, for
								 // example the caption followed by ":500".
								 showToast(caption+ ":" + res);
							 }
			            }
			            @Override
			            public void onFailure(Throwable error, String content) {
			            	Log.i("gogo", "action_payto:onFailure" );
			            	String s="服务器没有响应";
							// A network failure shows a fixed message, and the screen stays open
							// for another try.
							showToast(s);
			                super.onFailure(error, content);
			            }
	
			        });        
	}
	/**
	 * Short toast shown on this activity, used by both the click handler and the request
	 * callbacks.
	 */
	public void showToast(String msg) {
	    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
