/*
 * Starts AgentsService when the device finishes booting, and restarts it ten seconds after the
 * service broadcasts SHUTDOWN_ACTION unless a device shutdown broadcast was seen. The static
 * shutdown flag links the two cases: ACTION_SHUTDOWN sets it and the delayed restart checks it.
 */
package com.ixrara.fcgtravel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
	private static boolean shutdown = false;

	@Override
	public void onReceive(final Context context, Intent intent) {
		//接收到系统启动广播，开启主服务
		Log.e("BootBroadcastReceiver", "========="+intent.getAction());
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			Intent bootActivityIntent = new Intent(context, AgentsService.class);
			bootActivityIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			bootActivityIntent.putExtra("boot", true);
			context.startService(bootActivityIntent);
		}
		
		//主服务关闭，启动主服务
		if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
			shutdown = true;
		}else if(intent.getAction().equals(AgentsService.SHUTDOWN_ACTION)){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The flag is read when the delayed task runs, so a shutdown arriving within
					// the ten seconds still cancels the restart.
					if(!shutdown){
						Intent bootActivityIntent = new Intent(context, AgentsService.class);
						bootActivityIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						context.startService(bootActivityIntent);
					}else{
						Log.e("BootBroadcastReceiver", "系统关机，不重新启动!");
					}
				}
			}, 10000);
		}
	}
}
