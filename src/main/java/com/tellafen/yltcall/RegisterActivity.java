/*
 * Runs the registration screen: a click on the register button reads the trimmed username and
 * password, requires checkphone to accept the username and both fields to be non-empty, stores
 * them on the shared AstgogooApp and calls action_register. That method sends a GET request to the
 * configured server and parses the comma-separated reply asynchronously. On a success code it
 * stores balance and expiry date, calls set_config and opens LoginActivity, closing this screen;
 * otherwise it shows an error toast. A text link also leads back to login.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class RegisterActivity extends Activity  {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		final Button btnRegister = (Button) findViewById(R.id.btnRegister);

        // get_config runs here, before the click handler reads or writes any values on appdata.
        final AstgogooApp appdata = (AstgogooApp) getApplicationContext();
        appdata.get_config();

        
        // Register Button Click event
        btnRegister.setOnClickListener(new View.OnClickListener() {
		
        	public void onClick(View v) {   
        		EditText reg_username_edit = (EditText) findViewById(R.id.reg_username);
        		EditText reg_password_edit = (EditText) findViewById(R.id.reg_password);
        		String username = reg_username_edit.getText().toString().trim();
        		String password = reg_password_edit.getText().toString().trim();
        		
			    // The username is tested by checkphone before anything else; a null result stops
			    // the click with the phone error toast, and the button is never disabled.
			    String bindtel = appdata.checkphone(username);
			    if (bindtel == null) {
			    	String app_caption_phone_err = getApplicationContext().getResources().getString(R.string.app_caption_phone_err);
			    	showToast(app_caption_phone_err);
			    	return;
			    }
			    
			    btnRegister.setEnabled(false);
			    if (username.equals("") || password.equals("")) {
			    	showToast(getApplicationContext().getResources().getString(R.string.app_caption_inputerr));
			    } else {
			    	String app_caption_submit = getApplicationContext().getResources().getString(R.string.app_caption_submit);
			    	showToast(app_caption_submit);	
			    	
			    	appdata.set_username(username);
			    	appdata.set_userpwd(password);
			    	// action_register reads the username and password back from appdata, so they
			    	// must be stored first.
			    	action_register(appdata, RegisterActivity.this);
			    }
			    
		        btnRegister.setEnabled(true);
			}
		});
        
        TextView loginScreen = (TextView) findViewById(R.id.link_to_login);   
        loginScreen.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Launching the login activity
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
		});

	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	public void action_register(final AstgogooApp appdata, final Activity mActivity) {
		String air_bindmd5 = appdata.get_air_bindmd5();
		String air_acctname = appdata.get_air_acctname();
		
	    String username = appdata.get_username();
	    String password = appdata.get_userpwd();

	    // The key is appdata.MD5 of a fixed prefix followed by the username, so it differs per
	    // user.
	    String key = appdata.MD5("astgojifei" + username);
	    String post_url = appdata.get_server()
        + "/call.php?action=jiefei&key=" + urlEncode(key) + "&cmd=register&username=" 
        + urlEncode(username) + "&password=" + urlEncode(password) + "&air_bindmd5=" + urlEncode(air_bindmd5) + "&air_acctname=" + urlEncode(air_acctname) ;
	    							 
	    Log.i("gogo", "action_register:username>"+ username);	
	    int wapnet = 0;
	    // wapnet is 1 when appdata.network_wap() returns true, else 0, and is handed to the client
	    // before the request starts.
	    if (appdata.network_wap()) wapnet = 1;
	    
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.set_network_wap(wapnet);

	    client.get(post_url, new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(String response) {
	        	System.out.println(response);
	        	Log.i("gogo", "action_register:response>"+ response);
	 
	        	// Field 0 of the reply is the result code, field 1 the balance and field 2 the
	        	// expiry date. For example " 200,35,abc" trims and splits to ["200","35","abc"];
	        	// the first character parses as a digit, res stays "200", and balance 35 and
	        	// expiry abc are stored.
	        	String[] stringArr = response.trim().split(",");
	            int length=stringArr.length;
	        	
	            String res = "";
	            if (length>0) res = stringArr[0].trim();
	            if (res.length()>0) {
	            	String fres = res.substring(0,1);
	            	int nres;
	            	// If the first character of the code is not a digit it is removed, so "E12"
	            	// becomes "12" and matches the equality tests below.
	            	try {
	            	   nres = Integer.valueOf(fres);
	            	   Log.i("gogo", "fres>"+ fres + ":" + String.valueOf(nres) );
	               } catch (Exception e) {
	            	   // first character is not a digit: drop it
	            	   res = res.substring(1).trim();
	            	   Log.i("gogo", "Exception res>" + res );
                }
	            }
	            
	            // Success when the code equals 200 or contains 200 after its first character;
	            // "2001" does not match, since indexOf returns 0.
	            if (res.equals("200") || (res.indexOf("200")>0)) {
		        	String app_caption_regok = getApplicationContext().getResources().getString(R.string.app_caption_regok);
		        	showToast(app_caption_regok);
					
					if (length>1) appdata.set_balance(stringArr[1]);
					if (length>2) appdata.set_expireddate(stringArr[2]);
			      				      		
		        	appdata.set_config();	 
					
					// 注册成功,跳转至登录页面
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i); 
					mActivity.finish();  //取消该页面
				} else {
					String errtext = mActivity.getApplicationContext().getResources().getString(R.string.app_caption_regerr);
				    // The resource text is the default; the 12 test and then the 11 test may
				    // replace it, so the 11 message wins when both match.
				    if (res.indexOf("12")>0 || res.equals("12")) errtext= "绑定电话或账户已经存在!";
				    if (res.indexOf("11")>0 || res.equals("11")) errtext= "上级管理设置错误!";
				    Toast.makeText(mActivity, errtext, Toast.LENGTH_SHORT).show();
				} 
	        }
	        
	        @Override
	        public void onFailure(Throwable error, String content) { 
	        	Log.i("gogo", "action_register:onFailure");
	             	
	        	String errtext = "网络不通或服务器没有响应";
	        	Toast.makeText(mActivity, errtext, Toast.LENGTH_SHORT).show();
	        	
	        	super.onFailure(error, content);
	        }

	    }); 
	}
	
	/**
	 * String.valueOf turns null into the text "null" before encoding; if UTF-8 is reported
	 * unsupported, the unencoded text is returned.
	 */
	private static String urlEncode(String value) {
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
	
	public void showToast(String msg) {    	
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); 
	}
	
}
