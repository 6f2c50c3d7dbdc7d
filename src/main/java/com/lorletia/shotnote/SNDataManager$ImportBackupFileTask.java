/*
 * Runs a restore from one backup file in the background by handing the work to the shared import
 * state machine. The machine's progress and cancel callbacks are bridged to the caller's listener,
 * and the final ImportError goes to onFinish.
 */
package com.lorletia.shotnote;

import android.content.Context;

/**
 * ファイルからデータを復元する.<br>
 */
class SNDataManager$ImportBackupFileTask extends SNBackgroundTask<Void, SNDataManager.ImportError> {

    SNDataManager.ImportBackupFileListener mListener;
    private SNDataManager.BackupFileInfo mFileInfo;
    private Context mContext;

    public SNDataManager$ImportBackupFileTask(Context context, SNDataManager.BackupFileInfo fileInfo,
            SNDataManager.ImportBackupFileListener listener) {
        mContext = context;
        mFileInfo = fileInfo;
        mListener = listener;
    }

    /**
     * Called from the worker during the import; the listener call is wrapped in a Runnable and
     * handed to post instead of being made directly. The parameters are final so the Runnable can
     * capture them.
     */
    final void notifyProgress(final int progress, final int max) {
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onProgressUpdate(progress, max);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        // ワーカースレッド開始
        mListener.onStart();
    }

    /**
     * Blocks until the state machine reaches NOT_IMPORTING or stops with an error; the same
     * singleton serves every import.
     */
    @Override
    protected SNDataManager.ImportError doInBackground(Void... params) {

        // エントリ抜き取り状態マシン(リカバリ付き)
        return SNDataManager$ImportStateMachine.getInstance().processImport(mContext, mFileInfo,
                new SNDataManager$ImportStateMachine.ImportStateMachineListener() {
                    @Override
                    public void onProgressUpdate(int progress, int max) {
                        notifyProgress(progress, max);
                    }

                    @Override
                    public boolean needCancel() {
                        return mListener.needCancel();
                    }
                });
    }

    @Override
    protected void onPostExecute(SNDataManager.ImportError error) {
        mListener.onFinish(error);
        mContext = null;
    }
}
