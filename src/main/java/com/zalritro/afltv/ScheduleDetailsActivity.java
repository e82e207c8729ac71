/*
 * Shows one match as a five-row list: a highlights row and four quarter-replay rows, each with a
 * thumbnail, play and download buttons and the current download state. onCreate parses the match
 * JSON from the launching intent into videoObj, videoName and videoid, and getView, the play
 * handlers and the download path all read those fields. Play clicks start VideoPlayerActivity with
 * the match JSON and a row selector. A download click checks Userdata.videoinfo and, when needed,
 * hands off to FetchReplayUrlTask. A download-complete receiver is registered in onResume and
 * removed in onPause, and it refreshes the rows while the activity is started.
 */
package com.zalritro.afltv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ScheduleDetailsActivity extends Activity{

	private static final String TAG = "ScheduleDetailsActivity";

	/**
	 * Dialog id shared by the showDialog calls and onCreateDialog to build the no-network alert.
	 */
	private static final int ERROR = 6;
	/**
	 * Intent extra keys: VIDEO carries the match JSON into this activity and on to
	 * VideoPlayerActivity, and QUATER carries the row selector, such as "highlights" or "2".
	 */
	private static final String VIDEO = "video";
	private static final String QUATER = "quater";
	
	ListAdapter adapter = null;
	private ListView mListView = null;
	private Bundle extras = null;
	JSONObject videoObj = null;
	private String videoid = null;
	private String videoName = null;
	/**
	 * Set by getRedirectedURL.postData; onPostExecute reads its value field because postData
	 * itself returns null.
	 */
	private XMLParser XMLHandler = null;
	/**
	 * Row selector of the latest download request, set by downloadVideo and read later by
	 * getRedirectedURL.onPostExecute to choose the title.
	 */
	private String quater = null;
	/**
	 * Static flag that is true between onStart and onStop; completeReceiver refreshes the list
	 * only while it is set.
	 */
	public static boolean active = false;


	private ImageDownloader imageManager;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_details);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		imageManager = new ImageDownloader();
		
		extras = getIntent().getExtras(); 

		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setCacheColorHint(Color.WHITE);
		String video = extras.getString(VIDEO);
		// The match JSON must supply team1Name, team2Name and id. On a parse or lookup error the
		// exception is only printed, and every field assigned after the failing call stays null.
		try {
			videoObj = new JSONObject(video);
			videoName = videoObj.getString("team1Name") + " v " + videoObj.getString("team2Name");
			Log.d(TAG, "videoObj" + videoObj);
			videoid = videoObj.getString("id");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter = new ListAdapter(this);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();	
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		  super.onResume();
		  overridePendingTransition(0,0);

		  // Registration here is paired with unregisterReceiver in onPause. Moving either call
		  // alone would either unregister a receiver that is not registered or leave one
		  // registered.
		  IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		  registerReceiver(completeReceiver, completeFilter);
		  // Rebinds the rows so that download states changed while the activity was paused are
		  // shown.
		  adapter.notifyDataSetChanged();
	}
	
	 public void onStart()
	 {
		  super.onStart();
		  active = true;
	 }
	 public void onStop() {
		  
		  super.onStop();  
		  active = false;
	 }
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause()
	{
		  super.onPause();
		  unregisterReceiver(completeReceiver);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		
		// The action-bar up arrow enabled in onCreate simply closes this screen.
		case android.R.id.home:
	    	finish();
	    	break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}

		return retval;
	}
	/**
	 * Click handler for the highlights row. Unlike replay, it ignores the view's tag and always
	 * requests "highlights". Without a network it shows the ERROR dialog instead.
	 */
	public void playHighlights(View v){
		if(Utils.isNetworkAvailable(this) == true){
			Intent intent = new Intent();
			intent.setClass(this,VideoPlayerActivity.class);
			intent.putExtra(VIDEO, videoObj.toString());
			intent.putExtra(QUATER, "highlights");
			startActivity(intent);
		}else{
			showDialog(ERROR);
		}
		
	}
	
	public void replay(View v){
		if(Utils.isNetworkAvailable(this) == true){
			// getView set this tag to the row position as a string, "1" to "4" for the quarters.
			String replayQ = (String)v.getTag();
			Log.v(TAG, "replayQ" + replayQ);
			Intent intent = new Intent();
			intent.setClass(this,VideoPlayerActivity.class);
			intent.putExtra(VIDEO, videoObj.toString());
			intent.putExtra(QUATER, replayQ);//"1", "2",...
			startActivity(intent);
		}else{
			showDialog(ERROR);
		}

	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Any id other than ERROR yields null, so the no-network alert is the only dialog this
		// method builds.
		switch(id)
		{
			case ERROR:
				return new AlertDialog.Builder(
					this,
					ProgressDialog.THEME_HOLO_LIGHT)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage(
							"You are not connected to the internet." + 
							" Internet is required to stream videos. " + 
							"Please reconnect and try again."
					)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						// The listener is empty because the alert closes itself when the button is
						// pressed.
						@Override
						public void onClick(DialogInterface dialog,int whichButton){
						}
					})
					.create();
		}
		
		return null;
	}
	
	/**
	 * Fixed-size adapter with no backing data set. getView maps each position to a download key
	 * and a label, and reads all content from the outer videoObj.
	 */
	public class ListAdapter  extends BaseAdapter {
		private Context ctx;
		public ListAdapter(Context c) {
			ctx = c;
		}

		/**
		 * One highlights row followed by quarters 1 to 4.
		 */
		public int getCount() {
			return 5;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

        /**
         * Caches the row's views in the convertView tag so that recycled rows skip findViewById;
         * videoinfo is set only on replay rows.
         */
        public class ViewHolder {
            public TextView team1 = null;
            public TextView team2 = null;
            public TextView download_status = null;
            public ImageButton playButton = null;
            public ImageButton deleteButton = null;
            public ImageButton downloadButton = null;
            public ImageView imageView = null;
            public TextView quater = null;
            public TextView quaterTextView = null;
            public TextView date = null;
            public JSONObject videoinfo = null;
        }
        

		public View getView(int position, View convertView, ViewGroup parent) { 
			ViewHolder holder;
			long currTime =0;
			// Key format shared with Userdata.videoinfo and Utils.CheckDwnloadStatus: match id, an
			// underscore, then the row selector. For id 123 at position 2 the key becomes "123_2".
			String key = videoid+"_"+"highlights";
			String im = null;
			
			if (convertView == null) {  // if it's not recycled, initialize some attributes
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.schedule_details_item, parent, false);
				holder = new ViewHolder();		
				
	           holder.playButton = (ImageButton) convertView.findViewById(R.id.playButton);

	           holder.downloadButton = (ImageButton)convertView.findViewById(R.id.downloadButton);
	            
				holder.quater = (TextView) convertView.findViewById(R.id.quater);
				holder.date = (TextView) convertView.findViewById(R.id.datelabel);
				holder.quaterTextView = (TextView) convertView.findViewById(R.id.TypefacedTextView01);

				holder.download_status = (TextView) convertView.findViewById(R.id.download_status);
				
				holder.team1 = (TextView) convertView.findViewById(R.id.team1);
				holder.team2 = (TextView) convertView.findViewById(R.id.team2);

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.ImageView01);
				holder.imageView.setAdjustViewBounds(true);
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				holder.imageView.setTag(position);
                convertView.setTag(holder);

			} else {
                holder = (ViewHolder) convertView.getTag();
			}
			
			if(position == 0)
			{
				key = videoid+"_"+"highlights";
				holder.quater.setText("H");
					
			}else if(position == 1)
			{
				key = videoid+"_"+"1";
				holder.quater.setText("Q1");

			}else if(position == 2)
			{
				key = videoid+"_"+"2";
				holder.quater.setText("Q2");

			}else if(position == 3)
			{
				key = videoid+"_"+"3";
				holder.quater.setText("Q3");

			}else if(position == 4)
			{
				key = videoid+"_"+"4";
				holder.quater.setText("Q4");
			}
			
			// A recycled row may still show the state of another position, so the buttons and
			// status are reset to the not-downloaded defaults before this row is bound.
			holder.playButton.setVisibility(View.INVISIBLE);
            holder.download_status.setVisibility(View.INVISIBLE);

            holder.downloadButton.setVisibility(ImageButton.VISIBLE);
            holder.downloadButton.setEnabled(true);
            holder.downloadButton.setImageResource(R.drawable.ic_download);
			

			try {

				holder.team1.setText(videoObj.getString("team1Handle").toUpperCase());
				holder.team2.setText(videoObj.getString("team2Handle").toUpperCase());
				// Appending three zeros turns the seconds value into milliseconds, so 1400000000
				// becomes 1400000000000, before the offset from Utils.addTimezone is added.
				currTime = Long.parseLong(videoObj.getString("UTCStartTime") + "000");
				currTime +=Utils.addTimezone();
				String datestr = String.valueOf(currTime);
				holder.date.setText(Utils.getDate(datestr, 2));
				
				//Check whether highlights or replays are available
				JSONObject quaters = videoObj.getJSONObject("quaters");
				JSONObject video_thumb = null;
				// Row 0 takes the first entry of the highlights array, and other rows take the
				// replays entry whose key is the position string. With org.json a missing key
				// throws JSONException rather than returning null, which sends the row to the
				// catch below.
				if(position == 0 && quaters.getJSONArray("highlights") != null)
				{
					video_thumb = quaters.getJSONArray("highlights").getJSONObject(0);
					holder.downloadButton.setTag("highlights");
					holder.playButton.setTag("highlights");
				}
				else if(quaters.getJSONObject("replays") != null)
				{
					video_thumb = quaters.getJSONObject("replays").getJSONObject(Integer.toString(position));
					holder.playButton.setTag(Integer.toString(position));
					holder.downloadButton.setTag(Integer.toString(position));
	            	holder.videoinfo = video_thumb;

				}
				// The play button becomes visible only once a thumbnail entry is found; a missing
				// video_thumbnail_url also ends in the catch.
				if(video_thumb != null)
				{
					im = video_thumb.getString("video_thumbnail_url");
					holder.playButton.setVisibility(View.VISIBLE);
				}				
			}catch (JSONException e) {
				e.printStackTrace();
				
				// Any missing field hides both buttons and shows the unavailable message for this
				// row. The download-status checks below can still overwrite that text.
				holder.playButton.setVisibility(View.INVISIBLE);
				holder.downloadButton.setVisibility(View.INVISIBLE);
				
				holder.download_status.setText("This video is not available");
				holder.download_status.setVisibility(View.VISIBLE);
			}
		// Status from the download system overrides the defaults. A successful download is marked
		// as done only if Userdata.videoinfo also holds an entry for the key; otherwise the
		// download button stays enabled.
		if(Utils.CheckDwnloadStatus(key,ctx) == DownloadManager.STATUS_SUCCESSFUL)
		{
			Log.d(TAG, "STATUS_SUCCESSFUL" + im);
			Userdata ud = Userdata.getInstance();

			if(ud.videoinfo.get(key) != null)
			{
				holder.download_status.setText("Downloaded");
				holder.download_status.setTextColor(getResources().getColor(R.color.afl_blue));
				holder.download_status.setVisibility(View.VISIBLE);
				holder.downloadButton.setEnabled(false);
				holder.downloadButton.setImageResource(R.drawable.ic_completed);

			}
		}else if(Utils.CheckDwnloadStatus(key, ctx) == DownloadManager.STATUS_RUNNING)
		{
			holder.download_status.setVisibility(View.VISIBLE);
			holder.download_status.setText("Downloading...");
			holder.download_status.setTextColor(getResources().getColor(R.color.solid_red));
			holder.downloadButton.setImageResource(R.drawable.ic_downloading);
			holder.downloadButton.setEnabled(false);	
		}else if(Utils.CheckDwnloadStatus(key, ctx) == DownloadManager.STATUS_PAUSED)
		{
			// Paused leaves the download button enabled, unlike the running and pending states.
			holder.download_status.setVisibility(View.VISIBLE);
			holder.download_status.setText("Paused");	
			holder.download_status.setTextColor(getResources().getColor(R.color.solid_red));
		}else if(Utils.CheckDwnloadStatus(key, ctx) == DownloadManager.STATUS_PENDING)
		{
			Log.v(TAG, "STATUS_PENDING"+key);
			holder.download_status.setVisibility(View.VISIBLE);
			holder.download_status.setText("Downloading...");
			holder.download_status.setTextColor(getResources().getColor(R.color.solid_red));
			holder.downloadButton.setImageResource(R.drawable.ic_downloading);
			holder.downloadButton.setEnabled(false);	
		}
		
			// Clearing the image when there is no thumbnail stops a recycled row from showing the
			// previous row's picture.
			if (im != null) {
				imageManager.download(im, holder.imageView);
			} else {
				holder.imageView.setImageDrawable(null);
			}
			
			return convertView;
		}

	}
	
	public void downloadVideo(View v){
		//if user can choose Q1-Q4 to download, the quater is obtained by the view tag
		quater = (String)v.getTag();
		// Stays true unless an entry with this key exists and its download has not failed, so a
		// failed download can be requested again.
		boolean DOWNLOAD_ADD = true;
		Userdata ud = Userdata.getInstance();
		//skip the download if the video is already in the download list and has not failed
		for(Map.Entry<String, JSONObject> entry: ud.videoinfo.entrySet())
		{
			// Built the same way as the key in getView, for example "123_highlights".
			String t = videoid+"_"+quater;
			String val = entry.getKey();
			if(!val.equals(t))
				continue;

			int status = Utils.CheckDwnloadStatus(val, this);
			if(status != DownloadManager.STATUS_FAILED)
				DOWNLOAD_ADD = false;
			break;
		}
		// When the key is absent or its download failed, FetchReplayUrlTask starts with the row
		// selector, match id and match title.
		if(DOWNLOAD_ADD == true)
			new FetchReplayUrlTask(this, quater ,videoid, videoName).execute();
		
	}
	/**
	 * Background task that parses an XML document fetched from a URL and then queues a download
	 * built from the parsed value. A progress dialog is shown from onPreExecute until
	 * onPostExecute.
	 */
	private class getRedirectedURL extends AsyncTask<String, Void, String> {

		ProgressDialog dialog;

		@Override
		protected String doInBackground(String... params) {
			String videourl = params[0];
			Log.i("videourl", "videourl " + videourl);

			return postData(videourl);
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ScheduleDetailsActivity.this);
			dialog.setMessage("Getting video url...");
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			
			try {

				// The parsed value holds fields separated by '*', and the trimmed third field is
				// the download address, so "a*b* c " gives "c". Any exception here, such as fewer
				// than three fields, is dropped and no download starts.
				String[] parts = XMLHandler.value.split("\\*");
	 			String download_url = parts[2].trim();

				if (download_url != null) {
					// Highlights are titled with the match name plus " Highlights"; quarters get "
					// B" plus the selector, so "X v Y" for quarter 2 becomes "X v Y B2".
					if(quater.equals("highlights") == true)
						Utils.DownloadVideo(videoid,videoObj,download_url,quater,videoName+" Highlights",ScheduleDetailsActivity.this);
					else
						Utils.DownloadVideo(videoid,videoObj,download_url,quater,videoName+" B" +quater,ScheduleDetailsActivity.this);
				}
				 // Rebinds the rows so that the new request shows its download state.
				 adapter.notifyDataSetChanged();

			} catch (Exception e) {
			}

		}

		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * Runs on the background thread. The parsed result is left in XMLHandler for onPostExecute
		 * on the UI thread, and null is returned.
		 */
		public String postData(String url) {
		
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = null;
			XMLReader xr = null;
			URL sourceUrl = null;
			try {
				sp = spf.newSAXParser();
				xr = sp.getXMLReader();
				// do not resolve external entities from the downloaded document
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			try {
				sourceUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			XMLHandler = new XMLParser();
			xr.setContentHandler(XMLHandler);
			try {
				xr.parse(new InputSource(sourceUrl.openStream()));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			return null;

		}

	}
	/**
	 * Receives download-complete broadcasts for any download. The refresh runs only while the
	 * activity is started and is posted to the UI thread.
	 */
	private BroadcastReceiver completeReceiver = new BroadcastReceiver(){
	@Override
	public void onReceive(Context context, Intent intent) {
		if(active == true)
 			runOnUiThread(new Runnable(){

 		    @Override
 		    public void run() {
 		    	adapter.notifyDataSetChanged();
 		    }
		});
	}
};
	
}
