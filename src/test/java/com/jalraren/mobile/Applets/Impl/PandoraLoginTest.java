package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.applet.AppletSocketThread;

import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PandoraService;

/**
 * Pandora sign-in of the media player against a tuner stand-in at the "axpandora_url" address. The
 * partner name, password and keys are lost constants: the partner login goes out and is refused,
 * and the calls stop there (the user login and every later call need the partner token and keys).
 */
@RunWith(RobolectricTestRunner.class)
public class PandoraLoginTest {
	@Test
	public void partnerLoginGoesToTheSettingsAddressAndStopsWithoutPartnerCredentials() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JalrarenApplication.appContext = app;
		try (PandoraService tuner = new PandoraService(false)) {
			tuner.addPartner("partner-a", "pw-a", "key-a");
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("axpandora_url", tuner.url()).commit();
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
			JalrarenMediaPlayer player = new JalrarenMediaPlayer(new AppletSocketThread(activity, new Handler(Looper.getMainLooper())));

			player.connectWithCredentials("listener@example.com", "pw", false, player.generation);

			assertEquals(List.of("auth.partnerLogin"), tuner.methods);
			JSONObject body = new JSONObject(tuner.bodies.get(0));
			assertEquals("5", body.getString("version"));
			assertTrue(body.getBoolean("includeUrls"));
			assertNull(player.session.partnerAuthToken);
			assertNull(player.session.userAuthToken);
			// the sign-in form is shown again
			Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(AccountCredentialsForm.class.getName(), form.getComponent().getClassName());
			assertEquals(1, form.getIntExtra("status", 0));
		}
	}
}
