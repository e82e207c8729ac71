/*
 * Runs the launch, sign-in, password-reset and logout flows against the test backend through the
 * real activities and their click handlers. The tests read the next started intent to see where a
 * screen leads. They wait on Userdata, toasts or dialogs for the asynchronous answers, and check
 * what SessionStore keeps in the "account" preferences.
 */
package com.zalritro.afltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LaunchAndAccountTest extends AppTestBase {

	@Test
	public void launchShowsSignInWithoutSessionAndMainScreenWithSavedOne() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Idles two seconds of looper time so the splash screen's pending start has run before the
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(YahooPaypalLoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

		signIn();
		// Saving and then resetting Userdata leaves the session only in storage, so the second
		// launch must restore it to reach the main screen.
		SessionStore.save(context());
		Userdata.reset();
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent started = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

		main(started);
		// With the restored session the main screen loads both fixtures and highlights, and the
		// server's answer fills in firstname again.
		waitFor(() -> Global.fixtures != null && Global.hightlights != null);
		assertEquals("Sam", Userdata.firstname);
		assertTrue(Global.auth.length() > 0);
	}

	@Test
	public void signInReachesMainScreenWithUserdataFilledAndSaved() throws Exception {
		YahooPaypalLoginActivity login = loginWith(EMAIL, PASSWORD);
		waitFor(() -> Userdata.logged);
		Intent started = nextStarted(login);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Sam", Userdata.firstname);
		assertEquals("Richmond Tigers", Userdata.teamName);
		assertEquals(14, Userdata.teamId);
		// The test account has no subscription granted here, so subscriptionExp comes back empty.
		assertEquals("", Userdata.subscriptionExp);

		// Pausing the main screen saves the session. The checks below show the email is kept and
		// the password is not.
		main(started).onPause();
		SharedPreferences saved = context().getSharedPreferences("account", 0);
		assertEquals(Userdata.sessionId, saved.getString("sessionId", null));
		assertEquals(EMAIL, saved.getString("email", null));
		assertFalse(saved.contains("password"));

		// A user who cleared the team is restored without one.
		Userdata.teamId = -1;
		Userdata.teamName = null;
		SessionStore.save(context());
		SessionStore.restore(context());
		assertEquals(-1, Userdata.teamId);
		assertNull(Userdata.teamName);
	}

	@Test
	public void signInRefusesWrongPasswordAndEmptyEmail() throws Exception {
		YahooPaypalLoginActivity login = loginWith(EMAIL, "wrong");
		// The login answer arrives on an AsyncTask, so the test waits for the failure toast.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid login."));
		assertNull(nextStarted(login));
		// The button is enabled again after the failure so the user can retry.
		assertTrue(login.findViewById(R.id.button).isEnabled());

		ShadowToast.reset();
		Dialog before = ShadowDialog.getLatestDialog();
		// An empty email is refused before any request is sent.
		login = loginWith("", PASSWORD);
		assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
		// No request started: the "Logging in..." progress dialog never showed.
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals("Login", ((Button) login.findViewById(R.id.button)).getText().toString());
	}

	@Test
	public void forgotPasswordOpensResetWhichAnswersKnownAndUnknownEmails() throws Exception {
		YahooPaypalLoginActivity login = Robolectric.buildActivity(YahooPaypalLoginActivity.class).setup().get();
		login.findViewById(R.id.forgot_password).performClick();
		Intent reset = nextStarted(login);
		assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());

		ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
		((EditText) activity.findViewById(R.id.editText2)).setText(EMAIL);
		// The button's click handler is called directly, with null as its view.
		activity.showMsg(null);
		waitFor(() -> answered(ShadowDialog.getLatestDialog()));
		assertEquals("Password reset email has been sent. ", message(ShadowDialog.getLatestDialog()));

		activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editText2)).setText("nobody@example.com");
		// Keeps the first answer's dialog so the wait below only accepts a newer one.
		Dialog sent = ShadowDialog.getLatestDialog();
		activity.showMsg(null);
		waitFor(() -> ShadowDialog.getLatestDialog() != sent && answered(ShadowDialog.getLatestDialog()));
		assertEquals("E-mail not identified!", message(ShadowDialog.getLatestDialog()));
	}

	/** The reset's answer, not its "Sending..." progress dialog. */
	static boolean answered(Dialog dialog) {
		// ProgressDialog extends AlertDialog, which is why both checks are needed.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog);
	}

	@Test
	public void drawerLogoutEndsSessionAndReturnsToSignIn() throws Exception {
		signIn();
		String session = Userdata.sessionId;
		MainActivity main = startMain();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Clicks drawer entry 5, passing its view, its position and 5 as its id.
		drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Logout completes asynchronously, so the test waits until Userdata.logged is cleared.
		waitFor(() -> !Userdata.logged);
		assertEquals("", Userdata.sessionId);
		Intent started;
		// Logout may start several activities, so intents are skipped until the sign-in screen's
		// intent is found.
		do {
			started = nextStarted(main);
		} while (started != null && !started.getComponent().getClassName().equals(YahooPaypalLoginActivity.class.getName()));
		assertNotNull(started);
		assertTrue(main.isFinishing());
		// Posts logout again with the old session and checks that the backend answers with
		// errorCode 1.
		assertTrue(post("api_services/logout", "sessionId=" + session).contains("\"errorCode\":1"));
	}
}
