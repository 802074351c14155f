/*
 * Shows the main menu grid and the user's name and balance, and sends the user to LoginActivity
 * whenever the stored login state is not "online". A grid click reloads config and acts on the
 * clicked position: it opens a screen, the dialer or a web page, refreshes account data, or logs
 * out. onRestart reacts to the state that LoginActivity left behind: "online" refreshes the
 * balance line, "offline" reopens login, and "close" finishes this activity. The static
 * action_userlogin sends the same request as LoginActivity.action_userlogin, but on success it
 * only updates the stored fields.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {

	private GridView gridview;
	    
	/**
	 * The position is the item's index in the order items were added in onCreate, not the number
	 * in the map name. For example, map5 (settings) is position 3, so reordering the adds changes
	 * what each position does.
	 */
	private AdapterView.OnItemClickListener clickListener=new AdapterView.OnItemClickListener(){
//listener第一步：监听器的实现
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
		{ 
			
			// Config is reloaded on each click, so values saved by other screens or by a finished
			// login request are current.
			AstgogooApp appdata = (AstgogooApp) getApplicationContext();
			appdata.get_config();			
			
			if(position==0)
			{ 
				// The refresh does not wait for the reply, so UserinfoActivity starts before the
				// new values arrive.
				MainActivity.action_userlogin(appdata);
				MainActivity.this.showToast("获取账户信息!");
		    	Intent i = new Intent(getApplicationContext(), UserinfoActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		    	startActivity(i);
	    	    
			}
			else if(position==1)
			{  
				
			    Intent i = new Intent(getApplicationContext(), PaytoActivity.class);
			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			    startActivity(i);
			}
			else if(position==2)
			{  
				// ACTION_DIAL with no data opens the dialer with an empty number.
				Intent myIntent  = new Intent(Intent.ACTION_DIAL);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				MainActivity.this.startActivity(myIntent);
			}
			else if(position==3)
			{  
			      
				Intent i = new Intent(getApplicationContext(), DailConfigActivity.class);
			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				MainActivity.this.startActivity(i);
			}
			
			else if(position==4)
			{  
				Intent i = new Intent(getApplicationContext(), ChangepwdActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				MainActivity.this.startActivity(i);
			}
			else if(position==5)
			{  
				// Logout clears the saved password and marks the state "offline". Because
				// LoginActivity fills the field from the stored password, its auto-login click
				// then stops at the blank check.
				appdata.set_loginState("offline");   
				appdata.set_userpwd("");
				appdata.set_config();
				

				Intent i = new Intent(MainActivity.this,LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				MainActivity.this.startActivity(i);
				
			}  
			else if(position==6)
			{   
				Intent i = new Intent(getApplicationContext(), NewffersActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				MainActivity.this.startActivity(i);
			}  
			else if(position==7)
			{   
				Intent i = new Intent(getApplicationContext(), ServiceActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				MainActivity.this.startActivity(i);
			}  
			else if(position==8)
			{ //tofriend
				// The recommend balance string is parsed as a double; only an amount above zero
				// opens the send screen, and zero or less shows the not-open toast.
				double recommendbalance=  Double.parseDouble(appdata.get_recommendbalance());
				if(recommendbalance>0){
					
				    Intent i = new Intent(getApplicationContext(), RecommendsendActivity.class);
				    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				    MainActivity.this.startActivity(i);
				}else{
	    	    	String app_caption_noreserved = "此功能暂未开放!";
	    	    	MainActivity.this.showToast(app_caption_noreserved);
				}
			}  
			else if(position==9)
			{    
			    // Position 9 opens the help URL received in field 9 of the login reply; an
			    // exception while parsing or starting the activity is only printed.
			    String http_url =appdata.get_air_help(); 
			    try{
			    	Uri uri = Uri.parse(http_url);
			    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    	MainActivity.this.startActivity(intent);
			    }catch(Exception e){
			        System.out.print("exception:get_air_help");
			    }
			}  
 
			else if(position==10)
			{    
				String username   = appdata.get_username();
		        String userpwd    = appdata.get_userpwd();
		        String md5userpwd = appdata.MD5(userpwd);   
			    // The wap URL adds the URI-encoded username and the MD5 of the stored password to
			    // the base URL received in field 11 of the login reply.
			    String http_url =appdata.get_air_gotowap()+"/call.php?action=wap_main&acctname="+Uri.encode(username)+"&password="+md5userpwd; 
			    
			    try{
			    	Uri uri = Uri.parse(http_url);
			    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    	MainActivity.this.startActivity(intent);
			    }catch(Exception e){
			        System.out.print("exception:get_air_gotowap");
			    }
			}   
		}
	}; 
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main); 
		
		AstgogooApp appdata = (AstgogooApp) getApplicationContext();
	    appdata.get_config();
		
	    gridview=(GridView)findViewById(R.id.gridview);  
	            
		//The array list to render into the GridView	    	
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>(); 

        String tree_get_balance   = getResources().getString(R.string.tree_get_balance);
        String tree_call          = getResources().getString(R.string.tree_call);
        String tree_gotowap       = getResources().getString(R.string.tree_gotowap);
        String tree_Setting       = getResources().getString(R.string.tree_Setting);
        
        String tree_payto       = getResources().getString(R.string.tree_payto);
        String tree_changepwd   = getResources().getString(R.string.tree_changepwd);
        String tree_tofriend    = getResources().getString(R.string.tree_tofriend);
        String tree_newffers    = getResources().getString(R.string.tree_newffers);
        String tree_logout      = getResources().getString(R.string.tree_logout);
        String tree_taobao      = getResources().getString(R.string.tree_taobao);
        
        String tree_service     = getResources().getString(R.string.tree_service);
        
        
		//render item
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("ItemImage", R.drawable.ic_getmony);//圖像資源的ID
		map1.put("ItemText", tree_get_balance);
		lstImageItem.add(map1);
		
		//render item
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("ItemImage", R.drawable.ic_mony);//圖像資源的ID
		map2.put("ItemText", tree_payto);
		lstImageItem.add(map2);
		
 		//render item
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("ItemImage", R.drawable.ic_menucall);//圖像資源的ID
		map3.put("ItemText", tree_call);
		lstImageItem.add(map3);
		
		//render item
		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("ItemImage", R.drawable.ic_config);//圖像資源的ID
		map5.put("ItemText", tree_Setting);
		lstImageItem.add(map5);
		
		//render item
		HashMap<String, Object> map8 = new HashMap<String, Object>();
		map8.put("ItemImage", R.drawable.ic_changepwd);//圖像資源的ID
		map8.put("ItemText", tree_changepwd);
		lstImageItem.add(map8);	
       
        //render item
        HashMap<String, Object> map9 = new HashMap<String, Object>();
        map9.put("ItemImage", R.drawable.ic_logout);//圖像資源的ID
        map9.put("ItemText", tree_logout);	
        lstImageItem.add(map9);

        //render item
        HashMap<String, Object> map7 = new HashMap<String, Object>();
        map7.put("ItemImage", R.drawable.ic_newffers);//圖像資源的ID
        map7.put("ItemText",  tree_newffers);  	        
        lstImageItem.add(map7);
        
        //render item
        HashMap<String, Object> map12 = new HashMap<String, Object>();
        map12.put("ItemImage", R.drawable.ic_service);//圖像資源的ID
        map12.put("ItemText",  tree_service);  	        
        lstImageItem.add(map12);
        
        //render item
        HashMap<String, Object> map6 = new HashMap<String, Object>();
        map6.put("ItemImage", R.drawable.ic_tofriend);//圖像資源的ID
        map6.put("ItemText",  tree_tofriend);  
        lstImageItem.add(map6);
        
        
        //render item
        HashMap<String, Object> map11 = new HashMap<String, Object>();
        map11.put("ItemImage", R.drawable.ic_taobao);//圖像資源的ID
        map11.put("ItemText",  tree_taobao);  	        
        lstImageItem.add(map11);
           
        //render item
        HashMap<String, Object> map10 = new HashMap<String, Object>();
        map10.put("ItemImage", R.drawable.ic_wap);//圖像資源的ID
        map10.put("ItemText", tree_gotowap);	
        lstImageItem.add(map10);
        
        
	        
		// SimpleAdapter binds each map's "ItemImage" and "ItemText" values to the ItemImage and
		// ItemText views of gridview_item, matched by array index.
		SimpleAdapter saImageItems = new SimpleAdapter(this,
				lstImageItem,// 數據源
				R.layout.gridview_item,// 顯示佈局
				new String[] { "ItemImage", "ItemText" },// 動態數組與圖像文件的對應關係
				new int[] { R.id.ItemImage, R.id.ItemText });// 實際界面的控件ID
	            
		gridview.setAdapter(saImageItems);  
	
		gridview.setOnItemClickListener(clickListener);//gridResource::onItem setOnListen
		
        String app_caption_banlace = getResources().getString(R.string.app_caption_banlace);
        
        // The text is the username, a space, the balance caption, a colon and the stored balance,
        // for example "alice <caption>:12.50".
        String info_Text =  appdata.get_username()+ " " + app_caption_banlace + ":" + appdata.get_balance() ;
        TextView userinfo_textview = (TextView) findViewById(R.id.userinfo_textview);       
	    userinfo_textview.setText(info_Text);	
		    
		    
	    // Any state other than "online" starts LoginActivity on top of this one, including the
	    // "close" that LoginActivity itself saves.
	    String loginState =  appdata.get_loginState();
	    if(loginState.equals("online")){
	    }else{
	    	
	    	Intent i = new Intent(this,LoginActivity.class);
	    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    	startActivity(i);
	    }
	}
    /**
     * Config is reloaded before the state is read, because LoginActivity or a logout may have
     * changed it while this activity was stopped.
     */
    @Override  
    protected void onRestart() {  
        
    	AstgogooApp appdata = (AstgogooApp) getApplicationContext();
	    appdata.get_config();
	    
	    
	    String loginState =  appdata.get_loginState();
	    if(loginState.equals("online")){
	    	String app_caption_banlace = getResources().getString(R.string.app_caption_banlace);
	        
	        String info_Text =  appdata.get_username()+ " " + app_caption_banlace + ":" + appdata.get_balance() ;
	        TextView userinfo_textview = (TextView) findViewById(R.id.userinfo_textview);       
		    userinfo_textview.setText(info_Text);		    	
	    }else if(loginState.equals("offline")){
	    	Intent i = new Intent(this,LoginActivity.class);
	    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    	startActivity(i);
	    	
	    }else if(loginState.equals("close")){
	    	// "close" means the login screen was left without logging in, so this activity closes
	    	// too; any other unknown state leaves the screen as it is.
	    	this.finish();
	    }
	    super.onRestart();  

    }  
    @Override
    protected void onResume() {
    	super.onResume();
 
    }	
    
    /**
     * Sends the same login GET as LoginActivity.action_userlogin from the stored name and
     * password. On success it updates the same fields, saves config and calls init_pstn_minute; it
     * does not finish any activity or change the UI.
     */
    public static int action_userlogin(AstgogooApp appdata){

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
		                
		        // The parsing is the same: a leading non-digit character is dropped from field 0
		        // before the "200" test.
		        String[] stringArr = response.trim().split(",");
		        int length = stringArr.length;
		        
		        String res = "";
		        if(length> 0){
		            res =stringArr[0].trim();
		        }
		        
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
		                
		        if(res.equalsIgnoreCase("200") || res.indexOf("200")>0){
		        	appdata.set_loginState("online");
		        	
		        	// Indexes 1 to 12 map to the same setters, in the same order, as in
		        	// LoginActivity.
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
		        	// The download URL is copied from the homepage after field 10 may have
		        	// replaced it.
		        	appdata.set_downurl(appdata.get_air_homepage());
		        	appdata.set_config();
		        	
	    	    
		    	    appdata.init_pstn_minute();
		        }
		    }
		            
		    // A failed request is only logged; the stored values keep what they were before.
		    @Override
		    public void onFailure(Throwable error,  String content) {
		        Log.i("gogo","action_userlogin:"+"onFailure");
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
