/*
 * Chooser shown before an outgoing call, with two rows: the app-name row and the phone-network
 * row. Row 0 clears select_pstn, sets submit to 1 and opens OutgoingCallActivity. Row 1 sets
 * select_pstn to 1, sets submit to 0 and dials the stored callee directly with ACTION_CALL. Either
 * choice saves the config and closes the chooser; AutoAnswerReceiver later clears select_pstn once
 * the phone is idle.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class DialselectActivity extends Activity {
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                int position, long id) {
        	AstgogooApp appdata=(AstgogooApp)getApplicationContext();
            appdata.get_config();
              // Positions follow the order rows are added in onCreate: 0 is the app-name row, and
              // any other position is the phone-network row.
              if(position==0){
                  appdata.set_select_pstn(0);
            	  appdata.set_submit(1);
            	  appdata.set_config();
          		  Intent outintent = new Intent(getApplicationContext(),OutgoingCallActivity.class);
			      outintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			      startActivity(outintent);
              }else{
                  appdata.set_select_pstn(1);
            	  appdata.set_submit(0);
            	  appdata.set_config();
          		  Uri uri=Uri.parse("tel:"+appdata.get_callee()); 
            	  Intent it=new Intent(Intent.ACTION_CALL,uri); 
    			  it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	  startActivity(it); 
              }
              finish();
        }
    };     	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialselect);
        
        ListView list = (ListView)findViewById(R.id.ListView01);
        AstgogooApp appdata=(AstgogooApp)getApplicationContext();
        appdata.get_config();

        // select_pstn starts at 0 each time the chooser opens; only picking the second row sets
        // it.
        appdata.set_select_pstn(0);
  		appdata.set_config();
        
		String dial_config_astgo=getResources().getString(R.string.app_name);
		String dial_config_pstn=getResources().getString(R.string.dial_config_pstn);
        
        ArrayList<HashMap<String, Object>> listItem =  new ArrayList<HashMap<String, Object>>();
        
        // The keys must match the from-array given to SimpleAdapter below, or the row shows no
        // image or title.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.ic_app);
        map.put("ItemTitle", dial_config_astgo);
        listItem.add(map);
       
        HashMap<String, Object> map_pstn = new HashMap<String, Object>();
        map_pstn.put("ItemImage", android.R.drawable.sym_action_call);
        map_pstn.put("ItemTitle", dial_config_pstn);
        listItem.add(map_pstn);
        
        SimpleAdapter listItemAdapter = new SimpleAdapter(this,listItem,R.layout.dialselectlist,new String[] {"ItemImage", "ItemTitle"},new int[] { R.id.ItemImage, R.id.ItemTitle});        
        list.setAdapter(listItemAdapter);    
        list.setOnItemClickListener(clickListener);

    }
}
