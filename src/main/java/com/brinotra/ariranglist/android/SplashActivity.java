package com.brinotra.ariranglist.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.brinotra.ariranglist.android.util.Utils;

public class SplashActivity extends BaseActivity implements View.OnTouchListener {
	private static final String TAG = "SplashActivity";
	
	private boolean mPressed = false;
	private boolean flag = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature must run before setContentView, so this block stays ahead of the
		// layout; a failure here is logged and the splash still loads.
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setTitleColor(Color.WHITE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
				
		super.onCreate(savedInstanceState);

		// screen orientation
		Utils.checkOrientation(this);
		
		setContentView(R.layout.splash);
		
		View v = findViewById(R.id.layoutSplash);
		if(v != null)
		{
			// The splash layout consumes touches; a press released on it opens the main page.
			v.setOnTouchListener(this);
		}
		
		String strTitle = "" + getText(R.string.app_name).toString();
		strTitle += " - " + getText(R.string.contents_song_list).toString();
		setTitle(strTitle);
	}
	
	public void openMainPage()
	{
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TASK, which takes effect with NEW_TASK, is set so the main page starts with the
		// task's earlier activities removed, and finish() then drops the splash itself.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		
		finish();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press arms mPressed; the release that follows opens the main page, and mPressed is
		// reset first so one release opens it once.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mPressed = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (mPressed)
			{
				mPressed = false;
				openMainPage();
			}
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (waitTime != null)
		{
			try
			{
				// This sleep runs on the UI thread, so the screen is held for a second before
				// waitTime starts.
				Thread.sleep(1000);
				waitTime.start();
			} catch (Exception e)
			{
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
				
		Log.i(getClass().getSimpleName(), "onPause");
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Backing out of the splash ends the whole app, not just this screen.
		Utils.killApp(true);
	}
}
