/*
 * Drives ExampleActivity through its whole life under Robolectric and prints what happens. It
 * starts the ad server, then polls the activity's layout for each new ad view and prints that ad's
 * id and file type. It then clicks the last view shown, prints the intent that click started,
 * destroys the activity, and prints the server's records.
 */
package com.velbetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velbetix.ad.AppConnection;
import com.velbetix.ad.model.AdData;
import com.velbetix.web.AdWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import adserver.AdServer;

/** Runs ExampleActivity under Robolectric against the ad server stand-in and prints what it does. */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		AdServer server = AdServer.start();
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		// The content frame's first child is the RelativeLayout that ExampleActivity set as its
		// content, and ads appear as that layout's first child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);

		View shown = null;
		// Runs for at least 15.5 seconds, and after that until some view is shown that is not an
		// AdWebView, idling the main looper every 100 ms so posted UI work runs.
		for (long end = System.currentTimeMillis() + 15500; System.currentTimeMillis() < end
				|| shown == null || shown instanceof AdWebView; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			View view = layout.getChildCount() > 0 ? layout.getChildAt(0) : null;
			if (view != null && view != shown) {
				// Maps the newly shown view back to its ad by identity, so the printed line names
				// the ad behind it.
				for (AdData ad : AppConnection.getInstance(null).getAdList()) {
					if (ad.getAdView() == view)
						System.out.println("EXAMPLE shown: ad " + ad.getAdID() + ", file type " + ad.getFileType()
								+ ", " + view.getClass().getSimpleName());
				}
			}
			shown = view;
		}

		shown.performClick();
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		System.out.println("EXAMPLE click started: " + started + " " + started.getExtras());

		controller.pause().stop().destroy();
		// Gives other threads about two more seconds, with the looper still idled, before the
		// records are read.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("EXAMPLE server records:");
		// The records list is read under its own lock.
		synchronized (server.records) {
			for (String record : server.records)
				System.out.println("  " + record);
		}
	}
}
