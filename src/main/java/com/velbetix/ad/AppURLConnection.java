/*
 * Sends blocking HTTP GET requests with Apache HttpClient on the calling thread. Each request uses
 * a new client with a 15 s connect timeout and a 30 s socket timeout, and spaces in the URL are
 * replaced with %20 first. connectToURL returns the body text and records the HTTP status, or an
 * AppConnection error code, in the public responseCode field. connectToURLForImage hands back the
 * raw response. getStatus turns the reply of a fixed status endpoint into a boolean. sendinstall
 * reports an install event to a fixed record endpoint and signals failures through its return
 * value.
 */
package com.velbetix.ad;

import android.util.Log;

import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AppURLConnection {

	/**
	 * Starts as ERROR_CODE_INIT and is overwritten by connectToURL and sendinstall. It is never
	 * reset between calls, so it always reflects the last of those calls.
	 */
	public short responseCode = AppConnection.ERROR_CODE_INIT;
	
	private static final String URL_CONNECTION = "AppURLConnection";
	
	//錯誤狀況與結果寫在ResposeCode上
	public String connectToURL(String baseURL, String query) 
	{
		// Returns null when an exception is thrown, with responseCode holding the matching error
		// code. A non-2xx status still returns its body, so callers must check responseCode.
		String requestURL = null;
		String httpResponse = null;
				
		try
		{
			// The two parts are joined as-is, so query must carry its own separator such as a
			// leading "?" or "&".
			requestURL = baseURL + query;
			Log.v("clickURL", "clickURL = "+baseURL);
			Log.v("clickURL", "clickURL = "+query);
			//將requestURL中的空格換為%20
			requestURL = requestURL.replaceAll(" ", "%20" );
			
			AppLog.i(URL_CONNECTION, "baseURL: " + baseURL);
			AppLog.i(URL_CONNECTION, "requestURL: " + requestURL);
	    	HttpGet http = new HttpGet(requestURL);
		
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
			15000);  // 连接超时
			HttpConnectionParams.setSoTimeout(httpParameters,
			30000);  // 请求超时
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(http);
			
			if(response != null)
			{
				// HTTP status codes are three digits, so the cast to short does not lose the
				// value.
				responseCode = (short)(response.getStatusLine().getStatusCode());
				
				HttpEntity entity = response.getEntity();
				// Reads the whole body into memory as a String.
				httpResponse =EntityUtils.toString(entity);
				
				AppLog.i(URL_CONNECTION, "--------------------");
				AppLog.i(URL_CONNECTION, "response status: " + response.getStatusLine().getStatusCode());
				AppLog.i(URL_CONNECTION, "response size: " + httpResponse.length() );
				AppLog.i(URL_CONNECTION, "response: " );
				AppLog.i(URL_CONNECTION,  "" + httpResponse );				
				AppLog.i(URL_CONNECTION, "--------------------");				
			}
			else
			{
				responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
				httpResponse = null;
			}
		}
		catch( HttpHostConnectException httpHostex)
		{
			// The specific exceptions are caught before the general handler so that each maps to
			// its own error code.
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
		}
		catch( SocketTimeoutException e )
		{
			responseCode = AppConnection.ERROR_CODE_CONNECT_TIMEOUT;
		}
		catch( Exception e )
		{
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
			AppLog.e(URL_CONNECTION, "Exception: " + e.toString());
			System.out.println("Exception: " + e.toString());
		}
		
		return httpResponse;
	}

	public HttpResponse connectToURLForImage(String baseURL, String query) 
	{
		String requestURL = null;
		// Returns null on any exception and does not touch responseCode. On success the caller
		// gets the unread entity and must consume it.
		HttpResponse response = null;
				
		try
		{
			requestURL = baseURL + query;
			
			//將requestURL中的空格換為%20
			requestURL = requestURL.replaceAll(" ", "%20" );
			
			AppLog.i(URL_CONNECTION, "baseURL: " + baseURL);
			AppLog.i(URL_CONNECTION, "requestURL: " + requestURL);
	    	HttpGet http = new HttpGet(requestURL);
		
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
			15000);  // 连接超时
			HttpConnectionParams.setSoTimeout(httpParameters,
			30000);  // 请求超时
			HttpClient client = new DefaultHttpClient(httpParameters);
			response = client.execute(http);
		}
		catch( Exception e )
		{
			AppLog.e(URL_CONNECTION, "Exception: " + e.toString());
			System.out.println("Exception: " + e.toString());
		}
		
			return response;
	}
	
	public boolean getStatus() {
		
		String requestURL = null;
		String httpResponse = null;
		// This local shadows the field, so getStatus never changes the shared responseCode.
		short responseCode = AppConnection.ERROR_CODE_INIT;
		
		try
		{
			requestURL ="http://api.adserver.example/ADStatus.php";
			//將requestURL中的空格換為%20
			requestURL = requestURL.replaceAll(" ", "%20");
			
			AppLog.i("URL_CONNECTION_ADStarus", "baseURL: " + requestURL);
			AppLog.i("URL_CONNECTION_ADStarus", "requestURL: " + requestURL);
			HttpGet http = new HttpGet(requestURL);
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					15000);  // 连接超时
			HttpConnectionParams.setSoTimeout(httpParameters,
					30000);  // 请求超时
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(http);
			Log.v("URL_CONNECTION_ADStarus", "response = "+response);
			if(response != null)
			{
				responseCode = (short)(response.getStatusLine().getStatusCode());
				
				HttpEntity entity = response.getEntity();
				httpResponse =EntityUtils.toString(entity);
				// The first three characters are dropped only when the body is longer than three.
				// A body of exactly "1" is therefore kept and still returns true.
				if(httpResponse.length()>3)
					httpResponse=httpResponse.substring(3, httpResponse.length());

				AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
				AppLog.i("URL_CONNECTION_ADStarus", "response status: " + response.getStatusLine().getStatusCode());
				AppLog.i("URL_CONNECTION_ADStarus", "response size: " + httpResponse.length() );
				AppLog.i("URL_CONNECTION_ADStarus", "response: " );
				AppLog.i("URL_CONNECTION_ADStarus",  "" + httpResponse );				
				AppLog.i("URL_CONNECTION_ADStarus", "--------------------");				
				Log.v("URL_CONNECTION_ADStarus", "httpResponse = "+httpResponse);
			}
			else
			{
				responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
				return false;
			}
		}
		catch( HttpHostConnectException httpHostex)
		{
			Log.v("URL_CONNECTION_ADStarus", "HttpHostConnectException = "+httpHostex);
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
		}
		catch( SocketTimeoutException e )
		{
			Log.v("URL_CONNECTION_ADStarus", "SocketTimeoutException = "+e);
			responseCode = AppConnection.ERROR_CODE_CONNECT_TIMEOUT;
		}
		catch( Exception e )
		{
			Log.v("URL_CONNECTION_ADStarus", "Exception = "+e);
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
			AppLog.e("URL_CONNECTION_ADStarus", "Exception: " + e.toString());
			System.out.println("Exception: " + e.toString());
		}
		
		// Every failure path leaves httpResponse null, so the result is false.
		if(httpResponse!=null && httpResponse.equals("1"))
			return true;
		else 
			return false;
	}
	
	public String sendinstall(String ADID,String deviceid, String mac, String localtime)
	{
		String httpResponse = null;
		String requestURL = null;
		// Every parameter except ADID, deviceid, localtime and mac is fixed. The caller's values
		// are appended without any encoding beyond the space replacement.
		requestURL="http://api.adserver.example/record.php?";		
		requestURL+="ver=1.0";
		requestURL+="&dt=2";
		requestURL+="&adid="+ADID;
		requestURL+="&deviceid="+deviceid;
		requestURL+="&time="+localtime;
		requestURL+="&actiontype=4";		
		requestURL+="&mac="+mac;
		requestURL+="&cy=4";
		requestURL+="&SDKI=1.2";
		requestURL+="&ext=5";
		//將requestURL中的空格換成%20
		requestURL = requestURL.replaceAll(" ", "%20" );
		Log.d("requestURL","requestURL = "+requestURL);
		try
		{
			HttpGet http = new HttpGet(requestURL);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
			15000);  // 连接超时
			HttpConnectionParams.setSoTimeout(httpParameters,
			30000);  // 请求超时
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(http);
			if(response != null)
			{
				responseCode = (short)(response.getStatusLine().getStatusCode());
			}
			else
			{
				responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
			}
			
			// If response is null, getEntity throws, and the general handler then returns "0".
			HttpEntity entity = response.getEntity();
			httpResponse =EntityUtils.toString(entity);
			// A body shorter than three characters makes substring throw, which also ends in the
			// "0" return.
			httpResponse=httpResponse.substring(3, httpResponse.length());
			AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
			AppLog.i("URL_CONNECTION_ADStarus", "install response status: " + response.getStatusLine().getStatusCode());
			AppLog.i("URL_CONNECTION_ADStarus", "install response size: " + httpResponse.length() );
			AppLog.i("URL_CONNECTION_ADStarus", "install response: " );
			AppLog.i("URL_CONNECTION_ADStarus",  "" + httpResponse );				
			AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
      
			// On success this returns the request URL that was sent, not the body; the body is
			// only logged.
			return requestURL;
		}
		catch( HttpHostConnectException httpHostex)
		{
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
			// The failure returns are distinct strings: "2" for a refused host connection, "1" for
			// a timeout and "0" for anything else.
			return "2";
		}
		catch( SocketTimeoutException e )
		{
			responseCode = AppConnection.ERROR_CODE_CONNECT_TIMEOUT;
			return "1";
		}
		catch( Exception e )
		{
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
			AppLog.e("URL_CONNECTION_ADStarus", "install Exception: " + e.toString());
			System.out.println("Exception: " + e.toString());
			return "0";
		}
		
	}
		
	
	
}
