/*
 * Covers the schedule screen reached from Home: the seven-day week strip and its arrows, the
 * rounds view chosen from the options menu, and what opening a match starts depending on
 * subscription and live state. buttons, color and table are shared with MainScreenRulesTest. A day
 * or round button's state is read from its text colour and compared with the cal_selected,
 * cal_normal and cal_disabled resources, while the table's rows are found by their fixture-id
 * tags. Arrow and round taps trigger fetches, so the tests wait on visible results such as a
 * changed first day or a filled Global.groupMatches.
 */
package com.zalritro.afltv;

import static com.zalritro.afltv.MainScreenTest.content;
import static com.zalritro.afltv.MainScreenTest.row;
import static com.zalritro.afltv.MainScreenTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScheduleTest extends AppTestBase {
	/**
	 * Ids of the schedule's options-menu items for the rounds list and the calendar week.
	 */
	private static final int MENU_LIST = 8, MENU_CALENDAR = 9;

	static ScheduleActivity.ScheduleFragment openSchedule(MainActivity main) {
		// viewAll opens the schedule, and 400 ms of main-looper time lets the switch finish before
		// the fragment is read.
		main.viewAll(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return (ScheduleActivity.ScheduleFragment) content(main);
	}

	static List<Button> buttons(ScheduleActivity.ScheduleFragment schedule) {
		List<Button> buttons = new ArrayList<Button>();
		// Only Button children count, so any other view in mBtnLayout is ignored.
		for (int i = 0; i < schedule.mBtnLayout.getChildCount(); i++)
			if (schedule.mBtnLayout.getChildAt(i) instanceof Button)
				buttons.add((Button) schedule.mBtnLayout.getChildAt(i));
		return buttons;
	}

	static int color(Button button) {
		// The default text colour is the value the tests compare with the colour resources.
		return button.getTextColors().getDefaultColor();
	}

	static ListView table(ScheduleActivity.ScheduleFragment schedule) {
		return list(schedule.getView(), R.id.list);
	}

	@Test
	public void weekShowsSevenDaysAndArrowsAskForOtherWeeks() throws Exception {
		signIn();
		MainActivity main = startMain();
		ScheduleActivity.ScheduleFragment schedule = openSchedule(main);
		List<Button> days = buttons(schedule);
		assertEquals(7, days.size());
		int selected = main.getResources().getColor(R.color.cal_selected);
		assertEquals(selected, color(days.get(0)));
		assertTrue(rows(table(schedule)) > 0);
		// The first day's label is the sign that the week has changed.
		String firstDay = days.get(0).getText().toString();

		// imageButton1 moves to the next week, which arrives after a fetch.
		schedule.getView().findViewById(R.id.imageButton1).performClick();
		waitFor(() -> !firstDay.equals(buttons(schedule).get(0).getText().toString()));
		days = buttons(schedule);
		int enabled = 0;
		for (Button day : days)
			if (color(day) != main.getResources().getColor(R.color.cal_disabled))
				enabled++;
		// The next week has more than one day with matches.
		assertTrue(enabled > 1);
		assertTrue(rows(table(schedule)) > 0);

		schedule.getView().findViewById(R.id.imageButton2).performClick();
		waitFor(() -> firstDay.equals(buttons(schedule).get(0).getText().toString()));
		// imageButton2 goes back, and from the first week there is no earlier one. The toast is
		// reset first, so the wait can only end on this tap's toast.
		ShadowToast.reset();
		schedule.getView().findViewById(R.id.imageButton2).performClick();
		waitFor(() -> "There are no more events available".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void roundsActionListsEachRoundsMatchesStepsTheStripAndSwitchesBack() throws Exception {
		signIn();
		MainActivity main = startMain();
		ScheduleActivity.ScheduleFragment schedule = openSchedule(main);
		// Switching to rounds fetches the round list, and Global.groupMatches is set once it is
		// in.
		shadowOf(main).clickMenuItem(MENU_LIST);
		waitFor(() -> Global.groupMatches != null);
		List<Button> rounds = buttons(schedule);
		// Rounds run newest first: Round 4 at index 0 down to Round 1 at index 3.
		assertEquals("Round 4", rounds.get(0).getText().toString());
		assertEquals("Round 1", rounds.get(3).getText().toString());
		row(table(schedule), "5031");

		rounds.get(3).performClick();
		waitFor(() -> Global.groupMatches.toString().contains("5001"));
		// Global.curRound holds the tapped button's index, 3 for Round 1, not the round number.
		assertEquals(3, Global.curRound);
		assertEquals(4, rows(table(schedule)));
		row(table(schedule), "5004");

		// A season's worth of rounds makes the strip wider than three steps.
		for (int round = 5; round <= 40; round++) {
			// Each added round maps its name to an id string, 105 to 140.
			Global.sortedgroups.add("Round " + round);
			Global.groups.put("Round " + round, String.valueOf(100 + round));
		}
		// initUI rebuilds the strip from the longer round list.
		schedule.initUI();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		HorizontalScrollView strip = (HorizontalScrollView) schedule.getView().findViewById(R.id.horizontalScrollView1);
		// The user has dragged the strip to 700 px; its touch listener notes where it stands.
		strip.scrollTo(700, 0);
		shadowOf(strip).getOnTouchListener().onTouch(strip, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
		schedule.getView().findViewById(R.id.imageButton2).performClick();
		// One step of imageButton2 moves the strip 640 px on from where the listener noted it, 700
		// to 1340, and imageButton1 steps it back to 700.
		assertEquals(1340, strip.getScrollX());
		schedule.getView().findViewById(R.id.imageButton1).performClick();
		assertEquals(700, strip.getScrollX());

		shadowOf(main).clickMenuItem(MENU_CALENDAR);
		// The calendar item brings back the seven-day strip.
		assertEquals(7, buttons(schedule).size());
	}

	@Test
	public void openingAMatchWithoutSubscriptionAsksToSubscribe() throws Exception {
		signIn();
		MainActivity main = startMain();
		ListView next = list(content(main).getView(), R.id.list1);
		// Row 1 is the first fixture, after the date header at 0.
		next.getAdapter().getView(1, null, next).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please add subscription.", message(dialog));
		// Confirming the dialog opens the subscribe web page.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WebViewActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void openingAMatchShowsPlayerWhenLiveElseDetailsWithTheFixture() throws Exception {
		signInSubscribed();
		MainActivity main = startMain();
		ListView next = list(content(main).getView(), R.id.list1);
		// The live match opens straight in the player.
		row(next, "5023").performClick();
		Intent live = nextStarted(main);
		assertEquals(VideoPlayerActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("live", live.getStringExtra(MainActivity.QUATER));

		ScheduleActivity.ScheduleFragment schedule = openSchedule(main);
		ListView table = table(schedule);
		// The live match is looked up in the schedule's own list, not in Home's cached fixtures.
		JSONArray cached = Global.fixtures;
		Global.fixtures = new JSONArray();
		row(table, "5023").performClick();
		assertEquals("5023", new JSONObject(nextStarted(main).getStringExtra(MainActivity.VIDEO)).getString("id"));
		Global.fixtures = cached;
		View other = null;
		// Finds the first fixture row that is not the live match; header rows have null tags and
		// are passed over.
		for (int i = 0; other == null && i < table.getAdapter().getCount(); i++) {
			View row = table.getAdapter().getView(i, null, table);
			if (row.getTag() != null && !"5023".equals(row.getTag()))
				other = row;
		}
		other.performClick();
		Intent details = nextStarted(main);
		assertEquals(ScheduleDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen gets the full fixture JSON, including its quaters, and the id it
		// carries matches the row's tag.
		JSONObject fixture = new JSONObject(details.getStringExtra("video"));
		assertEquals(other.getTag(), fixture.getString("id"));
		assertTrue(fixture.has("quaters"));
	}

	@Test
	public void liveStatusDuringTheSwitchToScheduleStillShowsTheSchedule() throws Exception {
		signIn();
		MainActivity main = startMain();
		// viewAll starts the switch, but with no looper time yet it has not run, and the
		// live-status check finishes in the background meanwhile.
		main.viewAll(null);
		Global.lives.clear();
		main.checkLiveStatus();
		waitFor(() -> !Global.lives.isEmpty());
		// Letting the switch complete shows the schedule, and its table already marks 5023 as
		// live.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(content(main) instanceof ScheduleActivity.ScheduleFragment);
		assertEquals("LIVE", text(row(table((ScheduleActivity.ScheduleFragment) content(main)), "5023"), R.id.epg_time));
	}
}
