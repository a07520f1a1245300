/*
 * Reports ad actions (impressions, clicks, inner-web URL opens and app init) to a remote recording
 * endpoint as HTTP query strings. actionCheck gates each action first: an init is refused once a
 * per-app marker file exists in the cache folder, and a click on an ad is refused if that same ad
 * was clicked within the last few minutes. actionSync sends the request on the calling thread and
 * returns a status code, while actionASync stores the SharedPreferences handle and runs
 * ConnectActionTask in the background, whose success path writes the init marker file.
 * actionUrlParams reads velbetix_settings for clicks and impressions, so actionASync must have run
 * once before either path builds those parameters.
 */
package com.velbetix.ad.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velbetix.ad.AppConnection;
import com.velbetix.ad.AppLog;
import com.velbetix.ad.AppURLConnection;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ActionManager{
	/**
	 * Holds the most recently started task; each actionASync call replaces it and leaves any
	 * earlier task running on its own.
	 */
	static ConnectActionTask connectTask = null;
	
	/**
	 * Background sender for record2.php; setData and setCommand must be called before execute,
	 * since doInBackground reads both fields.
	 */
	private static class ConnectActionTask extends AsyncTask<Void, Void, Boolean>
	{
		private UserInfoData _data ;
		private Object _command;	
		
		public void setData(UserInfoData data)
		{
			_data = data;
		}
		
		public void setCommand(Object command)
		{
			_command = command;
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			String actionURL = "http://api.adservice.example/record2.php", response = "";
			short returnValue = AppConnection.ERROR_CODE_INIT ;
			
			if(_data == null)
				returnValue = AppConnection.ERROR_CODE_NULL_DATA_REQUEST;
			
			AppURLConnection appURLConnection = new AppURLConnection();
			String urlParams = ActionManager.actionUrlParams(_data) ;
			System.out.println( "action = " + urlParams );
			response = appURLConnection.connectToURL(actionURL, urlParams);
			
			// A null or empty response is only logged and returns true, so the success and failure
			// hooks run only when some text came back.
			if ((response == null) || (response.length() == 0))
			{
				AppLog.w("ConnectTask", "connect error");
				return true ;
			}
			else
			{
				// Only a successful response reaches actionSucceed, which for an init action
				// creates the marker file; actionFailed has no side effects.
				returnValue = checkResponse(response) ;
				AppLog.i("ConnectTask", response);	
				
				if(returnValue == AppConnection.ERROR_CODE_SUCCEED)
				{
					actionSucceed(_command, _data);
					return true ;
				}
				else
				{
					actionFailed(_command, _data);
					return false ;
				}
			}
			
		}
	}

	/**
	 * Gates the action, then sends to record.php and blocks the calling thread until the
	 * connection returns; unlike the async path, success here never writes the init marker file.
	 */
	public static short actionSync(Object _command, UserInfoData _data)
	{
		short returnValue = AppConnection.ERROR_CODE_INIT ;
		
		if(actionCheck(_command, _data) == AppConnection.ERROR_CODE_ACTION_CHECK_FAILED )
		{
			return AppConnection.ERROR_CODE_ACTION_CHECK_FAILED ;
		}
		
		if(_data == null)
			return AppConnection.ERROR_CODE_NULL_DATA_REQUEST;
		
		String actionURL = "http://api.adservice.example/record.php", response = "";
		
		AppURLConnection appURLConnection = new AppURLConnection();
		String urlParams = ActionManager.actionUrlParams(_data) ;
		System.out.println( "action = " + urlParams );
		response = appURLConnection.connectToURL(actionURL, urlParams);
		
		if ((response == null) || (response.length() == 0))
		{
			AppLog.w("ConnectTask", "connect error");
			// With no response text, the connection's responseCode becomes the result, so the
			// caller sees a connection-level status instead of a parsed one.
			returnValue = appURLConnection.responseCode ;
		}
		else
		{
			returnValue = checkResponse(response) ;
		}
		
		return returnValue;
	}
	
	/**
	 * Set by actionASync and read by actionUrlParams for the uuid, imei and gadid values, each
	 * defaulting to an empty string when its key is absent.
	 */
	public static SharedPreferences velbetix_settings;
	public static final String velbetix_data = "VELBETIX_DATA";
	public static final String velbetix_googleadid = "VELBETIX_GOOGLEADID";
	public static final String velbetix_uuid = "VELBETIX_UUID";
	public static final String velbetix_imei = "VELBETIX_IMEI";
	public static final String ACTION_AD_ID = "adid";
	public static final String ACTION_AD_LAYOUT = "adlayout";
	public static final String ACTION_ACT_TYPE = "actiontype";
	public static final String ACTION_AD_TYPE = "adtype";
	public static final String ACTION_CONTENT = "content";

	/**
	 * Returns ERROR_CODE_INIT as soon as the task is started, so the value only says the gate
	 * passed, not that the request succeeded.
	 */
	public static short actionASync(Object _command, UserInfoData _data, Context context)
	{
		 velbetix_settings = context.getSharedPreferences(velbetix_data , Context.MODE_PRIVATE);
		
		short returnValue = AppConnection.ERROR_CODE_INIT ;
		
		if(actionCheck(_command, _data) == AppConnection.ERROR_CODE_ACTION_CHECK_FAILED )
		{
			return AppConnection.ERROR_CODE_ACTION_CHECK_FAILED ;
		}
		
		connectTask = new ConnectActionTask();
		connectTask.setData(_data);
		connectTask.setCommand(_command);
		connectTask.execute ();
		
		return returnValue;
	}
	
	/**
	 * Window for repeat clicks, compared against the gap floor-divided to whole minutes: a 179,999
	 * ms gap gives 179999/1000/60 = 2, which is refused, while 180,000 ms gives 3 and is accepted.
	 */
	private static int acceptMinute = 2;	
	/**
	 * check the action made meet the rule or not
	 * <br>
	 * success : ERROR_CODE_INIT
	 * <br>
	 * fail :  ERROR_CODE_ACTION_CHECK_FAILED
	 * */
	public static short actionCheck(Object _command, UserInfoData _data)
	{
		short returnValue = AppConnection.ERROR_CODE_INIT ;
		
		// _data must not be null; action types other than init and click pass without any check.
		switch(_data.getActionType())
		{
		case UserInfoData.ACTION_TYPE_AD_INIT:
			// The marker file is named after the app ID, and its existence means an init was
			// already recorded successfully.
			if(AppConnection.cacheFolder.length() > 0)
			{
				String filePath = AppConnection.cacheFolder + File.separator + AppConnection.getAppID(); 
				
				File readFile = new File(filePath);
				
				if( readFile.exists())
				{
					returnValue = AppConnection.ERROR_CODE_ACTION_CHECK_FAILED ;
				}
			}
			break;
		case UserInfoData.ACTION_TYPE_CLICKED:
			long lastTime = 0, tempTimes = 0;
			AdData ad = null;
			try
			{
				// _command must be a String holding the ad's index in the shared ad list; a
				// non-String, an unparsable number or any other exception lands in the catch and
				// is treated as a first click.
				int adIndex = Integer.parseInt((String) _command);
				List<AdData> _adList = AppConnection.getInstance(null).getAdList();
				
				if( _adList.size() > 0 && adIndex < _adList.size())
				{
					ad = _adList.get(adIndex);
					lastTime = ad.getLastActionTime() ;
				}
			}
			catch(Exception e)
			{
				lastTime = 0;
			}
			
			// A lastTime of 0 means no prior click, so the click is allowed and stamped; an
			// out-of-range index leaves ad null and nothing is stamped.
			if(lastTime == 0)
			{
				tempTimes = System.currentTimeMillis();
				if(ad != null)
					ad.setLastActionTime(tempTimes);
			}
			else
			{
				tempTimes = System.currentTimeMillis();
				long msGaps = tempTimes - lastTime;
				// Requiring msGaps > 0 means a gap of zero or less (clock moved back) is accepted
				// and re-stamped.
				if( msGaps > 0 && (msGaps/1000/60) <= acceptMinute )
				{
					returnValue = AppConnection.ERROR_CODE_ACTION_CHECK_FAILED ;
				}
				else
				{
					ad.setLastActionTime(tempTimes);
				}
			}
			break;
		default:
			break;
		}
		
		return returnValue;
	}
	
	/**
	 * Builds a query string beginning with "?"; clicks and impressions add device identifiers from
	 * the settings, inner-web adds content, and any other type yields just "?". Null getter values
	 * appear as the text "null".
	 */
	public static String actionUrlParams(UserInfoData _data){
		StringBuffer urlParams = new StringBuffer("?") ;
		
		switch(_data.getActionType())
		{
			case UserInfoData.ACTION_TYPE_CLICKED:
			case UserInfoData.ACTION_TYPE_IMPRESSION:
				urlParams.append("ver=1.0&");
				urlParams.append("appid="+_data.getAppID()+"&");
				urlParams.append("adid="+_data.getAdID()+"&");
				urlParams.append("deviceid="+AppConnection.getDeviceID()+"&");
				urlParams.append("uuid="+velbetix_settings.getString(velbetix_uuid, "")+"&");
				urlParams.append("imei="+velbetix_settings.getString(velbetix_imei, "")+"&");
				urlParams.append("gadid="+velbetix_settings.getString(velbetix_googleadid, "")+"&");
				urlParams.append("time="+_data.getTime()+"&");
				urlParams.append("adlayout="+_data.getAdLayout()+"&");
				urlParams.append("actiontype="+_data.getActionType()+"&");
				urlParams.append("adtype="+_data.getAdType()+"&");
				urlParams.append("dt=2&");			
				urlParams.append("mac="+AppConnection.getDeviceMacAddress());
				break;
				
			case UserInfoData.ACTION_TYPE_URL_INNER_WEB:
				
				urlParams.append("ver=1.0&");
				urlParams.append("appid="+_data.getAppID()+"&");
				urlParams.append("adid="+_data.getAdID()+"&");
				urlParams.append("deviceid="+AppConnection.getDeviceID()+"&");
				urlParams.append("time="+_data.getTime()+"&");
				urlParams.append("adlayout="+_data.getAdLayout()+"&");
				urlParams.append("actiontype="+_data.getActionType()+"&");
				urlParams.append("adtype="+_data.getAdType()+"&");
				urlParams.append("dt=2&");
				urlParams.append("mac="+AppConnection.getDeviceMacAddress()+"&");
				urlParams.append("content="+_data.getContent());
			
				break;				
			default :
				break;
			
		}
		return urlParams.toString();
	}
	
	/**
	 * Only an init action has an effect: it writes _data's time into the marker file, which makes
	 * later actionCheck calls for init refuse. The returned value is not used by the caller.
	 */
	private static short actionSucceed(Object _command, UserInfoData _data)
	{
		switch(_data.getActionType())
		{
		case UserInfoData.ACTION_TYPE_AD_INIT:
			if(AppConnection.cacheFolder.length() > 0)
			{
				String filePath = AppConnection.cacheFolder + File.separator + AppConnection.getAppID(); 
				
				File readFile = new File(filePath);
				
				if(!readFile.exists())
				{
					if(initWriteFile(filePath, _data.getTime()) == 0)
					{
						AppLog.d("actionManage", "write init file succeed");
					}
					else
					{
						AppLog.d("actionManage", "write init file wrong");
					}
				}
			}
			break;
		case UserInfoData.ACTION_TYPE_CLICKED:
		
		case UserInfoData.ACTION_TYPE_IMPRESSION:
			break;
		}
		return 1;
	}
	
	private static short actionFailed(Object _command, UserInfoData _data)
	{
		return 0;
	}
	
	private static short checkResponse(String response){

		// any "1" in the response counts as success
		int strIndex = response.indexOf( "1" );
		
		// For example, "10" counts as success, while "OK" returns ERROR_CODE_WRONG_DATA_FORMAT.
		if(strIndex >= 0 )
		{
			return AppConnection.ERROR_CODE_SUCCEED ;
		}
		
		return AppConnection.ERROR_CODE_WRONG_DATA_FORMAT ;
	}

	
	 /**
     * Write files
     *
     * @param fileName
     * @param message
     *
     * @return 0 if successful, 1 if failed
     */
    public static short initWriteFile(String fileName, String message) {
       // Replaces any existing file with the message bytes in the platform default charset; a null
       // message throws before the try's catches apply.
       short result = 0;

		try
		{
			FileOutputStream stream = new FileOutputStream(fileName);
			byte[] buf = message.getBytes();
			stream.write(buf);
			stream.close();
		} 
		catch (FileNotFoundException e) 
		{
			AppLog.d("TestFile", "File not found.");
			result = 1;
		}
		catch (IOException e) 
		{
			AppLog.d("TestFile", "File write error.");
			result = 1;
		}

        return result;
    }
}
