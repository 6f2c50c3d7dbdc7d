/*
 * Finds backup files in the background by walking external storage for .shotnote files, reading
 * each one's signature and header, and returning their info newest first. Files whose signature
 * does not match are skipped silently; a header that fails to parse is logged and skipped.
 */
package com.lorletia.shotnote;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * バックアップファイルをスキャンする.<br>
 */
class SNDataManager$ScanBackupFileTask extends
        SNBackgroundTask<Void, ArrayList<SNDataManager.BackupFileInfo>> {

    private SNDataManager.ScanBakupFileListener mListener;

    public SNDataManager$ScanBackupFileTask(SNDataManager.ScanBakupFileListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // ワーカースレッド開始
        mListener.onStart();
    }

    /**
     * The filter does the recursion: a subdirectory is searched, adding its matches to list, and
     * is then rejected, so only files reach files. Names starting with a dot, files and
     * directories alike, are skipped.
     */
    final boolean searchFile(File path, final ArrayList<File> list) {
        File[] files = path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.startsWith(".")) {
                    return false;
                }

                File f = new File(dir, filename);
                if (f.isDirectory()) {
                    return searchFile(f, list);
                }
                if (filename.endsWith(SNDataManager$BackupFile.FILE_EXTENTION)) {
                    return true;
                }
                return false;
            }
        });

        // listFiles returns null when a directory cannot be read; that directory then adds
        // nothing.
        if (null != files) {
            for (File file : files) {
                list.add(file);
            }
        }
        // Always false, which is what keeps a searched directory out of its parent's listing.
        return false;
    }

    @Override
    protected ArrayList<SNDataManager.BackupFileInfo> doInBackground(Void... params) {

        ArrayList<SNDataManager.BackupFileInfo> ret = new ArrayList<SNDataManager.BackupFileInfo>();
        ArrayList<File> fileList = new ArrayList<File>();

        // Starts at the root of external storage, so backups placed anywhere on it are found, not
        // only those in the backup directory.
        searchFile(Environment.getExternalStorageDirectory(), fileList);

        for (File file : fileList) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                SNDataManager$BackupFile bkup = new SNDataManager$BackupFile();
                if (bkup.readSignature(is)) {
                    SNDataManager$BackupFile.Header header = bkup.readHeader(is);
                    // Only the signature and header are read here; the DATA tag and ZIP contents
                    // are checked at import.
                    ret.add(new SNDataManager.BackupFileInfo(header, file.getAbsolutePath()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // 日時で降順(新しいデータが上)にソート
        Collections.sort(ret, new Comparator<SNDataManager.BackupFileInfo>() {
            @Override
            public int compare(SNDataManager.BackupFileInfo obj1, SNDataManager.BackupFileInfo obj2) {
                // 比較元と比較先を入れ替える
                String time1 = obj1.createTimeStamp;
                String time2 = obj2.createTimeStamp;
                // Times in yyyy/MM/dd HH:mm:ss form sort as text in date order; comparing time2
                // with time1 puts the newest first.
                return time2.compareTo(time1);
            }
        });

        return ret;
    }

    @Override
    protected void onPostExecute(ArrayList<SNDataManager.BackupFileInfo> fileInfoList) {
        mListener.onFinish(fileInfoList);
    }
}
