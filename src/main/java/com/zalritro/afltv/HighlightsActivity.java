package com.zalritro.afltv;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a fixture's full highlights and four quarter replays. Each can be played, and quarters 1
 * to 4 can also be downloaded. The fixture arrives as a JSON string in the "video" extra.
 */
public class HighlightsActivity extends Activity {
	
	/**
	 * These values travel as the "quater" extra and become the request index. "highlights"
	 * switches to a different endpoint.
	 */
	public static final String QUATER_HIGHLIGHTS = "highlights";
	public static final String QUATER_Q1 = "1";
	public static final String QUATER_Q2 = "2";
	public static final String QUATER_Q3 = "3";
	public static final String QUATER_Q4 = "4";
	
	private ImageButton highlight;
	private ImageButton q1;
	private ImageButton q2;
	private ImageButton q3;
	private ImageButton q4;
	
	private ImageButton downloadBtn1;
	private ImageButton downloadBtn2;
	private ImageButton downloadBtn3;
	private ImageButton downloadBtn4;
	
	private JSONObject fixtureDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_highlights);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		Intent intent = getIntent();
		// When the extra is missing or does not parse, fixtureDetails stays null and every button
		// below does nothing on click.
		if(intent != null && intent.hasExtra("video")) {
			String videoObjectString = intent.getStringExtra("video");
			try {
				fixtureDetails = new JSONObject(videoObjectString);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		highlight = (ImageButton)  findViewById(R.id.highlight);
		highlight.setOnClickListener(getPlayVideoOnClickListener(QUATER_HIGHLIGHTS));
		
		q1 = (ImageButton)  findViewById(R.id.q1);
		q1.setOnClickListener(getPlayVideoOnClickListener(QUATER_Q1));
		
		q2 = (ImageButton)  findViewById(R.id.q2);
		q2.setOnClickListener(getPlayVideoOnClickListener(QUATER_Q2));
		
		q3 = (ImageButton)  findViewById(R.id.q3);
		q3.setOnClickListener(getPlayVideoOnClickListener(QUATER_Q3));
		
		q4 = (ImageButton)  findViewById(R.id.q4);
		q4.setOnClickListener(getPlayVideoOnClickListener(QUATER_Q4));
		
		downloadBtn1 = (ImageButton) findViewById(R.id.download_button1);
		downloadBtn1.setOnClickListener(getDownloadVideoOnClickListener(QUATER_Q1));
		
		downloadBtn2 = (ImageButton) findViewById(R.id.download_button2);
		downloadBtn2.setOnClickListener(getDownloadVideoOnClickListener(QUATER_Q2));
		
		downloadBtn3 = (ImageButton) findViewById(R.id.download_button3);
		downloadBtn3.setOnClickListener(getDownloadVideoOnClickListener(QUATER_Q3));
		
		downloadBtn4 = (ImageButton) findViewById(R.id.download_button4);
		downloadBtn4.setOnClickListener(getDownloadVideoOnClickListener(QUATER_Q4));
	}
	
	/**
	 * The fixture is passed on again as a string, together with which part to play.
	 */
	private View.OnClickListener getPlayVideoOnClickListener(final String quater) {
		return new View.OnClickListener() {		
			@Override
			public void onClick(View v) {			
				if(fixtureDetails != null) {
					Intent intent = new Intent();
					intent.setClass(HighlightsActivity.this, VideoPlayerActivity.class);
					intent.putExtra("video", fixtureDetails.toString());
					intent.putExtra("quater", quater);
					startActivity(intent);
				}
			}
		};
	}
	
	private View.OnClickListener getDownloadVideoOnClickListener(final String quater) {
		return new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				try {
					if(fixtureDetails != null && quater != null) {
						// A fixture without an integer "id" throws here. The exception is only
						// printed and no request is sent.
						final int matchId = fixtureDetails.getInt("id");
						FetchReplayUrlTask fetchReplyUrlTask = new FetchReplayUrlTask(quater, matchId, new FetchReplayUrlTaskCallback() {							
							@Override
							public void taskComplete(String downloadUrl) {
								// Failures have already been reported by the task, so a null or
								// empty URL just skips the download.
								if(downloadUrl != null && !downloadUrl.isEmpty()) {
									Utils.DownloadVideo(String.valueOf(matchId), fixtureDetails, downloadUrl, quater, VideoPlayerActivity.getVideoName(quater, fixtureDetails), HighlightsActivity.this);
								}
							}
						});
						fetchReplyUrlTask.execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Called from onPostExecute, so it runs on the UI thread.
	 */
	interface FetchReplayUrlTaskCallback {
		void taskComplete(String downloadUrl);
	}
	
	/**
	 * An inner class, so it can show toasts and finish this activity when a request or response
	 * fails.
	 */
	public class FetchReplayUrlTask extends AsyncTask<String, Void, String>{
		
		private String quater;
		private int matchId;
		private FetchReplayUrlTaskCallback callback;
		
		public FetchReplayUrlTask(String quater, int matchId, FetchReplayUrlTaskCallback callback) {
			this.quater = quater;
			this.matchId = matchId;
			this.callback = callback;
		}
		
		protected String doInBackground(String... params) {
			return this.postData();
		}

		/**
		 * Runs off the UI thread. Any network error, and any HTTP status of 300 or above
		 * (BasicResponseHandler throws), leaves the empty string. onPostExecute reports that as a
		 * failure.
		 */
		public String postData() {

			HttpClient httpclient = new DefaultHttpClient();
			String responseString = "";
			String indexStr = quater;
			String url = Global.baseURL+"api_services/schedule/getReplay";
			// Highlights go to getHighlights with index 0. Quarters go to getReplay with the
			// quarter number, so quarter 3 posts index=3.
			if(quater.equals(QUATER_HIGHLIGHTS)) {
				url = Global.baseURL+"api_services/schedule/getHighlights";
				indexStr = "0";
			}
			HttpPost httppost = new HttpPost(url);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

				// Sends whatever session is current; extractUserData replaces it from each
				// response.
				nameValuePairs.add(new BasicNameValuePair("sessionId",
						Userdata.sessionId));
				nameValuePairs.add(new BasicNameValuePair("matchId",   Integer.toString(matchId)));
				nameValuePairs.add(new BasicNameValuePair("index", indexStr));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				responseString = responseHandler.handleResponse(response);
			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			}

			return responseString;
		}

		protected void onPostExecute(String result) {
			if (result == null || result.length() == 0 ) {				
				Toast.makeText(HighlightsActivity.this, "Please try again",
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				try {
					// Both helpers catch their own JSON errors and show a toast. This catch only
					// covers a body that is not a JSON object.
					JSONObject json = new JSONObject(result);
					
					// Extract user data
					extractUserData(json);
					
					// Extract video URI
					String downloadUrl = extractVideoDownloadUrl(json);	
					
					if(callback != null) {
						callback.taskComplete(downloadUrl);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(HighlightsActivity.this, "This video is not currently available. Please try later",
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
		
		/**
		 * A "null" first or last name means the session expired; it is checked before errorCode
		 * 300 (signed in elsewhere). Either case resets the stored user and opens sign-in.
		 * Otherwise the user fields, including a new sessionId, are copied into Userdata. A
		 * missing "user" or "errorCode" is reported as an unavailable video.
		 */
		private void extractUserData(JSONObject json) {
			boolean restart = false;
			String msg = "";
			try {
				JSONObject user = json.getJSONObject("user");
				int errorCode = user.getInt("errorCode");
				if (user.getString("firstName").equals("null")
						|| user.getString("lastName").equals("null")) {
					restart = true;
					msg = "Your login session has expired.\nPlease login again.";
				} else if (errorCode == 300) {
					restart = true;
					msg = "You are logged on to another device.";
				}

				if (restart) {
					Toast.makeText(HighlightsActivity.this,
							msg, Toast.LENGTH_LONG).show();
					Userdata.reset();
					Intent intent = new Intent(HighlightsActivity.this,
							SignInWithEmailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else {
					Userdata.firstname = user.getString("firstName");
					Userdata.lastname = user.getString("lastName");
					Userdata.sessionId = user.getString("sessionId");
					Userdata.subscriptionExp = user
							.getString("subscriptionExp");
					Userdata.subscriptionName = user
							.getString("subscriptionName");
					Userdata.teamName = user.getString("teamName");
					Userdata.teamId = user.getInt("teamId");
					Userdata.email = user.getString("email");
				}
			} catch (JSONException je) {
				je.printStackTrace();
				Toast.makeText(HighlightsActivity.this, "This video is not currently available. Please try later",
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
		
		/**
		 * Prefers the entry labelled "Medium (720) quality" and otherwise takes the last one.
		 * Labels Low, Medium (720) quality, High give the middle URI; labels Low, High give High.
		 * A missing or empty array is reported as unavailable and yields null.
		 */
		private String extractVideoDownloadUrl(JSONObject json) {
			try {
				JSONArray videos = json.getJSONArray("videos");				
				if(videos != null && videos.length() != 0){
					JSONObject chosenVideo = videos.getJSONObject(videos.length() - 1);
					for (int i = 0; i < videos.length(); i++) {
						JSONObject video = videos.getJSONObject(i);
						String quality = video.optString("qualityLabel");
						if (quality != null && quality.equals("Medium (720) quality")) {
							chosenVideo = video;
							break;
						}
					}
					String url = chosenVideo.optString("uri");
					if (url == null) {
						Toast.makeText(HighlightsActivity.this, "Please try again",
								Toast.LENGTH_LONG).show();
						finish();
						return null;
					}
					// optString gives "" for a missing "uri", which the download callback treats
					// as nothing to fetch.
					return url.trim();
				} else {
					throw new JSONException("No videos available");
				}
			} catch (JSONException je) {
				je.printStackTrace();
				Toast.makeText(HighlightsActivity.this, "This video is not currently available. Please try later",
						Toast.LENGTH_LONG).show();
				finish();
			}
			return null;
		}

	};
	
}
