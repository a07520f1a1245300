/*
 * Holds one ad's state: its id, click and image URLs, file type, View, refresh flag, layout number
 * and the time of its last accepted click. The AD_TYPE_* constants are the values stored in
 * fileType. A lastActionTime of 0 means no click yet; ActionManager.actionCheck reads and stamps
 * it to space out repeated clicks on the same ad.
 */
package com.velbetix.ad.model;

import android.view.View;

public class AdData {
	public static final short AD_TYPE_NONE = 0;
	public static final short AD_TYPE_GIF = 1;
	public static final short AD_TYPE_BMP = 2;
	public static final short AD_TYPE_PNG = 3;
	public static final short AD_TYPE_JPG = 4;
	public static final short AD_TYPE_HTML = 5;
	
	private String adID = null ;
	private String clickURL = null ;
	private String imageURL = null ;
	private boolean needUpdated = false;
	private short fileType = AD_TYPE_NONE;
	private View adView = null;
	/**
	 * Epoch milliseconds as taken from System.currentTimeMillis in ActionManager.
	 */
	private long lastActionTime = 0;
	private String layoutNo  = "0";
	private String status  = "0";
	
	/**
	 * Null or empty input is replaced with "82", so after any call getAdID is non-null, though it
	 * stays null until the setter runs.
	 */
	public void setAdID(String _adID) 
	{
		adID = _adID;
		if (adID == null || adID.isEmpty()){
			adID = "82"; // default ad id
		} 
	}
	
	public String getAdID() 
	{
		return adID;
	}
	
	public void setClickURL(String _clickURL) 
	{
		clickURL = _clickURL ;
	}
	
	public String getClickURL() 
	{
		return clickURL;
	}
	
	public void setImageURL(String _imageURL) 
	{
		imageURL = _imageURL;
	}
	
	public String getImageURL() 
	{
		return imageURL;
	}
	
	public void setNeedUpdated(boolean _needUpdated) 
	{
		needUpdated = _needUpdated;
	}
	
	public boolean getNeedUpdated() 
	{
		return needUpdated;
	}
	
	public void setFileType(short _fileType) 
	{
		fileType = _fileType;
	}
	
	public short getFileType() 
	{
		return fileType;
	}
	
	public void setAdView(View _adView) 
	{
		adView = _adView;
	}
	
	public View getAdView() 
	{
		return adView;
	}
	
	public void setLastActionTime(long _lastActionTime) 
	{
		lastActionTime = _lastActionTime;
	}
	
	public long getLastActionTime() 
	{
		return lastActionTime;
	}
	
	 public void setLayoutNo(String _layoutNo) 
     {
		 layoutNo = _layoutNo;
     }

     public String getLayoutNo() 
     {
         return layoutNo;
     }

}
