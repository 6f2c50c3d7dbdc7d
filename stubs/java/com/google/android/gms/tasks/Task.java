// Stand-in for Play services' Task: a result to come. Listeners run on the main thread, in the
// order they were added, once the task has completed.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<Runnable> mWaiting = new ArrayList<Runnable>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    /**
     * A second call overwrites the result without throwing, unlike Play services, where completing
     * a task twice fails.
     */
    synchronized void complete(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
        mComplete = true;
        for (Runnable listener : mWaiting) {
            mMain.post(listener);
        }
        mWaiting.clear();
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return add(() -> {
            if (mException == null) {
                listener.onSuccess(mResult);
            }
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return add(() -> {
            if (mException != null) {
                listener.onFailure(mException);
            }
        });
    }

    private synchronized Task<TResult> add(Runnable listener) {
        if (mComplete) {
            mMain.post(listener);
        } else {
            mWaiting.add(listener);
        }
        return this;
    }
}
