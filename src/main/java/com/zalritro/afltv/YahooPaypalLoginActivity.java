/*
 * Login screen for email-and-password accounts. onCreate fills the fields from Userdata, then
 * picks the message and the visibility of the extra link button from Userdata.provider. It also
 * wires watchers that enable the sign-in button only while both fields hold text. postLoginData
 * checks connectivity and the email format, then starts the login AsyncTask, which posts the
 * credentials as a form on a worker thread and reads the JSON errorCode back on the UI thread.
 * Code 0 copies the session and profile into Userdata and replaces this screen with MainActivity;
 * codes 200, 300 and 400 show a message.
 */
package com.zalritro.afltv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class YahooPaypalLoginActivity extends Activity {
	
	 /**** For logging purposes ****/
    private static final String TAG = "YahooPaypalLoginActivity";
    
    public static boolean active = false;
    
    /**
     * mUsername and mPassword mirror the edit fields: each watcher and postLoginData refresh them,
     * and a successful login copies them into Userdata.
     */
    private EditText mUsernameEdit = null;
    private EditText mPasswordEdit = null;
    private String mUsername = null;
    private String mPassword = null;
    
    private Button mSigninButton = null;
    private ImageView editbg1=null;
	private ImageView editbg2=null;
	private ViewGroup viewGroup = null;
	private Button mClickhereButton = null;
	private ProgressBar mLoading = null;
    private boolean mIsBackButtonPressed;
    
    private static final int DOUBLE_LOGIN_ERROR =1;
    private static final int LOGIN_ERROR = 2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_yahoo_paypal_login);
        
        
        mUsernameEdit = (EditText) findViewById(R.id.emailEditText);
		mPasswordEdit = (EditText)findViewById(R.id.passwordEditText);
		mClickhereButton = (Button) findViewById(R.id.clickhere);
		
		TextView msg = (TextView)findViewById(R.id.message);
		
		// Hidden by default; only the two provider values below show it and change the message.
		mClickhereButton.setVisibility(View.INVISIBLE);
		if(Userdata.provider=="Yahoo"){
			msg.setText(R.string.signin_yahoo_message);
			mClickhereButton.setVisibility(View.VISIBLE);
		}else if(Userdata.provider == "Paypal"){
			msg.setText(R.string.signin_paypal_message);
			mClickhereButton.setVisibility(View.VISIBLE);
		}
		
		editbg1 = (ImageView)findViewById(R.id.ImageView01);
	    editbg2 = (ImageView)findViewById(R.id.ImageView02);
	    
	    // Fields are prefilled from Userdata. The password is not stored, so it is there only while
	    // this process still holds it.
	    mUsernameEdit.setText(Userdata.email);
	    mPasswordEdit.setText(Userdata.password);
	    
        mSigninButton = (Button)findViewById(R.id.button);
        // The net effect is an enabled button even when the fields are empty. The watchers only
        // re-evaluate after an edit, and postLoginData repeats its own checks.
        mSigninButton.setEnabled(false);
        mSigninButton.setEnabled(true);
        mLoading=(ProgressBar)findViewById(R.id.progressBar1);
		mLoading.setVisibility(View.GONE);
		
		mSigninButton.setText("Login");
		
		// Swaps the two background images so the artwork differs depending on whether the email
		// field has focus.
		mUsernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
             
             if (hasFocus){
            	 editbg1.setImageResource(R.drawable.passwordbox);
            	 editbg2.setImageResource(R.drawable.login_email);
                    } //end if
             else {
            	 editbg1.setImageResource(R.drawable.login_email);
            	 editbg2.setImageResource(R.drawable.passwordbox);
                  } //end else
             }
            });
        
        // Both watchers read both fields, so an edit in either one re-evaluates the button against
        // the current contents of the other.
        mUsernameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

				YahooPaypalLoginActivity.this.mUsername = mUsernameEdit.getText().toString();
				YahooPaypalLoginActivity.this.mPassword = mPasswordEdit.getText().toString();

				if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(YahooPaypalLoginActivity.this.mPassword)) {
					YahooPaypalLoginActivity.this.mSigninButton.setEnabled(true);
				} else {
					YahooPaypalLoginActivity.this.mSigninButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

		});

        mPasswordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				
				YahooPaypalLoginActivity.this.mUsername = mUsernameEdit.getText().toString();
				YahooPaypalLoginActivity.this.mPassword = mPasswordEdit.getText().toString();
				
				if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(YahooPaypalLoginActivity.this.mPassword)) {
					Log.i(TAG, "!isEmpty");
					YahooPaypalLoginActivity.this.mSigninButton.setEnabled(true);
				} else {
					YahooPaypalLoginActivity.this.mSigninButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Resets the backgrounds to the unfocused-email state as soon as the password
				// starts changing.
				editbg1.setImageResource(R.drawable.login_email);
  		     	 editbg2.setImageResource(R.drawable.passwordbox);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
        });
        
        // Shows the Up arrow, which onOptionsItemSelected handles, and keeps the soft keyboard
        // hidden when the screen opens.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
    }
    
	/**
	 * Requires a full match of the platform email pattern, so surrounding spaces or a missing
	 * domain fail; null is rejected.
	 */
	public final static boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	/**
	 * Checks run in order: connectivity, a non-empty email, then the email pattern. The button is
	 * disabled and the spinner shown before the task starts, and onPostExecute restores them.
	 */
	public void postLoginData(View view){
		
		if(Utils.isNetworkAvailable(YahooPaypalLoginActivity.this)){
			mUsername = mUsernameEdit.getText().toString();
			mPassword = mPasswordEdit.getText().toString(); 
			
			if(mUsername.length() > 0 ){
				if(isValidEmail(mUsername)){
					mSigninButton.setEnabled(false);
					mLoading.setVisibility(View.VISIBLE);
					mSigninButton.setText("Logging in...");
					new login().execute();
				}else{
					Toast.makeText(YahooPaypalLoginActivity.this, "Please enter a valid email address", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(YahooPaypalLoginActivity.this, "Please enter a valid email address", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(YahooPaypalLoginActivity.this, "No Internet Connection. \nPlease try again.", Toast.LENGTH_LONG).show();
		}

	}
	
	public void forgotPassword(View view){
		startActivity(new Intent(this, ResetPasswordActivity.class));
	}
	
	public void clickhere(View view){
		
		Intent intent = new Intent(this, WebViewActivity.class);
		
		startActivity(intent);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean wasConsumed = true;
        switch (item.getItemId()) {
            // Up simply finishes, returning to whatever activity is beneath.
            case android.R.id.home:   // Home AKA Up button
                finish();
                break;
            default:
                wasConsumed = super.onOptionsItemSelected(item);
                break;
        }

        return wasConsumed;
    }
    
    /**
     * Runs the login request off the main thread and applies its result on the UI thread.
     */
    private class login extends AsyncTask<String, Void, String> {

		ProgressDialog dialog;
		private boolean run_do_in_background =true;

		@Override
		protected void onPreExecute() {
			// The indeterminate dialog covers the screen until onPostExecute dismisses it.
			dialog = new ProgressDialog(YahooPaypalLoginActivity.this);
			dialog.setMessage("Logging in...");
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... result) {
			return postData();
		}

		@Override
		protected void onPostExecute(String result) {
			String errorMessage = "";
			
			dialog.dismiss();
			mSigninButton.setEnabled(true);
			mLoading.setVisibility(View.INVISIBLE);
			
			mSigninButton.setText("Login");
			mLoading.setVisibility(View.GONE);
			
			if(run_do_in_background){
				// postData returns an empty string on any network or HTTP error, and that case
				// ends here with "Please try again".
				if(result != null && result.length() != 0){
					try {
						JSONObject json = new JSONObject(result);
						// getInt throws JSONException when errorCode is missing or not numeric, so
						// a malformed reply also gives "Please try again". Codes other than 0,
						// 200, 300 and 400 only restore the button.
						int errorCode = json.getInt("errorCode");
						
						Log.d(TAG, "result errorCode " + errorCode );	
						
						if (errorCode == 0) {
							// Each getString throws if its field is absent, so a success reply
							// missing any of them falls into the catch below after the earlier
							// fields have already been written to Userdata.
							Userdata.firstname = json.getString("firstName");
							Userdata.lastname =  json.getString("lastName");
							Userdata.sessionId = json.getString("sessionId");	
							Userdata.subscriptionExp = json.getString("subscriptionExp");
							Userdata.subscriptionName =  json.getString("subscriptionName");
							Userdata.teamName = json.getString("teamName");
							Userdata.timezone = json.getString("timezone");
							// Cleared so that a later opening of this screen shows the default
							// message and keeps the link button hidden.
							Userdata.provider = "";
							// An absent or null teamId leaves the user without a team (-1).
							Userdata.teamId = json.optInt("teamId", -1);
							Userdata.email = mUsername;
							Userdata.password = mPassword;
							Userdata.logged = true;
							
							Log.d(TAG, "session started");
							
							finish();
							Intent intent = new Intent(YahooPaypalLoginActivity.this, MainActivity.class);
							// NEW_TASK with CLEAR_TOP brings MainActivity up and removes
							// activities stacked above an existing instance of it.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						
						} else if (errorCode == 200) {
							errorMessage = "Invalid login. Please check your login details or register on the Watch AFL website.";
							Toast.makeText(YahooPaypalLoginActivity.this,errorMessage,Toast.LENGTH_LONG).show();
						} else if (errorCode == 300) {
							errorMessage = "This account is already logged into the Watch AFL service.\nPlease close this other session and continue.";
							Toast.makeText(YahooPaypalLoginActivity.this,errorMessage,Toast.LENGTH_LONG).show();
						} else if (errorCode == 400) {
							errorMessage = "No validation process invoked";
							Toast.makeText(YahooPaypalLoginActivity.this,errorMessage,Toast.LENGTH_LONG).show();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(YahooPaypalLoginActivity.this,"Please try again",Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(YahooPaypalLoginActivity.this,"Please try again",Toast.LENGTH_LONG).show();
				}
			}

		}

		protected void onProgressUpdate(Integer... progress) {
		}
		
		/**
		 * Posts the email, password, a fixed device value and empty provider fields as a
		 * URL-encoded form to Global.baseURL + "api_services/login", and returns the body text.
		 */
		public String postData() {
			
			HttpClient httpclient = new DefaultHttpClient();
			
			String urlServer = Global.baseURL + "api_services/login";			
	
			String responseString = "";
			
		    HttpPost httppost = new HttpPost(urlServer);
		    
		     try {
		         List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();  
		         nameValuePairs.add(new BasicNameValuePair("email",mUsernameEdit.getText().toString()));
		         nameValuePairs.add(new BasicNameValuePair("password",mPasswordEdit.getText().toString()));
		         nameValuePairs.add(new BasicNameValuePair("device","android"));
		         nameValuePairs.add(new BasicNameValuePair("provider",""));
		         nameValuePairs.add(new BasicNameValuePair("provider_uid",""));
		        
		         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		         
		         
		         HttpResponse response = httpclient.execute(httppost);
		         
		         Log.d(TAG, "url " + urlServer);
		         
		         BasicResponseHandler responseHandler = new BasicResponseHandler();
		         // BasicResponseHandler throws for status codes of 300 and above. That exception
		         // is a ClientProtocolException, caught below, so the empty string is returned.
		         responseString = responseHandler.handleResponse(response);
		         
		     } catch (ClientProtocolException e) {
		     	
		     } catch (IOException e) {
		     	
		     } finally {
		    	 // Shutting down the connection manager releases the client's connections on every
		    	 // path.
		    	 httpclient.getConnectionManager().shutdown();
		     }
			return responseString;
		}
	};
	
}
