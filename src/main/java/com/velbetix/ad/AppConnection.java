/*
 * Holds the single ad connection for the process. The first getInstance call stores the context
 * and saves a device UUID in ActionManager's shared preferences if none is there, then fetches the
 * ad list on a new thread. runTime parses the server's JSON array into AdData objects, swaps the
 * list in whole, sets stateCode, and reports the install through ActionManager and
 * AppURLConnection. The static ID helpers read from the single instance, so getInstance must run
 * first; getDisplayAd hands the same list query to a DisplayAd made on first use.
 */
package com.velbetix.ad;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConnection {

	/**
	 * Connection states and error codes; AppURLConnection.responseCode holds either an HTTP status
	 * or one of these, so none of them lies in 100 to 599.
	 */
	public static final short ERROR_CODE_INIT = 0;
	public static final short ERROR_CODE_SUCCEED = 1;
	public static final short ERROR_CODE_CANNOT_CONNECT_SERVER = -1;
	public static final short ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT = -2;
	public static final short ERROR_CODE_CONNECT_TIMEOUT = -3;
	public static final short ERROR_CODE_NULL_DATA_REQUEST = -4;
	public static final short ERROR_CODE_ACTION_CHECK_FAILED = -5;
	public static final short ERROR_CODE_WRONG_DATA_FORMAT = -6;

	private static final String AD_LIST_URL = "http://api.adserver.example/ADList.php";

	/**
	 * Set from the context's cache directory when the instance is made; empty until then.
	 */
	public static String cacheFolder = "";

	private static AppConnection instance = null;

	/**
	 * Written by the loading thread: ERROR_CODE_INIT until runTime ends, then SUCCEED, one of the
	 * error codes, or an HTTP status taken from the connection.
	 */
	public short stateCode = ERROR_CODE_INIT;

	private Context context;
	/**
	 * Only ever replaced whole in this class, never changed in place, so a reader holds either the
	 * old list or the new one.
	 */
	private List<AdData> adList = new ArrayList<AdData>();
	private DisplayAd displayAd = null;

	private AppConnection(Context ctx) {
		context = ctx;
		cacheFolder = ctx.getCacheDir().getPath();
		// commit writes synchronously, so the UUID is stored before the loading thread starts;
		// once written it is kept on later runs.
		ActionManager.velbetix_settings = ctx.getSharedPreferences(ActionManager.velbetix_data, Context.MODE_PRIVATE);
		if (ActionManager.velbetix_settings.getString(ActionManager.velbetix_uuid, "").length() == 0) {
			ActionManager.velbetix_settings.edit()
					.putString(ActionManager.velbetix_uuid, UUID.randomUUID().toString()).commit();
		}
	}

	/**
	 * The first call makes the instance with its context and loads the ad list on a new thread;
	 * later calls return that instance.
	 */
	public static synchronized AppConnection getInstance(Context ctx) {
		if (instance == null) {
			instance = new AppConnection(ctx);
			// The instance is assigned before the thread starts, so runTime and the static helpers
			// it calls can reach it.
			new Thread(new Runnable() {
				public void run() {
					instance.runTime();
				}
			}).start();
		}
		return instance;
	}

	/**
	 * Loads the ad list and reports the install once per app; the result is left in stateCode.
	 */
	public void runTime() {
		AppURLConnection connection = new AppURLConnection();
		// A false status ends the load as CANNOT_CONNECT_SERVER and leaves the previous list in
		// place; the tests reach this by turning ads off on the server.
		if (!connection.getStatus()) {
			stateCode = ERROR_CODE_CANNOT_CONNECT_SERVER;
			return;
		}
		String response = connection.connectToURL(AD_LIST_URL, listParams());
		// With no body, stateCode takes the connection's responseCode, which is either an HTTP
		// status or one of the negative codes.
		if (response == null || response.length() == 0) {
			stateCode = connection.responseCode;
			return;
		}
		// Parsing goes into a new list, so a format error partway through leaves the previous list
		// untouched.
		List<AdData> list = new ArrayList<AdData>();
		try {
			JSONArray ads = new JSONArray(response);
			for (int i = 0; i < ads.length(); i++) {
				JSONObject item = ads.getJSONObject(i);
				AdData ad = new AdData();
				ad.setAdID(item.optString("adid"));
				// imageurl and filetype are required: a missing one throws and fails the whole
				// list as WRONG_DATA_FORMAT. The other keys default, adlayout to "0", the strings
				// to empty and update to false.
				ad.setImageURL(item.getString("imageurl"));
				ad.setClickURL(item.optString("clickurl"));
				ad.setFileType((short) item.getInt("filetype"));
				ad.setLayoutNo(item.optString("adlayout", "0"));
				ad.setNeedUpdated(item.optBoolean("update"));
				list.add(ad);
			}
		} catch (JSONException e) {
			AppLog.e("AppConnection", "ad list: " + e.toString());
			stateCode = ERROR_CODE_WRONG_DATA_FORMAT;
			return;
		}
		adList = list;
		stateCode = ERROR_CODE_SUCCEED;

		// The install report is attempted only after a list has loaded.
		UserInfoData info = new UserInfoData();
		info.setActionType(UserInfoData.ACTION_TYPE_AD_INIT);
		info.setAppID(getAppID());
		info.setTime(getTimeNow());
		// A check result of ACTION_CHECK_FAILED skips the report; in the tests, a second runTime
		// sends no second install.
		if (ActionManager.actionCheck(null, info) != ERROR_CODE_ACTION_CHECK_FAILED) {
			String sent = connection.sendinstall(getAppID(), getDeviceID(), getDeviceMacAddress(), info.getTime());
			// Only a reply starting with http counts as sent. The file written then, named after
			// the app id in the cache folder, is what the tests wait on to know that loading is
			// done.
			if (sent.startsWith("http")) {
				ActionManager.initWriteFile(cacheFolder + File.separator + getAppID(), info.getTime());
			}
		}
	}

	public List<AdData> getAdList() {
		return adList;
	}

	/**
	 * The DisplayAd is made once and kept; each call passes it the list URL, a freshly built query
	 * and the notifier.
	 */
	public void getDisplayAd(DisplayAdNotifier notifier) {
		if (displayAd == null) {
			displayAd = new DisplayAd(context);
		}
		displayAd.getDisplayAdDataFromServer(AD_LIST_URL, listParams(), notifier);
	}

	private static String listParams() {
		// For package com.example.app and device id abc, the query is
		// ?ver=1.0&appid=com.example.app&deviceid=abc&dt=2.
		return "?ver=1.0&appid=" + getAppID() + "&deviceid=" + getDeviceID() + "&dt=2";
	}

	/** The ad server knows apps by their package name. */
	public static String getAppID() {
		// The static helpers read the single instance; before the first getInstance call it is
		// null and they throw NullPointerException.
		return instance.context.getPackageName();
	}

	public static String getDeviceID() {
		return Settings.Secure.getString(instance.context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceMacAddress() {
		WifiManager wifi = (WifiManager) instance.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public static String getTimeNow() {
		// A new formatter on each call, so threads never share one; the US locale keeps the digits
		// ASCII.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
