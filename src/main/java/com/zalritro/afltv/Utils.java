/*
 * Static helpers shared by the app's screens: toast-based error reporting that can be called off
 * the UI thread, a blocking HTTP GET that returns the body as text, a connectivity check, time and
 * unit conversions for playback and layout, drawable lookup by team id, and timestamp formatting.
 * Video downloads go through the system DownloadManager. DownloadVideo enqueues a request and
 * records its id in private preferences under the key videoid + "_" + quater. CheckDwnloadStatus
 * and getDownloadedURL later look that id up by the same key. The static downloadManager field is
 * shared by these three methods, so getDownloadedURL needs one of the other two to have run first
 * in the process.
 */
package com.zalritro.afltv;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class Utils {

    /**
     * Values for the resourse_size argument of getResource; any value other than BIG_RESOURCE_SIZE
     * takes the small-icon branch.
     */
    public static final int SMALL_RESOURCE_SIZE = 1;
    public static final int BIG_RESOURCE_SIZE = 0;
 
    /**
     * Id returned by the most recent DownloadManager.enqueue call, -1 until DownloadVideo has run.
     */
    private static long latestId = -1;
    /**
     * Set on each DownloadVideo and CheckDwnloadStatus call; getDownloadedURL reads it without
     * setting it, so it is null there until one of those has run.
     */
    public static DownloadManager downloadManager;
    public static DownloadManager.Request request;
    final String strPref_Download_ID= "PREF_DOWNLOAD_ID";
    SharedPreferences preferenceManager;
    /**
     * Name of the private preferences file that maps each videoid_quater key to its
     * DownloadManager id.
     */
    private static final String KEY = "download_videos";

    /**
     * Logs the message at error level under tag and also shows it as a long toast; a null message
     * becomes "error".
     */
    public static void logAndShowError(Activity activity, final String tag, String message)
    {
        final String str = getErrorMessage(activity, message);

        Log.e(tag, str);
        showErrorInternal(activity, str);
    }

    public static void showError(Activity activity, String message)
    {
        final String str = getErrorMessage(activity, message);

        showErrorInternal(activity, str);
    }

    /**
     * Posts the toast to the UI thread, so the public error helpers can be called from background
     * threads such as AsyncTask workers.
     */
    private static void showErrorInternal(final Activity activity, final String str)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A null message gives "error"; any other message is shown as it is.
     */
    private static String getErrorMessage(Activity activity, String message)
    {
        String errorMessage = "error";

        if (message == null)
        {
            errorMessage = "error";
        }
        else
        {
            errorMessage = message;
        }

        return errorMessage;
    }
    
    /**
     * Performs a blocking GET and returns the whole body as text. It returns null when the status
     * is not 200 or when anything throws (bad URL, I/O error). On Android it cannot run on the
     * main thread.
     */
    public static String getJSONString(String url){
    	String jsonString = null;
		HttpURLConnection linkConnection = null;
        
    	try { 
	    
		    URL linkurl = new URL ( url ); 
		    linkConnection = (HttpURLConnection)linkurl.openConnection();
		    if ( linkConnection.getResponseCode() == HttpURLConnection.HTTP_OK ){
		    	InputStream linkinStream = linkConnection.getInputStream();
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        int j;
		        // Copies the body one byte at a time until read returns -1 at end of stream.
		        while ( (j = linkinStream.read()) != -1)
		        {baos.write(j);}
		        byte[] data = baos.toByteArray();
		        // Decodes with the platform default charset.
		        jsonString = new String(data);		 
		    }
	    }
        catch ( Exception e )
        {e.printStackTrace();}
		finally {
			// Runs on success and failure alike, releasing the connection once the body has been
			// read or the attempt failed.
			if ( linkConnection != null ) linkConnection.disconnect(); 
		}
		
		return jsonString;
    }
    
    /**
     * Returns true as soon as any network reported by the ConnectivityManager is in the CONNECTED
     * state. It returns false when there is no manager, no networks, or none connected.
     */
    public static boolean isNetworkAvailable(Activity activity) {
    	boolean isConnected = false;
        ConnectivityManager connManager =
                (ConnectivityManager)
                        activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo[] netInfoArray = connManager.getAllNetworkInfo();
            if (netInfoArray != null) {
                for (int i = 0; i < netInfoArray.length; i++) {
                    if (netInfoArray[i].getState() ==
                            NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }
        return isConnected;
    }

	/**
	 * Formats a duration as [h:]m:ss: hours appear only when nonzero, minutes are not zero-padded,
	 * and seconds always have two digits. Example: 3,725,000 ms gives hours 1, then the remainder
	 * 125,000 gives minutes 2 and seconds 5, so "1:2:05"; 65,000 ms gives "1:05".
	 */
	public String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		   int hours = (int)( milliseconds / (1000*60*60));
		   int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		   int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		   // Add hours if there
		   if(hours > 0){
			   finalTimerString = hours + ":";
		   }

		   // Prepending 0 to seconds if it is one digit
		   if(seconds < 10){
			   secondsString = "0" + seconds;
		   }else{
			   secondsString = "" + seconds;
		   }

		   finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}
 
	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration){
		Double percentage = (double) 0;
 
		// Both durations are cut to whole seconds before dividing, so the result moves in
		// whole-second steps. Example: 30,500 of 120,000 ms gives 30/120*100 = 25. A total under
		// 1000 ms makes totalSeconds 0, and the double division then yields NaN (returned as 0) or
		// infinity (returned as Integer.MAX_VALUE).
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
 
		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;
 
		// return percentage
		return percentage.intValue();
	}
 
	/**
	 * Function to change progress to timer
	 * @param progress      -
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		// Works in whole seconds and then scales back, so the result is a multiple of 1000.
		// Example: progress 50 with 125,500 ms gives 125 s, then 62.5 truncated to 62, returned as
		// 62,000 ms.
		totalDuration = totalDuration / 1000;
		int currentDuration = (int) ((((double)progress) / 100) * totalDuration);
 
		// return current duration in milliseconds
		return currentDuration * 1000;
	}
	
	/**
	 * Scales by densityDpi/160, the baseline density; at 320 dpi, 10 dp becomes 20 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    /**
     * Inverse of convertDpToPixel: at 320 dpi, 20 px becomes 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
    
    /**
     * Maps a team id to a drawable resource id. The table holds 21 big icons followed by the 21
     * small ones in the same team order, so a team's small icon sits 21 places after its big one.
     */
    public static int getResource(int teamID, int resourse_size){
    	
    	int teamicon = 0;
    	
    	int[] teamicons = {
    			R.drawable.adelaide_crows_big,
    			R.drawable.brisbane_lions_big,
    			R.drawable.ccf_big,
    			R.drawable.collingwood_football_club_big,
    			R.drawable.essendon_big,
    			R.drawable.fremantle_dockers_big,
    			R.drawable.geelong_cats_big,
    			R.drawable.gold_coast_suns_big,
    			R.drawable.gws_giants_big,
    			R.drawable.hawks_big,
    			R.drawable.melbourne_club_big,
    			R.drawable.north_melbourne_kangaroos_big,
    			R.drawable.port_adelaide_power_big,
    			R.drawable.richmond_tigers_big,
    			R.drawable.the_saints_big,
    			R.drawable.sydney_swans_big,
    			R.drawable.westcoast_eagles_big,
    			R.drawable.western_bulldogs_big,
    			R.drawable.sa_big,
    			R.drawable.vc_big,
    			R.drawable.wa_big,
    			R.drawable.adelaide_crows_small,
    			R.drawable.brisbane_lions_small,
    			R.drawable.ccf_small,
    			R.drawable.collingwood_football_club_small,
    			R.drawable.essendon_small,
    			R.drawable.fremantle_dockers_small,
    			R.drawable.geelong_cats_small,
    			R.drawable.gold_coast_suns_small,
    			R.drawable.gws_giants_small,
    			R.drawable.hawks_small,
    			R.drawable.melbourne_club_small,
    			R.drawable.north_melbourne_kangaroos_small,
    			R.drawable.port_adelaide_power_small,
    			R.drawable.richmond_tigers_small,
    			R.drawable.the_saints_small,
    			R.drawable.sydney_swans_small,
    			R.drawable.westcoast_eagles_small,
    			R.drawable.western_bulldogs_small,
    			R.drawable.sa_small,
    			R.drawable.vc_small,
    			R.drawable.wa_small};
    
    	// Big icons: ids 201, 203 and 204 have their own drawables. Other ids below the table
    	// length (42) use teamicons[teamID - 1]; for example, id 5 gives index 4, the fifth big
    	// icon. Anything else falls back to afl_big.
    	if(resourse_size == BIG_RESOURCE_SIZE){	
	    	switch(teamID){
		    		case 201:
		    			teamicon = R.drawable.brownlow_gold_big;
		    			break;
		    		case 203:
		    			teamicon = R.drawable.ausflag_big;
		    			break;
		    		case 204:
		    			teamicon = R.drawable.irishflag_big;
		    			break;
		    		default:
		    			if(teamID < teamicons.length){
		    				teamicon = teamicons[teamID - 1];
		    			}else{
		    				teamicon = R.drawable.afl_big;
		    			}
		    				
	    	}
    	}else{
    		// Small icons: a fixed set of ids is matched first. Ids 203 and 204 return the same
    		// big flag drawables as the big branch.
    		if(teamID == 50) teamicon = R.drawable.vc_small;
    		else if(teamID == 51) teamicon = R.drawable.vm_small;
    		else if(teamID == 52) teamicon = R.drawable.sa_small;
    		else if(teamID == 53) teamicon = R.drawable.wa_small;
    		else if(teamID == 100) teamicon = R.drawable.afl_small;
    		else if(teamID == 201) teamicon = R.drawable.brownlow_gold_small;
    		else if(teamID == 203) teamicon = R.drawable.ausflag_big;
    		else if(teamID == 204) teamicon = R.drawable.irishflag_big;
    		else{
    			// Teams 1 to 21 have their small icon in the second half; higher ids get afl_small.
    			if(teamID <= teamicons.length / 2){
	                // Example: id 3 gives index 21 + 3 - 1 = 23, the third small icon.
	                teamicon = teamicons[(teamicons.length / 2) + teamID - 1];
	            }else{
	            	teamicon = R.drawable.afl_small;
	            }
    		}
    	}
    	return teamicon;
    }
    
    /**
     * Returns the offset from UTC, in milliseconds, of the zone named in Userdata.timezone at the
     * current instant, including any daylight saving then in force. A zone at +10 hours gives
     * 36,000,000. An id that TimeZone does not recognise yields GMT and an offset of 0.
     */
    public static long addTimezone(){
    	 Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(Userdata.timezone));
         TimeZone mTimeZone = cal.getTimeZone();
    	 int offset = mTimeZone.getOffset(cal.getTimeInMillis());
    	 return offset;
    }
    
    /**
     * Values for the type argument of getDate; any other value picks the full date-and-time
     * pattern.
     */
    private static final int  TIME = 0;
  	private static final int  DATE = 1;
  	private static final long ONEHOUR = 3600000;
  	private static final long ONEMINUTE = 60000;
    
  	/**
  	 * Treats timeStampStr as milliseconds since the epoch and formats it in GMT, so any local
  	 * offset, such as one from addTimezone, has to be included in the value already. Example: "0"
  	 * with TIME gives "00:00". A string that does not parse as a long returns null, because the
  	 * exception is swallowed.
  	 */
  	static String getDate(String timeStampStr, int type){
	    	String timeStamp = null;
	    	 
	    	SimpleDateFormat sdf2 = null;
	    	
	    	 if( type == TIME ){
	             sdf2 = new SimpleDateFormat("HH:mm");
	         }else if( type == DATE ){
	             sdf2 = new SimpleDateFormat("E MMM d");
	         }else{
	             // The hh is the 12-hour clock, so the AM/PM marker follows it.
	             sdf2 = new SimpleDateFormat("d MMM yyyy hh:mm a");
	         }
	    	  
	    	  // Formatting in GMT keeps the device's own time zone out of the result.
	    	  sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
	    	  try{
	    		  java.sql.Date netDate = (new java.sql.Date(Long.parseLong(timeStampStr)));
	    		  timeStamp = sdf2.format(netDate);
	    	  }catch (Exception e) {
			}
    return timeStamp; 
  }
  	
  	
  	/**
  	 * Enqueues a system download of url into the public Downloads directory, named after the URL's
  	 * last path segment, so url must have at least one path segment. The returned id and the
  	 * video's JSON are then saved under videoid + "_" + quater, in memory and in two private
  	 * preference files, and then a toast confirms the start.
  	 */
  	public static void DownloadVideo(String videoid, JSONObject videoObj,String url, String quater,String title,Context context) {
	    Uri uri = Uri.parse(url);
	    Log.i("DownloadVideo", "url "+title);
	 
	    List<String> segments = uri.getPathSegments();
	     
	    request = new DownloadManager.Request(uri);
        downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
         
        // The download may use Wi-Fi or mobile data, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(title);
        request.setDescription("Downloading video");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,    segments.get(segments.size()-1));
        // Creates the Downloads directory if it is absent, so the destination path exists before
        // enqueueing.
        File f = Environment .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        f.mkdirs();
        
        // The id is only known after enqueue, so recording it has to follow this call.
        latestId = downloadManager.enqueue(request);
        Userdata.videoinfo.put(videoid+"_"+quater, videoObj); 
 
        // record the ID of the download
        SharedPreferences  appSharedPrefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor PrefEdit = appSharedPrefs.edit();
        PrefEdit.putLong(videoid+"_"+quater, latestId);
        // commit writes synchronously, so the id is on disk before a later CheckDwnloadStatus or
        // getDownloadedURL call reads it.
        PrefEdit.commit();
        
        SharedPreferences  appSharedPrefs_videoinfo = context.getSharedPreferences("videoinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor PrefEdit_videoinfo = appSharedPrefs_videoinfo.edit();
        // A second preferences file keeps the video's JSON text under the same key, so it persists
        // beyond the in-memory Userdata.videoinfo map.
        PrefEdit_videoinfo.putString(videoid+"_"+quater, videoObj.toString());
        PrefEdit_videoinfo.commit();
        
        Toast.makeText(context,"Downloading video to my videos",Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns the DownloadManager status constant of the download stored under key, or -1 when the
	 * query gives no cursor or no row. A key with no stored id queries id 0.
	 */
	public static int CheckDwnloadStatus(String key,Context context) {
		    int status = -1;
		    downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        	DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
         
            SharedPreferences appSharedPrefs  = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            long downloadKey = appSharedPrefs.getLong(key, 0);
        	
            myDownloadQuery.setFilterById(downloadKey);
        
        	Cursor cursor = downloadManager.query(myDownloadQuery);
        	
        	if(cursor != null){
		        if ( cursor.moveToFirst() ) {
		            // The reason column is read for the failed and paused cases below, which only
		            // log the status; their inner switches take no action.
		            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		            status = cursor.getInt(columnIndex);
		            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
		            int reason = cursor.getInt(columnReason);
		 
		            switch ( status ) {
		                case DownloadManager.STATUS_FAILED:
		 
		                    Log.i("DownloadManager", "STATUS_FAILED");
		                    switch ( reason ) {
		                        case DownloadManager.ERROR_CANNOT_RESUME:
		                            //some possibly transient error occurred but we can try again
		                            break;
		                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
		                            //no external storage device was found.  Typically, this is because the SD card is not mounted
		                            break;
		                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
		                            //the requested destination file already exists
		                            break;
		                        case DownloadManager.ERROR_FILE_ERROR:
		                            //a storage issue arises which doesn't fit under any other error code
		                            break;
		                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
		                            //an error receiving or processing data occurred at the HTTP level
		                            break;
		                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
		                            //there was insufficient storage space.  Typically, this is because the SD card is full
		                            break;
		                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
		                            //there were too many redirects
		                            break;
		                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
		                            //an HTTP code was received that download manager can't handle
		                            break;
		                    }
		 
		                    break;
		                case DownloadManager.STATUS_PAUSED:
		                    Log.i("DownloadManager", "STATUS_PAUSED");
		                    switch ( reason ) {
		                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
		                            //this download exceeds dosnload size limit for mobile networks, and there is currently no wifi connectivity
		                            break;
		                        case DownloadManager.PAUSED_UNKNOWN:
		                            //this download is paused for some other reason
		                            break;
		                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
		                            //this download is waiting on network connectivity to proceed
		                            break;
		                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
		                            //this download has encountered an error and is waiting before retrying
		                            break;
		                    }
		                    break;
		                case DownloadManager.STATUS_PENDING:
		                    Log.i("DownloadManager", "STATUS_PENDING");
		                    break;
		                case DownloadManager.STATUS_RUNNING:
		                    Log.i("DownloadManager", "STATUS_RUNNING");
		                    break;
		 
		            }
		        }
		        // Closed whether or not a row was found.
		        cursor.close();
        	}
		    return status;
	}
	
	/**
	 * Returns the local URI of the download stored under key once it has STATUS_SUCCESSFUL. It
	 * returns an empty string for any other status or when no row matches.
	 */
	public static String getDownloadedURL(String key, Context context){
		    String uriString = "";
		    DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
         
            SharedPreferences appSharedPrefs  = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            long downloadKey = appSharedPrefs.getLong(key, 0);
        	
            myDownloadQuery.setFilterById(downloadKey);
        
        	// Uses the shared static manager, which is set by DownloadVideo or CheckDwnloadStatus.
        	Cursor cursor = downloadManager.query(myDownloadQuery);
        	Log.v("DownloadManager", "downloaded_video_key : "+key);
		    if ( cursor.moveToFirst() ) {
		            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		            int status = cursor.getInt(columnIndex);
		            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
		            cursor.getInt(columnReason);
		 
		            switch ( status ) {
		                case DownloadManager.STATUS_SUCCESSFUL:
		                    // COLUMN_LOCAL_URI holds the URI of the downloaded file on the device.
		                    uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		                    Log.i("DownloadManager", "STATUS_SUCCESSFUL "+Uri.parse(uriString));
		                    break;
		            }
		        }
		    cursor.close();
		    Log.i("DownloadManager", "uriString"+uriString);
		    return uriString;
	}
}
