/*
 * Drives the main screen through its drawer against the backend held in the base class. It covers
 * each screen, the details and about pages, Home's live or highlight card, and what happens when
 * the network, the schedule answer or the session fails. The static helpers are shared with
 * MainScreenRulesTest and ScheduleTest. drawer clicks an entry and advances the main looper,
 * content reads the fragment that results, and rows and row read list rows by the fixture id kept
 * in each row's tag. Several tests notice a finished background fetch only through Global fields,
 * such as Global.auth taking a new value, using waitFor.
 */
package com.zalritro.afltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

	/**
	 * The fragment now in the content frame, which is the screen the drawer last opened.
	 */
	static Fragment content(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	static View drawer(MainActivity main, int position) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Clicks the entry's row view at that position, passing the position as the row id too.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		// Advances 400 ms of main-looper time so work the click posted with a delay has run before
		// the content view is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return content(main).getView();
	}

	/** The fixture rows (not date headers) of a list, by their tags. */
	static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		int rows = 0;
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getView(i, null, list).getTag() != null)
				rows++;
		return rows;
	}

	/**
	 * Returns the first row tagged with that fixture id and fails the test otherwise, so a bare
	 * call also asserts that the row exists.
	 */
	static View row(ListView list, String fixtureId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (fixtureId.equals(row.getTag()))
				return row;
		}
		throw new AssertionError("no row for " + fixtureId);
	}

	@Test
	public void drawerEntriesOpenTheirScreens() throws Exception {
		signIn();
		MainActivity main = startMain();
		assertTrue(content(main) instanceof MainActivity.HomeFragment);
		String[] titles = main.getResources().getStringArray(R.array.menu_array);
		assertEquals("Home,Schedule,My Downloads,My Details,About,Logout", String.join(",", titles));
		ListView entries = (ListView) main.findViewById(R.id.left_drawer);
		// A row made for entry 0 is passed back as the recycled view for entry 5, so the adapter
		// must rewrite the text of a reused row.
		View recycled = entries.getAdapter().getView(0, null, entries);
		assertEquals("Logout", text(entries.getAdapter().getView(5, recycled, entries), R.id.textView));
		Class<?>[] screens = {MainActivity.HomeFragment.class, ScheduleActivity.ScheduleFragment.class,
				MyVideosFragmentActivity.DownloadsFragment.class, MainActivity.MyDetailsFragment.class,
				MainActivity.AboutFragment.class};
		// Opening the screens from last to first makes every click, Home's included, switch away
		// from the screen shown before it. Logout, the sixth title, is never clicked.
		for (int i = screens.length - 1; i >= 0; i--) {
			drawer(main, i);
			assertTrue(screens[i].isInstance(content(main)));
			// Const.mCurTab follows the opened entry's position.
			assertEquals(i, Const.mCurTab);
		}
		View details = drawer(main, 3);
		assertEquals("Sam Kicker", text(details, R.id.fullname));
		assertEquals(EMAIL, text(details, R.id.email));
		assertEquals("Richmond Tigers", text(details, R.id.myclub));
		// signIn gives a user without a subscription, hence No Subscription here;
		// myDetailsShowsTheSubscription covers the subscribed case.
		assertEquals("No Subscription", text(details, R.id.subscription));
		assertEquals("Australia/Melbourne", text(details, R.id.timezone));
	}

	@Test
	public void myDetailsShowsTheSubscription() throws Exception {
		signInSubscribed();
		MainActivity main = startMain();
		View details = drawer(main, 3);
		assertEquals("Season Pass", text(details, R.id.subscription));
		assertTrue(text(details, R.id.date).startsWith("Expires "));
	}

	@Test
	public void aboutShowsVersionAndOpensPolicyTermsAndHelpPages() throws Exception {
		signIn();
		MainActivity main = startMain();
		View about = drawer(main, 4);
		assertEquals("1.0", text(about, R.id.version));
		// Each pair holds the MainActivity method called by reflection and the path its page
		// should load under Global.baseURL.
		String[][] pages = {{"showPolicy", "help/privacypolicy"}, {"showTerms", "help/terms"}};
		for (String[] page : pages) {
			MainActivity.class.getMethod(page[0], View.class).invoke(main, (View) null);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// Confirming the dialog starts the page, and the main looper is idled so that start
			// has happened before it is read.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Global.baseURL + page[1], nextStarted(main).getStringExtra("URL"));
		}
		main.help(null);
		Intent help = nextStarted(main);
		assertEquals(Global.baseURL + "help/terms", help.getStringExtra("URL"));
		// Launches the page's activity with the same intent, to check that the WebView, its
		// content view's first child, loads that URL.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
		WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Global.baseURL + "help/terms", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void homeWithoutSubscriptionOffersTheSubscribePage() throws Exception {
		signIn();
		MainActivity main = startMain();
		View home = content(main).getView();
		// Without a subscription, the try-again button doubles as the subscribe prompt while the
		// match card stays invisible.
		Button prompt = (Button) home.findViewById(R.id.hightlights_tryagain);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertEquals("Please add subscription.", prompt.getText().toString());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.sublayout).getVisibility());
		prompt.performClick();
		Intent web = nextStarted(main);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The subscribe page is opened without a URL extra.
		assertNull(web.getStringExtra("URL"));
	}

	@Test
	public void homeShowsTheLiveMatchOrTheLatestHighlightAndWatchPlaysIt() throws Exception {
		signInSubscribed();
		MainActivity main = startMain();
		View home = content(main).getView();
		assertEquals(View.VISIBLE, home.findViewById(R.id.sublayout).getVisibility());
		// The backend's live match 5023 fills Home's card, and 5022 is listed in Global.lives as
		// not live.
		assertEquals("WATCH LIVE", text(home, R.id.button));
		assertEquals("HAW", text(home, R.id.teamname1));
		assertEquals("SYD", text(home, R.id.teamname2));
		ListView next = list(home, R.id.list1);
		assertEquals("LIVE", text(row(next, "5023"), R.id.epg_time));
		assertEquals("5023", Global.live_matchid);
		assertEquals(Boolean.FALSE, Global.lives.get("5022"));
		main.watch(home.findViewById(R.id.button));
		Intent played = nextStarted(main);
		assertEquals(VideoPlayerActivity.class.getName(), played.getComponent().getClassName());
		assertEquals("live", played.getStringExtra(MainActivity.QUATER));
		assertEquals(5023, new JSONObject(played.getStringExtra(MainActivity.VIDEO)).getInt("id"));
		// Cached fixtures without the live match: nothing to play.
		JSONArray cached = Global.fixtures;
		Global.fixtures = new JSONArray();
		main.watch(home.findViewById(R.id.button));
		assertNull(nextStarted(main));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The live stream is not currentely available."));
		// Restored so the remaining steps see the backend's fixtures again.
		Global.fixtures = cached;

		// With no match live, the card is the latest highlight and the list the next matches.
		Global.live = false;
		Global.lives.clear();
		// Reopening Home rebuilds it from the state that is no longer live.
		home = drawer(main, 0);
		assertEquals("HIGHLIGHTS", text(home, R.id.button));
		assertEquals("COL", text(home, R.id.teamname1));
		assertEquals("GEE", text(home, R.id.teamname2));
		next = list(home, R.id.list1);
		assertTrue(rows(next) > 0);
		// The list opens with a date header, which carries no tag.
		assertNull(next.getAdapter().getView(0, null, next).getTag());
		main.watch(home.findViewById(R.id.button));
		played = nextStarted(main);
		assertEquals("highlights", played.getStringExtra(MainActivity.QUATER));
		assertEquals(5022, new JSONObject(played.getStringExtra(MainActivity.VIDEO)).getInt("id"));

		// The footer opens the whole schedule.
		next.getAdapter().getView(next.getAdapter().getCount() - 1, null, next).performClick();
		// As in drawer, 400 ms of main-looper time lets the switch to the schedule finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(content(main) instanceof ScheduleActivity.ScheduleFragment);
	}

	@Test
	public void watchWithoutNetworkShowsTheErrorDialog() throws Exception {
		signInSubscribed();
		MainActivity main = startMain();
		// Every network the shadow connectivity service reports is marked disconnected, so watch
		// finds no connection whichever network it checks.
		for (NetworkInfo network : main.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		main.watch(null);
		assertNull(nextStarted(main));
		assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("You are not connected to the internet."));
	}

	@Test
	public void tryAgainReloadsTheSchedule() throws Exception {
		signInSubscribed();
		MainActivity main = startMain();
		String auth = Global.auth;
		Button retry = (Button) content(main).getView().findViewById(R.id.hightlights_tryagain);
		main.tryagain(retry);
		// A completed reload shows up as Global.auth changing from the value recorded above.
		waitFor(() -> !auth.equals(Global.auth));
	}

	@Test
	public void scheduleRefreshesAtMostOncePerHour() throws Exception {
		signInSubscribed();
		MainActivity main = startMain();
		String auth = Global.auth;
		long stamp = Global.last_refresh_time;
		// Right after startMain the schedule was just fetched, so this call neither moves the
		// refresh stamp nor brings a new auth.
		main.getSchedule();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(stamp, Global.last_refresh_time);
		assertEquals(auth, Global.auth);

		// The stamp is now 3600000 - 60000 = 3540000 ms back, plus the few ms since startMain.
		// That is under the hour, so there is no fetch and the stamp is kept.
		Global.last_refresh_time = stamp - 3600000 + 60000;
		main.getSchedule();
		assertEquals(stamp - 3600000 + 60000, Global.last_refresh_time);
		// A full 3600000 ms or more since the stamp: the call fetches, resets the stamp and later
		// brings a new auth.
		Global.last_refresh_time = stamp - 3600000;
		main.getSchedule();
		assertNotEquals(stamp - 3600000, Global.last_refresh_time);
		waitFor(() -> !auth.equals(Global.auth));
	}

	@Test
	public void liveStatusTimerIsReplacedAfterAResumeAndEndsWithTheScreen() throws Exception {
		signIn();
		// Built through a controller rather than startMain, so the test can pause, resume and
		// destroy it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Waits until the first schedule load has filled the fixtures and set the live flag.
		waitFor(() -> Global.fixtures != null && Global.live);
		TimerTask first = main.mTimerTask;
		// Pausing and resuming, then forcing a fetch by zeroing the refresh stamp, makes the main
		// screen schedule a new live-status task.
		controller.pause().resume();
		Global.last_refresh_time = 0;
		main.getSchedule();
		waitFor(() -> main.mTimerTask != first);
		// Already cancelled: one poll a minute, not two.
		assertFalse(first.cancel());

		main.onBackPressed();
		// Once the screen is left and destroyed its Timer is cancelled, and java.util.Timer throws
		// IllegalStateException on any later schedule call.
		controller.pause().stop().destroy();
		assertThrows(IllegalStateException.class, () -> main.t.schedule(new TimerTask() {
			public void run() {}
		}, 1));
	}

	@Test
	public void scheduleAnswerThatIsNotJsonAsksToTryAgain() throws Exception {
		signIn();
		// The stand-in's terms page stands where the schedule's JSON should be.
		Global.baseURL = backend.baseURL() + "help/terms?";
		MainActivity main = main(null);
		waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
		// A bad answer keeps the screen open and only asks for a retry.
		assertFalse(main.isFinishing());
	}

	@Test
	public void replacedOrExpiredSessionLeadsBackToSignIn() throws Exception {
		signIn();
		String first = Userdata.sessionId;
		// Signing in again through the backend issues a new session. The old id is then put back,
		// so the app calls with a session that has been replaced.
		post("api_services/login", "email=" + EMAIL + "&password=" + PASSWORD);
		Userdata.sessionId = first;
		MainActivity main = main(null);
		waitFor(main::isFinishing);
		assertEquals("You are logged on to another device", ShadowToast.getTextOfLatestToast());
		// The session id is cleared to an empty string on the way out.
		assertEquals("", Userdata.sessionId);

		// Zeroing the refresh stamp makes the new main screen fetch the schedule instead of
		// reusing the last load.
		Global.last_refresh_time = 0;
		Userdata.sessionId = "unknown-session";
		main = main(null);
		waitFor(main::isFinishing);
		Intent signIn = nextStarted(main);
		// An unknown session sends the user to the sign-in screen with an ERROR extra and marks
		// them signed out.
		assertEquals(YahooPaypalLoginActivity.class.getName(), signIn.getComponent().getClassName());
		assertTrue(signIn.getStringExtra("ERROR").startsWith("Your login session has expired."));
		assertFalse(Userdata.logged);
	}
}
