/*
 * Tests AppConnection's list load, install report and click rules against the local ad server, and
 * holds the helpers the other ad tests share. freshStart resets the singleton by reflection and
 * clears the server's state, await polls a condition, recordsOf filters the server's records by
 * action type, and loaded waits until the install file shows that loading finished.
 */
package com.velbetix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AppConnectionTest {
	private AdServer server;
	private Context context;

	/** A fresh process: no instance yet, the ad server on and with no records. */
	static AdServer freshStart() throws Exception {
		// The singleton lives in a private static field; clearing it makes the next getInstance
		// build a new one and load again, as in a new process.
		java.lang.reflect.Field instance = AppConnection.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Puts the static ad index back to the first ad.
		DisplayAd.adIndex = 0;
		AdServer server = AdServer.start();
		server.setAdsOn(true);
		// Records and served files are cleared so that counts in each test start at zero.
		server.records.clear();
		server.served.clear();
		return server;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Tries at most 200 times, 50 ms apart, about ten seconds, and fails with "timed out" if
		// the condition never holds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static List<String> recordsOf(AdServer server, String actionType) {
		List<String> found = new ArrayList<String>();
		synchronized (server.records) {
			for (String query : server.records) {
				// The trailing & stops actiontype=1 from matching a longer value such as 12.
				if (query.contains("actiontype=" + actionType + "&"))
					found.add(query);
			}
		}
		return found;
	}

	@Before
	public void setUp() throws Exception {
		server = freshStart();
		context = RuntimeEnvironment.getApplication();
	}

	/** The instance made with context, once it has loaded the list and recorded the install. */
	static AppConnection loaded(Context context) throws InterruptedException {
		AppConnection connection = AppConnection.getInstance(context);
		// runTime writes this file after setting the list and stateCode, so once it exists loading
		// has finished and its result can be checked.
		await(() -> new File(AppConnection.cacheFolder, context.getPackageName()).exists());
		assertEquals(AppConnection.ERROR_CODE_SUCCEED, connection.stateCode);
		return connection;
	}

	@Test
	public void startLoadsTheAdListAndReportsTheInstallOnce() throws Exception {
		AppConnection connection = loaded(context);
		List<AdData> ads = connection.getAdList();
		// The server's list has three ads: GIF 101, PNG 102 whose click value is a package name,
		// and an HTML ad with layout 1.
		assertEquals(3, ads.size());
		assertEquals("101", ads.get(0).getAdID());
		assertEquals(AdData.AD_TYPE_GIF, ads.get(0).getFileType());
		assertTrue(ads.get(0).getNeedUpdated());
		assertEquals("http://api.adserver.example/ads/banner.png", ads.get(1).getImageURL());
		assertEquals("com.example.shop", ads.get(1).getClickURL());
		assertEquals(AdData.AD_TYPE_HTML, ads.get(2).getFileType());
		assertEquals("1", ads.get(2).getLayoutNo());
		// Action 4 is the install report, sent with the package name as adid.
		List<String> installs = recordsOf(server, "4");
		assertEquals(1, installs.size());
		assertTrue(installs.get(0).contains("adid=" + context.getPackageName() + "&"));

		// A second runTime reloads the list but sends no second install.
		connection.runTime();
		assertEquals(AppConnection.ERROR_CODE_SUCCEED, connection.stateCode);
		assertEquals(1, recordsOf(server, "4").size());
	}

	@Test
	public void adsOffEndInCannotConnectServer() throws Exception {
		AppConnection connection = loaded(context);
		// With ads off, the status check fails and stateCode becomes CANNOT_CONNECT_SERVER; ads
		// are turned back on even if runTime throws.
		server.setAdsOn(false);
		try {
			connection.runTime();
		} finally {
			server.setAdsOn(true);
		}
		assertEquals(AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER, connection.stateCode);
	}

	@Test
	public void clickIsRecordedOnceWithinTwoMinutes() throws Exception {
		AdData ad = loaded(context).getAdList().get(1);
		UserInfoData click = new UserInfoData();
		click.setActionType(UserInfoData.ACTION_TYPE_CLICKED);
		click.setAppID(AppConnection.getAppID());
		click.setAdType(UserInfoData.AD_TYPE_BANNER);
		click.setAdID(ad.getAdID());
		click.setAdLayout(ad.getLayoutNo());
		click.setTime(AppConnection.getTimeNow());

		// The first click is sent and recorded as action 2, with the ad id and a 36-character
		// UUID.
		assertEquals(AppConnection.ERROR_CODE_SUCCEED, ActionManager.actionSync("1", click));
		List<String> clicks = recordsOf(server, "2");
		assertEquals(1, clicks.size());
		assertTrue(clicks.get(0).contains("adid=102&"));
		assertTrue(clicks.get(0).matches(".*&uuid=[0-9a-f-]{36}&.*"));

		// A repeat right away is refused by the check and sends nothing.
		assertEquals(AppConnection.ERROR_CODE_ACTION_CHECK_FAILED, ActionManager.actionSync("1", click));
		assertEquals(1, recordsOf(server, "2").size());

		// Moving the ad's last action five minutes back opens the window again: one more click
		// goes through, then the next one is refused.
		ad.setLastActionTime(System.currentTimeMillis() - 5 * 60 * 1000);
		assertEquals(AppConnection.ERROR_CODE_SUCCEED, ActionManager.actionSync("1", click));
		assertEquals(AppConnection.ERROR_CODE_ACTION_CHECK_FAILED, ActionManager.actionSync("1", click));
		assertEquals(2, recordsOf(server, "2").size());
	}
}
