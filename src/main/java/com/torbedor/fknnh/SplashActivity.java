/*
 * Displays a title-less window, then a Handler posts a task to the main thread that starts
 * RescueGirl after the delay; the back key is consumed meanwhile, so it cannot close the splash
 * early.
 */
package com.torbedor.fknnh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import org.selsarex.java.RescueGirl;

/**
 * Shows for SPLASH_DISPLAY_LENGTH ms (2000), then opens RescueGirl.
 */
public class SplashActivity extends Activity{
	private final int SPLASH_DISPLAY_LENGTH = 2000;
	private Handler handler ;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    handler = new Handler();
	    handler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				Intent mainIntent = new Intent(SplashActivity.this, RescueGirl.class);
				SplashActivity.this.startActivity(mainIntent);
				// Finishing removes the splash from the back stack, so pressing back in RescueGirl
				// does not return here.
				SplashActivity.this.finish();
				}
			},SPLASH_DISPLAY_LENGTH);
	 }	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
