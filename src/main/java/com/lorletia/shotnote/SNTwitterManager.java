package com.lorletia.shotnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.orm.core.Row;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Posts notes to Twitter through the Twitter Kit composer: one tweet per note, with the note's
 * image and the given text. The account is the active Twitter Kit session.
 */
public class SNTwitterManager {
    private static final String UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
    private static final String UPLOAD_FAILURE = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";

    Context mContext;

    /**
     * True while a Twitter session is active, as the settings screen shows it.
     */
    public static boolean isAcountEnable(Context context) {
        return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
    }

    public SNTwitterManager(Context context) {
        mContext = context;
    }

    /**
     * Opens one composer per row and waits for each upload result broadcast, so it must run off the
     * main thread (the broadcasts arrive there). One failed upload makes the whole result FAILED.
     */
    public TwitterError tweet(ArrayList<Row> rows, String text) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            return new TwitterError(TwitterError.Kind.FAILED, "no active Twitter session");
        }
        final CountDownLatch results = new CountDownLatch(rows.size());
        final int[] failures = new int[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!UPLOAD_SUCCESS.equals(intent.getAction())) {
                    failures[0]++;
                }
                results.countDown();
            }
        };
        IntentFilter filter = new IntentFilter(UPLOAD_SUCCESS);
        filter.addAction(UPLOAD_FAILURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
        try {
            for (Row row : rows) {
                Intent intent = new ComposerActivity.Builder(mContext)
                        .session(session)
                        .image(Uri.fromFile(SNDataManager.customFile(mContext, row)))
                        .text(text)
                        .createIntent();
                mContext.startActivity(intent);
            }
            results.await();
        } catch (Exception e) {
            return new TwitterError(TwitterError.Kind.UNKNOWN, e.toString());
        } finally {
            mContext.unregisterReceiver(receiver);
        }
        if (failures[0] > 0) {
            return new TwitterError(TwitterError.Kind.FAILED, failures[0] + " of " + rows.size() + " tweets failed");
        }
        return new TwitterError(TwitterError.Kind.SUCCESS, "");
    }

    /**
     * Result of tweet. DUPLICATE is not told apart by the composer's broadcasts.
     */
    public static class TwitterError {
        public enum Kind {
            SUCCESS,
            FAILED,
            DUPLICATE,
            UNKNOWN
        }

        public final Kind kind;
        private final String message;

        TwitterError(Kind kind, String message) {
            this.kind = kind;
            this.message = message;
        }

        public String toErrorMessage() {
            return message;
        }
    }
}
