/*
 * Hosts one banner: the activity gives AppAdView a bare RelativeLayout as its whole content,
 * starts it in onCreate, and passes pause, resume and destroy on to it.
 */
package com.velbetix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.velbetix.ad.AppAdView;

/** An example host app: a banner in a RelativeLayout of its own. */
public class ExampleActivity extends Activity {
	private AppAdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		adView = new AppAdView(this, layout);
		adView.DisplayAd(5);
	}

	@Override
	protected void onPause() {
		super.onPause();
		adView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.DisplayAd();
	}

	@Override
	protected void onDestroy() {
		// The banner is torn down before the activity's own destroy runs.
		adView.onDestory();
		super.onDestroy();
	}
}
