/*
 * Tests My Downloads by queuing downloads of the ended fixture through Utils.DownloadVideo and
 * forcing each DownloadManager request into a chosen status before opening drawer tab 2. The rows
 * helper binds every adapter row and keys it by the play button's tag. The tests then check row
 * texts, which buttons are visible, and how play, cancel and trash change Userdata videoinfo and
 * the saved preferences.
 */
package com.zalritro.afltv;

import static com.zalritro.afltv.MainScreenTest.drawer;
import static com.zalritro.afltv.MatchVideosTest.ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My Downloads (MainActivity's tab 2), on downloads the app queued from the stand-in's videos. */
public class DownloadsTest extends AppTestBase {
	/**
	 * These are the menu item ids passed to clickMenuItem. Trash turns delete mode on, delete
	 * removes the ticked rows, and cancel turns delete mode off, as the tests below check.
	 */
	private static final int MENU_TRASH = 2, MENU_CANCEL = 6, MENU_DELETE = 7;

	MainActivity main;

	/** Queues each part of the ended match with the given DownloadManager state, then opens My Downloads. */
	View downloads(Object... partsAndStates) throws Exception {
		signInSubscribed();
		main = startMain();
		// Stops the live-status timer so that no later poll runs while the rows are being checked.
		main.t.cancel();
		JSONObject fixture = new JSONObject(fixture(ENDED));
		DownloadManager manager = main.getSystemService(DownloadManager.class);
		// The arguments alternate between part name and status, so i steps by 2. For example ("1",
		// SUCCESSFUL, "highlights", RUNNING) queues two downloads.
		for (int i = 0; i < partsAndStates.length; i += 2) {
			String part = (String) partsAndStates[i];
			Utils.DownloadVideo(String.valueOf(ENDED), fixture, Global.baseURL + "media/" + ENDED + "_" + part + "_720.mp4",
					part, "video " + part, main);
			// The request id is read back from the download_videos preferences under the
			// fixture_part key, which is the same key the rows are tagged with.
			long id = main.getSharedPreferences("download_videos", 0).getLong(ENDED + "_" + part, -1);
			// Sets the shadow request's status so the row shows that state without any real
			// transfer.
			shadowOf(shadowOf(manager).getRequest(id)).setStatus((Integer) partsAndStates[i + 1]);
		}
		View root = drawer(main, 2);
		// Idles the looper so the tab's list is filled before rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		return root;
	}

	/** The rows by their video key. */
	static Map<String, View> rows(View root) {
		ListView list = list(root, R.id.list);
		Map<String, View> rows = new HashMap<String, View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as convertView inflates a fresh row for each position, so the map holds
			// separate views rather than one recycled view.
			View row = list.getAdapter().getView(i, null, list);
			rows.put((String) row.findViewById(R.id.playButton).getTag(), row);
		}
		return rows;
	}

	static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listsEachVideoAndPlaysAFinishedOne() throws Exception {
		Map<String, View> rows = rows(downloads("1", DownloadManager.STATUS_SUCCESSFUL,
				"highlights", DownloadManager.STATUS_RUNNING));
		assertEquals(2, rows.size());
		View q1 = rows.get(ENDED + "_1");
		assertEquals("COL", text(q1, R.id.team1));
		assertEquals("GEE", text(q1, R.id.team2));
		assertEquals("Q1", text(q1, R.id.quater));
		assertEquals("Downloaded successfully", text(q1, R.id.download_status));
		View highlights = rows.get(ENDED + "_highlights");
		assertEquals("H", text(highlights, R.id.quater));
		assertEquals("Downloading...", text(highlights, R.id.download_status));
		// The thumbnail loads asynchronously, so the test waits until the image view has a
		// drawable.
		waitFor(() -> ((ImageView) highlights.findViewById(R.id.ImageView01)).getDrawable() != null);

		q1.findViewById(R.id.playButton).performClick();
		Intent play = nextStarted(main);
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The path extra ends with the file name taken from the queued URL.
		assertTrue(play.getStringExtra(MainActivity.PATH).endsWith(ENDED + "_1_720.mp4"));
	}

	@Test
	public void stateDecidesWhetherPlayOrCancelShows() throws Exception {
		Map<String, View> rows = rows(downloads("1", DownloadManager.STATUS_SUCCESSFUL, "2", DownloadManager.STATUS_RUNNING,
				"3", DownloadManager.STATUS_FAILED, "4", DownloadManager.STATUS_PAUSED, "highlights", DownloadManager.STATUS_PENDING));
		// Only a successful download offers play and only a running one offers cancel. Failed,
		// paused and pending downloads show neither button.
		String[][] expected = {{"1", "play"}, {"2", "cancel"}, {"3", ""}, {"4", ""}, {"highlights", ""}};
		for (String[] row : expected) {
			View view = rows.get(ENDED + "_" + row[0]);
			assertEquals(row[0], row[1].equals("play"), shown(view, R.id.playButton));
			assertEquals(row[0], row[1].equals("cancel"), shown(view, R.id.deleteButton));
		}
	}

	@Test
	public void cancelStopsARunningDownloadAndAMissingFileCanBeRemoved() throws Exception {
		Map<String, View> rows = rows(downloads("2", DownloadManager.STATUS_RUNNING, "3", DownloadManager.STATUS_FAILED));
		rows.get(ENDED + "_2").findViewById(R.id.deleteButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Userdata.getInstance().videoinfo.containsKey(ENDED + "_2"));
		// -1 means there is no longer a download recorded under that key.
		assertEquals(-1, Utils.CheckDwnloadStatus(ENDED + "_2", main));

		// The rows are read again from the content fragment's current view after the cancel.
		View root = MainScreenTest.content(main).getView();
		// The failed download has no file, so playing it asks whether to remove the entry.
		// Confirming empties both videoinfo and the list.
		main.downloadvideo_play(rows(root).get(ENDED + "_3").findViewById(R.id.playButton));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(message(dialog).startsWith("This video you downloaded cannot be found"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Userdata.getInstance().videoinfo.isEmpty());
		assertTrue(rows(root).isEmpty());
	}

	@Test
	public void trashDeletesOnlyTheTickedRows() throws Exception {
		View root = downloads("1", DownloadManager.STATUS_SUCCESSFUL, "2", DownloadManager.STATUS_RUNNING,
				"3", DownloadManager.STATUS_SUCCESSFUL);
		shadowOf(main).clickMenuItem(MENU_TRASH);
		assertEquals(1, Global.deletemode);
		// Resetting the toasts makes the next assertion see only the toast from this delete.
		ShadowToast.reset();
		shadowOf(main).clickMenuItem(MENU_DELETE);
		assertEquals("No videos are selected", ShadowToast.getTextOfLatestToast());

		Map<String, View> rows = rows(root);
		assertTrue(shown(rows.get(ENDED + "_1"), R.id.checkBox1));
		// Rows 1 and 2 are ticked and row 3 is not, so only row 3 should remain; the running
		// download 2 is deleted as well.
		rows.get(ENDED + "_1").findViewById(R.id.checkBox1).performClick();
		rows.get(ENDED + "_2").findViewById(R.id.checkBox1).performClick();
		shadowOf(main).clickMenuItem(MENU_DELETE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new TreeSet<String>(java.util.Arrays.asList(ENDED + "_3")),
				new TreeSet<String>(Userdata.getInstance().videoinfo.keySet()));
		assertEquals(1, rows(root).size());
		assertTrue(rows(root).containsKey(ENDED + "_3"));
		// The deleted entry is also gone from the videoinfo preferences, not only from memory.
		assertFalse(main.getSharedPreferences("videoinfo", 0).contains(ENDED + "_1"));

		// Leaving delete mode hides the check box on the remaining row.
		shadowOf(main).clickMenuItem(MENU_CANCEL);
		assertEquals(0, Global.deletemode);
		assertFalse(shown(rows(root).get(ENDED + "_3"), R.id.checkBox1));
	}
}
