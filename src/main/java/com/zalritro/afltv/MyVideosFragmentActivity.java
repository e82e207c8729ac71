/*
 * Lists the videos recorded in Userdata's videoinfo map with their teams, start date, quarter,
 * thumbnail and download status, and lets the user delete several at once.
 * MyVideosFragmentActivity only inflates its layout and menu. The work is done in
 * DownloadsFragment, which copies map entries into the static mList that its DownloadsListAdapter
 * renders. In delete mode (Global.deletemode == 1), rows show checkboxes whose positions collect
 * in mSelectedIndices. deleteSelectedItems then removes those entries from the map and the
 * "videoinfo" preferences, cancels any running download, and reloads the list.
 */
package com.zalritro.afltv;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyVideosFragmentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_videos_fragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_my_videos_fragment, menu);
		return true;
	}
	
	/**
	 * onCreateView must run before updateUI, showOptions or deleteSelectedItems, since they use
	 * listView, textView, v and adapter, which are set there.
	 */
	public static class DownloadsFragment extends Fragment {
	    private static final String TAG = "DownloadsFragment";
	    private static final int MENU_CANCEL = Menu.FIRST + 5;
	    private int mArticleCount = 0;
	    View v;
	    private boolean mLockListView;
	    static DownloadsFragment newInstance() {
	        DownloadsFragment f = new DownloadsFragment();
	        return f;
	    }
	    private int mode = 0;
	    
	    private ListView listView;
	    private TextView textView;
	    /**
	     * Static, so one list is shared by every instance of the fragment and outlives its views;
	     * initUI clears it so a new view does not show old rows twice.
	     */
	    private static ArrayList<Map.Entry> mList = new ArrayList<Map.Entry>();
	    
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	    }
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
	    	
	    	
	        v = inflater.inflate(R.layout.activity_my_videos, container, false);
	        listView = (ListView) v.findViewById(R.id.list);
	        textView = (TextView) v.findViewById(R.id.textView);
	        // The adapter keeps this same list object, so entries added to mList later appear
	        // after notifyDataSetChanged.
	        adapter = new DownloadsListAdapter(v.getContext(), mList);
	        // Selections index rows of the previous view, so they are dropped whenever the view is
	        // rebuilt.
	        mSelectedIndices.clear();
	        initUI();
	        return v;
	    }
	    
	   
	    public class DownloadsListAdapter extends BaseAdapter {
	        private Context mContext;
	        private ArrayList<Map.Entry> array = new ArrayList<Map.Entry>();
	        ImageDownloader imageManager;
	        public class ViewHolder {
	            public TextView team1 = null;
	            public TextView team2 = null;
	            public TextView download_status = null;
	            public TextView quater = null;
	            public ImageButton playButton = null;
	            public ImageButton cancelButton = null;
	            public ImageButton downloadButton = null;
	            public ImageView imageView = null;
	            public TextView date = null;
	            public CheckBox checkBox = null;
	            
	        }
	     
	        
	        public DownloadsListAdapter(Context c, ArrayList<Map.Entry> _array) {
	            mContext = c;
	            this.array = _array;
	            imageManager = new ImageDownloader();
	        }

	        public int getCount() {
	            return array.size();
	        }

	        public Object getItem(int position) {
	        	
	            return array.get(position);
	        }

	        public long getItemId(int position) {
	            return position;
	        }
	        
	        /**
	         * Binds one row by filling labels from the entry's JSON value, choosing the thumbnail
	         * from the quarter part of the key, setting status text and buttons from the
	         * DownloadManager status, and restoring the checkbox in delete mode. A recycled
	         * convertView reuses its ViewHolder, so any field not reset here keeps the previous
	         * row's state.
	         */
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	
	            ViewHolder holder;

	            Map.Entry entry;
	            if (convertView == null) {
	                holder = new ViewHolder();
	                 LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = inflater.inflate(R.layout.downloadlist_item, parent, false);
	                holder.playButton = (ImageButton) convertView.findViewById(R.id.playButton);
	                holder.cancelButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
	                holder.team1 = (TextView) convertView.findViewById(R.id.team1);
	                holder.team2 = (TextView) convertView.findViewById(R.id.team2);
	                holder.date = (TextView) convertView.findViewById(R.id.datelabel);
	                holder.quater = (TextView) convertView.findViewById(R.id.quater);
	                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
	                holder.download_status = (TextView) convertView.findViewById(R.id.download_status);
	                holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView01);
	                holder.imageView.setAdjustViewBounds(true);
	                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	                holder.imageView.setTag(position);
	                 convertView.setTag(holder);
	            } else {
	                
	            	holder = (ViewHolder) convertView.getTag();
	            }
	            
	            entry = array.get(position);
	            JSONObject obj = null;
	            String url = null;
	          
	            holder.playButton.setTag((String)entry.getKey());
	            holder.cancelButton.setTag((String)entry.getKey());
	            holder.playButton.setVisibility(View.INVISIBLE);

	            // The position is rewritten on every bind because a recycled row shows a different
	            // entry, and the checkbox listener reads the position from this tag.
	            holder.checkBox.setTag(position);

	            try {
	                    obj = (JSONObject) entry.getValue();
	                // A missing id, handle or start time throws here and leaves the remaining
	                // labels showing whatever the recycled row last held.
	                obj.getString("id");
	                holder.team1.setText(obj.getString("team1Handle").toUpperCase());
	                holder.team2.setText(obj.getString("team2Handle").toUpperCase());
	                // UTCStartTime is in seconds; appending "000" turns it into milliseconds
	                // before the timezone offset is added, so "1400000000" becomes 1400000000000.
	                long startTime =(Long.parseLong(obj.getString("UTCStartTime") + "000") + Utils.addTimezone());
	                holder.date.setText(Utils.getDate(String.valueOf(startTime),2));
	                
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	            
	            try {
            	   // The second underscore-separated field of the key selects the video:
            	   // "highlights" shows "H" and uses the first item of quaters.highlights, while
            	   // "3" shows "Q3" and reads quaters.replays."3".
            	   String q = ((String) entry.getKey()).split("_")[1].trim() ;
            	   JSONObject videoinfo;
            	   if(q.equals("highlights"))
            	   {
            		   holder.quater.setText("H");
            		   JSONObject quaters = obj.getJSONObject("quaters");
            		   videoinfo = quaters.getJSONArray("highlights").getJSONObject(0);
            	   }
            	   else
            	   {
            		   holder.quater.setText("Q"+q);
            		   JSONObject quaters = obj.getJSONObject("quaters");
                	   JSONObject replays = quaters.getJSONObject("replays");
                	   videoinfo = replays.getJSONObject(q);
            	   }
            	                   	   
           		   // If any lookup fails, url stays null and no thumbnail is requested for this
           		   // row.
           		   url          = videoinfo.getString("thumbnail_url");
            	   
	               } catch (JSONException e1) {
	                   e1.printStackTrace();
	               }
	            
	            // Hidden first so that only a running download shows the cancel button.
	            holder.cancelButton.setVisibility(View.INVISIBLE);
	            
	            // Each branch queries the status again, so one bind may query it up to five times.
	            // Any status other than the five listed leaves play visible with blank status
	            // text.
	            if(Utils.CheckDwnloadStatus((String)entry.getKey(), mContext) == DownloadManager.STATUS_SUCCESSFUL)
	     	   {
	     		   holder.download_status.setText("Downloaded successfully");
	     		   holder.download_status.setTextColor( getResources().getColor(R.color.afl_blue)) ;
	     		   holder.playButton.setVisibility(View.VISIBLE);
	     	   }
	     	   else if(Utils.CheckDwnloadStatus((String)entry.getKey(), mContext) == DownloadManager.STATUS_RUNNING)
	    	   {
	    		   holder.download_status.setTextColor(getResources().getColor(R.color.solid_red)) ;
				   holder.download_status.setText("Downloading...");
	     		   holder.cancelButton.setVisibility(View.VISIBLE);
	    	   }
	     	   else if(Utils.CheckDwnloadStatus((String)entry.getKey(), mContext) == DownloadManager.STATUS_FAILED)
	     	   {
	     		  holder.playButton.setVisibility(View.INVISIBLE);
	     		   holder.download_status.setText("Failed");
	     		   holder.download_status.setVisibility(View.VISIBLE);
	     		   holder.download_status.setTextColor(getResources().getColor(R.color.solid_red)) ;
	     	   }
	     	   else if(Utils.CheckDwnloadStatus((String)entry.getKey(), mContext) == DownloadManager.STATUS_PAUSED)
	     	   {
	     		  holder.download_status.setText("Paused");
	     		   holder.playButton.setVisibility(View.INVISIBLE);
	     		   holder.download_status.setTextColor(getResources().getColor(R.color.solid_red)) ;
	     	   }
	     	  else if(Utils.CheckDwnloadStatus((String)entry.getKey(), mContext) == DownloadManager.STATUS_PENDING)
		     	   {
	     		  holder.download_status.setText("Pending");
		     		   holder.playButton.setVisibility(View.INVISIBLE);
		     		   holder.download_status.setTextColor(getResources().getColor(R.color.solid_red)) ;
		     	   }
	     	   else
	     	   {
	     		   holder.playButton.setVisibility(View.VISIBLE);
	     		   holder.download_status.setText("");
	     	   }
	            
	             // Outside delete mode the checkbox is only hidden, not cleared; its checked state
	             // is restored from mSelectedIndices when delete mode returns.
	             if(Global.deletemode == 1)
	            {
	            	holder.checkBox.setVisibility(View.VISIBLE);

	            	// Detach the recycled listener so restoring the state does not toggle the selection
	            	holder.checkBox.setOnCheckedChangeListener(null);
	            	if(!mSelectedIndices.contains(position))
	                 {
	                	 holder.checkBox.setChecked(false);
	                 }
	                 else
	                	 holder.checkBox.setChecked(true);
	                
	            	holder.cancelButton.setVisibility(View.INVISIBLE);
	            }
	            else
	            {
	          
	            holder.checkBox.setVisibility(View.INVISIBLE);
	            
	            }
	          
	            
	            
	            // The listener toggles membership instead of using isChecked, so mSelectedIndices
	            // stays correct only while every change is a user tap. That is why the listener is
	            // attached only after the state above is restored.
	            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	                public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
	                	int position = (Integer) checkboxView.getTag(); 
	                	
	                
	                	
	                	// Toggles the position in the selection; Integer.valueOf in the removal
	                	// makes List.remove match the value, since remove(int) would drop the
	                	// element at that index.
	                	if(!mSelectedIndices.contains(position))
	                	 mSelectedIndices.add(position);
	                	else
	                	mSelectedIndices.remove(Integer.valueOf(position));
	                	
	                	
	                	System.out.println("mSelectedIndices => "+mSelectedIndices + position);
	                	
	                }
	            });

	            if(url != null)
	            imageManager.download(url, holder.imageView);
	          
	            
	            return convertView;
	        }
	        
	    }
	    
	    /**
	     * Posts a runnable on a Handler for the calling thread that appends every entry of
	     * videoinfo to mList and refreshes the adapter, so the list fills after the current call
	     * returns. size only feeds the logged counter. Callers must clear mList first or entries
	     * are appended twice.
	     */
	    private void addItems(final int size) {
    	    mLockListView = true;
    	    mArticleCount += size;
    	    Log.v(TAG, "mArticleCount : " + mArticleCount);
    	   
    	    Runnable run = new Runnable() {
    	        public void run() {
    	        	Iterator it = Userdata.getInstance().videoinfo.entrySet().iterator();

    	        	 while (it.hasNext()) {
    	        		 Map.Entry pair = (Map.Entry)it.next();

    	        	 mList.add(pair);
    	        	 }
    	         adapter.notifyDataSetChanged();
    	            mLockListView = false;
    	        }
    	    };
    	    Handler handler = new Handler();
    	    handler.post(run);
    	}
	 
	    private DownloadsListAdapter adapter;
	
		/**
		 * Rebinds and refreshes the adapter, showing the empty-state text only when videoinfo has
		 * no entries.
		 */
		public void updateUI()
		{
			    listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if(Userdata.getInstance().videoinfo.size() > 0)
				textView.setVisibility(View.INVISIBLE);
				else
				textView.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Resets mList and the list view, then loads entries when videoinfo is non-empty. A null
		 * map shows the empty-state message, while an empty non-null map leaves textView as it
		 * was.
		 */
		public void initUI()
		{
			    mList.clear();
			    listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.invalidateViews();
				 if(Userdata.getInstance().videoinfo != null)
					{
					 if(Userdata.getInstance().videoinfo.size() > 0)
						{
						 textView.setVisibility(View.GONE);
							    addItems(Userdata.getInstance().videoinfo.size());
						}
					}
					else
					{
						textView.setVisibility(View.VISIBLE);
						textView.setText("You do not currently have any downloaded videos");
					}
			    
				
		}
		
	    @Override
	    public void onDetach() {
	    	 listView.setAdapter(null);
	        super.onDetach();
	    }
	    
		/**
		 * Leaving delete mode (deletemode 0) drops the selection; rebinding the adapter redraws
		 * every row so the checkboxes follow the current mode.
		 */
		public void showOptions() {
			if(Global.deletemode == 0)
				mSelectedIndices.clear();
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		
		
		/**
		 * Positions in mList, not map keys; they stay valid only until mList is rebuilt.
		 */
		List<Integer> mSelectedIndices = new ArrayList<Integer>(); // Keep  track of selected items in listView
		
		/**
		 * Deletes every selected row by cancelling its download if still running, removing it from
		 * the videoinfo map and the "videoinfo" preferences, and then reloading the list. With
		 * nothing selected it only shows a toast.
		 */
		public void deleteSelectedItems()
		{
			SharedPreferences pref = v.getContext().getSharedPreferences("videoinfo", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = pref.edit();
		    
		    System.out.println("temp => "+mSelectedIndices.size());
		    
		    if(mSelectedIndices.size() > 0)
			{
				for(int i=0;i<mSelectedIndices.size();i++)
				{
					System.out.println("index => "+i);
					// All positions are resolved against mList, which stays untouched until after
					// the loop, so removing keys from the map here does not shift later positions.
					Map.Entry entry = mList.get(mSelectedIndices.get(i));
					String key = (String) entry.getKey();
					System.out.println("key => "+key+ " "+i);
					
					if(Utils.CheckDwnloadStatus(key, v.getContext()) == DownloadManager.STATUS_RUNNING)
					{
						
						// The DownloadManager id is read under the same key from
						// "download_videos"; a missing key yields 0.
						long id = v.getContext().getSharedPreferences("download_videos", Context.MODE_PRIVATE).getLong(key, 0);
						Utils.downloadManager.remove(id);
					}
					
					Userdata.getInstance().videoinfo.remove(key);
					editor.remove(key);
		           
		        }
				
				editor.commit();
				
				System.out.println("videoinfo => "+Userdata.getInstance().videoinfo);
				
				mSelectedIndices.clear();
				// mList is cleared before addItems because addItems only appends; the refill is
				// posted, so the rows reappear after this method returns.
				mList.clear();
				listView.setAdapter(adapter);
				addItems(Userdata.getInstance().videoinfo.size());
				
				// With no videos left, the host, which must be a MainActivity, is told through
				// updateFragmentVisibility(-1), and the empty-state text replaces the list.
				if(Userdata.getInstance().videoinfo.size() == 0)
				{
					((MainActivity) v.getContext()).updateFragmentVisibility(-1);
					listView.setVisibility(View.INVISIBLE);
			    	textView.setVisibility(View.VISIBLE);
				}
				else
				{
					listView.setVisibility(View.VISIBLE);
			    	textView.setVisibility(View.INVISIBLE);
				}
			}
			else
				Toast.makeText(v.getContext(), "No videos are selected", Toast.LENGTH_LONG).show();
			}
			
		}
	
}
