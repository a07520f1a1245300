/*
 * Shows an ad's click URL in a WebView under a spinner and a Close label, taking "url", "adid" and
 * "ad_layout_no" from the launching intent. The first load stays inside the WebView. Once a page
 * is showing, each further navigation is recorded through ActionManager and handed to an outside
 * app with ACTION_VIEW. A load error sends the failing URL the same way, while an SSL error
 * cancels the load.
 */
package com.velbetix.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.UserInfoData;

public class WebViewActivity extends Activity implements View.OnClickListener {
	
	final String TAG = "adWebView";
	
	private TextView closeButton;
	private ProgressBar progressBar;
	
	/**
	 * These defaults are overwritten in initView by the intent extras, and getStringExtra gives
	 * null for any extra the launcher did not set.
	 */
	private String adid = "0";
	private String adLayout = "0";
	
	WebView webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(100, 100);
		localLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.setLayoutParams(localLayoutParams);
		
		webView = new WebView(this);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(layoutParams);
		progressBar.setVisibility(View.VISIBLE);
		// The web view and the close label have no position rules, so both sit at the top-left.
		// Views added later draw on top, so the label covers the page corner and the spinner is
		// centred over both.
		layout.addView(webView);
		closeButton = new TextView(this);
		closeButton.setText("Close");
		closeButton.setTextColor(Color.WHITE);
		closeButton.setBackgroundColor(Color.DKGRAY);
		closeButton.setPadding(24, 12, 24, 12);
		closeButton.setOnClickListener(this);
		layout.addView(closeButton);
		layout.addView(progressBar);
		setContentView(layout);

		initView();
		
	}
	
	private void initView() {
		
		// Zoom and JavaScript are set before loadUrl so they apply to the first page.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new AppWebViewClient());
		
		String url = getIntent().getStringExtra("url");
		adid = getIntent().getStringExtra("adid");
		adLayout = getIntent().getStringExtra("ad_layout_no");
		
		Log.v("TEST", "chrome URL = " + url);
		
		webView.loadUrl(url);

	}
	

	
	private class AppWebViewClient extends WebViewClient {
	    	@Override
	        public void onPageFinished(WebView view, String url) {
	    		if(progressBar!=null)
	    		progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// getUrl is null until a page has loaded, so an early redirect stays in the
				// WebView; after that, every link is recorded as an inner-web action and opened
				// outside. Returning true in both branches keeps the WebView from loading the URL
				// itself.
				String currentURL = view.getUrl();
	    		if (currentURL == null) {
	    			view.loadUrl(url);
	    		}else{
	    			
	    			// User Info data action for call URL.
	    			UserInfoData info = new UserInfoData();
	    			info.setActionType(UserInfoData.ACTION_TYPE_URL_INNER_WEB);
					info.setAppID(AppConnection.getAppID());
					info.setAdType(UserInfoData.AD_TYPE_BANNER);
					info.setAdID(adid);
	    			info.setAdLayout(adLayout);
	    			info.setCY("aa");
	    			info.setLat("");
	    			info.setLon("");
	    			info.setTime(AppConnection.getTimeNow());
	    			info.setUserID(AppConnection.getDeviceID());
	    			info.setContent(url);
	    			Log.v("DevAgentSocialMain", "chrome URL = " + url);
	    			ActionManager.actionASync(null, info, WebViewActivity.this);
	    			
	    			AppLog.i(TAG, "Opening URL in new browser = ["+url+"]");			
	    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	    		}
                return true;
	        }

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.i("DevAgentSocialMain", "onReceivedError: " + errorCode + " " + description + " url: " + failingUrl);
					// Any load error, even on the first URL, hands the failing URL to an outside
					// app.
					openMarketUrl(failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				Log.i("DevAgentSocialMain", "onReceivedSslError: " + error.getPrimaryError());
				// Cancelling stops the load, so a page with a certificate error is never shown.
				handler.cancel();
			}

	    }
	/**
	 * Records the same inner-web action as shouldOverrideUrlLoading, using the failing URL, then
	 * opens it with ACTION_VIEW. If no app can handle it, a warning is logged and the activity
	 * stays open.
	 */
	private void openMarketUrl(String failingUrl){
		try {
			// User Info data action for call URL.
			UserInfoData info = new UserInfoData();
			info.setActionType(UserInfoData.ACTION_TYPE_URL_INNER_WEB);
			info.setAppID(AppConnection.getAppID());
			info.setAdType(UserInfoData.AD_TYPE_BANNER);
			info.setAdID(adid);
			info.setAdLayout(adLayout);
			info.setCY("aa");
			info.setLat("");
			info.setLon("");
			info.setTime(AppConnection.getTimeNow());
			info.setUserID(AppConnection.getDeviceID());
			info.setContent(failingUrl);
			Log.v("DevAgentSocialMain", "chrome URL = " + failingUrl);
			ActionManager.actionASync(null, info, WebViewActivity.this);

			AppLog.i(TAG, "Opening URL in new browser = [" + failingUrl + "]");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl)));
			Log.v("TEST", "google play URL = " + failingUrl);
		} catch (ActivityNotFoundException anfe) {
			AppLog.w(TAG, "No activity opens [" + failingUrl + "]");
		}
	}
    
	@Override
	public void onClick(View v) {
		// The activity is the click listener only for the close label, and tapping it ends the
		// activity.
		if (v == closeButton) {
			finish();
		}
	}

}
