/*
 * Shows ads inside a host RelativeLayout and refreshes them on a background thread. DisplayAd sets
 * the refresh interval and starts or resumes a RefreshThread. While the shared AppConnection
 * reports success, that thread asks for an ad through showADS and then sleeps. Otherwise it polls
 * during init or backs off before calling runTime. AppConnection answers through the
 * DisplayAdNotifier callbacks, which set flags and post mUpdateResults to the Handler, so
 * updateResultsInUi changes views on the thread that built this object. onPause parks the thread
 * on a lock, and onDestory clears the layout, marks the thread finished and wakes it.
 */
package com.velbetix.ad;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

public class AppAdView implements DisplayAdNotifier{
	
	/**
	 * Bound to the looper of the constructing thread, so the view work posted here runs on that
	 * thread and not on RefreshThread.
	 */
	final Handler mHandler = new Handler();
	RelativeLayout adLayout;
	/**
	 * Set by the response callbacks and cleared by updateResultsInUi once the layout has been
	 * changed.
	 */
	boolean update_display_ad = false;
	boolean resetViews = false;
	View adView;
	Context context;
	RelativeLayout.LayoutParams adLayoutParams;
	/**
	 * Static, so shared by every instance; holds the time of the last DisplayAd call in
	 * milliseconds.
	 */
	static long last_time=0;   //原始時間
	/**
	 * Refresh interval in seconds, also static and shared; DisplayAd keeps it at 3 or more.
	 */
	static int second=10;  //初始時間
	RefreshThread thread=null;
	public AppAdView(Context context, RelativeLayout adLayout ) {
		super();
		this.context = context;
		this.adLayout=adLayout;
		this.adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		AppLog.d("AppAdView", "AppAdView-Start");
	}
	
	public void onPause(){
		// Status 0 means running, so only a running thread is asked to pause.
		if(thread!=null && thread.getStatus()==0){
			thread.onPause();
		}
	}

	/**
	 * Setting finished only takes effect when the loop next checks it, so the thread may still
	 * finish a sleep of up to one interval. A paused thread is woken so that it leaves wait and
	 * sees the flag.
	 */
	public void onDestory(){
		adLayout.removeAllViews();
		if(thread!=null){
			thread.onFinished();
			if(thread.getStatus()==1){
				//喚醒正在sleep thread
				thread.onResume();
			}
		}
	}
		
	
	private class RefreshThread extends Thread {	    
	    /**
	     * Volatile because onDestory writes it on another thread while run reads it on each pass.
	     */
	    private volatile short finished=0;
	    private short stopThread=0;
	    private Object mPauseLock =null;

	    public RefreshThread() {
	        super();
	        finished = 0;
	        stopThread = 0 ;
	        mPauseLock = new Object();
	    }
	    
	    public void onFinished() {
	        finished = 1;
	    }
	    
		//1:Pause  0:Resume
		public int getStatus(){
			synchronized(mPauseLock) {
		        return stopThread;
			 }
		}
		
	    /**
	     * notifyAll is called while holding mPauseLock, as Object.wait/notify require; it releases
	     * the wait at the end of run.
	     */
	    public void onResume() {
	    	if(stopThread==1){
		        synchronized( mPauseLock ) {
		            mPauseLock.notifyAll();
		            stopThread =0;
		        }
	    	}
	    }

	    public void onPause() {
	    	synchronized(mPauseLock) {
	    		stopThread=1;		    	
		    }
	    }
	    
	    @Override
	    public void run() {
	        try {						
	            // Each pass either fetches an ad or waits for the connection, then stops at the
	            // pause checkpoint below.
	            while(finished==0) {
					// Example: with second=10, the thread sleeps 10 * 1000 = 10000 ms after each
					// ad request.
					if( AppConnection.getInstance(context).stateCode==AppConnection.ERROR_CODE_SUCCEED ){
						System.gc();
						showADS();
						sleep(second*1000);
					}else{
						int statusCode = AppConnection.getInstance(context).stateCode;
						// While the connection is still initialising, it polls every 100 ms.
						if( statusCode==AppConnection.ERROR_CODE_INIT ){
							sleep(100);
						}else if( statusCode!=AppConnection.ERROR_CODE_SUCCEED ){
							// The backoff grows and is capped at 5: sleeps of 20 s, 40 s, 60 s, 80
							// s, then 100 s on each later failure, each followed by runTime.
							// DisplayAd resets the counter.
							retryTime++;
							if(retryTime>5)
								retryTime=5;
							sleep(20*1000*retryTime);
							AppConnection.getInstance(context).runTime();
						}
					}
					// The pause checkpoint is checked under the lock so that onPause and onResume
					// change stopThread safely; wait blocks until onResume calls notifyAll.
					synchronized( mPauseLock ) {
		                try {
			                if( stopThread==1) {
								mPauseLock.wait();				                	
			                }
		                } catch (InterruptedException e) {
		                }
			        }
	            }
	        } catch (Exception e) {
	        	
	        }
	    }
	}
	
	public void DisplayAd(){
		DisplayAd(second);
	}	
	
	/**
	 * Example: DisplayAd(1) stores second=3, giving 3000 ms sleeps. The first call creates the
	 * single thread; later calls only change the interval used by the next sleep and wake a paused
	 * thread.
	 */
	public void DisplayAd(int s){
		retryTime=0;
		second=s;
		last_time=System.currentTimeMillis();
		if(second<3)
			second=3;
		if(thread!=null && thread.getStatus()==1)
			thread.onResume();
		if(thread==null){
			thread=new RefreshThread();
			thread.start();
		}
	}
	
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	updateResultsInUi();
        }
    };
	
    /**
     * Runs on the Handler's thread. A failure only empties the layout. A new ad is first detached
     * from any current parent, because a View can have only one parent and addView would throw
     * otherwise.
     */
    private void updateResultsInUi() {
    	if(resetViews){
    		adLayout.removeAllViews();
    		resetViews=false;
    	}
    	if(update_display_ad){
    		adLayout.removeAllViews();  
    		ViewParent parent = adView.getParent();
    	    if (parent instanceof ViewManager) {
    	      ((ViewManager) parent).removeView(adView);
    	    }  	    
        	adLayout.addView(adView, adLayoutParams);
        	System.out.println("adLayout = "+adLayout+"  adView = "+adView);
    		update_display_ad=false;
    	}
    	
    	
    }
    	
	public void showADS(){
		AppConnection.getInstance(context).getDisplayAd(this);
	}

	int retryTime=0;
	@Override
	public void getDisplayAdResponse(View _view,AdData _data) {
		adView=_view;
		update_display_ad=true;
	    mHandler.post(mUpdateResults);
	    if(_data!=null)
		   Log.v("AppAdView","_data.getAdID() = "+_data.getAdID() +"  "+ "_data.getClickURL().equals = " +_data.getClickURL() );
	    if(_data!=null && !_data.getClickURL().equals("") ){
	    	UserInfoData info = new UserInfoData();
	    	info.setActionType(UserInfoData.ACTION_TYPE_IMPRESSION);
	    	info.setAppID(AppConnection.getAppID());
	    	info.setAdType(UserInfoData.AD_TYPE_BANNER);
	    	info.setAdID(_data.getAdID());
	    	info.setCY("");
	    	info.setLat("");
	    	info.setLon("");
	    	info.setAdLayout(_data.getLayoutNo());
	    	info.setTime(AppConnection.getTimeNow());
	    	info.setUserID(AppConnection.getDeviceID());
	    	info.setContent(_data.getClickURL());
	    	Log.v("AppAdView","info.getContent() = " + info.getContent());
			ActionManager.actionASync(null, info, context);
	    }
		
	}

	@Override
	public void getDisplayAdResponseFailed(String error) {
		resetViews=true;
	    mHandler.post(mUpdateResults);
	}
}
