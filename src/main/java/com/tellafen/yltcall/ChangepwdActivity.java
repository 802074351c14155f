/*
 * Screen for changing the account password. The button handler first checks that the new password
 * was typed the same way twice and that no field is empty. action_changepwd then sends a GET to
 * the server's call.php carrying the user name, an MD5 of the stored password, an MD5 key built
 * from a fixed prefix plus the user name, and both passwords. The reply is a comma-separated line
 * whose first field is a status code. On status 200 it updates balance and expiry, stores the new
 * password and opens LoginActivity; otherwise it shows an error toast.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class ChangepwdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changpwd);
        
		Button btnchangepwd=(Button)findViewById(R.id.btnchangepwd);
        AstgogooApp appdata=((AstgogooApp)getApplicationContext());
        
		appdata.get_config();
		
		
		btnchangepwd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText cur_password_edit=(EditText)findViewById(R.id.cur_password);
				EditText new_password_edit=(EditText)findViewById(R.id.new_password);
				EditText renew_password_edit=(EditText)findViewById(R.id.renew_password);
				String cur_password=cur_password_edit.getText().toString().trim();
				String new_password=new_password_edit.getText().toString().trim();
				String renew_password=renew_password_edit.getText().toString().trim();
				// The mismatch check runs first, so two empty new-password fields pass it and are
				// caught by the empty check below.
				if(!new_password.equals(renew_password)){
					String app_caption_inputpwderr=getApplicationContext().getResources().getString(R.string.app_caption_inputpwderr);
					showToast(app_caption_inputpwderr);
				}else{
			        // action_changepwd returns as soon as the request is queued, so the button is
			        // enabled again before the reply arrives.
			        btnchangepwd.setEnabled(false);
					if(cur_password.equals("") || new_password.equals("")){
						String app_caption_inputerr=getApplicationContext().getResources().getString(R.string.app_caption_inputerr);
						showToast(app_caption_inputerr);
					}else{
				        Activity mActivity = ChangepwdActivity.this;
						action_changepwd(appdata,mActivity,new_password,cur_password);
					}
			        btnchangepwd.setEnabled(true);
				}
			}});
	
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
    }

    
    public void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    public void action_changepwd(AstgogooApp appdata,final Activity mActivity,final String newpwd,final String oldpwd){
    	String username=appdata.get_username();
    	String userpwd=appdata.get_userpwd();
    	String md5userpwd=appdata.MD5(userpwd);
    	
    	// Returns without any toast if the stored user name or password, or either typed password,
    	// is empty.
    	if(username.equals("") || userpwd.equals("") || newpwd.equals("") || oldpwd.equals("")){ return;}
    	
        String key=appdata.MD5("astgojifei"+username);
    	String post_url=appdata.get_server()+"/call.php?action=jiefei&key="+key+"&cmd=changepwd&username="+Uri.encode(username)+"&userpwd="+md5userpwd+"&newpwd="+Uri.encode(newpwd)+"&oldpwd="+Uri.encode(oldpwd);
	    
    	// credentials are left out of the log
    	if(BuildConfig.DEBUG){Log.i("gogo", "action_changepwd:"+"post_url>"+appdata.get_server()+"/call.php?action=jiefei&cmd=changepwd&username="+username);}
    	int wapnet=0;
    	if(appdata.network_wap()){wapnet=1;}
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.set_network_wap(wapnet);
    	client.get(post_url, new AsyncHttpResponseHandler(){
    	    @Override
            public void onSuccess(String response) {
    	        System.out.println(response);
    	        if(BuildConfig.DEBUG){Log.i("gogo", "action_changepwd:"+"response>"+response);}
    	        // The reply is split on commas; field 0 is the status, field 1 the balance and
    	        // field 2 the expiry date.
    	        String[] stringArr=response.trim().split(",");
    	        int length=stringArr.length;
    	        String res="";
    	        if(length>0){res=stringArr[0].trim();}
    	        if(res.length()>0){
    	        		// drop a leading non-digit character before the status code
    	        		String fres=res.substring(0,1);
    	        		try{
    	        			// For example, a first field of "#200" makes this parse throw, and the
    	        			// catch strips it to "200".
    	        			int nres=Integer.valueOf(fres);
		    	    		Log.i("gogo", "fres>"+fres+":"+String.valueOf(nres));
    	        		}catch(Exception e){
    	        		res=res.substring(1).trim();
		    	    		Log.i("gogo", "Exception res>"+res);
    	        		}
    	        }
                // Exact "200" matches through equals; indexOf(...)>0 also accepts "200" found
                // after the first character, as in "ok200".
                if(res.equals("200") || res.indexOf("200")>0){
		            if(length>1){appdata.set_balance(stringArr[1]);}
		            if(length>2){appdata.set_expireddate(stringArr[2]);}
    	        	
        			String app_caption_changepwdok=getApplicationContext().getResources().getString(R.string.app_caption_changepwdok);
 	                showToast(app_caption_changepwdok);
			        appdata.set_userpwd(newpwd);
        	        Intent loginIntent = new Intent(getApplicationContext(),LoginActivity.class);
        	        // A new task is needed because the activity is started from the application
        	        // context.
        	        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	        startActivity(loginIntent);
					mActivity.finish();
                }else{
        			String app_caption_changepwderr=getApplicationContext().getResources().getString(R.string.app_caption_changepwderr);
 	                showToast(app_caption_changepwderr);            	
                }
    	    }
    	    @Override
            public void onFailure(Throwable error, String content) {
    			if(BuildConfig.DEBUG){Log.i("gogo", "action_changepwd:onFailure");}
    			
    			// A network failure reuses the input-error text, then hands off to the library's
    			// default handling.
    			String app_caption_inputerr=getApplicationContext().getResources().getString(R.string.app_caption_inputerr);
    			showToast(app_caption_inputerr);
    			
                super.onFailure(error, content);
            }
    	});     	
    }
}
