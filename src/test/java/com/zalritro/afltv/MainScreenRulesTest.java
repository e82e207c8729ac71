/*
 * Checks Home's next-matches list, the fallback team icon, error toasts and the schedule's week
 * strip against fixtures the test writes itself. Each test starts from quietMain, which stops the
 * main screen's timer and clears the live state. The test then sets Global.fixtures or
 * Global.maches directly and reopens a drawer entry, so the screen is built from those fixtures.
 * The tags helper reduces a list to its header and fixture tags, so a whole layout can be compared
 * as one list.
 */
package com.zalritro.afltv;

import static com.zalritro.afltv.MainScreenTest.drawer;
import static com.zalritro.afltv.ScheduleTest.buttons;
import static com.zalritro.afltv.ScheduleTest.color;
import static com.zalritro.afltv.ScheduleTest.table;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules Home's list, its team icons, error toasts and the schedule's week rest on, on fixtures laid out by the test. */
public class MainScreenRulesTest extends AppTestBase {
	/**
	 * Epoch times in milliseconds. With the timezone set to UTC, any multiple of DAY is a
	 * midnight.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;

	/**
	 * Builds the smallest fixture JSON the screens read: both team IDs, their handles and the
	 * start time. The start time is stored in whole seconds, so 90061000 ms becomes 90061.
	 */
	static JSONObject fixture(int id, long startMillis) throws Exception {
		return new JSONObject().put("fixtureDetails", new JSONObject().put("id", id).put("team1ID", 1)
				.put("team2ID", 2).put("team1Handle", "ade").put("team2Handle", "brl")
				.put("UTCStartTime", startMillis / 1000));
	}

	/** A signed-in main screen with its timer stopped, its times read in UTC. */
	MainActivity quietMain() throws Exception {
		signInSubscribed();
		MainActivity main = startMain();
		// Stopping the timer stops the periodic live-status poll, which could otherwise set
		// Global.live and Global.lives again after they are cleared below.
		main.t.cancel();
		// UTC makes the displayed times and date sections line up with the DAY arithmetic the
		// tests use.
		Userdata.timezone = "UTC";
		Global.live = false;
		Global.lives.clear();
		return main;
	}

	static List<Object> tags(ListView list) {
		List<Object> tags = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Date headers are kept with their tag, which the tests expect to be null; any other
			// untagged row is skipped.
			if (row.getId() != R.id.epg_date && row.getTag() == null)
				continue; // the footer
			tags.add(row.getTag());
		}
		return tags;
	}

	@Test
	public void errorsShowTheirTextAndTeamsWithoutASmallIconGetTheLeagueOne() throws Exception {
		MainActivity main = quietMain();
		Utils.showError(main, "No connection");
		// Idling the main looper runs whatever showError posted before the latest toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No connection", ShadowToast.getTextOfLatestToast());

		JSONObject match = fixture(1, System.currentTimeMillis() + DAY);
		// Team 30 replaces team 2, and the icon asserted below is the league's small drawable. The
		// fixture is a day ahead, so Home lists it.
		match.getJSONObject("fixtureDetails").put("team2ID", 30);
		Global.fixtures = new JSONArray().put(match);
		ListView list = list(drawer(main, 0), R.id.list1);
		ImageView icon = (ImageView) MainScreenTest.row(list, "1").findViewById(R.id.epg_team2_icon);
		assertEquals(R.drawable.afl_small, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void homeListsFutureMatchesInAtMostTwoDateSections() throws Exception {
		MainActivity main = quietMain();
		// Start of the next UTC day. With now at 1.5 DAY, integer division gives 1, so tomorrow is
		// 2 DAY.
		long tomorrow = (System.currentTimeMillis() / DAY + 1) * DAY;
		// Fixture 1 started two hours ago and is left out. Fixtures 2 and 3 fall on tomorrow, and
		// 4 and 5 on the day after. Fixture 6 falls on a third day, beyond the two date sections,
		// and is left out too.
		Global.fixtures = new JSONArray().put(fixture(1, System.currentTimeMillis() - 2 * HOUR))
				.put(fixture(2, tomorrow + 10 * HOUR)).put(fixture(3, tomorrow + 14 * HOUR))
				.put(fixture(4, tomorrow + DAY + 10 * HOUR)).put(fixture(5, tomorrow + DAY + 12 * HOUR))
				.put(fixture(6, tomorrow + 2 * DAY + 10 * HOUR));
		ListView list = list(drawer(main, 0), R.id.list1);
		List<Object> expected = new ArrayList<Object>();
		expected.add(null);
		expected.add("2");
		expected.add("3");
		expected.add(null);
		expected.add("4");
		expected.add("5");
		assertEquals(expected, tags(list));
		// The header text comes from the same Utils.getDate call, given the first listed start
		// time in milliseconds as a string.
		assertEquals(Utils.getDate(String.valueOf(tomorrow + 10 * HOUR), 1),
				text(list.getAdapter().getView(0, null, list), R.id.epg_date));
		// Ten hours after a UTC midnight reads 10:00 because the timezone is UTC.
		assertEquals("10:00", text(list.getAdapter().getView(1, null, list), R.id.epg_time));
	}

	@Test
	public void weekEnablesOnlyDaysWithMatchesAndListsFromTheChosenDay() throws Exception {
		MainActivity main = quietMain();
		// Midnight three UTC days ahead, so all three matches lie in the future.
		long day0 = (System.currentTimeMillis() / DAY + 3) * DAY;
		Global.maches = new JSONArray().put(fixture(1, day0 + 10 * HOUR)).put(fixture(2, day0 + 2 * DAY + 12 * HOUR))
				.put(fixture(3, day0 + 2 * DAY + 15 * HOUR));
		// With the stored week start and button index reset, the asserts below show the week
		// starting on day0, the first match's day, with button 0 chosen.
		Global.cal_first_timeInMillis = 0;
		Global.curButtonIndex = -1;
		drawer(main, 1);
		ScheduleActivity.ScheduleFragment schedule = (ScheduleActivity.ScheduleFragment) MainScreenTest.content(main);
		int selected = main.getResources().getColor(R.color.cal_selected);
		int normal = main.getResources().getColor(R.color.cal_normal);
		int disabled = main.getResources().getColor(R.color.cal_disabled);
		// Day 0 holds fixture 1 and is chosen, day 2 holds fixtures 2 and 3, and the other five
		// days have no match.
		int[] expected = {selected, disabled, normal, disabled, disabled, disabled, disabled};
		for (int i = 0; i < 7; i++)
			assertEquals("day " + i, expected[i], color(buttons(schedule).get(i)));
		assertEquals(0, Global.curButtonIndex);
		// With day 0 chosen, the table lists from that day on: a header, fixture 1, a header, then
		// fixtures 2 and 3.
		assertEquals("[null, 1, null, 2, 3]", tags(table(schedule)).toString());

		// A disabled day ignores the tap, so the table is unchanged.
		buttons(schedule).get(1).performClick();
		assertEquals("[null, 1, null, 2, 3]", tags(table(schedule)).toString());
		// Choosing day 2 moves the selected colour there, returns day 0 to normal and drops
		// fixture 1 from the table.
		buttons(schedule).get(2).performClick();
		assertEquals(selected, color(buttons(schedule).get(2)));
		assertEquals(normal, color(buttons(schedule).get(0)));
		assertEquals("[null, 2, 3]", tags(table(schedule)).toString());
	}
}
