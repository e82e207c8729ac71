/*
 * Shows one match's highlight and quarter buttons, each of which either opens VideoPlayerActivity
 * or downloads that quarter's replay. The fixture arrives as a JSON string in the "video" extra.
 * onCreate parses it once into fixtureDetails, and every listener reads that object when clicked.
 * A download first runs FetchReplayUrlTask, and only the URL its callback returns is passed to
 * Utils.DownloadVideo.
 */
package com.zalritro.afltv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import org.json.JSONException;
import org.json.JSONObject;

public class HighlightsActivity extends Activity {
	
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
	
	/**
	 * Parsed fixture, or null when the extra is absent or is not valid JSON; every listener checks
	 * it and does nothing while it is null.
	 */
	private JSONObject fixtureDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_highlights);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		Intent intent = getIntent();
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
		
		// Download buttons are wired for the four quarters only, so highlights can be played from
		// this screen but not downloaded.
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
	 * Builds a listener that starts VideoPlayerActivity with two extras: the whole fixture JSON,
	 * re-serialized, and the quarter key ("highlights" or "1" to "4").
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
	
	/**
	 * Builds a listener that resolves the quarter's replay URL asynchronously and queues the
	 * download from the task's callback rather than inside the click itself.
	 */
	private View.OnClickListener getDownloadVideoOnClickListener(final String quater) {
		return new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				try {
					if(fixtureDetails != null && quater != null) {
						// getInt throws JSONException when "id" is missing or not numeric; the
						// exception is caught below, so no task is started.
						final int matchId = fixtureDetails.getInt("id");
						FetchReplayUrlTask fetchReplyUrlTask = new FetchReplayUrlTask(HighlightsActivity.this, quater, matchId, new FetchReplayUrlTaskCallback() {							
							@Override
							public void taskComplete(String downloadUrl) {
								// A null or empty URL ends the click silently with nothing
								// downloaded.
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
	 * Single-method callback through which FetchReplayUrlTask reports the download URL it
	 * resolved, which may be null or empty.
	 */
	interface FetchReplayUrlTaskCallback {
		void taskComplete(String downloadUrl);
	}
	
	
}
