package com.zalritro.afltv;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's shared state. Start values are the ones Userdata.reset() leaves.
 */
public class Global {
	/** The backend; the system property afltv.baseURL points the app at another one. */
	public static String baseURL = System.getProperty("afltv.baseURL", "http://localhost:8080/");
	public static String appVersion = "1.0";
	public static String auth = "";

	public static boolean live = false;
	public static String live_matchid = "";
	/** Fixture id to its live state, as content/liveStatus last answered. */
	public static HashMap<String, Boolean> lives = new HashMap<String, Boolean>();
	public static JSONObject livevideo = null;
	public static JSONObject hightlights = null;

	public static JSONArray fixtures = null;
	public static JSONArray maches = null;
	public static JSONArray groupMatches = null;
	/** Round label to round id. */
	public static HashMap<String, String> groups = new HashMap<String, String>();
	public static ArrayList<String> sortedgroups = new ArrayList<String>();

	public static int curRound = 0;
	public static int curButtonIndex = -1;
	public static boolean viewSchedulebyRounds = false;
	public static int deletemode = 0;
	public static long last_refresh_time = 0;
	public static long cal_first_timeInMillis = 0L;
	public static long cal_last_timeInMillis = 0L;
	public static boolean finish = false;

	/** The "fixtureDetails" object of entry i of fixtures, or null. */
	public static JSONObject getfixtureDetails(int i) {
		JSONObject entry = fixtures.optJSONObject(i);
		return entry == null ? null : entry.optJSONObject("fixtureDetails");
	}
}
