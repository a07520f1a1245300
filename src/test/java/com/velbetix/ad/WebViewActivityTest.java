/*
 * Checks WebViewActivity end to end under Robolectric. Started with an ad's URL, id and layout,
 * the activity loads the page. Followed links and failed URLs open in an outside viewer and are
 * recorded as action 3 with the URL as content, and the activity finishes when its Close text is
 * clicked.
 */
package com.velbetix.ad;

import static com.velbetix.ad.AppConnectionTest.await;
import static com.velbetix.ad.AppConnectionTest.recordsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	private static final String PAGE = "http://api.adserver.example/ads/page.html";

	@Test
	public void adPageLoadsRecordsFollowedLinksAndErrorsAndCloses() throws Exception {
		AdServer server = AppConnectionTest.freshStart();
		AppConnectionTest.loaded(RuntimeEnvironment.getApplication());

		Intent start = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", PAGE).putExtra("adid", "101").putExtra("ad_layout_no", "1");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
		assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();

		String link = "http://api.adserver.example/ads/banner.html";
		// The client takes over the link, returning true, and starts an ACTION_VIEW intent for it
		// instead of loading it in place.
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, link));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());
		// The record ends with content= followed by the plain URL.
		await(() -> recordsOf(server, "3").stream().anyMatch(q -> q.endsWith("content=" + link)));

		String failing = "http://api.adserver.example/ads/gone.html";
		// A load error also sends the failing URL to an outside viewer and records it.
		client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "gone", failing);
		assertEquals(failing, shadowOf(activity).getNextStartedActivity().getDataString());
		await(() -> recordsOf(server, "3").stream().anyMatch(q -> q.endsWith("content=" + failing)));

		// With nothing to open it, the failing URL is still recorded and the ad page goes on.
		shadowOf(activity.getApplication()).checkActivities(true);
		String unopened = "http://api.adserver.example/ads/lost.html";
		// Here the view intent cannot start, and the error handler must still record the URL
		// without throwing.
		client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "lost", unopened);
		await(() -> recordsOf(server, "3").stream().anyMatch(q -> q.endsWith("content=" + unopened)));

		ViewGroup layout = (ViewGroup) activity.webView.getParent();
		// The Close control is found by its text among the web view's siblings.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof TextView && "Close".contentEquals(((TextView) layout.getChildAt(i)).getText()))
				layout.getChildAt(i).performClick();
		}
		assertTrue(activity.isFinishing());
	}
}
