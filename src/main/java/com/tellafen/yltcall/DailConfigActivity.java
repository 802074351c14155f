/*
 * Settings screen for how calls are placed and for the bound phone number. The radio group maps
 * the pstn button to call type 0, the astgo button to 1 and the select button to 2. Each change is
 * saved at once through set_config. The bind button saves the phone-network minute allowance
 * locally, then action_editbindtel sends the new bound number to the server. On a 200 reply it
 * copies up to eleven reply fields into app state and closes the screen. onRestart refills the
 * fields from freshly loaded config.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class DailConfigActivity extends Activity {
	private RadioButton rb_callto_astgo ;
	private RadioButton rb_callto_pstn ;
	private RadioButton rb_callto_select ;
	private RadioGroup group;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialconfig);
        
        AstgogooApp appdata=((AstgogooApp)getApplicationContext());
        appdata.get_config();
        
        group=(RadioGroup)findViewById(R.id.dialconfigRadioGroup);
        rb_callto_astgo = (RadioButton)findViewById(R.id.dial_config_astgo);
        rb_callto_pstn = (RadioButton)findViewById(R.id.dial_config_pstn);
        rb_callto_select = (RadioButton)findViewById(R.id.dial_config_select);
        
        // Each value is checked separately; a stored call type outside 0 to 2 leaves no button
        // checked.
        if(appdata.get_callType()==0){rb_callto_pstn.setChecked(true);}
        if(appdata.get_callType()==1){rb_callto_astgo.setChecked(true);}
        if(appdata.get_callType()==2){rb_callto_select.setChecked(true);}
        
	      Button btn_edit_bindtel=(Button)findViewById(R.id.btn_edit_bindtel);
	      EditText bind_tel=(EditText)findViewById(R.id.bind_tel);
	      bind_tel.setText(appdata.get_bindtel());

	      EditText pstn_call_minute=(EditText)findViewById(R.id.pstn_call_minute);
	      pstn_call_minute.setText(String.valueOf(appdata.get_pstn_minute()));
	      
	      TextView pstn_call_minute_cur=(TextView)findViewById(R.id.TextView_pstn_call_minute_cur);
	      // Shows the minutes used so far, the total that AutoAnswerReceiver raises after each
	      // timed call.
	      pstn_call_minute_cur.setText("分钟. 已使用:"+String.valueOf(appdata.get_pstn_minute_cur()));
        
      group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
      {  
          @Override 
          public void onCheckedChanged(RadioGroup group, int checkedId)
          {
              // Reloads the config before changing one value and saving it.
              AstgogooApp appdata=((AstgogooApp)getApplicationContext());
              appdata.get_config();
              if(checkedId==rb_callto_astgo.getId())
              {
                  appdata.set_callType(1);
          		  appdata.set_config();
                  showToast(rb_callto_astgo.getText().toString());
                  }
               else if(checkedId==rb_callto_pstn.getId())
              {
              	  appdata.set_callType(0);
          		  appdata.set_config();
                  showToast(rb_callto_pstn.getText().toString());
              } 
               else if(checkedId==rb_callto_select.getId())
                {
                	appdata.set_callType(2);
            		appdata.set_config();
                    showToast(rb_callto_select.getText().toString());
                } 
          } 
      });

      btn_edit_bindtel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AstgogooApp appdata=((AstgogooApp)getApplicationContext());
				appdata.get_config();
				
				EditText pstn_call_minute=(EditText)findViewById(R.id.pstn_call_minute);
				String call_minute=pstn_call_minute.getText().toString().trim();
				int ncall_minute;
				Log.i("gogo", "call_minute>"+call_minute);
				// Non-numeric or empty input keeps the previous allowance; for example, "abc"
				// falls back to get_pstn_minute(). Negative numbers are accepted as typed.
				try{
					ncall_minute=Integer.valueOf(call_minute);
				}catch(Exception e){ncall_minute=appdata.get_pstn_minute();}
				// The allowance is saved before the server call, so it is kept even when the bind
				// request fails.
				appdata.set_pstn_minute(ncall_minute);
				appdata.set_config();
				
				String bindtel=bind_tel.getText().toString().trim();
		        Activity mActivity = DailConfigActivity.this;
				action_editbindtel(appdata,mActivity,bindtel);
			}});

    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    @Override
    protected void onRestart() {
        AstgogooApp appdata=((AstgogooApp)getApplicationContext());
        appdata.get_config();

        EditText bind_tel=(EditText)findViewById(R.id.bind_tel);
        bind_tel.setText(appdata.get_bindtel());

        EditText pstn_call_minute=(EditText)findViewById(R.id.pstn_call_minute);
        pstn_call_minute.setText(String.valueOf(appdata.get_pstn_minute()));
        
        TextView pstn_call_minute_cur=(TextView)findViewById(R.id.TextView_pstn_call_minute_cur);
        pstn_call_minute_cur.setText("分钟. 已使用:"+String.valueOf(appdata.get_pstn_minute_cur()));
        super.onRestart();
    }

    
    public void action_editbindtel(AstgogooApp appdata,final Activity mActivity,final String newtel){
    	// An unchanged number closes the screen without any request.
    	if(appdata.get_bindtel().equals(newtel)){finish();return;}
    	String username=appdata.get_username();
    	String userpwd=appdata.get_userpwd();
    	String md5userpwd=appdata.MD5(userpwd);
    	
        String key=appdata.MD5("astgojifei"+username);
    	// Uses the same key and credential fields as the password change, with cmd=editbindtel and
    	// the encoded new number.
    	String post_url=appdata.get_server()+"/call.php?action=jiefei&key="+key+"&cmd=editbindtel&username="+Uri.encode(username)+"&userpwd="+md5userpwd+"&bindtel="+Uri.encode(newtel);
	    
    	// credentials are left out of the log
    	if(BuildConfig.DEBUG){Log.i("gogo", "action_editbindtel:"+"post_url>"+appdata.get_server()+"/call.php?action=jiefei&cmd=editbindtel&username="+username+"&bindtel="+newtel);}
    	int wapnet=0;
    	if(appdata.network_wap()){wapnet=1;}
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.set_network_wap(wapnet);
    	client.get(post_url, new AsyncHttpResponseHandler(){
    	    @Override
            public void onSuccess(String response) {
    	        System.out.println(response);
    	        if(BuildConfig.DEBUG){Log.i("gogo", "action_editbindtel:"+"response>"+response);}
    	        String[] stringArr=response.trim().split(",");
    	        int length=stringArr.length;
    	        String res="";
    	        if(length>0){res=stringArr[0].trim();}
    	        if(res.length()>0){
    	        		// drop a leading non-digit character before the status code
    	        		String fres=res.substring(0,1);
    	        		try{
    	        			int nres=Integer.valueOf(fres);
		    	    		Log.i("gogo", "fres>"+fres+":"+String.valueOf(nres));
    	        		}catch(Exception e){
    	        		res=res.substring(1).trim();
		    	    		Log.i("gogo", "Exception res>"+res);
    	        		}
    	        }
                // Each field is guarded by the array length, so a short reply updates only the
                // leading fields. For example, "200,12.5,x" sets only the balance and expiry date.
                if(res.equals("200") || res.indexOf("200")>0){
		            if(length>1){appdata.set_balance(stringArr[1]);}
		            if(length>2){appdata.set_expireddate(stringArr[2]);}
		            // The stored bound number is taken from the server's reply, not from the text
		            // the user typed.
		            if(length>3){appdata.set_bindtel(stringArr[3]);}
		            if(length>4){appdata.set_ratename(stringArr[4]);}
		            if(length>5){appdata.set_recommendbalance(stringArr[5]);}
		            if(length>6){appdata.set_air_gift(stringArr[6]);}
		            if(length>7){appdata.set_service(stringArr[7]);}
		            if(length>8){appdata.set_newffers(stringArr[8]);}
		            if(length>9){appdata.set_air_help(stringArr[9]);}
		            if(length>10){appdata.set_air_homepage(stringArr[10]);}
		            if(length>11){appdata.set_air_gotowap(stringArr[11]);}
		            
    	        	// The screen closes only on success; on an error it stays open with the typed
    	        	// values.
    	        	finish();
                }else{
                	// A 403 status gets the no-permission message; any other status gets the
                	// generic failure message.
                	if((res.indexOf("403")>0) || (res.equals("403"))){
                    	showToast("您没有权限修改绑定号码");            		
                	}else{
                    	showToast("修改绑定失败");
                	}
                }
    	    }
    	    @Override
            public void onFailure(Throwable error, String content) {
    			if(BuildConfig.DEBUG){Log.i("gogo", "action_editbindtel:onFailure");}
    			
    	    	// On no response, shows a server-not-responding message and then falls through to
    	    	// the library's default handling.
    	    	showToast("服务器没有响应");
    			
                super.onFailure(error, content);
            }
    	});     	
    }
	public void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
