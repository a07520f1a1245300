/*
 * Fetches and builds the view for one ad from a shared ad list, moving through the list on each
 * request, and hands the result to a notifier. A call to getDisplayAdDataFromServer stores the
 * notifier, replaces any earlier background thread and starts a ConnectTask, which picks the ad at
 * the static adIndex. An ad that already holds a view is reported at once. HTML ads get a web
 * view, and other ads are read from a cache file named by the ad ID, downloaded first when absent.
 * checkImageResponse turns that stream into a clickable view and reports it.
 */
package com.velbetix.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;
import com.velbetix.gif.GIFView;
import com.velbetix.web.AdWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DisplayAd {
	private static final String TAG = "DisplayAd";
	
	/**
	 * Static, so the notifier passed in the latest call receives results from every task that is
	 * still running, whichever instance started it.
	 */
	private static DisplayAdNotifier displayAdNotifier;
	
	private Context context;

    private String clickURL = "";
	private String baseURL = "";
	private String urlParams = "";
	private String adClickURL;
	
	Bitmap bitmapImage;

	/**
	 * Static and replaced by every constructor call, so all instances share the connection made
	 * last.
	 */
	private static AppURLConnection appURLConnection = null;

	
	private ConnectTask connectTask = null;
	
	View adView ;
    /**
     * Index into the shared ad list for the next request; each run advances it and wraps it to 0
     * at the list size, so with 3 ads the requests show 0, 1, 2, 0 and so on.
     */
    public static int adIndex = 0;

	final String DISPLAY_AD = "Display Ad";
	
	public static final String DISPLAY_AD_URL_PATH = "";
	
	public DisplayAd(Context ctx) {
		context = ctx;
		appURLConnection = new AppURLConnection();
	}
	
	/**
	 * Returns at once, and results arrive later on the notifier from the task's thread;
	 * synchronized so two callers can't both swap connectTask at the same time.
	 */
	public synchronized void getDisplayAdDataFromServer(String urlBase, String params, DisplayAdNotifier notifier) {
		baseURL = urlBase;
		clickURL = String.valueOf(baseURL);
		urlParams = params;
		displayAdNotifier = notifier;
		
		
		// interrupt() only sets the old thread's flag, which ConnectTask never checks, so an older
		// run still goes on to its end.
		if(connectTask != null) {
			if(connectTask.isAlive()) {
				connectTask.interrupt();
			}
			connectTask = null;
		}
		connectTask = new ConnectTask();
		connectTask.start();
	}
	
	
	private class ConnectTask extends Thread {
		@Override
		public void run() {
			// Stays false unless a view is reported; any path that leaves it false reaches the
			// failure call below.
			boolean returnValue = false;
			
		    List<AdData> _adList = AppConnection.getInstance(context).getAdList();
		    // With an empty list nothing is loaded and failure is reported; the wrap below then
		    // turns adIndex 0 into 1 and back to 0, since 1 >= 0.
		    if(_adList.size() > 0){
		    	AdData ad = _adList.get(adIndex);
		    	adClickURL = ad.getClickURL();
                // A view stored on the ad by an earlier run is reported directly, without touching
                // the cache or the network.
                if(ad.getAdView() != null){
                	returnValue = true;
                	displayAdNotifier.getDisplayAdResponse(ad.getAdView(),ad);
                }else{
			    File readDir = context.getCacheDir();
			    if (readDir == null  ||  !readDir.exists()) {
			        readDir.mkdirs();
			    }
			    // The ad image is cached under the ad ID
			    String readPath = readDir.getPath().concat(File.separator+ad.getAdID());
			    File readFile = new File(readPath);
			    // A pending update deletes the cached file so the image is downloaded again below,
			    // and the flag is cleared so the delete happens just once.
			    if(ad.getNeedUpdated()){
			    	if(readFile.exists())
			    		readFile.delete();
			    	ad.setNeedUpdated(false);
			    }

                if(readFile.exists()){
			    	InputStream is = null;
                    try {
						is = new FileInputStream(readFile);	
						returnValue = checkImageResponse(is,ad);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}finally{
	                    try {
							if(is != null) is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
			    }else{
			    	// HTML ads are never written to the cache file; every other type is downloaded
			    	// into readFile and then decoded.
			    	switch(ad.getFileType()){
			    	case AdData.AD_TYPE_HTML:
			    	// A WebView can't be made on a thread that has no Looper.
			    	if(Looper.myLooper() == null)
			    		Looper.prepare();
			    	adView = new AdWebView(context);
			    	returnValue = ((AdWebView) adView).setAdData(ad, String.valueOf(adIndex));
		    		if(returnValue) {
		    			ad.setAdView(adView);
						displayAdNotifier.getDisplayAdResponse(adView,ad);
					}else {
						displayAdNotifier.getDisplayAdResponseFailed("");
					}
			    		break;
			    	default:
					HttpResponse response = appURLConnection.connectToURLForImage(ad.getImageURL(), "");
					
					// Only a 200 response is saved; a null response or any other status logs a
					// warning and leaves returnValue false.
					if(response != null && HttpStatus.SC_OK==response.getStatusLine().getStatusCode()) {
						HttpEntity entity = response.getEntity();
						InputStream in = null;
						FileOutputStream fos = null;
						try {
							in =  entity.getContent();
							fos = new FileOutputStream(readFile);
							// Copies the body in 4096-byte chunks until read stops returning a
							// positive count, then reopens the saved file so decoding reads the
							// cached copy.
							byte[] buffer = new byte[4096];
							for(int n; (n = in.read(buffer)) > 0; )
								fos.write(buffer, 0, n);
							in.close();
							in = new FileInputStream(readFile);
							returnValue = checkImageResponse(in,ad);

						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								if(fos != null) {
									fos.flush();
									fos.close();
								}
								if(in != null) {
									in.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}	
					}else{
				    	AppLog.w("ConnectTask", "無法鏈接廣告圖片");
				    }
                    break;
			    }
			  }  
		    }
			
		    }
			if(!returnValue) {
				AppLog.w("ConnectTask", "無法顯示廣告");
				displayAdNotifier.getDisplayAdResponseFailed("無法顯示廣告.");
			}

            // Runs on every path, failures included, so one broken ad does not stop the list from
            // moving on.
            adIndex++;
            if(adIndex >= _adList.size())
                adIndex = 0;

		}
	}
	
	/**
	 * Builds a GIFView for GIF ads and an ImageView decoded with BitmapFactory for every other
	 * type. It then centres the view, stores it on the ad, reports it to the notifier and returns
	 * true. Any exception returns false instead. A bitmap that fails to decode still gives an
	 * empty ImageView that is reported as a success.
	 */
	private boolean checkImageResponse(InputStream is, final AdData _ad) {
		boolean retValue = false;
		try {
			  // Captured when the view is built, so a click sends this ad's index even after
			  // adIndex has moved. For example, an ad built at index 2 still sends "2" after the
			  // index has wrapped to 0.
			  final String listIndex = String.valueOf(adIndex);

				switch(_ad.getFileType()){
				case AdData.AD_TYPE_GIF:
					adView = new GIFView(context, is);
					break;
				default:
					adView = new ImageView(context);
					bitmapImage = BitmapFactory.decodeStream(is);
					if(bitmapImage != null){
					   ((ImageView) adView).setImageBitmap(bitmapImage);
					   ((ImageView) adView).setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
					else{
						AppLog.e("NOT SUPPORT","ad file not support");
					}
					break;
				}
				
				// Keeps the view at its natural size, centred in a RelativeLayout parent.
				RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				localLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				adView.setLayoutParams(localLayoutParams);
				_ad.setAdView(adView);
				adView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// User Info data action for call URL.
						UserInfoData info = new UserInfoData();
						info.setActionType(UserInfoData.ACTION_TYPE_CLICKED);
						info.setAppID(AppConnection.getAppID());
						info.setAdType(UserInfoData.AD_TYPE_BANNER);
						info.setAdID(_ad.getAdID());
						info.setCY("");
						info.setLat("");
						info.setLon("");
						info.setAdLayout(_ad.getLayoutNo());
						info.setTime(AppConnection.getTimeNow());
						info.setUserID(AppConnection.getDeviceID());
						info.setContent(_ad.getClickURL());
						
						ActionManager.actionASync(listIndex, info, context);
						
						Log.d("DisplayAd", "onClick");
						Intent i = new Intent(context, WebViewActivity.class);
						String httpString = "http";
						String packageName = "";
						if(_ad.getClickURL()!= null){
							int httpPosition = _ad.getClickURL().indexOf(httpString);
							Log.d("DisplayAd", httpPosition+" "+_ad.getClickURL());
							if (httpPosition != -1) {
								i.putExtra("url", _ad.getClickURL());	
								Log.d("DisplayAd","" + httpString + "" + httpPosition+" "+_ad.getClickURL());
							} else {
								// Without an http URL the click URL is treated as a package name
								Log.d("DisplayAd","" + httpString + "" + httpPosition+" "+_ad.getClickURL());
								packageName = _ad.getClickURL();
								try {
									i = new Intent(Intent.ACTION_VIEW, Uri
											.parse("market://details?id=" + packageName));
									Log.d("DisplayAd", "Open app with Google Play app market://details?id=" + packageName);
									context.startActivity(i);
									return;
								}
								catch (ActivityNotFoundException anfe) {
									i = new Intent(Intent.ACTION_VIEW, Uri
											.parse("http://play.google.com/store/apps/details?id=" + packageName));
									Log.d("DisplayAd", "Open Google Play website");
								}
							}
							i.putExtra("adid", _ad.getAdID());
							i.putExtra("ad_layout_no",_ad.getLayoutNo());
							context.startActivity(i);
						}
					}
					
				});
				
				displayAdNotifier.getDisplayAdResponse(adView,_ad);
				retValue = true;
			
		} catch (Exception e) {
			AppLog.e(DISPLAY_AD, "Error parsing XML: " + e.toString());
			e.printStackTrace();
		}
		return retValue;
	}
	

}
