package com.velbetix.ad;

import android.view.View;

import com.velbetix.ad.model.AdData;

public interface DisplayAdNotifier {
	/**
	 * Called with the view that shows the ad and the ad's data.
	 * 
	 * @param ad
	 * @param _ad
	 */
	public void getDisplayAdResponse(View ad,AdData _ad);
	public void getDisplayAdResponseFailed(String errorMessage);
}
