/*
 * Shows a banner ad page and turns taps on it into click reports. setAdData stores the ad, checks
 * its image URL with a blocking HEAD request and loads it only on status 200. The inner client
 * sets the shared couldClicked flag to 1 only when that URL finishes loading with no error since
 * it started. A touch-up while the flag is 1 sends a click report built from the ad data, then
 * opens the ad's click URL in WebViewActivity.
 */
package com.velbetix.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.velbetix.ad.AppConnection;
import com.velbetix.ad.WebViewActivity;
import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 用来显示网络广告的View
 */
public class AdWebView extends WebView {
	
	/**
	 * Static and overwritten by each new instance, so every instance reports clicks and starts
	 * activities through the context of the last one built.
	 */
	public static Context contextView = null; //视图的上下文
	/**
	 * Is 1 only while the current ad image has loaded without error; otherwise taps are consumed
	 * but do nothing.
	 */
	private short couldClicked=0;
	private AdData data=null;
	/**
	 * Passed with each click report; defaults to "0" until setAdData sets it.
	 */
	private String listIndex="0";
	
	public AdWebView(Context context){		
		super(context);
		contextView = context;
		//设置滚动关闭
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		//设置支持javascript
		getSettings().setJavaScriptEnabled(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(false);    
		getSettings().setBlockNetworkImage(false);
		getSettings().setLoadsImagesAutomatically(true);
		setBackgroundColor(Color.TRANSPARENT);    
        setWebViewClient(new AdWebViewClient());          
        RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        localLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(localLayoutParams);
        setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {				
				// A touch-up counts as a tap, a move is consumed so the page is not dragged, and
				// any other action returns false.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{					
					// data is set by setAdData before the flag can become 1, so it is non-null
					// here.
					if(couldClicked==1){						
							//返回给服务器详细数据
							UserInfoData info = new UserInfoData();							
							info.setActionType(UserInfoData.ACTION_TYPE_CLICKED);
							info.setAppID(AppConnection.getAppID());
							info.setAdType(UserInfoData.AD_TYPE_BANNER); 							
							info.setAdID(data.getAdID());												
							info.setCY("");
							info.setLat("");
							info.setLon("");
							info.setAdLayout(data.getLayoutNo());
							info.setTime(AppConnection.getTimeNow());    
							info.setUserID(AppConnection.getDeviceID());
							info.setContent(data.getClickURL());
							//被点击发送消息到服务器							
							ActionManager.actionASync(listIndex,info,contextView);							
							// The report is sent asynchronously first, then the click URL, ad id
							// and layout number go to the activity as extras.
							Intent i = new Intent(contextView,WebViewActivity.class);
							i.putExtra("url",data.getClickURL());
							i.putExtra("adid", data.getAdID());
							i.putExtra("ad_layout_no", data.getLayoutNo());
							contextView.startActivity(i);
					}
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
					return true;
				else
					return false;
			}
		});  		
	} 
	
	/*
	 * 设置广告背景和有效点击
	 * @param _ad 广告数据
	*/
	public boolean setAdData(AdData _ad,String listIndex){		
		// Clearing the flag first means taps on the previous ad do not count while the new one
		// loads or if it is rejected.
		couldClicked=0;
		
		data = _ad;
		this.listIndex=listIndex;
		if(data.getImageURL().startsWith("http://")&&getRespStatus(data.getImageURL())==HttpStatus.SC_OK)		
		{			
			loadUrl(data.getImageURL());
			return true;
		}else
		{
			return false;
		}
	}
	
    //HEAD请求获取状态码，失败返回-1
    private int getRespStatus(String url){
		
		// Stays -1 when the request throws an IOException. The call blocks the calling thread
		// until the server answers.
		int result =-1;
		try {
			
			HttpHead httpRequest = new HttpHead(url);
            HttpClient httpclient = new DefaultHttpClient();
		    HttpResponse httpResponse = httpclient.execute(httpRequest);
		    result = httpResponse.getStatusLine().getStatusCode( );        		        
        }
		catch (IOException e) {
	    }  
		return result;
	}
	
		
	/*
	 * 获取当前广告数据
	 * @return 当前广告数据
	 */
	public AdData getAdData(){
		return data;
	} 
	
	private class AdWebViewClient extends WebViewClient {   
	    /**
	     * Holds the last error code since the ad image load started; 0 means no error.
	     */
	    int error_code = 0;
	    @Override
	    public void onReceivedError(WebView view, int errorCode,
	            String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        error_code = errorCode;
	        if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
	            System.out.println("url = " + failingUrl);
	        }
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);	        
	        // Only a load of the ad image URL resets the state; other pages leave the flag and
	        // error code as they are.
	        if(url.equals(getAdData().getImageURL())){
	        	error_code=0;
	        	couldClicked=0;	        	
	        }
	    }
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);	       
	        // For example, an image page that raised a load error ends with error_code non-zero,
	        // so it never becomes clickable.
	        if(error_code==0 && url.equals(getAdData().getImageURL()))
	        	couldClicked=1;
	    }
	    
	    @Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url) {		   
	    	// Returning false lets the WebView load the new URL itself, and clearing the error
	    	// gives that navigation a fresh start.
	    	error_code=0;
	    	return false;
        }	    
	} 	
}
