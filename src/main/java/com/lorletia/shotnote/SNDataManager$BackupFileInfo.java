package com.lorletia.shotnote;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * バックアップファイルの情報.<br>
 */
public class SNDataManager$BackupFileInfo {
    private static SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public SNDataManager$BackupFileInfo(SNDataManager$BackupFile$Header header, String fp) {
        createTimeStamp = header.getCreateTimeStamp();
        deviceName = header.getDeviceName();
        noteNum = header.getNoteNum();
        filePath = fp;
        try {
            // The header's yyyyMMddHHmmss is reformatted for display. On a parse failure the raw
            // header string is kept. Both forms sort chronologically as strings.
            Date d = SNDataManager$BackupFile.TIMESTAMP_FORMAT.parse(header.getCreateTimeStamp());
            createTimeStamp = TIMESTAMP_FORMAT.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String createTimeStamp;
    public String deviceName;
    public int noteNum;
    public String filePath;
}
