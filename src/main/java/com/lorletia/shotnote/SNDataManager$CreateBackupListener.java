package com.lorletia.shotnote;

public interface SNDataManager$CreateBackupListener {
    void onStart();

    void onFinish(SNDataManager$BackupError error);

    /**
     * Polled once after each note is written. True aborts the backup and deletes the partial file.
     */
    boolean needCancel();
}
