/*
 * Gates the app's launch: each onResume checks storage with SNDataManager.checkStorageForLaunch
 * and either shows a dialog that closes the activity on OK or calls launch(). launch() waits while
 * the camera state equals SNCameraViewActivity.STATE_TAKING by reposting itself every 500 ms, then
 * initializes SNSharedAction and SNSystemEventReceiver and starts SNMainListActivity. Static flags
 * are shared with other classes through exit(), isFirstCall() and setCameraState(). exit() makes
 * the next onCreate or onResume finish the activity, and isFirstCall() returns the flag that
 * launch() set and clears it.
 */
package com.lorletia.shotnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

public class SNMainActivity extends Activity {
    /*--------------------------------------------------*/
    /* Observer
    /*--------------------------------------------------*/
    public interface SNSystemEventObserver {
    	void notifyEvent(int event);
    }
	/*--------------------------------------------------*/
	/* Constants
	/*--------------------------------------------------*/
    private static final String TAG = "SNMainActivity";

    /*--------------------------------------------------*/
    /* Members
    /*--------------------------------------------------*/
    private Handler mHandler = new Handler();
    
    /**
     * Static so exit() can set it without an instance; the first onCreate or onResume that sees it
     * finishes the activity and resets it to false.
     */
    private static boolean mExit  = false;
    /**
     * Set by each launch() and cleared by isFirstCall(), so only the first isFirstCall() after a
     * launch returns true.
     */
    private static boolean mFirstCall = false;

    // camera state and retry count used to delay the launch while a photo is being taken
    private static int mCameraStateSnap = 0;
    /**
     * Counts the delayed retries in launch(); it is static, so it lasts across instances, and it
     * is reset by a completed launch and by onDestroy.
     */
    private static int mRetryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sn_main_activity);
		// initialize Twitter Kit
        Twitter.initialize(new TwitterConfig.Builder(this).logger(new DefaultLogger(Log.DEBUG)
                )
                .twitterAuthConfig(new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                .debug(true).build());

		
        // When debug log display is on, the log buffer is cleared at startup; any failure running
        // the command is ignored.
        if(SNSettingsActivity.isDebugShowLog) {
    		try {
    			Runtime.getRuntime().exec("logcat -c");
    		} catch(Exception e) {
    			
    		}
        }
        
        if(mExit) {
            finish();
            mExit = false;
            return;
        }
        
	}

	@Override
	protected void onStart() {
		super.onStart();
		setVisible(true);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
        // Repeated here because a reused activity can resume without onCreate; the flag is cleared
        // after finish() so a later start is not closed again.
        if(mExit) {
            finish();
            mExit = false;
            return;
        }
        
        SNDataManager.StorageErrorKind result = SNDataManager.checkStorageForLaunch(this) ;
        
        switch(result) {
        case EXTERNAL_FULL : { 
        	showNotEnoughSpaceToLaunch(R.string.error_launch_sd_no_space);
        	break;
        }
        case INTERNAL_FULL : {
        	showNotEnoughSpaceToLaunch(R.string.error_launch_internal_no_space);
        	break;
        }
        // Every result other than the two full-storage cases launches the app.
        default: {
        	launch();
        	break;
        }

        }
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // A new instance then starts with the full number of retries.
        mRetryCount = 0;
	}

    /**
     * The dialog is cancelable, so Back only dismisses it and leaves the activity open without
     * launching; only the OK button finishes it.
     */
    private void showNotEnoughSpaceToLaunch(int message_resid) {
       	AlertDialog.Builder b = new AlertDialog.Builder(this);
       	b.setCancelable(true);
       	b.setTitle(R.string.error_launch_title) ;
       	b.setMessage(message_resid);
       	b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
       			@Override
       			public void onClick(DialogInterface dialog, int which) {
       				SNMainActivity.this.finish();
       			}
       		});
       	
       	b.create().show();
    }
    
    final void launch() {
    	
        // With counts 0 through 9 each call posts another try and returns, so there are at most
        // ten 500 ms waits; the call that finds the count at 10 falls through and launches anyway.
        if( SNCameraViewActivity.STATE_TAKING == mCameraStateSnap ) {
            // retry every 500 ms, at most 10 times, until the camera has finished
            if( 10 > mRetryCount ) {
                Log.i(TAG,"Camera is now taking photo. Wait for finish.");
                mHandler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        // A retry that fires after the activity began finishing stops without
                        // launching.
                        if( isFinishing() ) {
                            return ;
                        }
                        launch();
                    }
                },500);
                ++mRetryCount;
                return ;
            }
            Log.i(TAG,"Camera state hasn't change for 3 seconds. So ignore camera state and launch SHOT NOTE.");
        }
        // Both are cleared so that a stale camera state cannot hold up the next launch.
        mRetryCount = 0;
        mCameraStateSnap = 0;

        SNSharedAction.initialize();
        
        SNSystemEventReceiver.initialize();
        
        // Set before the list activity starts so that it can read the flag through isFirstCall().
        mFirstCall = true;
        // The result for this request code is only logged in onActivityResult.
        startActivityForResult(new Intent(this, SNMainListActivity.class),
                6);

    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,String.format("onActivityResult() (--!) requestCode=%d - resultCode=%d data=%s",requestCode,resultCode,data));
        super.onActivityResult(requestCode, resultCode, data);

    }
    
    public static void exit() {
        mExit = true;
    }
    
    public static boolean isFirstCall() {
    	boolean old = mFirstCall ;
        mFirstCall = false;
        return old;
    }

    public static void setCameraState(int state) {
        mCameraStateSnap = state;
    }

}
