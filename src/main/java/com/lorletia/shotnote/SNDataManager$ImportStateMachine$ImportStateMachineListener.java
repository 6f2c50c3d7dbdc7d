package com.lorletia.shotnote;

public interface SNDataManager$ImportStateMachine$ImportStateMachineListener {
    void onProgressUpdate(int progress, int max);

    /**
     * Checked before each step. Returning true stops the import and skips the immediate rollback.
     */
    boolean needCancel();
}
