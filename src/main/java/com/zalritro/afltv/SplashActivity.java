/*
 * Shows a splash screen for two seconds and restores the saved session. After the delay it opens
 * the main screen when a session id exists and the login screen otherwise, unless the user pressed
 * back first.
 */
package com.zalritro.afltv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class SplashActivity extends Activity {
	private boolean mIsBackButtonPressed;
	private static final int SPLASH_DURATION = 2000; // 2 seconds
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		
		SessionStore.restore(getBaseContext());
		// A non-empty session id restored by SessionStore marks the user as logged in and
		// auto-logged. The empty string set by Userdata.reset counts as logged out.
		if(Userdata.sessionId != null && Userdata.sessionId.length() >0){
			Userdata.logged = true;
			Userdata.auto_login = true;		
			
			
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// The splash finishes itself before starting the next screen, so back does not
				// return to it.
				SplashActivity.this.finish();
				// onBackPressed sets this flag; when it is true, nothing is started after the
				// delay.
				if(!mIsBackButtonPressed){
					
					if(Userdata.logged == true)
					{
						
						Intent intent = new Intent(SplashActivity.this,MainActivity.class);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
					}
					else{

						Intent intent = new Intent(SplashActivity.this,YahooPaypalLoginActivity.class);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);

					
					}
				}
			}
			
		}, SPLASH_DURATION);

	}

	@Override
	public void onBackPressed(){
		// set the flag to true so the next activity won't start up
		mIsBackButtonPressed = true;
		super.onBackPressed();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	 @Override
	 public void onResume()
	 {

		 super.onResume();
		 overridePendingTransition(0,0);// disable animation of appearing

	 }
	
}
