/*
 * Collects an email address, checks it against the platform email pattern, and posts it as a form
 * field to the server's forgot-password endpoint on a background task. The task shows a progress
 * dialog while the request runs, then reads errorCode from the JSON reply and passes it to
 * showDialog, whose onCreateDialog maps the code to a message. An empty reply, which is what any
 * failed request yields, only raises a toast. The Ok button of the success dialog closes the
 * screen.
 */
package com.zalritro.afltv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {
	private EditText mEmail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		mEmail = (EditText)findViewById(R.id.editText2);
	}
	
	/**
	 * Null is rejected up front; any other text must match the whole platform email pattern,
	 * because matches() anchors at both ends.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	/**
	 * Empty input and input that fails the pattern get the same toast; each valid click starts its
	 * own resetPassword task and request.
	 */
	public void showMsg(View v) {
		if(mEmail.getText().toString().length() > 0) {
			if(isValidEmail(mEmail.getText().toString())) {
				 new resetPassword().execute(); 
			} else {
				Toast.makeText(this, "Please enter a valid email address",
					     Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "Please enter a valid email address",
				     Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String msg = "Password reset email has been sent. ";
		
		if(id == 100){
			msg = "Unable to reset password!";
		} else if(id == 200){
			msg = "E-mail not identified!";
		} else if(id == 300){
			msg = "Failed!";
		}
		
		return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
		.setTitle("Reset Password")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (id == 0)
					ResetPasswordActivity.this.finish();
			}
		})
		.setMessage(msg)
		.create();
	}
	
	public void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, so the spinner is
	 * shown before the post starts and dismissed before any dialog or toast appears.
	 */
	private class resetPassword extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;

		@Override
		protected String doInBackground(String... params) {
			return postData();
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(ResetPasswordActivity.this);
	        dialog.setMessage("Sending...");
	        dialog.setIndeterminate(true);
	        dialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// 0 selects the success dialog; a body that is not JSON or has no errorCode selects
			// 100, "Unable to reset password!".
			int errorCode = 0;
			// postData returns an empty string on any failure, so this branch covers network
			// errors and non-2xx replies, and no dialog is shown for them.
			if(result == null || result.length() == 0){
				Toast.makeText(ResetPasswordActivity.this, "Please try again",
					     Toast.LENGTH_LONG).show();
				
			}else{
				try {
					JSONObject json = new JSONObject(result);
					System.out.println("json =>  " + json);
					// For example, a reply of {"errorCode":200} shows "E-mail not identified!".
					errorCode = json.getInt("errorCode");
				} catch (JSONException e) {
					e.printStackTrace();
					errorCode = 100;
				}
				showDialog(errorCode);
			}
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Sends the entered address as a URL-encoded email field. BasicResponseHandler throws for
		 * a status of 300 or above; that exception, like any I/O failure, is caught here and
		 * leaves responseString empty.
		 */
		public String postData() {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Global.baseURL
					+ "api_services/login/forgot_password");
			String responseString = "";
			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("email",
						mEmail.getText().toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				ResponseHandler<String> handler = new BasicResponseHandler();
				responseString = handler.handleResponse(response);
				System.out.println(responseString);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				// Runs on success and failure alike and releases the connections of this call's
				// client, since a new client is built for every post.
				httpclient.getConnectionManager().shutdown();
			}
			return responseString;
		}
	}
}
