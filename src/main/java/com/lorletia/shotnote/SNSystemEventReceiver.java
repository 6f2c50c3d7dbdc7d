/*
 * Forwards media mount and unmount broadcasts whose data string contains "sdcard" to observers
 * held in a static set, as SNGlobal event ids. When no observer is registered, the latest event is
 * held and handed to the next observer added, then cleared. A later event overwrites an earlier
 * held one. initialize empties both the set and the held event.
 */
package com.lorletia.shotnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.util.HashSet;

public class SNSystemEventReceiver extends BroadcastReceiver {
    private static final String TAG = SNSystemEventReceiver.class.getSimpleName();

    private static HashSet<SNMainActivity.SNSystemEventObserver> mEventObservers = new HashSet<SNMainActivity.SNSystemEventObserver>();
    /**
     * -1 means no event is waiting.
     */
    private static int mLastEvent = -1;


    public SNSystemEventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Receive media mount broadcast action=" + intent.getAction()
                + " dataString=" + intent.getDataString());
        // Events for other storage, whose data string lacks "sdcard", are ignored.
        if(intent.getDataString().contains("sdcard")) {
            if(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                receiveStorageEvent(SNGlobal.SYSTEM_EVENT_SDCARD_MOUNTED);
            }
            if(Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                //ストレージがチェック中でない場合のみ通知する
                if(!Environment.MEDIA_CHECKING.equals(Environment.getExternalStorageState())){
                    receiveStorageEvent(SNGlobal.SYSTEM_EVENT_SDCARD_UNMOUNTED);
                }
            }
        }
    }

    public static void addEventObserver(SNMainActivity.SNSystemEventObserver eventObserver) {
        mEventObservers.add(eventObserver);
        if(-1 != mLastEvent) {
            // Only the first observer added after a held event receives it, since the event is
            // cleared right after delivery.
            eventObserver.notifyEvent(mLastEvent);
            mLastEvent = -1;
        }
    }

    public static void removeEventObserver(SNMainActivity.SNSystemEventObserver eventObserver) {
        mEventObservers.remove(eventObserver);
    }

    private static void receiveStorageEvent(int id) {
        if(mEventObservers.isEmpty()) {
            mLastEvent = id;
        } else {
            for (SNMainActivity.SNSystemEventObserver eventObserver : mEventObservers) {
                eventObserver.notifyEvent(id);
            }
        }
    }

    public static void initialize() {
        mEventObservers.clear();
        mLastEvent = -1;
    }

}
