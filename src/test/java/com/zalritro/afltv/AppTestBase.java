package com.zalritro.afltv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritro.afltv.stub.BackendStandIn;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the backend stand-in on a free port and clears the app's shared state for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String EMAIL = "fan@example.com";
	static final String PASSWORD = "goal2026";
	protected BackendStandIn backend;

	@Before
	public void startBackend() throws Exception {
		backend = BackendStandIn.start(0);
		Global.baseURL = backend.baseURL();
		Userdata.getInstance().videoinfo.clear();
		Userdata.reset();
		Userdata.email = "";
		Userdata.password = "";
		Userdata.timezone = "Local";
		Global.groupMatches = null;
		Global.sortedgroups.clear();
		Global.live = false;
		Global.live_matchid = "";
		Global.deletemode = 0;
	}

	@After
	public void stopBackend() {
		// Each MainActivity keeps its live-status Timer; stop them so none reaches the next test.
		for (MainActivity main : started)
			main.t.cancel();
		backend.stop();
	}

	private final List<MainActivity> started = new ArrayList<MainActivity>();

	/** Builds MainActivity from the intent (or none) as the host starts it. */
	MainActivity main(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		started.add(main);
		return main;
	}

	/** Idles the main looper until the condition holds, as AsyncTask results arrive from other threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** Fills in the login screen and taps Login, as a user does. */
	static YahooPaypalLoginActivity loginWith(String email, String password) {
		YahooPaypalLoginActivity login = Robolectric.buildActivity(YahooPaypalLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.emailEditText)).setText(email);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.button).performClick();
		return login;
	}

	/**
	 * Signs in through the login screen against the stand-in, which fills Userdata. The
	 * MainActivity it starts is taken off the started queue: tests build their own.
	 */
	void signIn() throws Exception {
		YahooPaypalLoginActivity login = loginWith(EMAIL, PASSWORD);
		waitFor(() -> Userdata.logged);
		nextStarted(login);
	}

	/** Gives the test account a subscription (the stand-in's test-only call), then signs in. */
	void signInSubscribed() throws Exception {
		backend.grantSubscription(EMAIL, "Season Pass", System.currentTimeMillis() / 1000 + 86400 * 90);
		signIn();
	}

	/** The fixture's JSON as the app receives it (round 3 holds the ended, live and coming ones). */
	String fixture(int id) throws Exception {
		JSONArray round = new JSONObject(post("api_services/schedule/getGroupMatches", "groupId=103")).getJSONArray("fixtures");
		for (int i = 0; i < round.length(); i++)
			if (round.getJSONObject(i).getJSONObject("fixtureDetails").getInt("id") == id)
				return round.getJSONObject(i).getJSONObject("fixtureDetails").toString();
		throw new AssertionError(id);
	}

	String post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Global.baseURL + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** MainActivity as the app starts it, once its first schedule and live status have arrived. */
	MainActivity startMain() throws Exception {
		MainActivity main = main(null);
		// The stand-in always has a match live: waiting for the first live status keeps it from
		// arriving in the middle of a test.
		waitFor(() -> Global.fixtures != null && Global.live);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		return main;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static ListView list(View root, int id) {
		return (ListView) root.findViewById(id);
	}

	static android.content.Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
