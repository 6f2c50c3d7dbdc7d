package com.lorletia.shotnote;

import java.util.ArrayList;

public interface SNDataManager$ScanBakupFileListener {
    void onStart();

    /**
     * The list is sorted newest first and may be empty.
     */
    void onFinish(ArrayList<SNDataManager$BackupFileInfo> list);
}
