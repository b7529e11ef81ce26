package com.ixrara.fcgtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.navisdk.R;

public class LoadingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nsdk_layout_rg_selectpt_view);
		new Thread(){
            public void run(){
                try{
                    Thread.sleep(3000);
                }catch(InterruptedException e){
                }
                //这里可以启动新的Activity
                Intent i = new Intent(LoadingActivity.this, MainActivity.class);
                startActivity(i);
                LoadingActivity.this.finish();
            }
        }.start();  
	}
	protected void onStart() {
		super.onStart();
	}

}
