package com.lorletia.shotnote;

public interface SNDataManager$OnChangeSaveLocationListener {
    void onStart();

    void onFinish(SNDataManager$ChangeSaveLocationError error, String location);

    /**
     * Polled after each copied file. True removes the copies made so far.
     */
    boolean needCancel();
}
