/*
 * Describes one action event to report: the app and ad, action type, ad type, time, layout,
 * optional content, and user and location strings. ActionManager switches on actionType to choose
 * its gating rule and which query fields to send, and copies appID, adID, time, adLayout, adType
 * and content into the URL. Setters store values without validation, and unset strings stay null
 * except adLayout.
 */
package com.velbetix.ad.model;

public class UserInfoData {

	/**
	 * Values for actionType: 1 to 3 produce query parameters, 4 is gated by the marker file and
	 * sends an empty query, and 5 or the default 0 match no case in any ActionManager switch.
	 */
	public static final short ACTION_TYPE_IMPRESSION = 1;
	public static final short ACTION_TYPE_CLICKED = 2;
	public static final short ACTION_TYPE_URL_INNER_WEB = 3;
	public static final short ACTION_TYPE_AD_INIT = 4;
	public static final short ACTION_TYPE_ACTION_COUNT = 5;
	
	/**
	 * Values for adType, sent as the numeric adtype parameter; they are separate from AdData's
	 * file-type constants.
	 */
	public static final short AD_TYPE_BANNER = 1;
	public static final short AD_TYPE_CRAZY_AD = 2;
	public static final short AD_TYPE_OTHER = 3;
	
	private String appID = null;
	private String adID = null;
	private String userID = null;
	private String cy = null;
	/**
	 * Kept as a String and passed through unchanged, both into the query and as the init marker
	 * file's content.
	 */
	private String time = null;
	private String lon = null;
	private String lat = null;
	private String content = null;
	/**
	 * Defaults to "0" so the adlayout parameter has a value when never set.
	 */
	private String adLayout = "0" ;
	private String status = null;
	private short actionType = 0;
	private short adType = 0;
	
	public void setAppID(String _appID) {
		appID = _appID;
	}
	
	public String getAppID() {
		return appID;
	}
	
	public void setAdID(String _adID) {
		adID = _adID;
	}
	
	public String getAdID() {
		return adID;
	}
	
	public void setUserID(String _userID) {
		userID = _userID;
	}
	
	public String getUserID() {
		return userID;
	}
	
	public void setCY(String _cy) {
		cy = _cy;
	}
	
	public String getCY() {
		return cy;
	}
	
	public void setTime(String _time) {
		time = _time;
	}
	
	public String getTime() {
		return time;
	}
	
	public void setLon(String _lon) {
		lon = _lon;
	}
	
	public String getLon() {
		return lon;
	}
	
	public void setLat(String _lat) {
		lat = _lat;
	}
	
	public String getLat() {
		return lat;
	}
	
	public void setActionType(short _actionType) 
	{
		actionType = _actionType;
	}
	
	public short getActionType()
	{
		return actionType;
	}
	
	public void setAdType(short _adType) 
	{
		adType = _adType;
	}
	
	public short getAdType()
	{
		return adType;
	}
	
	public void setContent(String _content) 
	{
		content = _content;
	}
	
	public String getContent()
	{
		return content;
	}
	
	public void setAdLayout(String _adLayout) 
	{
		adLayout = _adLayout;
	}
	
	public String getAdLayout()
	{
		return adLayout;
	}
	
	public void setStatus(String _status) 
	{
		status = _status;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	
}
