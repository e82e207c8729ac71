package com.zalritro.afltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchAndAccountTest extends AppTestBase {

	@Test
	public void launchShowsSignInWithoutSessionAndMainScreenWithSavedOne() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(YahooPaypalLoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

		signIn();
		SessionStore.save(context());
		Userdata.reset();
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent started = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

		Robolectric.buildActivity(MainActivity.class, started).setup();
		waitFor(() -> Global.fixtures != null && Global.hightlights != null);
		assertEquals("Sam", Userdata.firstname);
		assertTrue(Global.auth.length() > 0);
	}
}
