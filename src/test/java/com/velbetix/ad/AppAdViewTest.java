/*
 * Exercises AppAdView against the local ad server under Robolectric. Each test gets a fresh
 * AppConnection and server and a banner on a plain RelativeLayout, and the main looper is idled by
 * hand so posted UI work runs. The tests check the order ads show in and their view types, that
 * image files are cached and downloaded again only when marked for update, how HTML ads load and
 * fail, what a click opens and records, and how pause, resume and destroy act on the banner's
 * thread.
 */
package com.velbetix.ad;

import static com.velbetix.ad.AppConnectionTest.await;
import static com.velbetix.ad.AppConnectionTest.loaded;
import static com.velbetix.ad.AppConnectionTest.recordsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbetix.gif.GIFView;
import com.velbetix.web.AdWebView;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AppAdViewTest {
	private AdServer server;
	private Activity activity;
	private RelativeLayout layout;
	private AppAdView banner;

	@Before
	public void setUp() throws Exception {
		server = AppConnectionTest.freshStart();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RelativeLayout(activity);
		banner = new AppAdView(activity, layout);
	}

	@After
	public void tearDown() {
		// Destroys the banner unless its thread has already ended, so no banner loop outlives the
		// test.
		Thread loop = banner.thread;
		if (loop == null || loop.isAlive())
			banner.onDestory();
	}

	/** Runs the main looper until the layout shows a view other than previous. */
	private View awaitShown(View previous) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart, which is about ten seconds.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// There must be exactly one child and it must not be the old one, since a change of ad
			// shows as a new single child.
			if (layout.getChildCount() == 1 && layout.getChildAt(0) != previous)
				return layout.getChildAt(0);
			Thread.sleep(50);
		}
		throw new AssertionError("no new ad shown");
	}

	/** Shows the ad at index once, as the banner's loop does at each turn. */
	private View show(int index, View previous) throws InterruptedException {
		DisplayAd.adIndex = index;
		banner.showADS();
		return awaitShown(previous);
	}

	@Test
	public void bannerShowsEachAdInTurnAndRecordsImpressions() throws Exception {
		// With the server's three ads, the banner cycles GIF, PNG, HTML and then back to the first
		// view, which is reused rather than rebuilt.
		banner.DisplayAd(3);
		View first = awaitShown(null);
		assertTrue(first instanceof GIFView);
		View second = awaitShown(first);
		assertTrue(second instanceof ImageView);
		View third = awaitShown(second);
		assertTrue(third instanceof AdWebView);
		assertSame(first, awaitShown(third));
		// Each ad's impression shows as an action 1 record with its adid; the trailing & keeps
		// adid 101 from matching a longer id.
		for (String adid : new String[] {"101", "102", "103"}) {
			await(() -> recordsOf(server, "1").stream().anyMatch(q -> q.contains("adid=" + adid + "&")));
		}
	}

	@Test
	public void imageAdsShowInTheirViewsAndAreDownloadedOnceUnlessUpdated() throws Exception {
		AppConnection connection = loaded(activity);
		View gif = show(0, null);
		assertTrue(gif instanceof GIFView);
		ImageView png = (ImageView) show(1, gif);
		assertEquals(320, ((BitmapDrawable) png.getDrawable()).getBitmap().getWidth());
		// The PNG is cached under its ad id in the cache folder.
		assertTrue(new File(activity.getCacheDir(), "102").length() > 0);

		// Reloading the list gives new AdData objects: the GIF is marked for update and is fetched
		// again, while the PNG is not downloaded a second time.
		connection.runTime();
		View gifAgain = show(0, png);
		View pngAgain = show(1, gifAgain);
		assertTrue(pngAgain instanceof ImageView);
		// A reloaded ad gets a new view.
		assertNotSame(png, pngAgain);
		assertEquals(1, Collections.frequency(server.served, "banner.png"));
		assertEquals(2, Collections.frequency(server.served, "banner.gif"));
	}

	@Test
	public void htmlAdLoadsItsUrlAndOneThatAnswers404Fails() throws Exception {
		AppConnection connection = loaded(activity);
		AdWebView html = (AdWebView) show(2, null);
		// The HTML ad's file URL is loaded straight into the web view.
		assertEquals("http://api.adserver.example/ads/banner.html", shadowOf(html).getLastLoadedUrl());

		connection.runTime();
		// Points the HTML ad at a URL the server answers with 404; the failed ad is removed,
		// leaving the layout empty.
		connection.getAdList().get(2).setImageURL("http://api.adserver.example/ads/missing.html");
		DisplayAd.adIndex = 2;
		banner.showADS();
		for (int i = 0; i < 200 && layout.getChildCount() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void clickRecordsOnceAndOpensTheAdPageOrTheMarket() throws Exception {
		loaded(activity);
		View gif = show(0, null);
		// A GIF ad's click opens WebViewActivity with the URL, ad id and layout number as extras,
		// and records one action 2.
		gif.performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://api.adserver.example/ads/page.html", page.getStringExtra("url"));
		assertEquals("101", page.getStringExtra("adid"));
		assertEquals("1", page.getStringExtra("ad_layout_no"));
		await(() -> recordsOf(server, "2").size() == 1);

		// A second click soon after still opens the page but records nothing more.
		gif.performClick();
		assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, recordsOf(server, "2").size());

		// The PNG ad's click value is a package name, so its click opens the store's market URI.
		show(1, gif).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.shop", market.getDataString());

		// With no app store, the Play website opens instead.
		String website = "http://play.google.com/store/apps/details?id=com.example.shop";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// With checkActivities on, only intents that have a registered activity can start;
		// registering one for the website leaves the market URI unresolved.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(website)), browser);
		shadowOf(activity.getApplication()).checkActivities(true);
		layout.getChildAt(0).performClick();
		assertEquals(website, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void pauseStopsTheBannerResumeGoesOnAndDestroyEndsIt() throws Exception {
		banner.DisplayAd(3);
		View first = awaitShown(null);
		banner.onPause();
		// About 4.5 seconds paused with the looper idled, during which the same view must still
		// show.
		for (int i = 0; i < 90; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertSame(first, layout.getChildAt(0));

		// DisplayAd with no count resumes the banner, which then moves on to another view.
		banner.DisplayAd();
		awaitShown(first);
		Thread loop = banner.thread;
		// Destroy empties the layout at once, and the loop thread must end within five seconds.
		banner.onDestory();
		assertEquals(0, layout.getChildCount());
		loop.join(5000);
		assertFalse(loop.isAlive());
		// Pause and destroy on an ended banner must not throw.
		banner.onPause();
		banner.onDestory();
	}
}
