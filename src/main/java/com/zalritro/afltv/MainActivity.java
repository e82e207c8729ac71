/*
 * The main screen, whose navigation drawer swaps the content frame between the home, schedule,
 * downloads, user-details and about fragments, or starts a logout. Const.mCurTab holds the current
 * tab. updateFragmentVisibility uses it to show the headless menu fragment whose action bar items
 * suit that tab. AsyncTasks send form POSTs to endpoints under Global.baseURL. The schedule reply
 * fills Userdata and Global with the user, fixtures, highlight and auth token, and can start a
 * one-minute Timer whose task hops to the main thread to poll live status. The live status results
 * then rebuild the home tab or reload the schedule tab.
 */
package com.zalritro.afltv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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

/**
 * The public methods that take a View read that view's tag and act as click handlers, while
 * onClick from View.OnClickListener has an empty body.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "MainActivity";
	/**
	 * Intent extra keys for VideoPlayerActivity: VIDEO carries a fixture's JSON text, QUATER
	 * carries "live" or "highlights", and PATH carries the local file location of a finished
	 * download.
	 */
	public static final String VIDEO = "video";
	public static final String QUATER = "quater";
	public static final String PATH = "path";
	/**
	 * 24 hours times 3,600,000 ms gives 86,400,000 ms.
	 */
	private static final long ONEDAY = 86400000;
	private static getSchedule getSchedule;
	/**
	 * Drawer row titles from R.array.menu_array; a row's index is the drawer position, and it must
	 * line up with ListAdapter1.menuicons and the positions 0 to 5 handled in replaceFragment.
	 */
	public String[] mCategoryTitles;
	/**
	 * Title restored by the drawer-closed callback and kept current by setTitle; the action bar
	 * title is blanked while the drawer is open.
	 */
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Set by getSchedule only after the network check passes; updateSchedule reuses this instance,
	 * so it needs such a call to have run first.
	 */
	private Calendar cal;
	public Typeface tf_custom;
	/**
	 * 3,600,000 ms is one hour, the minimum gap getSchedule keeps between automatic schedule
	 * requests.
	 */
	private static final long ONEHOUR = 3600000;
	private static final long TWOHOURS = 7200000;
	/**
	 * Period of the live-status poll scheduled in doTimerTask.
	 */
	private static final long ONEMINUTE = 60000;
	/**
	 * Static, so its value survives activity recreation; onCreate and onResume reset it so the
	 * next doTimerTask call schedules afresh.
	 */
	private static boolean timer_scheduled = false;
	/**
	 * Static flag raised in onStart and onResume and lowered in onStop; the AsyncTasks check it so
	 * they skip UI work while the screen is stopped.
	 */
	public static boolean active = false;
	/**
	 * Item ids, which the menu fragments also use as group and order: Menu.FIRST is 1, so
	 * SCHEDULEVIEW is 1, TRASH 2, CANCEL 6, DELETE 7, LIST 8 and CALENDAR 9, while REFRESH is 0.
	 */
	private static final int MENU_REFRESH = 0;
	private static final int MENU_SCHEDULEVIEW = Menu.FIRST;
	private static final int MENU_TRASH = Menu.FIRST + 1;
	private static final int MENU_CANCEL = Menu.FIRST + 5;
	private static final int MENU_DELETE = Menu.FIRST + 6;
	private static final int MENU_LIST = Menu.FIRST + 7;
	private static final int MENU_CALENDAR = Menu.FIRST + 8;

	/**
	 * Date of the last schedule request; month is 1-based, since Calendar.MONTH is shifted by one
	 * before being stored.
	 */
	private int year = 2014;
	private int month = 3;
	private int day = 1;
	/**
	 * Created with the activity on the main thread, so runnables posted from the Timer thread run
	 * on the main thread.
	 */
	final Handler handler = new Handler();
	/**
	 * A single timer thread per activity instance; onDestroy cancels it when the activity is
	 * finishing.
	 */
	Timer t = new Timer();
	/**
	 * SharedPreferences file that maps a video key to its DownloadManager id; downloadvideo_cancel
	 * reads it with 0 as the default.
	 */
	private static final String DOWNLOAD_KEY = "download_videos";
	/**
	 * Key of the video last chosen for play or cancel; the FILE_ERROR dialog's OK button reads it
	 * when clicked, not when the dialog is built.
	 */
	private String downloaded_video_key = "";

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	public static final int SUBSCRIBE = 2;
	public static final int DOWNLOAD = 1;
	public static final int DELETE = 4;
	public static final int FILE_ERROR = 5;
	public static final int ERROR = 6;
	public static final int POLICY = 7;
	public static final int TERMS = 8;

	/**
	 * Headless fragments that exist only to add action bar items; they are added once under tags
	 * f1 to f4 and shown or hidden as a group.
	 */
	Fragment mScheduleMenuFragment;
	Fragment mRefreshMenuFragment;
	Fragment mDeleteMenuFragment;
	Fragment mCancelMenuFragment;

	/**
	 * The currently scheduled poll; a cancelled TimerTask cannot be scheduled again, so
	 * doTimerTask builds a new one each time.
	 */
	TimerTask mTimerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.d(TAG, "sessionId " + Userdata.sessionId);

		// The static flag may still be true from an earlier instance, whose task belonged to that
		// instance's timer.
		timer_scheduled = false;
		// Finds the platform action bar title view by resource name; the lookup can give no view,
		// hence the null check.
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		TextView yourTextView = (TextView) findViewById(titleId);
		if (yourTextView != null)
			yourTextView.setTextColor(getResources().getColor(R.color.white));

		mTitle = mDrawerTitle = getTitle();
		mCategoryTitles = getResources().getStringArray(R.array.menu_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// Set the adapter for the list view
		mDrawerList.setAdapter(new ListAdapter1(this, mCategoryTitles));
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// Fragments restored after recreation are found by tag and reused, so a second copy of
		// each menu fragment is not added.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		mRefreshMenuFragment = fm.findFragmentByTag("f1");
		if (mRefreshMenuFragment == null) {
			mRefreshMenuFragment = new RefreshMenuFragment();
			ft.add(mRefreshMenuFragment, "f1");
		}

		mDeleteMenuFragment = fm.findFragmentByTag("f2");
		if (mDeleteMenuFragment == null) {
			mDeleteMenuFragment = new DeleteMenuFragment();
			ft.add(mDeleteMenuFragment, "f2");
		}

		mCancelMenuFragment = fm.findFragmentByTag("f3");
		if (mCancelMenuFragment == null) {
			mCancelMenuFragment = new CancelMenuFragment();
			ft.add(mCancelMenuFragment, "f3");
		}

		mScheduleMenuFragment = fm.findFragmentByTag("f4");
		if (mScheduleMenuFragment == null) {
			mScheduleMenuFragment = new ScheduleMenuFragment();
			ft.add(mScheduleMenuFragment, "f4");
		}

		// One transaction adds all four fragments; updateFragmentVisibility then queues its hide
		// and show transaction after it.
		ft.commitAllowingStateLoss();
		updateFragmentVisibility(Const.mCurTab);

		// Both drawer callbacks re-run updateFragmentVisibility because it shows no menu fragment
		// while the drawer is open.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				updateFragmentVisibility(Const.mCurTab);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle("");
				updateFragmentVisibility(Const.mCurTab);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// On a fresh start the home tab is chosen and the groups are loaded; after recreation the
		// FragmentManager restores the content frame instead.
		if (savedInstanceState == null) {
			selectItem(0);
			getGroups();
		}

	}

	/**
	 * Requests the schedule for today when the network is up and the last refresh is at least an
	 * hour old, or was never done, or no fixtures are held. Example: with a last refresh at T and
	 * now T + 30 min, the gap of 1,800,000 is below 3,600,000, so nothing is sent unless
	 * Global.fixtures is null. The refresh time is stored before the request runs, so a failed
	 * request still holds off retries until a manual refresh resets it to 0.
	 */
	public void getSchedule() {

		if (Utils.isNetworkAvailable(this)) {

			cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;

			day = cal.get(Calendar.DAY_OF_MONTH);

			if ((cal.getTimeInMillis() + Utils.addTimezone())
					- Global.last_refresh_time >= ONEHOUR
					|| Global.last_refresh_time == 0 || Global.fixtures == null) {
				Global.last_refresh_time = cal.getTimeInMillis()
						+ Utils.addTimezone();
				// With no session id no request is sent; the user only sees a toast.
				if (Userdata.sessionId != null
						&& !Userdata.sessionId.equals("")) {
					Log.d(TAG,
							"last_refresh_time "
									+ cal.getTimeInMillis()
									+ " "
									+ Global.last_refresh_time);
					new getSchedule().execute(Integer.toString(year),
							Integer.toString(month), Integer.toString(day));
				} else {

					Toast.makeText(
							this,
							"Your login session has expired. \nPlease login again.",
							Toast.LENGTH_LONG).show();
				}

			}

		}

	}

	/**
	 * The drawer toggle handles the home button first. The remaining ids come from the headless
	 * menu fragments, and every handled id returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {

		} else {

			// Handle action buttons
			switch (item.getItemId()) {
			case MENU_REFRESH:

				// Zeroing the refresh time forces getSchedule past its one-hour gate.
				Global.last_refresh_time = 0;
				getSchedule();
				break;

			// The trash icon is shown only for menu states 2 and 6, when the content frame holds
			// the downloads fragment; state 7 then swaps in the CANCEL and DELETE items.
			case MENU_TRASH:

				FragmentManager fm = getFragmentManager();
				MyVideosFragmentActivity.DownloadsFragment fragment1 = ((MyVideosFragmentActivity.DownloadsFragment) fm
						.findFragmentById(R.id.content_frame));
				fragment1.showOptions();

				updateFragmentVisibility(7);
				break;

			case MENU_DELETE:

				FragmentManager fm2 = getFragmentManager();
				MyVideosFragmentActivity.DownloadsFragment fragment2 = ((MyVideosFragmentActivity.DownloadsFragment) fm2
						.findFragmentById(R.id.content_frame));
				fragment2.deleteSelectedItems();
				break;

			// Leaves selection mode and returns to menu state 6, which shows the trash icon again
			// if any videos are stored.
			case MENU_CANCEL:

				FragmentManager fm3 = getFragmentManager();
				MyVideosFragmentActivity.DownloadsFragment fragment3 = ((MyVideosFragmentActivity.DownloadsFragment) fm3
						.findFragmentById(R.id.content_frame));
				fragment3.showOptions();
				updateFragmentVisibility(6);

				break;

			// LIST falls through to CALENDAR, so both ids toggle between the round view and the
			// calendar view. The new icon names the view the next tap switches to.
			case MENU_LIST:

			case MENU_CALENDAR:

				Global.viewSchedulebyRounds = !Global.viewSchedulebyRounds;

				FragmentManager fm4 = getFragmentManager();
				ScheduleActivity.ScheduleFragment fragment4 = ((ScheduleActivity.ScheduleFragment) fm4
						.findFragmentById(R.id.content_frame));
				fragment4.changeView();

				if (Global.viewSchedulebyRounds) {
					item.setIcon(R.drawable.calendar_icon).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);
				} else {
					item.setIcon(R.drawable.rounds_icon).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}

				break;

			default:
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Hides all four menu fragments, then shows at most one. Value 1 shows the schedule toggle, 2
	 * and 6 show the trash icon when videos exist, and 7 shows cancel/delete. Any other value,
	 * including 0 for home and -1 after the last download is removed, shows none, and so does an
	 * open drawer. Global.deletemode is set to 1 only for 7 and to 0 for 2 and 6.
	 */
	public void updateFragmentVisibility(int menu) {

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.hide(mRefreshMenuFragment);
		ft.hide(mDeleteMenuFragment);
		ft.hide(mCancelMenuFragment);
		ft.hide(mScheduleMenuFragment);

		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

		if (!drawerOpen && menu != 0) {

			if (menu == 2) {
				Global.deletemode = 0;
				if (Userdata.getInstance().videoinfo.size() > 0)
					ft.show(mDeleteMenuFragment);

			} else if (menu == 7) {
				Global.deletemode = 1;
				ft.show(mCancelMenuFragment);
			} else if (menu == 6) {
				Global.deletemode = 0;
				if (Userdata.getInstance().videoinfo.size() > 0)
					ft.show(mDeleteMenuFragment);
			} else if (menu == 1)
				ft.show(mScheduleMenuFragment);
		}

		ft.commitAllowingStateLoss();
	}

	/**
	 * Maps drawer positions to content: 0 home, 1 schedule opened at round Global.curRound - 1, 2
	 * downloads, 3 details, 4 about. Position 5 starts a logout and leaves the content frame as it
	 * is. Each branch records the tab in Const.mCurTab before replacing the frame. Any exception,
	 * such as a commit after the state is saved, is only printed.
	 */
	private void replaceFragment(int position) {
		// Create the fragment for the selected drawer position
		try {

			if (position == 0) {
				Const.mCurTab = 0;
				Fragment fragment = new HomeFragment();
				Bundle args = new Bundle();
				args.putInt(HomeFragment.ARG_TAB_NUMBER, Const.mCurTab);
				fragment.setArguments(args);
				// Insert the fragment by replacing any existing fragment
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment).commit();

			} else if (position == 1) {
				Const.mCurTab = 1;
				Fragment fragment = ScheduleActivity.ScheduleFragment
						.newInstance(Global.curRound - 1);
				Bundle args = new Bundle();
				args.putInt(HomeFragment.ARG_TAB_NUMBER, Const.mCurTab);
				fragment.setArguments(args);
				// Insert the fragment by replacing any existing fragment
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment).commit();

			} else if (position == 2) {
				Const.mCurTab = 2;
				Fragment fragment = MyVideosFragmentActivity.DownloadsFragment
						.newInstance();
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment).commit();
			} else if (position == 3) {
				Const.mCurTab = 3;
				Fragment fragment = new MyDetailsFragment();
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment).commit();
			} else if (position == 4) {

				Const.mCurTab = 4;
				Fragment fragment = new AboutFragment();
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment).commit();
			} else if (position == 5) {
				new logout().execute();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the drawer check, the title and the drawer state at once, but swaps the content 375
	 * ms later. The delayed run reads Const.mCurTab at that time. So if two calls land within the
	 * window, both runs build the fragment for the later tab.
	 */
	private void selectItem(int position) {

		Const.mCurTab = position;
		mDrawerList.setItemChecked(position, true);
		setTitle(mCategoryTitles[position]);
		mDrawerLayout.closeDrawer(mDrawerList);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				replaceFragment(Const.mCurTab);
			}
		}, 375);

	}

	/**
	 * Builds a TimerTask that, on the timer thread, posts checkLiveStatus to the main-thread
	 * handler so the AsyncTask starts on the main thread. Any exception from the check is
	 * swallowed. The first run comes after 200 ms and later runs come every 60,000 ms.
	 */
	public void doTimerTask() {

		TimerTask task = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {

							Log.d("TIMER ", Global.auth);
							checkLiveStatus();

						} catch (Exception e) {
						}
					}
				});
			}
		};

		// The static flag keeps a second schedule off Timer t until stopTask, onCreate or onResume
		// clears it. onResume clears it while the earlier task still runs, so that task is
		// cancelled before the new one takes its place.
		if (timer_scheduled == false) {
			stopTask();
			timer_scheduled = true;
			mTimerTask = task;
			t.schedule(mTimerTask, 200, ONEMINUTE);
		}

	}

	/**
	 * Cancels the current poll and clears the guard, but keeps Timer t alive so doTimerTask can
	 * schedule a new task on it. Calling it twice is harmless because TimerTask.cancel has no
	 * further effect.
	 */
	public void stopTask() {
		if (mTimerTask != null) {
			timer_scheduled = false;
			Log.d("TIMER", "timer canceled");
			mTimerTask.cancel();
		}
	}

	/**
	 * Starts an AsyncTask that loads a group's fixtures into Global.groupMatches.
	 */
	public void getGroupMatches(String groupid) {
		new getGroupMatches().execute(groupid);
	}

	/**
	 * Starts an AsyncTask that refreshes the group labels in Global.groups and
	 * Global.sortedgroups.
	 */
	public void getGroups() {
		new getGroups().execute();
	}

	// Fragment class
	public static class HomeFragment extends Fragment {
		public static final String ARG_TAB_NUMBER = "tab_number";

		private ImageView backgorundView;
		private ListView listView;
		private EPGAdapter mAdapter;
		private Calendar cal;
		private RelativeLayout sublayout;
		private Button watchbtn, tryagain;
		private ImageView team1, team2;
		private TextView teamname1, teamname2;
		private View rootView;
		/**
		 * Format codes for Utils.getDate; DATE output is compared in initList to decide whether
		 * two fixtures share a day.
		 */
		private final static int TIME = 0, DATE = 1;
		private final static int HIGHLIGHTS = 0;
		public Typeface tf_custom;
		private static final String TAG = "HomeFragment";

		public HomeFragment() {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The list gets a footer before any adapter is set, and initList sets the adapter
			// last, after refilling it.
			rootView = inflater.inflate(R.layout.fragment_home, container,
					false);
			tf_custom = Typeface.createFromAsset(rootView.getContext()
					.getAssets(), "AntennaCond-Bold.ttf");
			// seting up views
			cal = Calendar.getInstance();
			team1 = (ImageView) rootView.findViewById(R.id.team1);
			team2 = (ImageView) rootView.findViewById(R.id.team2);
			teamname1 = (TextView) rootView.findViewById(R.id.teamname1);
			teamname2 = (TextView) rootView.findViewById(R.id.teamname2);
			watchbtn = (Button) rootView
					.findViewById(R.id.button);
			sublayout = (RelativeLayout) rootView.findViewById(R.id.sublayout);

			backgorundView = (ImageView) rootView.findViewById(R.id.imageView1);
			tryagain = (Button) rootView.findViewById(R.id.hightlights_tryagain);

			listView = (ListView) rootView.findViewById(R.id.list1);
			listView.setCacheColorHint(Color.WHITE);

			View footerView = inflater.inflate(R.layout.footer, null, false);
			listView.addFooterView(footerView);

			mAdapter = new EPGAdapter(rootView.getContext(), 0);

			watchbtn.setTypeface(tf_custom);
			// The banner state depends on connectivity: 0 for online and 1 for offline. The list
			// is built only once fixtures exist, and getSchedule's reply rebuilds this fragment
			// through selectItem(0).
			if (Utils.isNetworkAvailable((Activity) rootView.getContext())) {
				initUI(0);

			} else {
				initUI(1);
			}
			getActivity().setTitle("Home");
			if (Global.fixtures != null) {
				initList();
			}

			return rootView;
		}

		/**
		 * Fills the banner from Global state. The error code is 0 for normal, 1 for no connection
		 * and 2 for a generic retry prompt. The banner uses Global.livevideo when the live match
		 * id maps to true in Global.lives, and Global.hightlights otherwise. Any path that sets
		 * showmeg hides the banner sublayout at the end.
		 */
		void initUI(int errorCode) {
			boolean showmeg = false;
			Boolean live = Global.lives.get(Global.live_matchid);
			// A missing map entry counts as not live.
			if (live == null)
				live = false;
			JSONObject obj;

			if (live)
				obj = Global.livevideo;
			else
				obj = Global.hightlights;

			// The button resets to a hidden retry before each pass. Its tag, TRYAGAIN or
			// SUBSCRIBE, is what MainActivity.tryagain checks when it is tapped.
			tryagain.setVisibility(View.INVISIBLE);
			tryagain.setEnabled(true);
			tryagain.setTag("TRYAGAIN");

			if (errorCode == 1) {
				tryagain.setVisibility(View.VISIBLE);
				tryagain.setText("You are not connected to the internet.\nTap to try again");
				showmeg = true;
			} else if (errorCode == 2) {
				tryagain.setVisibility(View.VISIBLE);
				tryagain.setText("Tap to try again");
				showmeg = true;
			} else if (Global.fixtures == null) {
				showmeg = true;
			} else {

				if (live) {
					backgorundView.setImageDrawable(getResources().getDrawable(
							R.drawable.livebg_mobile));
					watchbtn.setText("WATCH LIVE");
					watchbtn.setBackgroundColor(getResources().getColor(
							R.color.solid_red));
				} else {
					backgorundView.setImageDrawable(getResources().getDrawable(
							R.drawable.highlights_bg));
					watchbtn.setText("HIGHLIGHTS");
					watchbtn.setBackgroundColor(getResources().getColor(
							R.color.afl_blue));
				}

				// An empty or absent subscription expiry replaces the banner with a subscribe
				// prompt, even when a video is available.
				if (Userdata.subscriptionExp == null
						|| Userdata.subscriptionExp.length() == 0) {
					tryagain.setVisibility(View.VISIBLE);
					tryagain.setText("Please add subscription.");
					tryagain.setEnabled(true);
					tryagain.setTag("SUBSCRIBE");
					showmeg = true;
				} else {
					sublayout.setVisibility(View.VISIBLE);
					if (obj != null) {
						try {
							// Team ids arrive as strings and are parsed to pick the large crest
							// images through Utils.getResource.
							int team1ID = Integer.parseInt(obj
									.getString("team1ID"));
							int team2ID = Integer.parseInt(obj
									.getString("team2ID"));
							team1.setImageResource(Utils.getResource(team1ID, Utils.BIG_RESOURCE_SIZE));
							team2.setImageResource(Utils.getResource(team2ID, Utils.BIG_RESOURCE_SIZE));

							teamname1.setText(obj.getString("team1Handle")
									.toUpperCase());
							teamname2.setText(obj.getString("team2Handle")
									.toUpperCase());
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						tryagain.setVisibility(View.VISIBLE);
						tryagain.setText("Videos are not currentely available. \n Tap to try again");
						showmeg = true;
					}

				}
			}

			if (showmeg)
				sublayout.setVisibility(View.INVISIBLE);

			mAdapter.notifyDataSetChanged();

		}

		/**
		 * Rebuilds the adapter with at most two day sections. Dates are compared only with the
		 * previous fixture, so the grouping holds only when Global.fixtures is ordered by start
		 * time. Trace with days D1 past, D1 future, D2, D2, D3: the first is skipped, the second
		 * opens section 1, the third opens section 2, the fourth joins it, and the fifth breaks
		 * the loop.
		 */
		void initList() {

			mAdapter.clear();
			listView.invalidateViews();
			int numOfSection = 0;
			// Current time shifted by the same timezone offset as the fixture times, so the two
			// can be compared directly.
			long timeInMillis = cal.getTimeInMillis() + Utils.addTimezone();
			for (int i = 0; i < Global.fixtures.length(); i++) {

				try {

					JSONObject fixture1 = Global.getfixtureDetails(i);
					// UTCStartTime holds seconds; appending "000" turns it into milliseconds, for
					// example "1400000000" becomes 1400000000000, before the offset is added.
					String startTimestr1 = fixture1.getString("UTCStartTime")
							+ "000";
					long time = Long.parseLong(startTimestr1)
							+ Utils.addTimezone();
					startTimestr1 = String.valueOf(time);

					if (i > 0) {
						JSONObject fixture2 = Global.getfixtureDetails(i - 1);
						String startTimeStr2 = fixture2
								.getString("UTCStartTime") + "000";
						long time2 = Long.parseLong(startTimeStr2)
								+ Utils.addTimezone();
						startTimeStr2 = String.valueOf(time2);
						if (Utils.getDate(startTimestr1, DATE).equals(
								Utils.getDate(startTimeStr2, DATE))) {
							// On the same day as the previous fixture, only live fixtures are kept
							// when Global.live is set, and only future ones otherwise. The first
							// fixture kept opens section one.
							if (Global.live && Global.lives != null) {

								Boolean live = Global.lives.get(fixture1
										.getString("id"));
								if (live != null && live) {
									if (numOfSection == 0) {
										numOfSection++;
										mAdapter.addSeparatorItem(fixture1);
									}

									mAdapter.addItem(fixture1);
								}
							} else {
								if (timeInMillis < Long.parseLong(startTimestr1)) {
									if (numOfSection == 0) {
										numOfSection++;
										mAdapter.addSeparatorItem(fixture1);
									}
									mAdapter.addItem(fixture1);
								}
							}

						} else {

							// A new day adds a separator and the fixture without the live or
							// future filter while fewer than two sections exist; a third new day
							// ends the scan.
							if (numOfSection < 2) {
								numOfSection++;
								mAdapter.addSeparatorItem(fixture1);
								mAdapter.addItem(fixture1);
							} else {
								break;
							}
						}
					} else {
						// The first fixture has no previous one to compare, so it goes through the
						// same live or future filter as same-day fixtures.
						if (Global.live && Global.lives != null) {
							Boolean live = Global.lives.get(fixture1
									.getString("id"));
							if (live != null && live) {
								if (numOfSection == 0) {
									numOfSection++;
									mAdapter.addSeparatorItem(fixture1);
								}

								mAdapter.addItem(fixture1);
							}
						} else {
							if (timeInMillis < Long.parseLong(startTimestr1)) {
								if (numOfSection == 0) {
									numOfSection++;
									mAdapter.addSeparatorItem(fixture1);
								}
								mAdapter.addItem(fixture1);
							}
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			listView.setAdapter(mAdapter);
		}

	}

	/**
	 * Adds one action bar item whose id, group and order are the same constant. In round view it
	 * shows the calendar icon under MENU_CALENDAR; otherwise it shows the rounds icon under
	 * MENU_LIST.
	 */
	public static class ScheduleMenuFragment extends Fragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			if (Global.viewSchedulebyRounds)
				menu.add(MENU_CALENDAR, MENU_CALENDAR,
						MENU_CALENDAR, "").setIcon(
						R.drawable.calendar_icon).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
			else
				menu.add(MENU_LIST, MENU_LIST,
						MENU_LIST, "").setIcon(
						R.drawable.rounds_icon).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);

		}
	}

	/**
	 * Adds the trash item, always shown in the bar; onOptionsItemSelected turns it into selection
	 * mode on the downloads fragment.
	 */
	public static class DeleteMenuFragment extends Fragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			menu.add(MENU_TRASH, MENU_TRASH, MENU_TRASH, "").setIcon(
					R.drawable.ic_discard).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * Adds text items CANCEL and DELETE, always in the bar, for selection mode on the downloads
	 * fragment.
	 */
	public static class CancelMenuFragment extends Fragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			menu.add(MENU_CANCEL, MENU_CANCEL, MENU_CANCEL, "").setTitle(
					"CANCEL").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(MENU_DELETE, MENU_DELETE, MENU_DELETE, "").setTitle(
					"DELETE").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * Adds the refresh item with id 0 in no group; selecting it forces a schedule request.
	 */
	public static class RefreshMenuFragment extends Fragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH, "").setIcon(
					R.drawable.ic_refresh).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);

		}
	}

	/**
	 * Stores the title so the drawer-closed callback can put it back after the open state blanks
	 * it.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	// The click listener for ListView in the navigation drawer
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		/**
		 * Passes the tapped drawer row's position straight to selectItem.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * Shows the signed-in user's name, club, timezone and subscription from Userdata; if
	 * Userdata.logged is false, the layout keeps its defaults.
	 */
	public static class MyDetailsFragment extends Fragment {

		private View rootView;
		private TextView mUsername;
		private TextView mEmail;
		private TextView mClub;
		private TextView mExpiryDate;
		private TextView mSubscription;
		private ImageButton mClubicon;
		private Button mTimezone;

		public MyDetailsFragment() {}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			rootView = inflater.inflate(R.layout.fragment_mydetails, container,
					false);
			mUsername = (TextView) rootView.findViewById(R.id.fullname);
			mEmail = (TextView) rootView.findViewById(R.id.email);
			mClub = (TextView) rootView.findViewById(R.id.myclub);
			mExpiryDate = (TextView) rootView.findViewById(R.id.date);
			mSubscription = (TextView) rootView.findViewById(R.id.subscription);
			mClubicon = (ImageButton) rootView.findViewById(R.id.imageView1);
			mTimezone = (Button) rootView.findViewById(R.id.timezone);

			if (Userdata.logged) {
				mUsername.setText(Userdata.firstname + " " + Userdata.lastname);
				mTimezone.setText(Userdata.timezone);
				// The literal text "null" is what org.json's getString returns for a JSON null, so
				// it is treated as no team.
				if (Userdata.teamName != null
						&& !Userdata.teamName.equals("null")) {
					mClub.setText(Userdata.teamName);
					if (Userdata.teamId > 0)
						mClubicon.setImageResource(Utils.getResource(Userdata.teamId,
								Utils.BIG_RESOURCE_SIZE));
				}

				// The expiry is stored in seconds; "000" turns it into milliseconds before the
				// timezone offset is added.
				String exptime = Userdata.subscriptionExp + "000";
				long time = Long.parseLong(exptime) + Utils.addTimezone();
				if (Userdata.subscriptionName.length() > 0) {
					mSubscription.setText(Userdata.subscriptionName);
					mExpiryDate
							.setText("Expires "
									+ Utils.getDate(String.valueOf(time), -1));

				} else {
					mSubscription.setText("No Subscription");
					mExpiryDate.setText("");
				}
				mEmail.setText(Userdata.email);
			}

			return rootView;
		}

	}

	/**
	 * Shows Global.appVersion in the about layout.
	 */
	public static class AboutFragment extends Fragment {

		private View rootView;
		private TextView mVersion;

		public AboutFragment() {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			rootView = inflater.inflate(R.layout.fragment_about, container,
					false);
			mVersion = (TextView) rootView.findViewById(R.id.version);
			mVersion.setText(Global.appVersion);

			return rootView;
		}

	}

	/**
	 * Drawer row adapter. Its count and titles come from the activity's mCategoryTitles field, not
	 * from the constructor's array argument. Icons are picked by position from menuicons, which
	 * has six entries for positions 0 to 5.
	 */
	public class ListAdapter1 extends BaseAdapter {
		private Context mContext;

		private int menuicons[] = { R.drawable.ic_home,
				R.drawable.ic_schedule, R.drawable.ic_mydownload,
				R.drawable.ic_details, R.drawable.ic_about,
				R.drawable.ic_logout };

		public ListAdapter1(Context c, String[] _array) {
			mContext = c;
		}

		public int getCount() {
			return mCategoryTitles.length; // number of items in array
		}

		public Object getItem(int position) {
			return mCategoryTitles[position];
		}

		public long getItemId(int position) {
			return position; // Selected ID
		}

		// ########## Wrapping Views With ViewHolders ##########
		// ViewHolders are used to speed up the rendering of your rows
		public class ViewHolder {
			public TextView textView = null;
			public ImageView imageView = null;
		}

		/**
		 * Inflates a row only when no recycled view is given, and caches its child views in a
		 * ViewHolder stored as the row's tag so later calls skip findViewById.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item,
						parent, false);
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView);

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView);
				holder.imageView.setAdjustViewBounds(true);
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row takes this position's title, icon and tag.
			holder.textView.setText(mCategoryTitles[position]);
			holder.imageView.setTag(position);
			holder.imageView.setImageResource(menuicons[position]);
			return convertView;
		}
	}

	/**
	 * Polls content/liveStatus with Global.auth and rebuilds Global.lives, Global.live and
	 * Global.live_matchid, then refreshes the visible tab.
	 */
	private class liveStatus extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {

			return postData();
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(String result) {

			// An empty body from a failed request leaves the previous live state untouched; only a
			// non-empty body clears it and rebuilds it.
			if (result != null && result.length() != 0) {
				JSONObject json = null;
				Global.live_matchid = "";
				Global.lives.clear();
				Global.live = false;

				try {
					json = new JSONObject(result);
					JSONArray live_events = json.getJSONArray("matches");
					if (live_events != null) {

						for (int i = 0; i < live_events.length(); i++) {
							try {
								JSONObject obj = live_events.getJSONObject(i);
								// Each match id maps to its parsed live flag; Boolean.parseBoolean
								// treats any text other than "true", case ignored, as false.
								Global.lives.put(
										obj.getString("id"), Boolean
												.parseBoolean(obj
														.getString("live")));
								if (Boolean.parseBoolean(obj.getString("live"))) {
									// The first live entry, at any index, sets live_matchid.
									if (Global.live_matchid.length() == 0)
										Global.live_matchid = obj
												.getString("id");

									Global.live = true;
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The UI refresh runs even after an empty response, as long as the screen is active.
			if (active) {
				if (Global.live) {
					// seachVideoObj gives null when the live id is not among Global.fixtures.
					Global.livevideo = seachVideoObj(Global.live_matchid);
				}

				// The home tab is rebuilt through selectItem on every poll, which rereads
				// Global.lives for the banner and the list.
				if (Const.mCurTab == 0) {
					System.out.println("Global.lives =>  " + Global.lives);
					selectItem(0);
				} else if (Const.mCurTab == 1) {

					// Within selectItem's delay after a switch to tab 1 the previous fragment is
					// still shown; it is then replaced instead of cast.
					Fragment scheduleFragment = getFragmentManager()
							.findFragmentById(R.id.content_frame);

					if (scheduleFragment instanceof ScheduleActivity.ScheduleFragment)
						((ScheduleActivity.ScheduleFragment) scheduleFragment).reloadTable();
					else
						selectItem(Const.mCurTab);

				}
			}

		}

		/**
		 * Returns the response body, or an empty string on any I/O or protocol failure.
		 * BasicResponseHandler throws for statuses of 300 and above, so those also give an empty
		 * string.
		 */
		public String postData() {
			HttpClient httpclient = new DefaultHttpClient();
			String url = Global.baseURL + "content/liveStatus";
			HttpPost httppost = new HttpPost(url);
			String responseString = "";
			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("auth", Global.auth));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request

				HttpResponse response = httpclient.execute(httppost);
				Log.d(TAG, "parms " + nameValuePairs);

				responseString = new BasicResponseHandler()
						.handleResponse(response);
				System.out.println(responseString);

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return responseString;

		}

	}

	/**
	 * Scans Global.fixtures in order and returns the first entry whose "id" string equals the
	 * given id. It returns null when there is no match or no fixtures, and entries whose id cannot
	 * be read are skipped.
	 */
	JSONObject seachVideoObj(String id) {

		if (Global.fixtures != null) {
			for (int i = 0; i < Global.fixtures.length(); i++) {
				JSONObject obj = Global.getfixtureDetails(i);
				try {
					String videoid = obj.getString("id");
					if (videoid.equals(id)) {
						return obj;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * showDialog builds a dialog through onCreateDialog only the first time an id is shown, then
	 * reuses it.
	 */
	public void showPolicy(View view) {
		showDialog(POLICY);
	}

	public void showTerms(View view) {
		showDialog(TERMS);
	}

	/**
	 * Opens WebViewActivity at the help/terms page under Global.baseURL.
	 */
	public void help(View view) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("URL", Global.baseURL + "help/terms");
		startActivity(intent);
	}

	/**
	 * The view's tag is a fixture id. A live fixture opens the player; any other opens the details
	 * screen with the fixture's JSON, found in Global.fixtures on Home and in the schedule's lists
	 * on the Schedule tab.
	 */
	public void showDetails(View view) {
		Boolean show_contents = false;
		String tag = (String) view.getTag();
		Log.d("MainActivity", "id" + tag);
		// Without a subscription expiry the subscribe dialog appears instead of any video or
		// details screen.
		if (Userdata.subscriptionExp == null
				|| Userdata.subscriptionExp.length() == 0)
			showDialog(SUBSCRIBE);
		else {
			if (Global.live && Global.lives != null) {
				Boolean live = Global.lives.get(tag);
				if (live != null && live) {
					Intent intent = new Intent();
					intent.setClass(this, VideoPlayerActivity.class);
					JSONObject video = seachVideoObj(tag);
					// On the schedule tab the fixture comes from the schedule fragment's own
					// lists, which can hold fixtures not present in Global.fixtures.
					if (Const.mCurTab == 1)
						video = ((ScheduleActivity.ScheduleFragment) getFragmentManager()
								.findFragmentById(R.id.content_frame)).getVideoObj(tag);
					intent.putExtra(VIDEO, video.toString());
					intent.putExtra(QUATER, "live");
					startActivity(intent);
				} else
					show_contents = true;
			} else
				show_contents = true;

			if (show_contents) {
				Log.d("MainActivity", "showDetails" + tag);
				Intent intent = new Intent();
				intent.setClass(this, ScheduleDetailsActivity.class);
				JSONObject fixture = seachVideoObj(tag);
				if (Const.mCurTab == 1)
					fixture = ((ScheduleActivity.ScheduleFragment) getFragmentManager()
							.findFragmentById(R.id.content_frame)).getVideoObj(tag);
				intent.putExtra("video", fixture.toString());
				startActivity(intent);
			}

		}

	}

	/**
	 * Builds the dialog for each id passed to showDialog. The SUBSCRIBE OK button opens
	 * WebViewActivity with no URL extra, while POLICY and TERMS pass their help pages under
	 * Global.baseURL.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		if (id == ERROR) {
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage(
							"You are not connected to the internet. "
									+ "Internet is required to stream videos. "
									+ "Please reconnect and try again.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return dialog;
		} else if (id == SUBSCRIBE) {
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("SUBSCRIBE")
					.setMessage("Please add subscription.")
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											MainActivity.this,
											WebViewActivity.class);
									startActivity(intent);
								}
							}).create();
			return dialog;
		} else if (id == FILE_ERROR) {
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage(
							"This video you downloaded cannot be found on your SD card. "
									+ "Would you like it removed from your downloads?")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Reads downloaded_video_key at click time, so the reused
									// dialog acts on whichever video was chosen last.
									downloadvideo_delete(downloaded_video_key);
								}
							}).create();
			return dialog;
		} else if (id == DELETE) {
			dialog = null;
			return dialog;
		} else if (id == POLICY) {
			String msg = "By signing up, you agree to our Terms of Service and that you have read our Privacy Policy."
					+ " \nPlease go to "
					+ Global.baseURL
					+ "help/privacypolicy.";

			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("Policy")
					.setMessage(msg)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											MainActivity.this,
											WebViewActivity.class);
									intent.putExtra("URL", Global.baseURL
											+ "help/privacypolicy");
									startActivity(intent);
								}
							}).create();
			return dialog;
		} else if (id == TERMS) {

			String msg = "By signing up, you agree to our Terms of Service and that you have read our Privacy Policy."
					+ " \nPlease go to " + Global.baseURL + "help/terms/";

			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("Terms of Service")
					.setMessage(msg)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											MainActivity.this,
											WebViewActivity.class);
									intent.putExtra("URL", Global.baseURL
											+ "help/terms");
									startActivity(intent);
								}
							}).create();
			return dialog;
		}

		return dialog;
	}

	/**
	 * Loads one group's fixtures behind a modal progress dialog and stores them in
	 * Global.groupMatches.
	 */
	private class getGroupMatches extends AsyncTask<String, Void, String> {

		ProgressDialog dialog;

		protected String doInBackground(String... params) {
			String groupID = params[0];
			return postData(groupID);
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(MainActivity.this);
			dialog.setMessage("Loading...");
			dialog.setIndeterminate(true);
			dialog.show();

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(String result) {

			// The dialog is always created in onPreExecute, so dismissing it here is always
			// possible.
			dialog.dismiss();

			if (result != null && result.length() != 0) {
				JSONObject json = null;
				try {

					json = new JSONObject(result);
					JSONArray fixtures = json.getJSONArray("fixtures");
					Global.groupMatches = fixtures;
					Log.d(TAG, "getGroupMatches " + fixtures);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(MainActivity.this, "Please try again",
						Toast.LENGTH_LONG).show();
			}

			// On the schedule tab the fragment is refreshed even when the request failed, so it
			// redraws from whatever Global.groupMatches already holds.
			if (Const.mCurTab == 1) {
				ScheduleActivity.ScheduleFragment fragment1 = ((ScheduleActivity.ScheduleFragment) getFragmentManager()
						.findFragmentById(R.id.content_frame));
				fragment1.initUI();
			}

		}

		/**
		 * Posts the session id and group id; like the other postData methods, it returns an empty
		 * string on failure.
		 */
		public String postData(String groupID) {
			HttpClient httpclient = new DefaultHttpClient();
			String url = Global.baseURL + "api_services/schedule/getGroupMatches";
			HttpPost httppost = new HttpPost(url);
			String responseString = "";
			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("sessionId",
						Userdata.sessionId));
				nameValuePairs.add(new BasicNameValuePair("groupId", groupID));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request

				HttpResponse response = httpclient.execute(httppost);
				Log.d(TAG, "parms " + nameValuePairs);

				responseString = new BasicResponseHandler()
						.handleResponse(response);

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return responseString;

		}

	}

	/**
	 * Loads the group list with a POST that carries no parameters.
	 */
	private class getGroups extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {

			return postData();
		}

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Expects a JSON array of objects with "label" and "id". Example: [{A,1},{B,2},{A,3}]
		 * gives sortedgroups [A, B] and groups {A:3, B:2}. A label joins sortedgroups only the
		 * first time it appears, while its id is overwritten by later entries.
		 */
		protected void onPostExecute(String result) {

			if (result != null && result.length() != 0) {
				try {
					JSONArray jsonArray = new JSONArray(result);

					Global.groups.clear();
					Global.sortedgroups.clear();

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						if (Global.groups.get(obj.getString("label")) == null) {
							Global.sortedgroups.add(obj.getString("label"));
						}

						Global.groups.put(obj.getString("label"),
								obj.getString("id"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(MainActivity.this, "Please try again",
						Toast.LENGTH_LONG).show();
			}

		}

		public String postData() {
			HttpClient httpclient = new DefaultHttpClient();
			String url = Global.baseURL + "api_services/schedule/getGroups";
			HttpPost httppost = new HttpPost(url);
			String responseString = "";
			try {
				// Execute HTTP Post Request

				HttpResponse response = httpclient.execute(httppost);

				responseString = new BasicResponseHandler()
						.handleResponse(response);
				System.out.println(responseString);

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return responseString;

		}

	}

	/**
	 * Plays the live stream when Global.live is set and the live match id is both flagged live and
	 * found in Global.fixtures; a live state without such a match gives a toast. When nothing is
	 * live it plays Global.hightlights, and with no network it shows the ERROR dialog.
	 */
	public void watch(View view) {

		if (Utils.isNetworkAvailable(this)) {
			if (Global.live && Global.lives != null) {
				Boolean live = Global.lives.get(Global.live_matchid);
				if (live != null && live && seachVideoObj(Global.live_matchid) != null) {
					Intent intent = new Intent();
					intent.setClass(this, VideoPlayerActivity.class);
					intent.putExtra(VIDEO,
							seachVideoObj(Global.live_matchid).toString());
					intent.putExtra(QUATER, "live");
					startActivity(intent);
				} else
					Toast.makeText(this,
							"The live stream is not currentely available. \nPlease try later.",
							Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, VideoPlayerActivity.class);
				intent.putExtra(VIDEO, Global.hightlights.toString());
				intent.putExtra(QUATER, "highlights");
				startActivity(intent);
			}
		} else {
			showDialog(ERROR);
		}

	}

	/**
	 * Loads seven days of schedule from the given date. The reply refreshes Userdata, the auth
	 * token, the fixtures and the latest highlight, and may start or stop the live poll.
	 */
	public class getSchedule extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;

		protected String doInBackground(String... params) {
			String year = params[0];
			String month = params[1];
			String day = params[2];
			return postData(year, month, day);
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(MainActivity.this);
			dialog.setMessage("Loading schedule...");
			dialog.setIndeterminate(true);
			// The progress dialog is created on every tab but shown only on home and schedule, so
			// the later dismiss always has a dialog.
			if (Const.mCurTab == 0 || Const.mCurTab == 1)
				dialog.show();

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(String result) {
			dialog.dismiss();
			JSONObject json = null;

			if (result != null && result.length() != 0) {
				try {
					json = new JSONObject(result);

					JSONObject user = json.getJSONObject("user");
					Log.d("MainActivity", "user" + user);
					int errorCode = user.getInt("errorCode");

					// Error codes 0 and 200 continue, and 300 means the account is in use on
					// another device, which clears the user and opens the login screen as a new
					// task. Any other code goes on to the name check below.
					if (errorCode == 0 || errorCode == 200) {

					} else if (errorCode == 300) {
						Userdata.reset();
						Toast.makeText(MainActivity.this,
								"You are logged on to another device",
								Toast.LENGTH_LONG).show();

						Intent intent = new Intent(MainActivity.this,
								YahooPaypalLoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();

						return;

					}

					// A reply whose user first or last name is the text "null" is taken as an
					// expired session.
					if (user.getString("firstName").equals("null")
							|| user.getString("lastName").equals("null")) {
						Userdata.reset();
						Intent intent = new Intent(MainActivity.this,
								YahooPaypalLoginActivity.class);
						intent.putExtra("ERROR",
								"Your login session has expired. \nPlease login again.");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();

						return;
					}

					// The auth token is taken only while the home tab is current.
					if (json.getString("auth") != null && Const.mCurTab == 0) {
						Global.auth = json.getString("auth");
					}

					Userdata.firstname = user.getString("firstName");
					Userdata.lastname = user.getString("lastName");
					Userdata.sessionId = user.getString("sessionId");

					Userdata.subscriptionExp = user
							.getString("subscriptionExp");
					Userdata.subscriptionName = user
							.getString("subscriptionName");
					Userdata.teamId = user.getInt("teamId");
					Userdata.teamName = user.getString("teamName");

					Userdata.timezone = user.getString("timezone");

				} catch (JSONException e) {

					e.printStackTrace();
				}
				// A body that is not JSON leaves nothing to read.
				if (json == null) {
					Toast.makeText(MainActivity.this, "Please try again",
							Toast.LENGTH_LONG).show();
					return;
				}
				try {
					// Fixtures are stored only when none are held, so a later reply does not
					// replace Global.fixtures; on the schedule tab the same array goes to
					// Global.maches instead.
					if (Global.fixtures == null
							&& json.getJSONArray("fixtures") != null) {
						Global.fixtures = json.getJSONArray("fixtures");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// Only the first element of latestHighlight is kept as the highlight.
					if (json.getJSONArray("latestHighlight") != null) {
						Global.hightlights = json.getJSONArray(
								"latestHighlight").getJSONObject(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// UI updates and timer changes are skipped once the screen is stopped or
				// finishing.
				if (active && !isFinishing()) {
					if (Const.mCurTab == 1) {
						try {

							if (json.getJSONArray("fixtures").length() > 0) {
								
								Global.maches = json.getJSONArray("fixtures");
								ScheduleActivity.ScheduleFragment fragment1 = ((ScheduleActivity.ScheduleFragment) getFragmentManager()
										.findFragmentById(R.id.content_frame));
								// The schedule fragment redraws from Global.maches with its first
								// button selected.
								Global.curButtonIndex = 0;
								fragment1.initUI();
							} else {
								Toast.makeText(MainActivity.this,
										"There are no more events available",
										Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					if (Const.mCurTab == 0) {
						selectItem(Const.mCurTab);
					}

					// A non-empty auth token starts the one-minute live poll; an empty one cancels
					// it.
					if (Global.auth.length() > 0) {
						doTimerTask();
					} else {
						stopTask();
					}
				}

			} else {
				// An empty body, such as a failed connection, sends the user back to the login
				// screen as a new task and finishes this one.
				Toast.makeText(
						MainActivity.this,
						"Our server is currently unavailable. Please try again later.",
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(MainActivity.this,
						YahooPaypalLoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}

		/**
		 * Posts the session id, the date parts and a fixed dayShown of 7; it returns an empty
		 * string on failure.
		 */
		public String postData(String year, String month, String day) {
			String url = Global.baseURL + "api_services/schedule";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			String responseString = "";
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("sessionId",
						Userdata.sessionId));
				nameValuePairs.add(new BasicNameValuePair("year", year));
				nameValuePairs.add(new BasicNameValuePair("month", month));
				nameValuePairs.add(new BasicNameValuePair("day", day));
				nameValuePairs.add(new BasicNameValuePair("dayShown", "7"));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request

				HttpResponse response = httpclient.execute(httppost);

				System.out.println("parms =>  " + nameValuePairs);

				responseString = new BasicResponseHandler()
						.handleResponse(response);
				System.out.println("get schedule =>  " + responseString);

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return responseString;

		}

	}

	/**
	 * Ends the session on the server, then on error code 0 or 1 clears Userdata and opens the
	 * login screen; any other reply leaves the user on this screen.
	 */
	private class logout extends AsyncTask<String, Void, String> {

		ProgressDialog dialog;

		protected String doInBackground(String... params) {

			return postData();
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(MainActivity.this);
			dialog.setMessage("Logging out...");
			dialog.setIndeterminate(true);
			dialog.show();
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null && result.length() != 0) {
				JSONObject json = null;
				try {
					json = new JSONObject(result);
					int errorCode = json.getInt("errorCode");
					if (errorCode == 0 || errorCode == 1) {
						Userdata.reset();
						Intent intent = new Intent(MainActivity.this,
								YahooPaypalLoginActivity.class);
						startActivity(intent);
						finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public String postData() {
			HttpClient httpclient = new DefaultHttpClient();
			String url = Global.baseURL + "api_services/logout";
			HttpPost httppost = new HttpPost(url);
			String responseString = "";
			System.out.println(url);
			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("sessionId",
						Userdata.sessionId));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request

				HttpResponse response = httpclient.execute(httppost);
				Log.d("Signout", "parms " + nameValuePairs);
				System.out.println(nameValuePairs);

				responseString = new BasicResponseHandler()
						.handleResponse(response);
				System.out.println(responseString);

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return responseString;

		}

	}

	/**
	 * Requests the schedule for the date in timeInMillis, bypassing getSchedule's one-hour gate.
	 * Dates in January 2013 only give a toast. Example: 15 January 2013 gives year 2013 and month
	 * 1, so no request is made, while 15 December 2012 gives year 2012 and is sent.
	 */
	public void updateSchedule(long timeInMillis, boolean prev) {
		boolean search = false;

		// Reuses the Calendar that getSchedule created, moving it to the requested date.
		cal.setTimeInMillis(timeInMillis);
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);

		if (!(year == 2013 && month <= 1))
			search = true;
		else
			Toast.makeText(this, "There are no more events available",
					Toast.LENGTH_LONG).show();

		if (search) {
			new getSchedule().execute(Integer.toString(year),
					Integer.toString(month), Integer.toString(day));
		}
	}

	/**
	 * Marks the screen active and restores the session if it is empty, then registers the download
	 * receiver, which onPause unregisters. It refreshes the downloads list or rebuilds home for
	 * the current tab, then calls getSchedule, which still applies its one-hour gate.
	 */
	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
		active = true;
		// The static flag may still be true while the earlier task runs; doTimerTask handles that
		// case.
		timer_scheduled = false;
		if (Userdata.sessionId.equals("")) {
			SessionStore.restore(getBaseContext());
		}

		Log.d(TAG, "onResume  " + Userdata.sessionId + " " + Const.mCurTab);
		IntentFilter completeFilter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(completeReceiver, completeFilter);
		updateFragmentVisibility(Const.mCurTab);

		if (Const.mCurTab == 2 && active) {
			FragmentManager fm1 = getFragmentManager();
			MyVideosFragmentActivity.DownloadsFragment fragment1 = ((MyVideosFragmentActivity.DownloadsFragment) fm1
					.findFragmentById(R.id.content_frame));
			fragment1.updateUI();
		}

		if (Const.mCurTab == 0 && active) {
			selectItem(Const.mCurTab);
		}

		getSchedule();
	}

	/**
	 * Refreshes the downloads list whenever DownloadManager reports a finished download, but only
	 * while that tab is showing and the screen is active.
	 */
	private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (Const.mCurTab == 2 && active) {

				FragmentManager fm1 = getFragmentManager();
				MyVideosFragmentActivity.DownloadsFragment fragment1 = ((MyVideosFragmentActivity.DownloadsFragment) fm1
						.findFragmentById(R.id.content_frame));

				fragment1.updateUI();
			}

		}

	};

	/**
	 * Unregisters the receiver registered in onResume and saves the session through SessionStore.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(completeReceiver);

		SessionStore.save(getBaseContext());

		Log.d(TAG, "onPause  " + Userdata.sessionId);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart ");
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// While the screen is stopped, checkLiveStatus starts no request even though the timer
		// keeps firing.
		active = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Once the screen is finished, the timer's thread would otherwise outlive it.
		if (isFinishing())
			t.cancel();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Drops a video record from the in-memory map and from the "videoinfo" preferences; commit
	 * writes synchronously.
	 */
	public void removeVideo(String key) {

		Userdata.getInstance().videoinfo.remove(key);

		SharedPreferences pref = getSharedPreferences("videoinfo", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();

		editor.remove(key);

		editor.commit();

	}

	/**
	 * A running download is removed from DownloadManager by its stored id and its record is
	 * deleted. The list is refreshed, and when no videos remain all menu items are hidden with -1.
	 * Any other status only stores the key and shows the DELETE dialog.
	 */
	public void downloadvideo_cancel(View view) {

		String key = (String) view.getTag();

		Log.v(TAG, "downloadvideo_cancel" + key);

		if (Utils.CheckDwnloadStatus(key, this) == DownloadManager.STATUS_RUNNING) {
			long id = getSharedPreferences(DOWNLOAD_KEY, Context.MODE_PRIVATE).getLong(key, 0);

			Utils.downloadManager.remove(id);
			FragmentManager fm1 = getFragmentManager();
			MyVideosFragmentActivity.DownloadsFragment fragment1 = ((MyVideosFragmentActivity.DownloadsFragment) fm1
					.findFragmentById(R.id.content_frame));
			removeVideo(key);
			fragment1.initUI();

			if (Userdata.getInstance().videoinfo.size() == 0)
				updateFragmentVisibility(-1);

		} else {
			downloaded_video_key = key;
			showDialog(DELETE);
		}

	}

	/**
	 * Deletes a stored video record and redraws the downloads list; the FILE_ERROR dialog's OK
	 * button calls it with downloaded_video_key.
	 */
	public void downloadvideo_delete(String key) {
		removeVideo(key);
		FragmentManager fm1 = getFragmentManager();
		MyVideosFragmentActivity.DownloadsFragment fragment1 = ((MyVideosFragmentActivity.DownloadsFragment) fm1
				.findFragmentById(R.id.content_frame));
		fragment1.initUI();

	}

	/**
	 * Stores the key first so the FILE_ERROR dialog can act on it. Only a download with
	 * STATUS_SUCCESSFUL is played, from its local location; any other status shows FILE_ERROR.
	 */
	public void downloadvideo_play(View view) {
		String key = (String) view.getTag();
		downloaded_video_key = key;
		Log.v(TAG, "downloaded_video_key : " + downloaded_video_key);
		if (Utils.CheckDwnloadStatus(key, this) == DownloadManager.STATUS_SUCCESSFUL) {
			try {
				Userdata.getInstance().videoinfo.get(key).getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setClass(this, VideoPlayerActivity.class);
			intent.putExtra(PATH,
					Utils.getDownloadedURL(
							key, this));
			startActivity(intent);
		} else {
			showDialog(FILE_ERROR);
		}

	}

	@Override
	public void onClick(View arg0) {

	}

	/**
	 * Starts a live-status request only when an auth token exists and the screen is active.
	 */
	public void checkLiveStatus() {
		if (Global.auth != null && active && Global.auth.length() > 0)
			new liveStatus().execute();
	}

	/**
	 * Resets the schedule state to the first round in calendar view before switching to the
	 * schedule tab; the fragment is built 375 ms later and reads these values then.
	 */
	public void viewAll(View view) {

		Const.mCurTab = 1;
		Global.curRound = 0;
		Global.curButtonIndex = 0;
		Global.viewSchedulebyRounds = false;
		Global.cal_first_timeInMillis = 0;
		Global.cal_last_timeInMillis = 0;
		Global.maches = null;
		selectItem(1);
		updateFragmentVisibility(Const.mCurTab);

	}

	public void goToWebsite() {
		Intent intent = new Intent(this, WebViewActivity.class);
		startActivity(intent);

	}

	/**
	 * A tag of SUBSCRIBE, set by HomeFragment.initUI, opens the website; any other tag forces a
	 * schedule refresh past the one-hour gate.
	 */
	public void tryagain(View view) {

		if (view.getTag() == "SUBSCRIBE") {
			Intent intent = new Intent(this, WebViewActivity.class);
			startActivity(intent);
		} else {
			Global.last_refresh_time = 0;
			getSchedule();
		}
	}

	/**
	 * Like viewAll, but curButtonIndex is set to -1 instead of 0.
	 */
	public void goToShedule(long utc) {

		Const.mCurTab = 1;
		Global.curRound = 0;
		Global.curButtonIndex = -1;
		Global.viewSchedulebyRounds = false;
		Global.maches = null;
		Global.cal_first_timeInMillis = 0;
		Global.cal_last_timeInMillis = 0;
		selectItem(1);

		updateFragmentVisibility(Const.mCurTab);
	}
	
	/**
	 * Back sets Global.finish and finishes this screen without going through the default back
	 * handling.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		Global.finish = true;
		finish();

	}

}
