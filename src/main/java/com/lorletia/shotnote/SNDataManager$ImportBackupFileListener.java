package com.lorletia.shotnote;

public interface SNDataManager$ImportBackupFileListener {
    void onStart();

    /**
     * progress is the number of notes created so far, and max is the note count from the header.
     */
    void onProgressUpdate(int progress, int max);

    void onFinish(SNDataManager$ImportError error);

    boolean needCancel();
}
