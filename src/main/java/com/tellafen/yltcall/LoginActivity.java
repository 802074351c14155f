/*
 * Shows the login screen, fills it from saved settings, and sends the login request to the server.
 * onCreate loads config, marks the state "close", reads two account lines from a bundled resource
 * with get_air_data, then optionally clicks Login itself. The click stores the typed name and
 * password on the shared AstgogooApp object and calls action_userlogin. The response handler of
 * action_userlogin parses the comma-separated reply into app fields and finishes this screen, or
 * it shows an error and re-enables the button. MainActivity reads the same login state to decide
 * what to do when it restarts.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class LoginActivity extends Activity {
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
	    Button btnLogin    = (Button) findViewById(R.id.btnLogin);   
	    final EditText username_edit = (EditText) findViewById(R.id.username);
	    final EditText password_edit = (EditText) findViewById(R.id.password);
	    
	    final   CheckBox save_password = (CheckBox) findViewById(R.id.checkBox_savepassword);  
	    final	AstgogooApp appdata = (AstgogooApp) getApplicationContext();
	    
	    // Saved values must be loaded first, because the checkbox and both text fields below are
	    // filled from them.
	    appdata.get_config();
	    
	    save_password.setChecked(false);
	    if(appdata.get_save_password() ==1){
	    	save_password.setChecked(true);
	    }
	    
	    username_edit.setText(appdata.get_username());
	    password_edit.setText(appdata.get_userpwd());
	    
	    // The state is "close" until a login succeeds, so if the user leaves without logging in,
	    // MainActivity.onRestart sees "close" and finishes.
	    appdata.set_loginState("close");
	    appdata.set_config();
		// This runs after set_config, so any non-empty lines in the bundled resource replace the
		// stored air_acctname and air_bindmd5 values.
		this.get_air_data(appdata);

	    
	    btnLogin.setEnabled(true);
	    
	    btnLogin.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) { 
	    		EditText username_edit = (EditText) findViewById(R.id.username);
	    		EditText password_edit = (EditText) findViewById(R.id.password);
	    		
	    		String username = username_edit.getText().toString().trim();
	    		String userpwd  = password_edit.getText().toString().trim();
	    		
	    		// The name and password are stored before the empty check, so blank input still
	    		// replaces the stored values even though no request is sent.
	    		appdata.set_username(username);
	    		appdata.set_userpwd(userpwd);
	    		
	    		// If either field is blank after trimming, nothing is sent and the button stays
	    		// enabled.
	    		if(username.equals("") || userpwd.equals("")){
	    			return;
	    		}
	    			
	    		// The button stays disabled until one of the response handlers in action_userlogin
	    		// enables it again.
	    		btnLogin.setEnabled(false);
	    		
	    		String caption_logining = getApplicationContext().getResources().getString(R.string.caption_logining);
	    		btnLogin.setText(caption_logining);
	    		
	    		
	    		// The request is asynchronous and returns at once, so the checkbox value below is
	    		// recorded before any reply is handled.
	    		LoginActivity.action_userlogin(appdata,LoginActivity.this);  

	    		if(save_password.isChecked()){
	    			appdata.set_save_password(1);
	    		}else{
	    			appdata.set_save_password(0);
	    		}
	    	}     
	    });
	    // Auto-login must come after the listener is set, or performClick would do nothing; with
	    // an empty saved password the click returns at the blank check.
	    if(appdata.get_save_password() ==1){
	    	btnLogin.performClick();  	
	    }
	    
	    TextView registerScreen = (TextView) findViewById(R.id.link_to_register);
	    
	    registerScreen.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) { 
	    		//To_Registeractivity
	    	    Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
	    	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    	    startActivity(i);
	    	    finish();
	    	    // The state is set to "offline" after finish, so a restarted MainActivity sends
	    	    // the user back to this login screen.
	    	    appdata.set_loginState("offline");

	    	}
	    });
	
	    TextView link_to_cardpay = (TextView) findViewById(R.id.link_to_cardpay);
	    
	    link_to_cardpay.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) { 
	    		// The pay page is the configured server base with "/pay.php" appended, opened in
	    		// whatever app handles ACTION_VIEW.
	    		String http_url = appdata.get_server() + "/pay.php" ;

	    		Uri uri = Uri.parse(http_url);
	    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    		startActivity(intent);
	    	}
	    });  
	}
	@Override
	protected void onRestart() {
	
		AstgogooApp appdata = (AstgogooApp) getApplicationContext();
		appdata.get_config();
		this.get_air_data(appdata);
		
		super.onRestart();
	}
	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
	}
    /**
     * Reads the whole raw resource into one buffer sized by available() and decodes it as GBK; any
     * exception is printed and leaves the result as an empty string.
     */
    public String readFromRaw(int fileInRaw) {   
		String res = "";   
		try{   
			InputStream in = getResources().openRawResource(fileInRaw);   
			int length = in.available();   
			byte [] buffer = new byte[length];   
			in.read(buffer);       
			res = EncodingUtils.getString(buffer, "GBK");  
			in.close();   
		}catch(Exception e){   
			e.printStackTrace();   
		}   
		return res;   
    }   
    public int get_air_data(AstgogooApp appdata){
    	String res = readFromRaw(R.drawable.config);   
    	try{
    		String[] stringArr = res.trim().split("\r\n");
    		int length = stringArr.length;
    		
    		Log.i("gogo","config lines:"+String.valueOf(length));
    		
    		if(length>=1){
    			String air_acctname = stringArr[0].trim();
    			if(air_acctname==null||air_acctname.equals("")){
    				
    			}else{
    				Log.i("gogo","air_acctname:"+air_acctname);
    				appdata.set_air_acctname(air_acctname);
    				appdata.set_config();
    			}
    		}
    		if(length>=2){
    			String air_bindmd5 = stringArr[1].trim();
    			if(air_bindmd5==null||air_bindmd5.equals("")){
    				
    			}else{
    				Log.i("gogo","air_bindmd5:"+air_bindmd5);
    				appdata.set_air_bindmd5(air_bindmd5);
    				appdata.set_config();
    			}
    		}
    		
    	}catch(Exception e){   
    		e.printStackTrace();   
    	}      	
    	return 0;
    }
    
    /**
     * Builds a GET URL from stored values: the key is the MD5 of a fixed prefix plus the username,
     * the password is sent as its MD5, only the username is URI-encoded, and the two air fields
     * are appended as stored. The client's wap flag is 1 when network_wap() is true.
     */
    public static int action_userlogin(final AstgogooApp appdata,final Activity mActivity){
    	
    	String air_bindmd5 = appdata.get_air_bindmd5();
    	String air_acctname= appdata.get_air_acctname();
    	
    	String username = appdata.get_username();
		String userpwd  = appdata.get_userpwd();
		String md5userpwd = appdata.MD5(userpwd);
		
		String key = appdata.MD5( "astgojifei" + username);
		String post_url = appdata.get_server() + "/call.php?action=jiefei&key=" + key + "&cmd=userlogin&username="+Uri.encode(username)+"&userpwd="+md5userpwd+"&air_bindmd5="+air_bindmd5+"&air_acctname="+air_acctname;
		
		Log.i("gsm","action_userlogin:"+username);
		
		int wapnet = 0;
		if(appdata.network_wap()){
			wapnet = 1;
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.set_network_wap(wapnet);
		
		client.get(post_url, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		        System.out.println(response);		        
		        Log.i("gogo","action_userlogin:"+"response>"+response);
		                
		        // The reply is a comma-separated list: field 0 is a status code and fields 1 to 12
		        // are account values.
		        String[] stringArr = response.trim().split(",");
		        int length = stringArr.length;
		        
		        String res = "";
		        if(length> 0){
		            res =stringArr[0].trim();
		        }
		        
		        // If the first character is not a digit, it is dropped. For example, "x200" fails
		        // Integer.valueOf("x"), so res becomes "200"; "200" parses and stays as it is.
		        if(res.length()>0){
		            String fres = res.substring(0,1);
		            try{
		                int  nres= Integer.valueOf(fres);
		                Log.i("gogo","fres>"+fres+":"+String.valueOf(nres));
		            }catch(Exception e){
		                res =res.substring(1).trim();
		                Log.i("gogo","Exception res>"+res);
		            }
		        }
		                
		        // A reply counts as success if it is exactly "200" or contains "200" after its
		        // first character; for example, "1200" gives indexOf 1 and passes.
		        if(res.equalsIgnoreCase("200") || res.indexOf("200")>0){
		        	appdata.set_loginState("online");
		        	
		        	// Each field is copied only if the reply is long enough, so a shorter reply
		        	// leaves the later stored values unchanged; indexes 1 to 12 map in the order
		        	// shown.
		        	if(length>1){
		        		appdata.set_balance(stringArr[1]);
		        	}
		        	if(length>2){
		        		appdata.set_expireddate(stringArr[2]);
		        	}
		        	if(length>3){
		        		appdata.set_bindtel(stringArr[3]);
		        	}
		        	if(length>4){
		        		appdata.set_ratename(stringArr[4]);
		        	}
		        	if(length>5){
		        		appdata.set_recommendbalance(stringArr[5]);
		        	}

		        	if(length>6){
		        		appdata.set_air_gift(stringArr[6]);
		        	}
		        	if(length>7){
		        		appdata.set_service(stringArr[7]);
		        	}	
		        	if(length>8){
		        		appdata.set_newffers(stringArr[8]);
		        	}	
		        	if(length>9){
		        		appdata.set_air_help(stringArr[9]);
		        	}	
		        	if(length>10){
		        		appdata.set_air_homepage(stringArr[10]);
		        	}	
		        	if(length>11){
		        		appdata.set_air_gotowap(stringArr[11]);
		        	}	                    
		        	if(length>12){
		        		appdata.set_acctname(stringArr[12]);
		        	}	                    
		        	// The download URL is copied after the homepage field, so it picks up a
		        	// homepage sent in this reply.
		        	appdata.set_downurl(appdata.get_air_homepage());
		        	appdata.set_config();
		    	    
		    	    appdata.init_pstn_minute();
		    	    // Finishing this screen returns to the activity below it, which is
		    	    // MainActivity when it started this login.
		    	    mActivity.finish();
		        }else{
		        	
		        	String errtext = "";		                
		            String getres = res.trim();
		            // Codes 404, 403 and 401 each get a fixed message; any other failing code gets
		            // the app_caption_loginerr string.
		            if(getres.equalsIgnoreCase("404")){
		                errtext = "绑定电话或账户不存在";
		            }else if(getres.equalsIgnoreCase("403")){
		                errtext = "密码错误";
		            }else if(getres.equalsIgnoreCase("401") ){
		                errtext = "账户被限制登录";
		            }else{
		                errtext = mActivity.getApplicationContext().getResources().getString(R.string.app_caption_loginerr);
		            }
		            
		            Toast.makeText(mActivity, errtext, Toast.LENGTH_SHORT).show();
		            
		    		// The button is looked up on the passed activity, because this static method
		    		// has no reference to the local button.
		    		Button btnLogin    = (Button) mActivity.findViewById(R.id.btnLogin);   

		    		//caption_login
		    		String caption_login = mActivity.getApplicationContext().getResources().getString(R.string.caption_login);
		    		btnLogin.setText(caption_login);
		    		
		    		btnLogin.setEnabled(true);
		        }
		    }
		            
		    @Override
		    public void onFailure(Throwable error,  String content) {
		        Log.i("gogo","action_userlogin:"+"onFailure");
		                
		        // Network or server failure shows a fixed message and restores the button so the
		        // user can try again.
		        String errtext = "网络不通或服务器没有响应";
		        Toast.makeText(mActivity, errtext, Toast.LENGTH_SHORT).show();
		                
		        Button btnLogin    = (Button) mActivity.findViewById(R.id.btnLogin);   
		        btnLogin.setEnabled(true);
		                
		        //caption_login
		        String caption_login = mActivity.getApplicationContext().getResources().getString(R.string.caption_login);
		        btnLogin.setText(caption_login);
		    	super.onFailure(error,content);
		    }  
		});        	
    	return 0;
	}    
	/**
	 * Shows msg as a short toast on this activity.
	 */
	public void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();	
	}		
}
