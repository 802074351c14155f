/*
 * Shows a waiting screen after an outgoing call has been intercepted, asks the server to ring the
 * user back, and when the screen closes refreshes the account, writes a call-log entry and reopens
 * the dialer. onCreate sets the submit flag to 1 on the shared app object. onResume sees that
 * flag, clears and saves it, then calls action_submitcall, so each flag setting sends one request.
 * Both server requests here reply with comma-separated text whose first field is a status code,
 * and both use the same parsing. A broadcast on the registered action, or the cancel button,
 * finishes the activity, and onDestroy then clears the wait state.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class OutgoingCallActivity  extends Activity {
	/**
	 * Finishes this screen on any broadcast that matches the filter registered in onCreate. It is
	 * unregistered in onDestroy, so registration and removal must stay paired.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){		
        @Override
        public void onReceive(Context context,Intent intent){
        	OutgoingCallActivity.this.finish();
        	Log.i("gogo","BroadcastReceiver close OutgoingCallActivity");
        }
	};
	@Override
	protected void onDestroy(){
		unregisterReceiver(receiver);
		AstgogooApp appdata = (AstgogooApp) getApplicationContext();
        // Every entry point here calls get_config on appdata before reading its fields.
        appdata.get_config();
        // Sets the wait state back to 0. The submit callback sets it to 1 only while the screen is
        // not finishing, so a reply that arrives after this point leaves it at 0.
        appdata.set_waitState(0);//取消回拨
        // This only starts an asynchronous request and returns 0 at once, so the balance fields
        // update after this activity is gone.
        action_userlogin(appdata);//查下帐号余额等信息
        //写入通话记录
        try {
        	// Logs the callee as both name and number, with duration 0 and the entry not marked
        	// new. Any exception is swallowed so that teardown still reaches the dialer and
        	// super.onDestroy.
        	String callee = appdata.get_callee();
        	ContentValues values = new ContentValues();
        	values.put(CallLog.Calls.CACHED_NAME, callee);
        	values.put(CallLog.Calls.NUMBER, callee);
        	values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        	values.put(CallLog.Calls.DURATION, 0);
        	values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        	values.put(CallLog.Calls.NEW, 0);
        	this.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    	} catch (Exception e) {
    	}
    	try {
	    	Intent myIntent = new Intent(Intent.ACTION_DIAL); 
	    	// Starts the dialer in a new task because this activity is being destroyed; a failure
	    	// here is ignored.
	    	myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   		
	        startActivity(myIntent);
    	} catch (Exception e) {
    	}
    	super.onDestroy();
	}
	@Override
	protected void onStart(){		
        super.onStart();
    }
	@Override
    protected void onResume(){
		AstgogooApp appdata = (AstgogooApp) getApplicationContext();		 
		 appdata.get_config();
		 Log.i("gogo","appdata.get_submit():"+ String.valueOf(appdata.get_submit()));
		 // The flag is 1 only after onCreate or the receiver sets it. Clearing and saving it
		 // before sending stops a later onResume, such as one after returning from another app,
		 // from submitting the same callback again.
		 if(appdata.get_submit()==1){
			 appdata.set_submit(0);
	         appdata.set_config();
			 action_submitcall(appdata,this);
		 }
        super.onResume();
    }
	@Override
	protected void onStop(){
		super.onStop();
    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ongoing_call_notification);   
        
        AstgogooApp appdata = (AstgogooApp) getApplicationContext();
        appdata.get_config();
        // Marks a callback request as pending; onResume, which runs after onCreate, sends it.
        appdata.set_submit(1);
        String callee = appdata.get_callee();
        TextView callee_newffers 	=	(TextView)findViewById(R.id.callee_newffers);
        // The offers text held in appdata is rendered as HTML.
        Spanned  html 			  	=	Html.fromHtml(appdata.get_newffers());
        callee_newffers.setText(html);
        TextView callee_textview 	=	(TextView)findViewById(R.id.callee);
        String   calleename 		= 	appdata.getNameFromPhone(callee);
        callee_textview.setText(calleename);                
        TextView  name_textview 	=	(TextView)findViewById(R.id.callee_name);
        Resources appinfo 	= getApplicationContext().getResources();
        // Starts with the submitting caption; action_submitcall later replaces it with the success
        // text, the error text or a network message.
        String caption		= appinfo.getString(R.string.app_caption_submit);		
        name_textview.setText(caption);
        
        IntentFilter filter = new IntentFilter("com.tellafen.yltcall.outcall.service.broadcast"); 
        registerReceiver(receiver,filter); 
        Button btncancel = (Button) findViewById(R.id.btncancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Cancel only finishes the activity; onDestroy does all the cleanup.
            	OutgoingCallActivity.this.finish();
            }
        });
    }
    /**
     * Builds a GET request carrying the username, the MD5 of the password, and a key that is the
     * MD5 of a fixed prefix joined to the username. It fires the request asynchronously and
     * returns 0 at once. The result reaches appdata only through the callback. Being static, it
     * needs no activity instance.
     */
    public static int action_userlogin(final AstgogooApp appdata) {
		String air_bindmd5  	= appdata.get_air_bindmd5();
		//已绑定的MD5
    	String air_acctname  	= appdata.get_air_acctname();
		//已绑定的accountname
		String server 			= appdata.get_server();
		String username			= appdata.get_username();//注册用户名
		String userpwd 			= appdata.get_userpwd();//注册密码
		String md5userpwd 		= appdata.MD5(userpwd);
		String signstr 			= "astgojifei" + username;
    	String key				= appdata.MD5(signstr);
		// Only the username goes through Uri.encode; the other query values are appended as they
		// are.
		String post_url = server + "/call.php?action=jiefei&key=" + key + "&cmd=userlogin&username=" + Uri.encode(username) + "&userpwd=" + md5userpwd + "&air_bindmd5=" + air_bindmd5+ "&air_acctname=" + air_acctname;
		Log.i("gsm", "action_userlogin");
		int wapnet = 0;
		// wapnet is 1 when network_wap reports true, otherwise 0, and it is handed to the client.
		if (appdata.network_wap()) {
			wapnet = 1;
		}
		 AsyncHttpClient client = new AsyncHttpClient();
		 client.set_network_wap(wapnet);
		 client.get(post_url, new AsyncHttpResponseHandler() {
			 @Override
			 public void onSuccess(String response) {
				 System.out.println(response);
				 Log.i("gogo", "action_userlogin:response>" + response );
				 String res 		= "";
				 // The reply is split on commas and the trimmed first field becomes the status.
				 String[] sres		= response.trim().split(",");
				 int lenres =sres.length;
				 if(lenres>0) res 		= sres[0].trim();
				 if(res.length()>0){	 
					 // If the first character is not a digit, Integer.valueOf throws and that
					 // character is dropped, so "A200" becomes "200". The parsed n is used only
					 // for logging.
					 String fres = res.substring(0,1);
					 try {
						 int n = Integer.valueOf(fres);
						 Log.i("gogo", "fres>" + fres + ":" + String.valueOf(n) );
					 } catch (Exception e) {
						 res = res.substring(1).trim();
						 Log.i("gogo", "Exception res>" + res );
					 }
				 }
				 
				 // Success means the status equals "200" or contains "200" after position 0. For
				 // example, "1200" passes, but "2005" fails because its indexOf is 0.
				 if (res.equalsIgnoreCase("200") || res.indexOf("200") > 0) {
					 	appdata.set_loginState("online");
					 	//res balance expireddate bindtel ratename
					    if(lenres>1) appdata.set_balance(sres[1]);
					    if(lenres>2) appdata.set_expireddate(sres[2]);
					    if(lenres>3) appdata.set_bindtel(sres[3]);
					    if(lenres>4) appdata.set_ratename(sres[4]);
					    if(lenres>5) appdata.set_recommendbalance(sres[5]);
					    if(lenres>6) appdata.set_air_gift(sres[6]);
					    if(lenres>7) appdata.set_service(sres[7]);
					    if(lenres>8) appdata.set_newffers(sres[8]);							    
					    if(lenres>9) appdata.set_air_help(sres[9]);
					    if(lenres>10) appdata.set_air_homepage(sres[10]);
					    if(lenres>11) appdata.set_air_gotowap(sres[11]);
					    if(lenres>12) appdata.set_acctname(sres[12]);
					    // The download URL is copied from the homepage value, which may just have
					    // been updated, before the state is saved.
					    appdata.set_downurl(appdata.get_air_homepage());
					    appdata.set_config();
					    appdata.init_pstn_minute();
				 }
			 }
			 @Override
			 public void onFailure(Throwable error, String content) {
				 Log.i("gogo", "action_userlogin:onFailure" );
				 // A failure is only logged; the login state and balance stay as they were.
				 super.onFailure(error, content);
			 }
		 });
		 return 0;
	}
	/**
	 * Sends the call command with the stored callee number, appended unencoded, and reports the
	 * outcome in the callee_name view. The view is captured as final for the callbacks.
	 */
	public void action_submitcall(final AstgogooApp appdata,Activity mActivity){
  		final TextView  name_textview 	=	(TextView)findViewById(R.id.callee_name);
  		String username 	= appdata.get_username();
        String userpwd 		= appdata.get_userpwd();
        String md5userpwd 	= appdata.MD5(userpwd);
        String phone        = appdata.get_callee();
        
        String signstr 		= "astgojifei" + username;
    	String key			= appdata.MD5(signstr);        
    	String post_url = appdata.get_server() + "/call.php?action=jiefei&key=" + key + "&cmd=call&username=" + Uri.encode(username) + "&userpwd=" + md5userpwd + "&phone=" +phone;
    	 Log.i("gogo", "action_submitcall");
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
            	Log.i("gogo", "action_submitcall:response>" + response );
            	String res 		= "";
				 String[] sres		= response.trim().split(",");               	
				 int lenres =sres.length;
				 if(lenres>0) res 		= sres[0].trim();
				 if(res.length()>0){    
					 String fres = res.substring(0,1);
					 try {
					     int n = Integer.valueOf(fres);
					     Log.i("gogo", "fres>" + fres + ":" + String.valueOf(n) );
					     } catch (Exception e) {
					    	 res = res.substring(1).trim();
					    	 Log.i("gogo", "Exception res>" + res );
					     }
				 }                    
				 // Here success is exactly "0" after the prefix stripping, unlike the "200" rule
				 // used for login.
				 if (res.equals("0")) {
					 //回拨请求成功
				 	 if(lenres>1) appdata.set_balance(sres[1]);
				 	 if(lenres>2) appdata.set_expireddate(sres[2]);
					 Resources appinfo 	= getApplicationContext().getResources();
					 String caption		= appinfo.getString(R.string.app_caption_submit_ok);
					 name_textview.setText(caption);				  	
					 // If the user cancelled before the reply, isFinishing is true and the wait
					 // state stays 0, as onDestroy left it.
					 if(!isFinishing()) appdata.set_waitState(1);						  	
					 appdata.set_config();
				 }else {
					 appdata.set_waitState(0);
			  		 Resources appinfo 	= getApplicationContext().getResources();
					 String caption		= appinfo.getString(R.string.app_caption_submit_err);
					 // The error caption is followed by the raw status, for example the caption
					 // plus "5".
					 name_textview.setText(caption + res);
				 }	
            }
             @Override
             public void onFailure(Throwable error, String content) {
        		 Log.i("gogo", "action_submitcall:onFailure" );
        		 String s="网络不通或服务器没有响应";
				 name_textview.setText(s);
				 // A network failure also clears the wait state, so no callback is treated as
				 // pending.
				 appdata.set_waitState(0);
                 super.onFailure(error, content);
             }

        });        
  	}
}
