/*
 * Splash screen that shows the loading layout and, after a 3000 ms wait on a background thread,
 * opens MainActivity and finishes itself. Destroying the activity during the wait interrupts the
 * thread, which then returns without opening MainActivity.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixrara.xytravel.R;

public class LoadingActivity extends Activity {
	private Thread loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		loading = new Thread(){
            public void run(){
                try{
                    Thread.sleep(3000);
                }catch(InterruptedException e){
                	return;
                }
                //这里可以启动新的Activity
                Intent i = new Intent(LoadingActivity.this, MainActivity.class);
                startActivity(i);
                LoadingActivity.this.finish();
            }
        };
        loading.start();
	}
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Interrupting after the sleep has ended has no effect, so MainActivity can still be
		// started once.
		loading.interrupt();
		super.onDestroy();
	}

}
