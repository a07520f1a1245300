package com.velbetix.ad;

import android.view.View;

import com.velbetix.ad.model.AdData;

public interface DisplayAdNotifier {
	/**
	 * Called with the view that shows the ad and the ad's data.
	 * 
	 * @param adView
	 * @param ad
	 */
	public void getDisplayAdResponse(View adView,AdData ad);
	public void getDisplayAdResponseFailed(String errorMessage);
}
