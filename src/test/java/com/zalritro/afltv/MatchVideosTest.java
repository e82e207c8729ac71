/*
 * Exercises the match details list, the highlights screen and the video player against the
 * backend's three fixtures: one that has ended, one that is live and one still to come. Each
 * screen is built with with, which packs the fixture JSON as the VIDEO extra and the part to play
 * as QUATER. Tests follow what a screen starts through nextStarted, the DownloadManager shadow and
 * the static VideoPlayerActivity.mMediaPlayer. A download is tracked by a key of fixture id and
 * part, such as 5022_1. That key appears in Userdata's videoinfo, and the download_videos
 * preferences map it to the DownloadManager request id. Players are kept in a list so the @After
 * method can pause, stop and destroy each one.
 */
package com.zalritro.afltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zalritro.afltv.stub.BackendStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Match details, the highlights screen and the player, against the stand-in. */
public class MatchVideosTest extends AppTestBase {
	/**
	 * Fixture ids the backend serves: a match that has ended, one that is live and one to come.
	 * They also appear in media paths such as media/5022_3_720.mp4.
	 */
	static final int ENDED = 5022, LIVE = 5023, COMING = 5024;

	@Before
	public void registerMedia() {
		// The host's part: every stream the player opens is a one-minute video.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	static Intent with(Class<?> screen, String fixture, String quater) {
		Intent intent = new Intent(context(), screen).putExtra(MainActivity.VIDEO, fixture);
		// A null quater leaves the extra out, as when the details and highlights screens are
		// opened.
		return quater == null ? intent : intent.putExtra(MainActivity.QUATER, quater);
	}

	ScheduleDetailsActivity details(int id) throws Exception {
		// fixture(id) yields the fixture as a JSON string, the form the VIDEO extra carries.
		return Robolectric.buildActivity(ScheduleDetailsActivity.class, with(ScheduleDetailsActivity.class, fixture(id), null)).setup().get();
	}

	static View detailsRow(ScheduleDetailsActivity details, int position) {
		ListView list = (ListView) details.findViewById(R.id.listView1);
		// Builds a fresh view on each call, so its status text reflects the download's state at
		// that moment.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void detailsShowFivePartsThatPlayAndDownload() throws Exception {
		signInSubscribed();
		ScheduleDetailsActivity details = details(ENDED);
		ListView list = (ListView) details.findViewById(R.id.listView1);
		// Five rows: the highlights, then quarters 1 to 4, so a row's position equals its quarter
		// number.
		assertEquals(5, list.getAdapter().getCount());
		String[] parts = {"H", "Q1", "Q2", "Q3", "Q4"};
		for (int i = 0; i < 5; i++) {
			View row = detailsRow(details, i);
			assertEquals(parts[i], text(row, R.id.quater));
			assertEquals("COL", text(row, R.id.team1));
			assertEquals(View.VISIBLE, row.findViewById(R.id.playButton).getVisibility());
		}
		View q2 = detailsRow(details, 2);
		// Thumbnails load in the background, so the test waits for row 2's image before using the
		// row.
		waitFor(() -> ((ImageView) q2.findViewById(R.id.ImageView01)).getDrawable() != null);

		q2.findViewById(R.id.playButton).performClick();
		Intent play = nextStarted(details);
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// Row 2's play button asks for quater 2.
		assertEquals("2", play.getStringExtra(MainActivity.QUATER));
		details.playHighlights(null);
		assertEquals("highlights", nextStarted(details).getStringExtra(MainActivity.QUATER));

		detailsRow(details, 1).findViewById(R.id.downloadButton).performClick();
		// Queuing shows up when the 5022_1 key appears in videoinfo.
		waitFor(() -> Userdata.getInstance().videoinfo.containsKey(ENDED + "_1"));
		assertEquals("Downloading video to my videos", ShadowToast.getTextOfLatestToast());
		DownloadManager manager = details.getSystemService(DownloadManager.class);
		// download_videos maps the key to the DownloadManager id, or -1 if absent, and that id
		// finds the queued request.
		long id = context().getSharedPreferences("download_videos", 0).getLong(ENDED + "_1", -1);
		DownloadManager.Request request = shadowOf(manager).getRequest(id);
		// Quarter 1 at 720 resolves to media/5022_1_720.mp4 on the backend.
		assertTrue(shadowOf(request).getUri().toString().endsWith("/media/5022_1_720.mp4"));
		assertEquals("Collingwood v Geelong Cats Q1", shadowOf(request).getTitle().toString());

		int[] states = {DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_PAUSED};
		String[] shown = {"Downloading...", "Downloaded", "Paused"};
		// Each status set on the request changes what a newly built row shows: running, successful
		// and paused map in order to the three texts.
		for (int i = 0; i < states.length; i++) {
			shadowOf(request).setStatus(states[i]);
			assertEquals(shown[i], text(detailsRow(details, 1), R.id.download_status));
		}
		// Already queued: a second tap fetches nothing more.
		detailsRow(details, 1).findViewById(R.id.downloadButton).performClick();
		assertEquals(1, shadowOf(manager).getRequestCount());
	}

	@Test
	public void detailsOfAComingMatchSayNotAvailableAndPlayNeedsNetwork() throws Exception {
		signInSubscribed();
		ScheduleDetailsActivity details = details(COMING);
		View row = detailsRow(details, 3);
		assertEquals("This video is not available", text(row, R.id.download_status));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.playButton).getVisibility());

		// All networks are marked disconnected, so replay's check finds none.
		for (NetworkInfo network : details.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		details.replay(row.findViewById(R.id.playButton));
		assertNull(nextStarted(details));
		assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("You are not connected"));
	}

	@Test
	public void highlightsScreenPlaysEachPartAndDownloadsQuarters() throws Exception {
		signInSubscribed();
		HighlightsActivity screen = Robolectric.buildActivity(HighlightsActivity.class,
				with(HighlightsActivity.class, fixture(ENDED), null)).setup().get();
		// Each button is paired with the quater value it should start: highlights, then 1 to 4.
		int[] play = {R.id.highlight, R.id.q1, R.id.q2, R.id.q3, R.id.q4};
		String[] parts = {"highlights", "1", "2", "3", "4"};
		for (int i = 0; i < play.length; i++) {
			screen.findViewById(play[i]).performClick();
			assertEquals(parts[i], nextStarted(screen).getStringExtra(MainActivity.QUATER));
		}
		// download_button3 queues quarter 3 under the key 5022_3.
		screen.findViewById(R.id.download_button3).performClick();
		waitFor(() -> Userdata.getInstance().videoinfo.containsKey(ENDED + "_3"));
		long id = context().getSharedPreferences("download_videos", 0).getLong(ENDED + "_3", -1);
		DownloadManager.Request request = shadowOf(screen.getSystemService(DownloadManager.class)).getRequest(id);
		assertTrue(shadowOf(request).getUri().toString().endsWith("/media/5022_3_720.mp4"));
	}

	/**
	 * Holds the controller of every player a test builds, so leavePlayers can take each one
	 * through pause, stop and destroy. VideoPlayerActivity.mMediaPlayer is static, so a player
	 * left running could still be seen by a later waitForPlaying.
	 */
	private final List<ActivityController<VideoPlayerActivity>> players = new ArrayList<>();

	VideoPlayerActivity player(Intent intent) {
		players.add(Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup());
		// Returns the activity of the controller just added.
		return players.get(players.size() - 1).get();
	}

	@After
	public void leavePlayers() {
		for (ActivityController<VideoPlayerActivity> player : players)
			player.pause().stop().destroy();
	}

	/** Waits until the player plays the url. */
	static void waitForPlaying(String url) throws InterruptedException {
		// Builds the DataSource to compare against the one the shadow player reports.
		DataSource source = DataSource.toDataSource(context(), Uri.parse(url));
		// The wait ends only when a player exists, has started and plays exactly this source.
		waitFor(() -> VideoPlayerActivity.mMediaPlayer != null
				&& shadowOf(VideoPlayerActivity.mMediaPlayer).getState() == ShadowMediaPlayer.State.STARTED
				&& source.equals(shadowOf(VideoPlayerActivity.mMediaPlayer).getDataSource()));
	}

	@Test
	public void playerPlaysAQuarterSeeksPausesAndQueuesItsDownloadOnce() throws Exception {
		signInSubscribed();
		VideoPlayerActivity player = player(with(VideoPlayerActivity.class, fixture(ENDED), "3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.findViewById(R.id.action_download).isEnabled());
		// Quater 3 of fixture 5022 plays media/5022_3_720.mp4.
		waitForPlaying(Global.baseURL + "media/5022_3_720.mp4");
		ShadowMediaPlayer media = shadowOf(VideoPlayerActivity.mMediaPlayer);

		// Two seconds of main-looper time pass before the controls and the enabled download action
		// are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, player.findViewById(R.id.content).getVisibility());
		assertTrue(player.findViewById(R.id.action_download).isEnabled());
		SeekBar seek = (SeekBar) player.findViewById(R.id.seekbar);
		// The content view is the seek bar's listener. Releasing the bar at 50 seeks the 60000 ms
		// video to 30000 ms, half its length.
		seek.setProgress(50);
		((SeekBar.OnSeekBarChangeListener) player.findViewById(R.id.content)).onStopTrackingTouch(seek);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, VideoPlayerActivity.mMediaPlayer.getCurrentPosition());

		View playPause = player.findViewById(R.id.play);
		// The starting state is not pinned. The state is recorded after two taps, one more tap
		// must change it, and one of the two states must be PAUSED, so the button toggles between
		// playing and paused.
		playPause.performClick();
		playPause.performClick();
		ShadowMediaPlayer.State first = media.getState();
		playPause.performClick();
		assertTrue(first != media.getState());
		assertTrue(first == ShadowMediaPlayer.State.PAUSED || media.getState() == ShadowMediaPlayer.State.PAUSED);

		// The first download is queued at once, with no wait, under the key 5022_3.
		player.onDownload(new RoboMenuItem(R.id.action_download));
		assertTrue(Userdata.getInstance().videoinfo.containsKey(ENDED + "_3"));
		long id = context().getSharedPreferences("download_videos", 0).getLong(ENDED + "_3", -1);
		DownloadManager manager = player.getSystemService(DownloadManager.class);
		// Marked as running, the same request makes a second tap only toast that it is
		// downloading. Marked as successful, a third tap toasts that it is already downloaded.
		shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING);
		player.onDownload(new RoboMenuItem(R.id.action_download));
		assertEquals("This video is downloading.", ShadowToast.getTextOfLatestToast());
		shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		player.onDownload(new RoboMenuItem(R.id.action_download));
		assertEquals("You have already downloaded this video.", ShadowToast.getTextOfLatestToast());
		// Three taps, one request.
		assertEquals(1, shadowOf(manager).getRequestCount());
	}

	@Test
	public void playerStreamsTheLiveMatchAndPlaysADownloadedFile() throws Exception {
		signInSubscribed();
		player(with(VideoPlayerActivity.class, fixture(LIVE), "live"));
		// The live part plays the fixture's HLS playlist media/5023_live.m3u8.
		waitForPlaying(Global.baseURL + "media/5023_live.m3u8");
		// Leaving the live player here and clearing the list keeps @After from destroying it a
		// second time.
		leavePlayers();
		players.clear();
		assertFalse(context().getSharedPreferences("account", 0).contains("password"));

		// PATH carries a local file URL in place of a fixture and part.
		VideoPlayerActivity player = player(new Intent(context(), VideoPlayerActivity.class).putExtra(MainActivity.PATH, "file:///sdcard/Download/5022_1_720.mp4"));
		SurfaceHolder holder = ((SurfaceView) player.findViewById(R.id.surface)).getHolder();
		// surfaceCreated is called by hand with the view's own holder before the test waits for
		// the file to play.
		player.surfaceCreated(holder);
		waitForPlaying("file:///sdcard/Download/5022_1_720.mp4");
		// After the live stream, the downloaded video still shows its seek bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		player.findViewById(R.id.content).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.seekbar).getVisibility());
	}

	@Test
	public void playerLeftBeforeItsUrlOrWithoutALiveStreamPlaysNothing() throws Exception {
		signInSubscribed();
		String ended = fixture(ENDED);
		// The stand-in answers under its own lock: holding it keeps the replay's request pending.
		synchronized (backend) {
			// The player starts and is destroyed while its request for the quarter's URL cannot
			// yet be answered.
			player(with(VideoPlayerActivity.class, ended, "2"));
			leavePlayers();
		}
		// Emptied so @After does not destroy these players again.
		players.clear();
		// The serial queue runs this once the replay's task has posted its answer.
		CountDownLatch answered = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
		waitFor(() -> answered.getCount() == 0);
		// Once that answer has arrived, no media player exists: the destroyed player did not start
		// the stream.
		assertNull(VideoPlayerActivity.mMediaPlayer);

		String live = fixture(LIVE);
		// The fixture string is taken before the backend is replaced by a newly started one.
		// Reassigning backend keeps the field pointing at the running instance.
		backend.stop();
		backend = BackendStandIn.start(0);
		VideoPlayerActivity player = player(with(VideoPlayerActivity.class, live, "live"));
		waitFor(player::isFinishing);
		assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerWithAReplacedSessionLeadsBackToSignIn() throws Exception {
		signInSubscribed();
		String first = Userdata.sessionId;
		// signIn after signInSubscribed issues a new session, and the old one is restored so the
		// player calls with a replaced session.
		signIn();
		Userdata.sessionId = first;
		VideoPlayerActivity player = player(with(VideoPlayerActivity.class, fixture(ENDED), "highlights"));
		waitFor(player::isFinishing);
		assertEquals("You are logged on to another device.", ShadowToast.getTextOfLatestToast());
		Intent signIn = nextStarted(player);
		assertEquals(YahooPaypalLoginActivity.class.getName(), signIn.getComponent().getClassName());
		int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking the flags checks that both NEW_TASK and CLEAR_TASK are set, so the sign-in
		// screen opens as a fresh task.
		assertEquals(newTask, signIn.getFlags() & newTask);
		assertNotNull(Userdata.sessionId);

		// A download asked for from the match details with that session leads there too.
		Userdata.sessionId = first;
		// The stale session is put back before the details are opened, so the session in use when
		// the download is asked for is the replaced one.
		ScheduleDetailsActivity details = details(ENDED);
		detailsRow(details, 1).findViewById(R.id.downloadButton).performClick();
		waitFor(details::isFinishing);
		assertEquals(newTask, nextStarted(details).getFlags() & newTask);
	}
}
