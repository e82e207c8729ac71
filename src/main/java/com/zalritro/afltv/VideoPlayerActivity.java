/*
 * Plays a match video full screen on a SurfaceView, from a local path passed in the intent extras,
 * from a live HLS stream, or from a replay or highlights video whose URL is fetched by HTTP POST.
 * For the network cases, onCreate starts an AsyncTask and posts a 45-second watchdog. Each task's
 * onPostExecute stores the URL in path and calls playVideo, which builds a MediaPlayer and
 * prepares it asynchronously. onPrepared then starts playback and a 100 ms poll that feeds the
 * nested Content overlay's seek bar and time labels. The player, spinner, live flag and ready flag
 * are static so the static Content class can reach them. onPause releases the player and saves the
 * cached user fields to the "account" preferences.
 */
package com.zalritro.afltv;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends Activity implements SearchView.OnQueryTextListener, ActionBar.TabListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
		MediaController.MediaPlayerControl, MediaPlayer.OnErrorListener {

	/**
	 * Intent extra key for the match JSON; it is read only when no PATH extra is given.
	 */
	private static final String VIDEO = "video";

	/**
	 * Extra key for the segment: "live" selects the HLS stream, "highlights" the highlights
	 * service, and any other value is sent as the replay index and shown after "Q".
	 */
	private static final String QUATER = "quater";

	// Constants
	private static final String TAG = "VideoPlayerActivity";

	// media player
	public static MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	/**
	 * Playback URI, set from the PATH extra for a local file or by a task's onPostExecute before
	 * playVideo parses it.
	 */
	private String path;

	private Bundle extras;

	private static final String PATH = "path";

	/**
	 * Static so Content.setNavVisibility can test it; while it is visible, the play button, seek
	 * bar and time labels stay hidden.
	 */
	private static ProgressBar mLoading;

	private static Utils utils;

	/**
	 * Both tasks are kept in fields so the watchdog runnables posted in onCreate can check their
	 * status later.
	 */
	private static getHLSStream getHLSStream;
	private static getReplayURL getReplayURL;

	public Handler handler = new Handler();
	/**
	 * Set true in onStart and false in onStop.
	 */
	public static boolean active = false;

	/**
	 * Refreshed on every poll by mUpdateTimeTask; Content uses it to convert seek bar progress
	 * back to milliseconds.
	 */
	public static int totalDuration = 0;

	private XMLParser XMLHandler = null;
	private static final String KEY_NAME = "name";
	private static final String KEY_CONFIG = "config";
	private static final String KEY_DESC = "description";

	// JSON
	private JSONObject videoObj;
	/**
	 * Preferred qualityLabel searched for in the replay response's videos array.
	 */
	public static final String VIDEO_QUALITY = "Medium (720) quality";

	// media controller
	public MediaController mcontroller;
	private boolean mIsVideoSizeKnown = false;
	/**
	 * Set in onPrepared and cleared by doCleanUp; a URL that arrives while it is true only resumes
	 * the existing player instead of building a new one.
	 */
	private static boolean mIsVideoReadyToBePlayed = false;

	private int mVideoWidth;
	private int mVideoHeight;

	// passing data
	private int matchId;
	private String quater = "";
	private String video_name;
	private String auth = "";
	private AlertDialog.Builder builder;

	// Action bar
	private MenuItem menuitem;
	/**
	 * Watchdog delay in milliseconds: 45 s after onCreate, a task that has not finished is
	 * cancelled and the screen closes.
	 */
	private static final int DURATION = 45000;
	private String download_url;
	/**
	 * Static so Content can read it; when true, the download item is hidden and the seek bar and
	 * time labels are never shown.
	 */
	private static Boolean live = false;

	private String value = "http://media.example/secure/encodes/videos/sample_320.mp4?ACCESS_TOKEN*http://media.example/secure/encodes/videos/sample_700.mp4?ACCESS_TOKEN*http://media.example/secure/encodes/videos/sample_1150.mp4?ACCESS_TOKEN";
	/**
	 * Set for a local file so that surfaceCreated starts playback once the surface exists;
	 * surfaceCreated clears it, so this happens once.
	 */
	private Boolean play = false;

	/**
	 * Marks a local file, which hides the download menu item.
	 */
	private Boolean play_downloaded_video = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The feature must be requested before setContentView; the overlay lets the translucent
		// action bar sit on top of the video.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_player);
		
		mLoading = (ProgressBar) findViewById(R.id.progress);
		// The spinner stays up until mUpdateTimeTask sees a positive playback position.
		mLoading.setVisibility(View.VISIBLE);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.TransparentGrey));
		utils = new Utils();

		// attach surface holder
		mPreview = (SurfaceView) findViewById(R.id.surface);
		holder = mPreview.getHolder();
		// The player draws into this holder, so a local file can only start playing after the
		// surfaceCreated callback.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mContent = (Content) findViewById(R.id.content);
		// The overlay stays hidden until playback has begun; init hands it the title, play button,
		// seek bar and time labels.
		mContent.setVisibility(View.INVISIBLE);
		mContent.init(VideoPlayerActivity.this, (TextView) findViewById(R.id.title), (ImageButton) findViewById(R.id.play),
				(SeekBar) findViewById(R.id.seekbar), (TextView) findViewById(R.id.starttime),
				(TextView) findViewById(R.id.endtime));
		extras = getIntent().getExtras();

		if (extras != null) {
			// With no PATH extra, the video has to be resolved over the network from the VIDEO
			// JSON.
			if (extras.getString(PATH) == null) {

				String s = extras.getString(VIDEO);
				quater = extras.getString(QUATER);

				Log.v(TAG, "quater " + quater);

				try {
					videoObj = new JSONObject(s);
					// If parsing fails, matchId, auth and video_name keep their defaults, and the
					// code below still starts a request.
					matchId = videoObj.getInt("id");

					// Requires the QUATER extra: "live" takes the HLS branch, and any other value
					// takes the replay branch and builds a display name.
					if (quater.equals("live")) {
						live = true;

					} else {
						live = false;
						Log.v(TAG, "--videoObj " + matchId);
						video_name = getVideoName(quater, videoObj);

					}
					auth = videoObj.getString("auth");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}

				// The watchdog runs on this local handler; if the task has not reached FINISHED by
				// then, it is cancelled and the screen closes, otherwise the check does nothing.
				final Handler handler = new Handler();
				if (live == true) {
					Log.v(TAG, "--getHLSStream ");

					getHLSStream = new getHLSStream();
					getHLSStream.execute();

					final Runnable r = new Runnable() {
						public void run() {
							if (getHLSStream.getStatus().equals(AsyncTask.Status.RUNNING) || getHLSStream.getStatus().equals(AsyncTask.Status.PENDING)
									) {
								getHLSStream.cancel(true);

								Toast.makeText(VideoPlayerActivity.this, "Please try again", Toast.LENGTH_LONG).show();
								finish();
							}
						}

					};

					handler.postDelayed(r, DURATION);

				} else {
					Log.v(TAG, "--getReplayURL " + System.currentTimeMillis());

					getReplayURL = new getReplayURL();
					getReplayURL.execute();

					final Runnable r = new Runnable() {
						public void run() {
							if (getReplayURL.getStatus().equals(AsyncTask.Status.RUNNING)
									|| getReplayURL.getStatus().equals(AsyncTask.Status.PENDING)) {
								getReplayURL.cancel(true);
								mLoading.setVisibility(View.GONE);

								Toast.makeText(VideoPlayerActivity.this, "Please try again", Toast.LENGTH_LONG).show();
								finish();
							}
						}

					};
					
					handler.postDelayed(r, DURATION);
				}
			} else {
				// Local file: no request is made, and surfaceCreated starts playback when the
				// surface is ready.
				play = true;
				// The static flag may still hold an earlier live stream's state.
				live = false;
				path = extras.getString(PATH);
				Log.i("TAG", "path" + path);
				play_downloaded_video = true;

			}

		}

	}

	/**
	 * Builds the download label. For example, team1Name "A", team2Name "B" and quater "3" give "A
	 * vs B Q3", while "highlights" gives "A vs B Highlights"; a missing team name leaves the empty
	 * string.
	 */
	public static String getVideoName(String quater, JSONObject video) {

		String s = "";
		try {

			if (quater.equals("highlights")) {
				s = video.getString("team1Name") + " vs " + video.getString("team2Name") + " Highlights";

			} else {
				s = video.getString("team1Name") + " vs " + video.getString("team2Name") + " Q" + quater;
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return s;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.content_actions, menu);
		// Kept so mUpdateTimeTask can enable the item once playback has started.
		menuitem = menu.findItem(R.id.action_download);

		// Downloads are offered only for replay or highlights videos fetched from the server.
		if (play_downloaded_video || live == true)
			menuitem.setVisible(false);

		return true;
	}

	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
	}

	/**
	 * Looks the video up in the download list under the key "matchId_quater", for example "42_3".
	 * A new key starts a download of download_url; an existing key reports the DownloadManager
	 * status instead.
	 */
	public void onDownload(MenuItem item) {
		Boolean download = true;
		String video_info = "";
		for (int i = 0; i < Userdata.getInstance().videoinfo.size(); i++) {
			for (Map.Entry<String, JSONObject> entry : Userdata.getInstance().videoinfo.entrySet()) {
				System.out.println("key : " + entry.getKey());
				if (entry.getKey().equals(Integer.toString(matchId) + "_" + quater)) {
					download = false;
					video_info = entry.getKey();
					break;
				}
			}
		}
		if (download) {

			String q = "";

			if (quater.equals("highlights")) {
				q = "highlights";

			} else {
				q = quater;
			}
			Utils.DownloadVideo(Integer.toString(matchId), videoObj, download_url, q, video_name, VideoPlayerActivity.this);

		} else {
			// Statuses other than successful or running show no message.
			if (Utils.CheckDwnloadStatus(video_info, this) == DownloadManager.STATUS_SUCCESSFUL) {
				Toast.makeText(this, "You have already downloaded this video.", Toast.LENGTH_LONG).show();
			} else if (Utils.CheckDwnloadStatus(video_info, this) == DownloadManager.STATUS_RUNNING) {
				Toast.makeText(this, "This video is downloading.", Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Posts the auth token to content/getHLSStream on a background thread; on the UI thread it
	 * reads stream.stream.url from the reply when "error" is false.
	 */
	private class getHLSStream extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			return postData();
		}

		@Override
		protected void onPostExecute(String result) {
			// The screen was left while the request was pending: no player is started for it.
			if (isFinishing())
				return;
			// postData swallows protocol and IO errors and then returns its initial empty string,
			// so an empty result means the request failed.
			if ((result == null) || (result.length() == 0)) {
				Toast.makeText(VideoPlayerActivity.this, "Please try again", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				System.out.println("json1 =>  " + json);
				if (!json.getBoolean("error")) {

					path = json.getJSONObject("stream").getJSONObject("stream").getString("url");
			

				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// path stays null when "error" is true or the nested url is missing, and in that case
			// the screen closes.
			if (path != null) {
				// A player that is already prepared is resumed rather than rebuilt.
				if (mIsVideoReadyToBePlayed == false) {
					playVideo();
				} else {
					mMediaPlayer.start();
				}
			} else {
				Toast.makeText(VideoPlayerActivity.this, "Please try again", Toast.LENGTH_LONG).show();
				finish();
			}

		}

		public String postData() {
			// Create a new HttpClient and Post Header

			HttpClient httpclient = new DefaultHttpClient();
			String responseString = "";
			String url = Global.baseURL + "content/getHLSStream";
			HttpPost httppost = new HttpPost(url);
			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("auth", auth));

				Log.d(TAG, "url " + url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				BasicResponseHandler myHandler = new BasicResponseHandler();
				responseString = myHandler.handleResponse(response);
				System.out.println(responseString);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return responseString;
		}

	}

	/**
	 * Starts the 100 ms poll from onPrepared; the task re-posts itself only while mMediaPlayer is
	 * non-null, so releaseMediaPlayer ends the loop.
	 */
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mMediaPlayer != null) {
				totalDuration = mMediaPlayer.getDuration();
				long currentDuration = mMediaPlayer.getCurrentPosition();

				// The first positive position marks real playback: the spinner goes, and the
				// overlay and download item appear.
				if (currentDuration > 0) {
					mLoading.setVisibility(View.INVISIBLE);
					mContent.setVisibility(View.VISIBLE);
					menuitem.setEnabled(true);

				}
				// Updating progress bar
				int progress = utils.getProgressPercentage(currentDuration, totalDuration);
				Log.d("Progress", "" + progress);
				mContent.updateSeekView((int) currentDuration, totalDuration, progress);

				// Running this thread after 100 milliseconds
				mHandler.postDelayed(this, 100);
			}
		}
	};

	private Handler mHandler = new Handler();

	/**
	 * Posts sessionId, matchId and index for a replay; the reply holds a user record, which is
	 * checked for session validity, and a videos array.
	 */
	public class getReplayURL extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return postData();
		}

		public String postData() {
			// Create a new HttpClient and Post Header

			HttpClient httpclient = new DefaultHttpClient();
			String responseString = "";
			String index = quater;
			String url = Global.baseURL + "api_services/schedule/getReplay";

			// For example, quater "2" posts to getReplay with index "2", while "highlights" posts
			// to getHighlights with index "0".
			if (quater.equals("highlights")) {
				url = Global.baseURL + "api_services/schedule/getHighlights";
				index = "0";

			}

			HttpPost httppost = new HttpPost(url);
			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("sessionId", Userdata.sessionId));
				nameValuePairs.add(new BasicNameValuePair("matchId", Integer.toString(matchId)));
				nameValuePairs.add(new BasicNameValuePair("index", index));

				Log.d(TAG, "url " + url);
				Log.d(TAG, "parms matchId=" + matchId + " index=" + index);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				BasicResponseHandler myHandler = new BasicResponseHandler();
				responseString = myHandler.handleResponse(response);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {

			// The screen was left while the request was pending: no player is started for it.
			if (isFinishing())
				return;
			if ((result == null) || (result.length() == 0)) {
				Toast.makeText(VideoPlayerActivity.this, "Please try again", Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			try {
				JSONObject json = new JSONObject(result);

				JSONObject user = json.getJSONObject("user");
				int errorCode = user.getInt("errorCode");
				boolean logout = false;
				String logout_message = "";

				// A name sent as the literal string "null" is treated as an expired session, and
				// errorCode 300 as a login on another device; either case clears Userdata and
				// opens the login screen as a fresh task.
				if (user.getString("firstName").equals("null") || user.getString("lastName").equals("null")) {
					logout = true;
					logout_message = "Your login session has expired.\nPlease login again.";
				} else {

					if (errorCode == 300) {
						logout = true;
						logout_message = "You are logged on to another device.";
					}
				}

				if (logout == true) {

					Toast.makeText(VideoPlayerActivity.this, logout_message, Toast.LENGTH_LONG).show();
					Userdata.reset();
					Intent i = new Intent(VideoPlayerActivity.this, YahooPaypalLoginActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					finish();
					return;
				}
				// Cached user fields are refreshed from the reply; onPause later writes them to
				// preferences.
				Userdata.firstname = user.getString("firstName");
				Userdata.lastname = user.getString("lastName");
				Userdata.sessionId = user.getString("sessionId");
				Userdata.subscriptionExp = user.getString("subscriptionExp");
				Userdata.subscriptionName = user.getString("subscriptionName");
				Userdata.teamName = user.getString("teamName");
				Userdata.teamId = user.getInt("teamId");
				Userdata.email = user.getString("email");
				JSONArray videos = json.getJSONArray("videos");

				String url;
				if (videos != null && videos.length() != 0) {
					// falls back to the last entry when no video has the preferred quality
					JSONObject video = videos.getJSONObject(videos.length() - 1);
					// Example: with three entries where index 1 has the preferred label, the loop
					// stops at 1; with no match, it ends holding index 2.
					for (int i = 0; i < videos.length(); i++) {
						video = videos.getJSONObject(i);
						String quality = video.optString("qualityLabel");
						if (quality != null && quality.equals(VIDEO_QUALITY)) {
							break;
						}

					}
					// optString yields "" for a missing uri, and that closes the screen.
					url = video.optString("uri");
					if (url.length() == 0) {
						Toast.makeText(VideoPlayerActivity.this, "Please try again", Toast.LENGTH_LONG).show();
						finish();
						return;
					}
				} else {
					// An empty array is routed to the catch below, which shows the not-available
					// message.
					throw new JSONException("No videos available");
				}

				// The trimmed URL is both played and kept as the download source.
				path = url.trim();
				download_url = path;

				if (mIsVideoReadyToBePlayed == false) {
					playVideo();
				} else {
					mMediaPlayer.start();
				}
				Log.i("playVideo", "playVideo ");

			} catch (JSONException e1) {
				e1.printStackTrace();
				Toast.makeText(VideoPlayerActivity.this, "This video is not currently available. Please try later", Toast.LENGTH_LONG).show();
				finish();

			}

		}

	}

	/**
	 * Resets the size and ready flags, then builds a fresh player on path and holder and prepares
	 * it asynchronously so that onPrepared starts playback. Any exception, such as an unparsable
	 * URI, is only logged.
	 */
	public void playVideo() {

		doCleanUp();
		try {
			// Create a new media player and set the listeners
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(this, Uri.parse(path));
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnBufferingUpdateListener(this);

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer arg0) {
					// The end of the video closes the player screen.
					finish();

				}
			});

			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// setWakeMode needs the WAKE_LOCK permission.
			mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mMediaPlayer.setOnErrorListener(this);

		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent);
	}

	/**
	 * Zero dimensions are ignored. The surface is fixed to the video size only if onPrepared has
	 * already run; onPrepared itself starts the player without waiting for the size.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed) {
			// Starts playback and the progress poll as soon as preparation completes.
			mMediaPlayer.start();
			updateProgressBar();

		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.d(TAG, "surfaceChanged called");
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	/**
	 * Only a local file sets play; network videos are started from their task's onPostExecute
	 * instead.
	 */
	public void surfaceCreated(SurfaceHolder holder) {

		if (play == true) {
			play = false;
			if (mIsVideoReadyToBePlayed == false) {
				playVideo();
			} else {
				mMediaPlayer.start();
			}
		}
	}

	/**
	 * Every error is logged with its what and extra codes and closes the screen; only the two
	 * named error types also show a toast. Returning true marks the error as handled, so the
	 * completion listener is not called.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		StringBuilder sb = new StringBuilder();
		sb.append("Media Player Error: ");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			sb.append("Not Valid for Progressive Playback");
			Toast.makeText(VideoPlayerActivity.this, "Not Valid for Progressive Playback", Toast.LENGTH_LONG).show();
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			sb.append("Server Died");
			Toast.makeText(VideoPlayerActivity.this, "Server Died", Toast.LENGTH_LONG).show();

			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			sb.append("Unknown");
			break;
		default:
			sb.append("Please try again");
		}
		sb.append(" (" + what + ") ");
		sb.append(extra);
		Log.e(TAG, sb.toString());
		finish();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The player is released here, so leaving the screen discards playback state.
		releaseMediaPlayer();
		doCleanUp();

		SharedPreferences pref = getSharedPreferences("account", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("email", Userdata.email);
		// The password entry is removed on every pause, while the other user fields are rewritten
		// from Userdata.
		editor.remove("password");
		editor.putString("firstname", Userdata.firstname);
		editor.putString("lastname", Userdata.lastname);
		editor.putString("provider", Userdata.provider);
		editor.putString("provider_uid", Userdata.provider_uid);
		editor.putString("sessionId", Userdata.sessionId);
		editor.putString("subscriptionName", Userdata.subscriptionName);
		editor.putString("subscriptionExp", Userdata.subscriptionExp);
		editor.putString("timezone", Userdata.timezone);
		if (Userdata.teamName != null) {
			editor.putString("teamName", Userdata.teamName);
		} else {
			editor.remove("teamName");
		}
		// teamId is stored as a string; -1 means no team, and the key is removed.
		if (Userdata.teamId != -1) {
			editor.putString("teamId", Integer.toString(Userdata.teamId));
		} else {
			editor.remove("teamId");
		}

		editor.commit(); // commit changes

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releaseMediaPlayer();
		doCleanUp();
	}

	/**
	 * Nulling the static field also stops mUpdateTimeTask on its next run.
	 */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Clearing the ready flag makes the next URL arrival or surfaceCreated call playVideo rather
	 * than start().
	 */
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;

	}

	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();

	}

	/**
	 * Of the MediaPlayerControl methods, only getDuration, pause and start reach the player, and
	 * those need mMediaPlayer to be non-null; the others return fixed values.
	 */
	public boolean canPause() {
		return false;
	}

	public boolean canSeekBackward() {
		return false;
	}

	public boolean canSeekForward() {
		return false;
	}

	public int getAudioSessionId() {
		return 0;
	}

	public int getBufferPercentage() {
		return 0;
	}

	public int getCurrentPosition() {
		return 0;
	}

	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	public boolean isPlaying() {
		return false;
	}

	public void pause() {
		mMediaPlayer.pause();

	}

	public void seekTo(int pos) {

	}

	public void start() {
		mMediaPlayer.start();

	}

	private AlertDialog alert;

	/**
	 * Builds the download dialog; its button turns grey when the "matchId_quater" key is already
	 * in the download list.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.dialog_download, (ViewGroup) findViewById(R.id.layout_root));
		Button b = (Button) layout.findViewById(R.id.button1);
		b.setTextColor(getResources().getColor(R.color.black));
		// a grey button marks a video that is already in the download list
		for (Map.Entry<String, JSONObject> entry : Userdata.getInstance().videoinfo.entrySet()) {
			if (entry.getKey().equals(Integer.toString(matchId) + "_" + quater)) {
				b.setTextColor(getResources().getColor(R.color.grey));
				break;
			}

		}

		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button b = (Button) v;
				ColorStateList button_color = b.getTextColors();
				int defaultTextColor = button_color.getDefaultColor();

				// The text colour set above doubles as the already-listed flag, so a click on a
				// grey button only dismisses the dialog.
				if (defaultTextColor != getResources().getColor(R.color.grey)) {
					Utils.DownloadVideo(Integer.toString(matchId), videoObj, download_url, quater, video_name, VideoPlayerActivity.this);
				}
				alert.dismiss();
			}
		});

		builder.setView(layout).setTitle("Download this video");

		alert = builder.create();
		return alert;
	}

	/**
	 * Leaving the foreground ends the activity on every stop, so playback cannot resume later.
	 */
	@Override
	public void onStop() {
		active = false;
		finish();
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onBackPressed() {

		// The player is stopped here; finishing then runs onPause, which releases it.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		finish();

	}

	/**
	 * Full-screen touch target over the video that shows or hides the system bars and the playback
	 * controls. Being static, it reaches the activity only through init and the static
	 * mMediaPlayer, mLoading, utils, live and totalDuration.
	 */
	public static class Content extends ImageView implements View.OnSystemUiVisibilityChangeListener,
			android.view.View.OnClickListener, ActionBar.OnMenuVisibilityListener, SeekBar.OnSeekBarChangeListener {
		private Activity mActivity;

		private ImageButton mPlayButton;
		private SeekBar mSeekView;
		private TextView mStartTime;
		private TextView mEndTime;
		private TextView mTitleView;

		/**
		 * Records whether the menu listener was added, so detaching removes it only in that case.
		 */
		private boolean mAddedMenuListener;
		private boolean mPaused;
		private boolean mMenusOpen;

		/**
		 * The previous system UI flags, XORed with the new ones to find which bits changed.
		 */
		private int mLastSystemUiVis;
		private boolean mNavVisible;

		/**
		 * Posted 1500 ms after the controls are shown, unless a menu is open, to hide them again.
		 */
		Runnable mNavHider = new Runnable() {
			@Override
			public void run() {
				setNavVisibility(false);
			}
		};

		public Content(Context context, AttributeSet attrs) {
			super(context, attrs);

			setOnSystemUiVisibilityChangeListener(this);
			setOnClickListener(this);

		}

		/**
		 * The seek bar gets the percentage and the labels get formatted times; with no player, the
		 * end label reads 00:00.
		 */
		public void updateSeekView(int currentDuration, int totalDuration, int progress) {

			mSeekView.setProgress(progress);
			mStartTime.setText(utils.milliSecondsToTimer(currentDuration));
			mEndTime.setText(utils.milliSecondsToTimer(totalDuration));

			if (mMediaPlayer == null) {
				mEndTime.setText("00:00");
			}
			Log.i(TAG, "updateSeekView " + totalDuration);

		}

		public void init(Activity activity, TextView title, ImageButton playButton, SeekBar seek, TextView starttime, TextView endtime) {
			mActivity = activity;
			mTitleView = title;
			mPlayButton = playButton;
			mSeekView = seek;
			mStartTime = starttime;
			mEndTime = endtime;

			mPlayButton.setOnClickListener(this);
			mPaused = false;
			mPlayButton.setSelected(mPaused);

			mSeekView.setOnSeekBarChangeListener(this);
			mSeekView.setProgress(0);
			mSeekView.setMax(100);

			// Starts hidden; while the spinner is visible, setNavVisibility also hides the play
			// button and the seek views.
			setNavVisibility(false);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			if (mActivity != null) {
				mAddedMenuListener = true;
				mActivity.getActionBar().addOnMenuVisibilityListener(this);
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			if (mAddedMenuListener) {
				mActivity.getActionBar().removeOnMenuVisibilityListener(this);
			}
		}

		public void onSystemUiVisibilityChange(int visibility) {
			// When we become visible, we show our navigation elements briefly
			// before hiding them.
			int diff = mLastSystemUiVis ^ visibility;
			mLastSystemUiVis = visibility;
			// Example: when the hide-navigation bit goes from set to cleared, as happens when the
			// bars reappear on a touch, the bit is in diff but not in visibility, so the controls
			// are shown.
			if ((diff & SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
				System.out.println("onSystemUiVisibilityChange");

				setNavVisibility(true);
			}
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility) {

			super.onWindowVisibilityChanged(visibility);
			// Any window visibility change, shown or hidden, marks the overlay as paused; the
			// player itself is not paused here.
			setPlayPaused(true);
		}

		public void onClick(View v) {
			// The play button flips mPaused through setPlayPaused and then starts or pauses the
			// player according to the new value; a tap anywhere else on the overlay only shows the
			// controls.
			if (v == mPlayButton) {
				setPlayPaused(!mPaused);
				if (mPaused) {
					mMediaPlayer.start();
				} else {
					mMediaPlayer.pause();
				}
			} else {
				setNavVisibility(true);
			}
		}

		public void onMenuVisibilityChanged(boolean visible) {
			mMenusOpen = visible;
			setNavVisibility(true);
		}

		/**
		 * The button's selected state follows paused, the screen stays on only while not paused,
		 * and the controls are shown.
		 */
		void setPlayPaused(boolean paused) {
			mPaused = paused;
			mPlayButton.setSelected(paused);
			setKeepScreenOn(!paused);
			setNavVisibility(true);
		}

		void setNavVisibility(boolean visible) {
			// The layout flags are always set so content keeps its full-screen layout. While the
			// spinner shows, the system bars and every control are hidden; otherwise visible=false
			// adds the low-profile, fullscreen and hide-navigation flags.
			int newVis = SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

			if (mLoading.getVisibility() != View.VISIBLE) {
				if (!visible) {
					newVis |= SYSTEM_UI_FLAG_LOW_PROFILE | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				}

				// When making the UI visible, unschedule any pending event to hide
				// navigation and schedule a new one unless a menu is being shown.
				if (visible) {

					Handler h = getHandler();
					if (h != null) {
						h.removeCallbacks(mNavHider);
						if (!mMenusOpen) {
							h.postDelayed(mNavHider, 1500);
						}
					}
				}

				// Live streams keep the seek bar and time labels out of view.
				if (live != true) {
					mSeekView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					mStartTime.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					mEndTime.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				}
				if (mLoading.getVisibility() == View.VISIBLE) {
					mSeekView.setVisibility(View.INVISIBLE);
					mStartTime.setVisibility(View.INVISIBLE);
					mEndTime.setVisibility(View.INVISIBLE);
					mPlayButton.setVisibility(View.INVISIBLE);

				} else {
					mPlayButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

				}

			} else {

				newVis |= SYSTEM_UI_FLAG_LOW_PROFILE | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				mPlayButton.setVisibility(View.INVISIBLE);
				mSeekView.setVisibility(View.INVISIBLE);
				mStartTime.setVisibility(View.INVISIBLE);
				mEndTime.setVisibility(View.INVISIBLE);

			}

			setSystemUiVisibility(newVis);

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks only when the thumb is released: progress is converted to milliseconds against
			// totalDuration, and the view is refreshed at once instead of waiting for the next
			// poll.
			int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

			// forward or backward to certain seconds
			mMediaPlayer.seekTo(currentPosition);

			int progress = utils.getProgressPercentage(currentPosition, totalDuration);
			updateSeekView(currentPosition, totalDuration, progress);

		}

	}

	private Content mContent;

	/**
	 * The search and tab callbacks satisfy the implemented interfaces; a submitted query only
	 * shows a toast.
	 */
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	public boolean onQueryTextSubmit(String query) {
		Toast.makeText(this, "Searching for: " + query + "...", Toast.LENGTH_SHORT).show();
		return true;
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

}
