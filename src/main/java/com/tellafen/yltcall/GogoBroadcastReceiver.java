/*
 * On the boot-completed broadcast, reloads the config. If the saved login state is "online" it
 * shows a long toast with the app name; otherwise it opens MainActivity. Any other broadcast
 * action is ignored.
 */
package com.tellafen.yltcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class GogoBroadcastReceiver extends BroadcastReceiver {
    static final String action_boot = "android.intent.action.BOOT_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(action_boot)) 
		{
			
            AstgogooApp appdata=((AstgogooApp)context.getApplicationContext());
            appdata.get_config();
            if(appdata.get_loginState().equals("online")){
	            String app_name = "Astgo for "+context.getResources().getString(R.string.app_name);	
	            Toast.makeText(context, app_name, Toast.LENGTH_LONG).show();	
            }else{
                // 接收到开机广播并自动开启MainActivity
                Intent bootStartIntent = new Intent(context, MainActivity.class);
                // A new task flag is required because a receiver's context has no activity task to
                // start into.
                bootStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(bootStartIntent);
            }
		}
	}

}
