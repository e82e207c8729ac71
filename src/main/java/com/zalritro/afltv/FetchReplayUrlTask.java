/*
 * Asks the backend for the video list of one fixture's highlights or one quarter replay, then
 * passes the chosen video uri to a callback on the main thread. doInBackground runs postData off
 * the main thread, and postData turns any failed request into an empty string. onPostExecute
 * parses the answer in a fixed order: extractUserData first refreshes the static Userdata from the
 * "user" block, or sends the user back to login; extractVideoDownloadUrl then picks a uri for the
 * callback. Failures show a toast and finish the activity given at construction.
 */
package com.zalritro.afltv;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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
 * Fetches the uri of a fixture's highlights or quarter replay. It shows toasts on, and finishes,
 * the activity that started it when a request or response fails.
 */
public class FetchReplayUrlTask extends AsyncTask<String, Void, String>{
	
	private Activity activity;
	/**
	 * Either HighlightsActivity.QUATER_HIGHLIGHTS or a value sent to getReplay as the "index"
	 * field.
	 */
	private String quater;
	private int matchId;
	private HighlightsActivity.FetchReplayUrlTaskCallback callback;
	
	/**
	 * Queues the download of the fixture that ScheduleDetailsActivity shows, titled from videoName.
	 */
	public FetchReplayUrlTask(final ScheduleDetailsActivity activity, final String quater,
			final String videoid, final String videoName) {
		// Integer.parseInt throws NumberFormatException for a non-numeric videoid before any task
		// exists. The callback queues a download only for a non-empty uri, so a null or "" result
		// does nothing. For example, videoName "A v B" with quater "2" gives the title "A v B Q2".
		this(activity, quater, Integer.parseInt(videoid), new HighlightsActivity.FetchReplayUrlTaskCallback() {
			@Override
			public void taskComplete(String downloadUrl) {
				if (downloadUrl != null && !downloadUrl.isEmpty()) {
					String part = quater.equals(HighlightsActivity.QUATER_HIGHLIGHTS) ? " Highlights" : " Q" + quater;
					Utils.DownloadVideo(videoid, activity.videoObj, downloadUrl, quater, videoName + part, activity);
					// Redraws the list after Utils.DownloadVideo returns.
					activity.adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public FetchReplayUrlTask(Activity activity, String quater, int matchId, HighlightsActivity.FetchReplayUrlTaskCallback callback) {
		this.activity = activity;
		this.quater = quater;
		this.matchId = matchId;
		this.callback = callback;
	}
	
	/**
	 * Runs on a worker thread, and AsyncTask hands the returned string to onPostExecute on the
	 * main thread.
	 */
	protected String doInBackground(String... params) {
		return this.postData();
	}

	/**
	 * Blocks on the network, so it must not be called on the main thread. It returns "" when the
	 * request fails.
	 */
	public String postData() {

		HttpClient httpclient = new DefaultHttpClient();
		String responseString = "";
		String indexStr = quater;
		String url = Global.baseURL+"api_services/schedule/getReplay";
		// Highlights use their own endpoint, and the index is fixed at "0" there.
		if(quater.equals(HighlightsActivity.QUATER_HIGHLIGHTS)) {
			url = Global.baseURL+"api_services/schedule/getHighlights";
			indexStr = "0";
		}
		HttpPost httppost = new HttpPost(url);
		try {
			// The 1 is only the starting capacity; three pairs are added.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			nameValuePairs.add(new BasicNameValuePair("sessionId",
					Userdata.sessionId));
			nameValuePairs.add(new BasicNameValuePair("matchId",   Integer.toString(matchId)));
			nameValuePairs.add(new BasicNameValuePair("index", indexStr));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body only for a status below 300. For any other
			// status it throws HttpResponseException, a ClientProtocolException, so the catch
			// below leaves responseString as "".
			responseString = responseHandler.handleResponse(response);
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		}

		return responseString;
	}

	protected void onPostExecute(String result) {
		// Covers every failed request, because postData gives "" rather than null.
		if (result == null || result.length() == 0 ) {				
			Toast.makeText(activity, "Please try again",
					Toast.LENGTH_LONG).show();
			activity.finish();
		} else {
			try {
				JSONObject json = new JSONObject(result);
				
				// Extract user data
				extractUserData(json);
				
				// Extract video URI
				String downloadUrl = extractVideoDownloadUrl(json);	
				
				// downloadUrl is null when extractVideoDownloadUrl failed, and "" when the chosen
				// entry has no uri.
				if(callback != null) {
					callback.taskComplete(downloadUrl);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(activity, "This video is not currently available. Please try later",
						Toast.LENGTH_LONG).show();
				activity.finish();
			}
		}
	}
	
	/**
	 * The JSON string "null" in either name counts as an expired session. That check runs before
	 * the errorCode test, so an answer with both shows the expiry message. A missing "user",
	 * "errorCode" or other key throws, and the catch below handles it.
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
				Toast.makeText(activity,
						msg, Toast.LENGTH_LONG).show();
				Userdata.reset();
				Intent intent = new Intent(activity,
						YahooPaypalLoginActivity.class);
				// CLEAR_TASK together with NEW_TASK drops the whole back stack, so Back cannot
				// return to screens of the old session.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(intent);
				activity.finish();
			} else {
				Userdata.firstname = user.getString("firstName");
				Userdata.lastname = user.getString("lastName");
				// The answer may carry a new session id, which later requests read from Userdata.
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
			Toast.makeText(activity, "This video is not currently available. Please try later",
					Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}
	
	/**
	 * Prefers the entry labelled "Medium (720) quality"; otherwise it takes the last entry. For
	 * example, labels [Low, High] match nothing, so High, at index 1, is used.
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
				// optString gives "" when the entry has no "uri".
				String url = chosenVideo.optString("uri");
				if (url == null) {
					Toast.makeText(activity, "Please try again",
							Toast.LENGTH_LONG).show();
					activity.finish();
					return null;
				}
				return url.trim();
			} else {
				// Sends an empty list through the same toast-and-finish path as a missing "videos"
				// key.
				throw new JSONException("No videos available");
			}
		} catch (JSONException je) {
			je.printStackTrace();
			Toast.makeText(activity, "This video is not currently available. Please try later",
					Toast.LENGTH_LONG).show();
			activity.finish();
		}
		// Reached only after the catch, so the callback receives null.
		return null;
	}

}
