package com.melvevik.cell.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity{
	protected boolean active = true;
	protected int splashTime = 1500;
	Context mContext;
 
	@Override
	public void onCreate(Bundle icicle) {
 
	    super.onCreate(icicle);
	    setContentView(R.layout.activity_splash);
	    mContext = this;
 
	    Thread splashTread = new Thread() {
	        @Override
	        public void run() {
	            try {
	                int waited = 0;
	                // Polls every 100 ms so that clearing active ends the wait early; at 1500 ms
	                // this is about 15 ticks.
	                while(active && (waited < splashTime)) {
	                    sleep(100);
	                    if(active) {
	                        waited += 100;
	                    }
	                }
	            } catch(InterruptedException e) {
	                // Interrupted: go on to the main screen right away
	            } finally {
	                // Runs after a timeout and after an interrupt alike, so the main screen opens
	                // unless the user has already left the splash with back.
	                if (!isFinishing()) {
	                    finish();
	                    Intent intent = new Intent(mContext, MainActivity.class);
	                    startActivity(intent);
	                }
	            }   
	        }
	    };
 
	    splashTread.start();
	}
}
