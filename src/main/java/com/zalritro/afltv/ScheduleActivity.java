/*
 * Shows a fixture schedule in a fragment that lists matches either by day, through a strip of
 * seven day buttons, or by group, through one button per group, as Global.viewSchedulebyRounds
 * selects. Most state is shared through Global: the loaded fixtures, the selected day or group
 * index, and the first and last days the strip shows. initUI drives a refresh: it seeds the first
 * day with setCal, rebuilds the buttons with addButtons, then fills the list with initList for the
 * selected button. Button clicks and the prev/next arrows update Global and then either rebuild
 * the list here or ask the host MainActivity to load new data.
 */
package com.zalritro.afltv;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends Activity {
	
	private static final String TAG = "ScheduleFragmentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_stack);
	}

	/**
	 * Being static, it holds no reference to the outer activity; newInstance stores the round in
	 * the arguments bundle, and onCreate reads it back.
	 */
	public static class ScheduleFragment extends Fragment {
		
		public Typeface tf_custom;
		private static final int LEFT = 0;
        /** Change Direction is to Right side. */
    	private static final int RIGHT = 1;
    	int mRound = 0;
    	private View rootView;
    	int curIndex = 0;
    	int numofsection = 0;
    	private RelativeLayout no_internet_connection;
    	private ImageButton prev;
        private ImageButton next;
        private TextView msg;
    	
    	static ScheduleFragment newInstance(int round) {
    		ScheduleFragment f = new ScheduleFragment();

	        // Supply round as an argument.
	        Bundle args = new Bundle();
	        args.putInt("round", round);
	        f.setArguments(args);

	        return f;
	    }
    	
    	@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mRound = getArguments().getInt("round");
        }
    	
    	public LinearLayout mBtnLayout;
    	private int MAX = 24;
    	/**
    	 * 86,400,000 ms; the day buttons are spaced by it, and the arrows move the strip by
    	 * multiples of it.
    	 */
    	private final long ONEDAY = 1000 * 60 * 60 * 24;
    	private HorizontalScrollView mHorizontalScrollView;
    	private ListView listView;
    	private Calendar cal;
    	private EPGAdapter mAdapter;
    	private static final long ONEHOUR = 1000 * 60 * 60;
    	private static final long ONEMINUTE = 1000 * 60;
    	private final ArrayList<Button> buttons = new ArrayList<Button>();
    	private static final int DATE = 1;
    	private static final int SCHEDULE = 1;
    	private float scrollX = -1;
    	private int today = 0;
    	/**
    	 * Gives text such as "Sat Mar 8" in the default locale; addButtons splits it on spaces,
    	 * and checkEvents compares fixture days with it.
    	 */
    	private SimpleDateFormat df = new SimpleDateFormat("E MMM d");
    	private String temp[];
    	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(
					R.layout.fragment_schedule, container, false);
			no_internet_connection = (RelativeLayout)rootView.findViewById(R.id.no_internet_connection);
			msg = (TextView)rootView.findViewById(R.id.msg);
			listView = (ListView)rootView.findViewById(R.id.list);
			prev = (ImageButton)rootView.findViewById(R.id.imageButton1);
			next = (ImageButton)rootView.findViewById(R.id.imageButton2);
			prev.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					scroll(LEFT);
				}
				
			});
			
			next.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					scroll(RIGHT);

				}
				
			});
			listView.setCacheColorHint(Color.WHITE);
			mAdapter = new EPGAdapter(rootView.getContext(), SCHEDULE);
			
			mHorizontalScrollView = (HorizontalScrollView)rootView.findViewById(R.id.horizontalScrollView1);
			// Records the scroll position on each touch; returning false lets the scroll view
			// still handle the drag.
			mHorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Record the scroll X position
					scrollX = view.getScrollX();
					return false;
				}
			});
			mBtnLayout = (LinearLayout)rootView.findViewById(R.id.buttonlist);
			mBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
			tf_custom=Typeface.createFromAsset(rootView.getContext().getAssets(), "AntennaCond-Bold.ttf");
			// Group names are requested from the host when absent; the cast means the fragment
			// must sit inside a MainActivity, or a ClassCastException is thrown.
			if(Global.groups == null) {
				MainActivity activity = (MainActivity)rootView.getContext();
				activity.getGroups();
			}
			initUI();
			return rootView;
		}
		
		public int getCurEventIndex() {
			return curIndex;
		}
		
		/**
		 * Rebuilds the adapter for one button. Start times are stored in seconds, so "000" is
		 * appended to make milliseconds (for example "1400000000" becomes 1400000000000) before
		 * the Utils.addTimezone() offset is added. A separator row goes before the first listed
		 * fixture and before each fixture whose day differs from the one before it, so fixtures
		 * sorted by start time get one header per day.
		 */
		private void initList(int index) {
			mAdapter.clear();
			listView.invalidateViews();
			JSONObject fixture = null;
			boolean add = false;
			int k = 0;
			numofsection = 0;
			String startTimestr1 = "";
    		String startTimestr2 = "";
    		//date
			if(!Global.viewSchedulebyRounds) {
				// The button label, such as "SAT\nMar 8", is flattened to "SAT Mar 8" and compared
				// without regard to case with each fixture's day string.
				String currentTimestr = (String) buttons.get(index).getText();
	    		currentTimestr = currentTimestr.replace("\n", " ");
	    		Log.v("-------currentTimestr : " , "" +  currentTimestr );
				for (int cnt = 0; cnt < Global.maches.length(); cnt++) {

					try {
						fixture = Global.maches.getJSONObject(cnt).getJSONObject("fixtureDetails");
						startTimestr1 = fixture.getString("UTCStartTime") + "000";
						
						long time1 = Long.parseLong(startTimestr1) + Utils.addTimezone();
						startTimestr1 = String.valueOf(time1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// add is never cleared, so the first fixture on the chosen day and every later
					// fixture in Global.maches are listed, with a header for each new day. If
					// parsing failed above, startTimestr1 still holds the previous fixture's time.
					if (Utils.getDate(startTimestr1, DATE).toLowerCase().equals(currentTimestr.toLowerCase())) {
		    			add = true;
		    		}
		    		if (add) {
		    			if (k > 0) {
		    				try {
								JSONObject prvfixture = Global.maches.getJSONObject(cnt - 1).getJSONObject("fixtureDetails");
								startTimestr2 = prvfixture.getString("UTCStartTime") + "000";
								long time2 = Long.parseLong(startTimestr2) + Utils.addTimezone();
								startTimestr2 = String.valueOf(time2);
							} catch (JSONException e) {
								e.printStackTrace();
							}
		    				if (Utils.getDate(startTimestr1, DATE).equals(Utils.getDate(startTimestr2, DATE))) {						
								mAdapter.addItem(fixture);
							} else {
								numofsection++;
								mAdapter.addSeparatorItem(fixture);
								mAdapter.addItem(fixture);
							}
		    			} else {
		    				// curIndex records where the first listed fixture sits in
		    				// Global.maches, and getCurEventIndex reports it; numofsection counts
		    				// only the headers after this first one.
		    				curIndex = cnt;
							mAdapter.addSeparatorItem(fixture);						
							mAdapter.addItem(fixture);
		    			}
		    			k++;
		    		}
				}
			} else {
				JSONArray array = Global.groupMatches;
				for (int cnt = 0; cnt < array.length(); cnt++) {

					try {
						fixture = array.getJSONObject(cnt).getJSONObject("fixtureDetails");
						startTimestr1 = fixture.getString("UTCStartTime") + "000";
						
						long time1 = Long.parseLong(startTimestr1) + Utils.addTimezone();
						startTimestr1 = String.valueOf(time1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		if (cnt > 0) {
		    			try {
							 JSONObject prvfixture = array.getJSONObject(cnt - 1).getJSONObject("fixtureDetails");
							 startTimestr2 = prvfixture.getString("UTCStartTime") + "000";
							 long time2 = Long.parseLong(startTimestr2) + Utils.addTimezone();
							 startTimestr2 = String.valueOf(time2);
						 } catch (JSONException e) {
							e.printStackTrace();
						 }
		    			 if (Utils.getDate(startTimestr1, DATE).equals(Utils.getDate(startTimestr2, DATE))) {						
							mAdapter.addItem(fixture);
						} else {
							mAdapter.addSeparatorItem(fixture);
							mAdapter.addItem(fixture);
						}
		    		} else {
						mAdapter.addSeparatorItem(fixture);
						mAdapter.addItem(fixture);

		    		}
				}
			}

			listView.setAdapter(mAdapter);
			System.out.println(listView.getCount());
			// The empty message shows only when no rows at all, separators included, were added.
			if (listView.getCount() > 0) {
				msg.setVisibility(View.INVISIBLE);
			} else {
				msg.setVisibility(View.VISIBLE);
			}
		}
		
		private void update() {
			Runnable run = new Runnable() {
				public void run() {
				}
			};

			Handler handler = new Handler();
			handler.post(run);
		}
		
		/**
		 * Seeds the first day of the strip once, while Global.cal_first_timeInMillis is still 0.
		 * It uses the first fixture's start time when fixtures are loaded and the current time
		 * otherwise, both shifted by Utils.addTimezone(). A JSONException leaves the value at 0,
		 * so the next call tries again.
		 */
		private void setCal() {
			if (Global.cal_first_timeInMillis == 0) {
				try {
					if (Global.maches != null) {
						JSONObject fixture = Global.maches.getJSONObject(0)
								.getJSONObject("fixtureDetails");
						String utcTimeSecs = fixture.getString("UTCStartTime")
								+ "000";
						long event_time = Long.parseLong(utcTimeSecs)
								+ Utils.addTimezone();
						Global.cal_first_timeInMillis = event_time;
					} else {
						Global.cal_first_timeInMillis = System.currentTimeMillis() + Utils.addTimezone();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Only text in the selected color is reset to normal, so days shown as disabled keep their
		 * color. The button at index then gets the selected color and highlight, and every other
		 * button a transparent background.
		 */
		private void updateButtons(int index) {
			
    		for(int cnt = 0; cnt < buttons.size(); cnt++) {
    			ColorStateList mList = buttons.get(cnt).getTextColors();
    			int color = mList.getDefaultColor();
    			
    			if(color == getResources().getColor(R.color.cal_selected)) {
    				buttons.get(cnt).setTextColor(getResources().getColor(R.color.cal_normal));
    			}
    			if(cnt == index) {
    				buttons.get(cnt).setTextColor(getResources().getColor(R.color.cal_selected));
    				buttons.get(cnt).setBackgroundColor(getResources().getColor(R.color.TransparentGrey));
    			} else {
    				buttons.get(cnt).setBackgroundColor(Color.TRANSPARENT);
    			}
    		}
    	}
		
		public void reloadTable() {
			mAdapter.notifyDataSetChanged();
		}
		
		/**
		 * When offline, only the no-connection overlay is shown, and the current buttons and list
		 * stay as they were. setCal must run before addButtons, which reads
		 * Global.cal_first_timeInMillis.
		 */
		public void initUI() {
			if(Utils.isNetworkAvailable((Activity)rootView.getContext())) {
				if (Global.fixtures != null 
						&& Global.fixtures.length() > 0
						&& Global.maches == null) {
					// Fixtures loaded elsewhere become the day-view data only if none are set yet.
					Global.maches = Global.fixtures;
				}		
				setCal();
				scrollX = 0;
				mHorizontalScrollView.scrollBy(0, 0);
				mBtnLayout.removeAllViews();
				addButtons();
				if (Global.viewSchedulebyRounds) {
					if (Global.groupMatches != null) {
						initList(Global.curRound);
					}
				} else {
					if (Global.maches != null) {
						initList(Global.curButtonIndex);
					} else {
						mAdapter.clear();
						listView.invalidateViews();
						listView.setAdapter(mAdapter);
						if (listView.getCount() > 0) {
							msg.setVisibility(View.INVISIBLE);
						} else {
							msg.setVisibility(View.VISIBLE);
						}
					}					
				}
				mHorizontalScrollView.scrollBy(0, 0);
				no_internet_connection.setVisibility(View.INVISIBLE);
			} else {
				no_internet_connection.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * In group mode the strip is rebuilt first so that buttons holds the current groups. The
		 * button at Global.curRound then supplies the group name, which Global.groups maps to the
		 * id the host loads matches for, so Global.curRound must be within the button count.
		 */
		public void changeView() {
			if (Global.viewSchedulebyRounds) {
				scrollX = 0;
				initUI();
				Button button = buttons.get(Global.curRound);
				String groupid = Global.groups.get(button.getText());
				MainActivity activity = (MainActivity)rootView.getContext();
				activity.getGroupMatches(groupid);
			} else {
				initUI();
			}
		}
		
		/**
		 * Group mode makes one button per entry of Global.sortedgroups, in reverse order, tagged
		 * 0, 1, 2 from the left. Day mode makes seven buttons one day apart, starting at
		 * Global.cal_first_timeInMillis. A divider follows each button except the last; in group
		 * mode that test uses Global.groups.size().
		 */
		private void addButtons() {
			int max = 7;
			buttons.clear();
			if (Global.viewSchedulebyRounds) {
				max = Global.groups.size();
				int index = 0;
				for (int cnt = 0; cnt < Global.sortedgroups.size(); cnt++) {
					String key = Global.sortedgroups.get(Global.sortedgroups.size() - cnt - 1);
					Button button = new Button(rootView.getContext());
					button.setText(key);
					button.setGravity(Gravity.CENTER);
					button.setTypeface(tf_custom);
					button.setTextSize(12);
					button.setTextColor(getResources().getColor(R.color.cal_disabled));
					button.setBackgroundColor(Color.TRANSPARENT);
					button.setOnClickListener(buttonClick);
					button.setTag(index);
					button.setTextColor(getResources().getColor(R.color.cal_normal));
					if(index == Global.curRound) {
		                button.setTextColor(getResources().getColor(R.color.cal_selected));
		                button.setBackgroundColor(getResources().getColor(R.color.TransparentGrey));
		            }
					mBtnLayout.addView(button);
					buttons.add(button);
					if(index < max - 1) {
						ImageView seperator = new ImageView(rootView.getContext());
						seperator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
						seperator.setBackgroundResource(R.drawable.hori_divider);
						seperator.setScaleType(ImageView.ScaleType.FIT_XY);
						
						mBtnLayout.addView(seperator);
					}
					index ++;
				}
			} else {
				long dayInMillis = Global.cal_first_timeInMillis;
				for(int cnt = 0; cnt < max; cnt++) {
					Button button = new Button(rootView.getContext());
					// With "Sat Mar 8" the parts are "Sat", "Mar" and "8", so the label reads
					// "SAT" over "Mar 8".
					temp = df.format(dayInMillis).split("\\ ");
					String Date = temp[0].trim().toUpperCase();
					button.setText(Date+"\n"+temp[1].trim() +" "+ temp[2].trim());
					if(cnt == 0) {
						Global.cal_first_timeInMillis = dayInMillis;
					}
					// The seventh button's day becomes the last day shown, which the right arrow
					// steps past.
					if (cnt == 6) {
						Global.cal_last_timeInMillis = dayInMillis;
					}
					button.setGravity(Gravity.CENTER);
					button.setTypeface(tf_custom);
					button.setTextSize(12);
					button.setTextColor(getResources().getColor(R.color.cal_disabled));
					button.setBackgroundColor(Color.TRANSPARENT);
					button.setOnClickListener(buttonClick);
					button.setTag(cnt);
					
					// Days without fixtures keep the disabled color, and the click handler ignores
					// them. While no day is selected yet (-1), the first day with fixtures becomes
					// the selected one.
					if(Global.maches != null) {
						if(checkEvents(dayInMillis)) {
			                button.setTextColor(getResources().getColor(R.color.cal_normal));
			                button.setBackgroundColor(Color.TRANSPARENT);
			                if(Global.curButtonIndex == -1) {
			                	Global.curButtonIndex = cnt;
			                }
			                if(cnt == Global.curButtonIndex) {
			                    button.setTextColor(getResources().getColor(R.color.cal_selected));
			                    button.setBackgroundColor(getResources().getColor(R.color.cal_bg_selected));
			                }				
				        }
					}
					
					mBtnLayout.addView(button);
					buttons.add(button);
					if(cnt < 6) {
						ImageView seperator = new ImageView(rootView.getContext());
						seperator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
						seperator.setBackgroundResource(R.drawable.hori_divider);
						seperator.setScaleType(ImageView.ScaleType.FIT_XY);
						
						mBtnLayout.addView(seperator);
					}
					dayInMillis += ONEDAY;
				}
			}
		}
		
		/**
		 * The tag is stored as the selection before the color test, so a click on a disabled or
		 * already selected button still changes Global.curButtonIndex or Global.curRound, but
		 * nothing is reloaded.
		 */
		View.OnClickListener buttonClick = new View.OnClickListener() {
			public void onClick(View v) {
				int tag = (Integer) v.getTag();
				if(Global.viewSchedulebyRounds) {
					Global.curRound = tag;
				} else {
					Global.curButtonIndex = tag;
				}
				Button button = buttons.get(tag);
				ColorStateList mList = button.getTextColors();
		        int color = mList.getDefaultColor();
		        
		        if(color == getResources().getColor(R.color.cal_normal)) {
		            if(Global.viewSchedulebyRounds) {
		            	changeView();
		            } else {
		            	updateButtons(tag);
						initList(tag);
		            }
		        }
			}
        };
        
        /**
         * Searches the array for the current mode by fixture id and returns the first match, or
         * null if none is found; entries that fail to parse are skipped.
         */
        JSONObject getVideoObj(String id) {
        	JSONArray jsonArray;
        	if (Global.viewSchedulebyRounds) {
        		jsonArray = Global.groupMatches;
        	} else {
        		jsonArray = Global.maches;
        	}
        	for (int i = 0; i < jsonArray.length(); i++) {
        		try {
					JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("fixtureDetails");
					String videoid = jsonObject.getString("id");
					if (videoid.equals(id))  {
					    return jsonObject;
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        	return null;
        }
        
        /**
         * In day mode the strip moves by a week. Right starts at the day after the last day shown,
         * so with a first day of T the new first day is T + 7 days. Left subtracts seven days from
         * the first day. The host then reloads from that start, with true passed for left and
         * false for right.
         */
        public void scroll(int direction) {
        	if(!Global.viewSchedulebyRounds) {
        		if(direction == RIGHT) {
            		Global.cal_first_timeInMillis = Global.cal_last_timeInMillis + ONEDAY;
            		MainActivity activity = (MainActivity)rootView.getContext();
            		activity.updateSchedule(Global.cal_first_timeInMillis, false);
            	}
            	else {
            		Global.cal_first_timeInMillis = Global.cal_first_timeInMillis - ONEDAY * 7;
            		MainActivity activity = (MainActivity)rootView.getContext();
            		activity.updateSchedule(Global.cal_first_timeInMillis, true);
            	}
        	} else {
        		int distance = 640;
        		if(direction == RIGHT) {
            		// scrollBy is relative to where the strip stands, dragged or not, so each
            		// step is 640 px to the right or to the left.
            		mHorizontalScrollView.scrollBy(distance, 0);
            	} else {
            		mHorizontalScrollView.scrollBy(-distance, 0);
            	}
        	}
        }
		
		/**
		 * Returns on the first fixture whose day string equals, ignoring case, df's form of the
		 * given day. It needs Global.maches to be non-null, which addButtons checks before calling
		 * it.
		 */
		public boolean checkEvents(long dayInMillis) {
			for (int i = 0; i < Global.maches.length(); i++) {
				try {
					JSONObject fixture = Global.maches.getJSONObject(i).getJSONObject("fixtureDetails");
					String timeStampStr = fixture.getString("UTCStartTime") + "000";
					long time = Long.parseLong(timeStampStr) + Utils.addTimezone();
					if(Utils.getDate(String.valueOf(time), DATE).equalsIgnoreCase(df.format(dayInMillis)))
						return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}
}
