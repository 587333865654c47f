/*
 * Restarts or stops CoreService in response to two custom broadcast actions, matched
 * case-insensitively. A restart sets result code 1, stops any running instance and starts the
 * service again. A stop sets result code 2 and stops the service only when it is running.
 */
package com.um.walking.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectedReceiver extends BroadcastReceiver
{
	private static String START_ACTION = "COM.UM.WALKINGASSISTANT.RESTART_CORE_SERVICE";
	private static String STOP_ACTION = "COM.UM.WALKINGASSISTANT.STOP_CORE_SERVICE";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
	    final String action = intent.getAction();
	    if(START_ACTION.equalsIgnoreCase(action))
	    {
	    	setResultCode(1);
	    	
	    	//重新启动服务时先关闭原来的服务
	    	if(CoreService.isRunning()){
	        	Intent stopIntent = new Intent(context, CoreService.class);
				  context.stopService(stopIntent);
	    	}
	    	
            // Starting after a stop makes the service run onCreate again, which creates a fresh
            // listening thread.
            Intent coreIntent = new Intent(context, CoreService.class);
            context.startService(coreIntent);
	    }else if(STOP_ACTION.equalsIgnoreCase(action)){
	    	// When the service is not running, nothing is stopped and the result code is left
	    	// unchanged.
	    	if(CoreService.isRunning()){
	    		setResultCode(2);
               Intent coreIntent = new Intent(context, CoreService.class);
               context.stopService(coreIntent);                  
            }
	    }
	}

}
