/*
 * Restores notes from a backup as a chain of persisted steps, so an interrupted import can be
 * undone. The forward order is MOVE_OLD_FILES, BACKUP_OLD_DB, CREATE_NEW_DB, EXTRACT_BACKUP,
 * REMOVE_OLD_DATA and back to NOT_IMPORTING; each onProcess call does one step, and each state
 * change is written to an import_state file before it takes effect in memory. rollback walks the
 * chain backwards, discarding pending rows, restoring the old database and moving the old images
 * back. One shared instance holds the state, open streams and progress, and initialize must run
 * first because getState locks on the state loaded there.
 */
package com.lorletia.shotnote;

import android.content.Context;

import com.orm.core.Database;
import com.orm.core.DatabaseManager;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * インポート時のステートマシン.<br>
 */
class SNDataManager$ImportStateMachine {
    private static final String TAG = SNDataManager$ImportStateMachine.class.getSimpleName();
    private static SNDataManager$ImportStateMachine mSelf = null;
    /**
     * Current step; loaded from import_state by initState and changed only through changeState.
     */
    private ImportState mState;
    /**
     * Raw file stream under mZis; kept so it can be closed after a header failure, before any
     * ZipInputStream exists.
     */
    private InputStream mIs;
    /**
     * Null means the backup file is not open yet, so the next EXTRACT_BACKUP step opens it instead
     * of reading an entry.
     */
    private ZipInputStream mZis;
    private SNDataManager.BackupFileInfo mFileInfo;
    private ImportStateMachineListener mListener;
    /**
     * Number of metadata entries turned into notes; must equal the header's note count for the
     * import to succeed.
     */
    private int mProgress;

    private SNDataManager$ImportStateMachine() {
    }

    /**
     * ステートマシンを取得する.<br>
     * @return ステートマシン
     */
    public static SNDataManager$ImportStateMachine getInstance() {
        if (null == mSelf) {
            mSelf = new SNDataManager$ImportStateMachine();
        }
        return mSelf;
    }

    public void initialize(Context context) {
        // Loads the persisted state, then undoes an import left unfinished, so data is back to the
        // old notes or, from REMOVE_OLD_DATA, the cleanup is completed.
        initState(context);
        rollback(context);
    }

    /**
     * インポート処理を実行する.<br>
     * @param context コンテキスト
     * @param fileInfo インポートファイル情報
     * @param listener 途中経過を受け取るリスナ
     * @return 結果
     */
    public SNDataManager.ImportError processImport(Context context, SNDataManager.BackupFileInfo fileInfo,
            ImportStateMachineListener listener) {

        mProgress = 0;
        mZis = null; // closeするのはステートマシンの状態変化からとする
        mFileInfo = fileInfo;
        mListener = listener;

        // Entering the first step writes import_state, so an interruption from here on is undone
        // by the next initialize.
        changeState(context, ImportState.MOVE_OLD_FILES);

        SNDataManager.ImportError error = SNDataManager.ImportError.NO_ERROR;
        for (;;) {
            // Cancellation is checked before every step, between ZIP entries as well, and drops
            // any rows not yet flushed.
            if (mListener.needCancel()) {
                error = SNDataManager.ImportError.FAILED;
                UnitOfWork.getInstance().discard();
                closeZis();
                break;
            }

            error = onProcess(context);
            if (SNDataManager.ImportError.NO_ERROR != error) {
                break;
            } else {
                // Progress is reported after every successful step, not only after notes, so the
                // same count may be sent several times.
                mListener.onProgressUpdate(mProgress, mFileInfo.noteNum);
            }

            // インポート完了
            if (ImportState.NOT_IMPORTING == getState()) {
                return SNDataManager.ImportError.NO_ERROR;
            }
        }

        // Rollback runs here only when cancellation is not requested; otherwise the saved state is
        // left as it is.
        if (!listener.needCancel()) {
            // 失敗時ロールバック
            rollback(context);
        }

        return error;
    }

    private void rollback(Context context) {
        while (ImportState.NOT_IMPORTING != getState()) { // 未インポート状態に戻るまで繰り返す
            if (!onRollback(context)) {
                // SD抜かれるなどして中断、後に回復したら再開
                break;
            }
        }
    }

    private boolean onRollback(Context context) {
        switch (getState()) {
            case NOT_IMPORTING:
                break;
            case MOVE_OLD_FILES:
                // With images on an SD card that is not mounted, nothing is moved and rollback
                // stops with the state still MOVE_OLD_FILES.
                if (SNDataManager.getCurrentSaveLocation(context).equals("sd_card")
                        && !SNDataManager.isSDCardAvailable()) {
                    // SDカードが外されていたら一時中断
                    return false;
                }
                // 既存データをバックアップディレクトリからもどす
                if (!moveImageFiles(importBackupDir(context), filesDir(context))) {
                    // The images not moved back stay in the backup directory for the next start.
                    return false;
                }
                // Runs only after every image was moved back; the database copy kept in the same
                // directory is removed with it.
                deleteDir(importBackupDir(context));
                changeState(context, ImportState.NOT_IMPORTING);
                break;
            case BACKUP_OLD_DB:
                if (SNDataManager.getCurrentSaveLocation(context).equals("sd_card")
                        && !SNDataManager.isSDCardAvailable()) {
                    // SDカードが外されていたら一時中断
                    return false;
                }
                // 保存先の画像ファイルを削除
                removeImageFiles(filesDir(context));
                // The removal result is ignored and the state moves back either way; after
                // MOVE_OLD_FILES the only numbered images left in the save directory are extracted
                // ones.
                changeState(context, ImportState.MOVE_OLD_FILES);
                break;
            case CREATE_NEW_DB:
                // バックアップから戻す
                DatabaseManager.getInstance().restore(importBackupDir(context).getPath());
                // The restore result is not checked; the state moves back regardless.
                changeState(context, ImportState.BACKUP_OLD_DB);
                break;
            case EXTRACT_BACKUP:
                // Notes read before the cut are still pending and are dropped. The extracted
                // images are removed by the BACKUP_OLD_DB step.
                UnitOfWork.getInstance().discard();
                changeState(context, ImportState.CREATE_NEW_DB);
                break;
            case REMOVE_OLD_DATA:
                // The new data is already committed, so reaching this state during rollback
                // completes the import instead of undoing it.
                deleteDir(importBackupDir(context));
                changeState(context, ImportState.NOT_IMPORTING);
                break;
        }
        return true;
    }

    private FilenameFilter mFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            // Matches names that start with digits and contain .jpg, such as 12.jpg, 12_custom.jpg
            // and 12_thumb.jpg; names without a leading digit, such as .nomedia, are left alone.
            Pattern p = Pattern.compile("^[0-9]+.*\\.jpg");
            return p.matcher(filename).find();
        }
    };

    private SNDataManager.ImportError onProcess(Context context) {

        SNDataManager.ImportError error = SNDataManager.ImportError.NO_ERROR;
        switch (getState()) {
            case NOT_IMPORTING:
                // インポート未実行状態
                break;
            case MOVE_OLD_FILES:
                // 既存データをバックアップディレクトリへ移動
                error = moveImageFilesWithStorageCheck(filesDir(context), importBackupDir(context));
                // On failure or low space the state stays MOVE_OLD_FILES, so rollback moves back
                // whatever was already moved.
                if (SNDataManager.ImportError.NO_ERROR != error) {
                    return error;
                }
                changeState(context, ImportState.BACKUP_OLD_DB);
                break;
            case BACKUP_OLD_DB:
                // Saves the current database into import_backup before it is replaced.
                if (DatabaseManager.getInstance().backup(importBackupDir(context).getPath())) {
                    changeState(context, ImportState.CREATE_NEW_DB);
                } else {
                    return SNDataManager.ImportError.FAILED;
                }
                break;
            case CREATE_NEW_DB:
                // After a fresh database is created, initEntity(context, db) opens it with the
                // app's database name and version.
                if (DatabaseManager.getInstance().create(context)) {
                    // 新規のDBでテーブルを作成
                    SNDataManager.initEntity(context, Database.getInstance());
                    changeState(context, ImportState.EXTRACT_BACKUP);
                } else {
                    return SNDataManager.ImportError.FAILED;
                }
                break;
            case EXTRACT_BACKUP:
                // Stays in EXTRACT_BACKUP across calls; extractBackup itself moves on to
                // REMOVE_OLD_DATA after the last entry.
                error = extractBackup(context);
                if (SNDataManager.ImportError.NO_ERROR != error) {
                    return error;
                }
                break;
            case REMOVE_OLD_DATA:
                // 既存データをバックアップディレクトリから削除
                deleteDir(importBackupDir(context));
                changeState(context, ImportState.NOT_IMPORTING);
                break;
        }
        return error;
    }

    /**
     * 1エントリずつ展開する.<br>
     * @param context コンテキスト
     * @return 展開終了時に NO_ERROR
     */
    private SNDataManager.ImportError extractBackup(Context context) {
        SNDataManager.ImportError error = SNDataManager.ImportError.NO_ERROR;
        try {
            // The first call only opens the file, checks its header and wraps it in a
            // ZipInputStream; each later call handles one entry.
            if (null == mZis) {
                // バックアップファイルオープン& ZipInputStream作成
                mIs = new FileInputStream(new File(mFileInfo.filePath));

                // A header that does not match the scanned file info fails the import before any
                // entry is read.
                if (!readBackupFileHeader(mIs)) {
                    mIs.close();
                    return SNDataManager.ImportError.FAILED;
                }
                mZis = new ZipInputStream(mIs);
            } else {
                ZipEntry entry = mZis.getNextEntry();
                if (null == entry) {
                    closeZis();

                    // Each metadata entry adds one to mProgress, so a missing or extra note fails
                    // the import even when the ZIP was read to its end.
                    if (mFileInfo.noteNum != mProgress) {
                        error = SNDataManager.ImportError.FAILED;
                    } else {
                        // Rows built by createNote stay pending in the UnitOfWork until this
                        // single flush, so a failure before here writes no notes to the new
                        // database.
                        if (!UnitOfWork.getInstance().flush(false)) {
                            error = SNDataManager.ImportError.FAILED;
                        } else {
                            // 成功
                            changeState(context, ImportState.REMOVE_OLD_DATA);
                        }
                    }
                } else {
                    error = extractFile(context, mZis, entry);
                    mZis.closeEntry();
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
            error = SNDataManager.ImportError.FAILED;
            // A ZipException also clears mIs and mZis here; the shared cleanup below then finds
            // both null.
            closeIs();
        } catch (IOException e) {
            e.printStackTrace();
            error = SNDataManager.ImportError.FAILED;
        } catch (JSONException e) {
            e.printStackTrace();
            error = SNDataManager.ImportError.FAILED;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            error = SNDataManager.ImportError.FAILED;
        }

        if (SNDataManager.ImportError.NO_ERROR != error) {
            // 失敗時はDBの更新をキャンセル
            UnitOfWork.getInstance().discard();
            closeZis();
            closeIs();
        }

        return error;
    }

    private void closeZis() {
        // closeで例外を投げられても対応出来ないので、ログ出力のみ
        if (mZis != null) {
            // Closes both streams and clears mZis; mIs keeps its reference.
            try {
                mZis.close();
                mIs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mZis = null;
    }

    private void closeIs() {
        if (mIs != null) {
            try {
                mIs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mZis = null;
        mIs = null;
    }

    private SNDataManager.ImportError extractFile(Context context, ZipInputStream zis, ZipEntry entry)
            throws IOException, JSONException {
        Log.d(TAG, "extractFile() entry=" + entry.getName());

        String paths[] = entry.getName().split("/");
        if (3 > paths.length) {
            return SNDataManager.ImportError.FAILED;
        }

        // The folder number becomes both the note id and the base of its image names, so restored
        // ids run from 1 to the note count.
        int noteId = Integer.parseInt(paths[1]);

        // Images are written straight into the current save directory under the note's id; other
        // names are logged and skipped.
        if ("metadata.json".equals(paths[2])) {
            createNote(zis, noteId);
        } else if ("original.jpg".equals(paths[2])) {
            extractFile(zis, SNDataManager.originalFilePath(context, noteId));
        } else if ("custom.jpg".equals(paths[2])) {
            extractFile(zis, SNDataManager.customFilePath(context, noteId));
        } else if ("thumbnail.jpg".equals(paths[2])) {
            extractFile(zis, SNDataManager.thumbnailFilePath(context, noteId));
        } else {
            Log.i(TAG, "Unexpected file entry : " + entry.getName());
        }

        // データ移動に必要な空き容量(10MB)
        return storageErrorKind2ImportError(SNDataManager.checkStorage(
                SNDataManager.getCurrentSaveLocation(context), SNDataManager.STORAGE_MIN_TO_MOVE_DATA));
    }

    private SNDataManager.ImportError storageErrorKind2ImportError(SNDataManager.StorageErrorKind sErr) {
        // EXTERNAL_NOT_AVAILABLE becomes FAILED.
        switch (sErr) {
            case NO_ERROR:
                return SNDataManager.ImportError.NO_ERROR;
            case INTERNAL_FULL:
                return SNDataManager.ImportError.INTERNAL_FULL;
            case EXTERNAL_FULL:
                return SNDataManager.ImportError.EXTERNAL_FULL;
            case EXTERNAL_NOT_AVAILABLE:
            default:
                return SNDataManager.ImportError.FAILED;
        }
    }

    private void createNote(ZipInputStream zis, int id) throws IOException, JSONException {
        byte buf[] = new byte[1024];
        // Bytes are decoded once at the end, so a character split between two reads stays whole.
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        for (;;) {
            int size = zis.read(buf);
            if (-1 == size) {
                break;
            }
            sb.write(buf, 0, size);
        }

        // Decoded with the platform default charset, the same one getBytes used when the backup
        // was written.
        JSONObject json = new JSONObject(sb.toString());

        UnitOfWork uow = UnitOfWork.getInstance();
        Table table = Table.find("note");
        // The row is built against the UnitOfWork; nothing reaches the database until
        // extractBackup reaches the end of the ZIP.
        Row row = new Row(table, uow);

        row.setValue("id", id);
        row.setValue("title", json.getString("title"));
        // Trimming values are read only when rotation is present; every other key must exist, or
        // getInt and getString throw JSONException and the import fails.
        if (json.has("rotation")) {
            row.setValue("rotation", json.getInt("rotation"));
            row.setValue("trimming_x_offset", json.getInt("trimming_x_offset"));
            row.setValue("trimming_y_offset", json.getInt("trimming_y_offset"));
            row.setValue("trimming_width", json.getInt("trimming_width"));
            row.setValue("trimming_height", json.getInt("trimming_height"));
        }
        row.setValue("brightness", json.getInt("brightness"));
        row.setValue("binalized", json.getInt("binalized"));
        row.setValue("date", json.getString("date"));
        row.setValue("number", json.getString("number"));
        row.setValue("take_date", json.getString("take_date"));

        // Tag titles are copied as they are into a list for the tag relation defined in
        // initEntity.
        ArrayList<Object> tagList = new ArrayList<Object>();
        JSONArray jTagList = json.getJSONArray("tag");
        for (int i = 0, cnt = jTagList.length(); i < cnt; i++) {
            tagList.add(jTagList.get(i));
        }
        row.setValue("tag", tagList);

        // Counts notes, not entries; image entries do not advance progress.
        mProgress++;
        Log.i(TAG, "Created note object. id=" + id);
    }

    private void extractFile(ZipInputStream zis, String filepath) throws IOException {
        // Overwrites any file already at the path; the 64 KB buffer means fewer writes for large
        // images.
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(filepath), 65536);

        byte buffer[] = new byte[1024];
        int readLength = 0;
        int zeroCount = 0;
        try {
            while (-1 != (readLength = zis.read(buffer))) {
                // Zero-byte reads are counted over the whole entry, not in a row: reads of 1024,
                // 0, 512 and 0 bytes throw on the second zero, before anything more is written.
                if (0 == readLength) {
                    zeroCount++; // 0バイト読み込みが2回以上あれば壊れていると判断
                }
                if (1 < zeroCount) {
                    throw new ZipException("Probably zip entry is broken.");
                }
                os.write(buffer, 0, readLength);
            }
        } finally {
            // The output file is closed even when the entry is judged broken; the partial image
            // stays until the BACKUP_OLD_DB rollback step removes numbered images.
            os.close();
        }
        Log.i(TAG, "Extracted file to " + filepath);
    }

    private boolean readBackupFileHeader(InputStream is) throws IOException {
        SNDataManager$BackupFile bkup = new SNDataManager$BackupFile();
        if (!bkup.readSignature(is)) {
            return false;
        }
        SNDataManager$BackupFile.Header header = bkup.readHeader(is);
        // The note count in the file must equal the one seen when the file was scanned.
        if (mFileInfo.noteNum != header.getNoteNum()) {
            return false;
        }
        if (!bkup.readDataChunk(is)) {
            return false;
        }
        return true;
    }

    /**
     * ステートファイルを読み込む.<br>
     * @param context コンテキスト
     */
    private void initState(Context context) {
        // Loads only once per process; later initialize calls keep the state already in memory.
        if (null != mState) {
            return;
        }

        try {
            File file = new File(SNDataManager.internalFilesDirectoryPath(context), "import_state");
            try (FileInputStream fis = new FileInputStream(file)) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                mState = (ImportState)ois.readObject();
            }
        } catch (Exception e) {
            // A missing or unreadable state file counts as no import in progress.
            mState = ImportState.NOT_IMPORTING;
        }
    }

    private ImportState getState() {
        // Needs initState to have run first, since it locks on mState itself.
        synchronized (mState) {
            return mState;
        }
    }

    private void changeState(Context context, ImportState state) {
        synchronized (mState) {
            Log.d(TAG, String.format("changeState() %s => %s", mState.toString(), state.toString()));

            try {
                File file = new File(SNDataManager.internalFilesDirectoryPath(context), "import_state");
                // The new state is written to disk before mState changes; a write failure is only
                // logged and the in-memory state still changes.
                FileOutputStream fos = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // Java serializes an enum constant by its name, so renaming a constant makes an
                // old state file unreadable and initState falls back to NOT_IMPORTING.
                oos.writeObject(state);
                oos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mState = state;
        }
    }

    private File importBackupDir(Context context) {
        // Lives under the app's data directory, not the save directory, and is created again on
        // every call when missing, even right after deleteDir removed it.
        File file = new File(context.getApplicationInfo().dataDir + File.separator
                + "import_backup");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private File filesDir(Context context) {
        return new File(SNDataManager.filesDirectoryPath(context));
    }

    private boolean deleteDir(File file) {
        // ディレクトリだったら中身を先に削除する
        boolean isDir = file.isDirectory();
        if (isDir) {
            // Deletes depth first and stops at the first child it cannot delete, leaving the rest
            // in place.
            for (File child : file.listFiles()) {
                if (!deleteDir(child)) {
                    return false;
                }
            }
        }

        boolean ret = file.delete();
        if (ret) {
            Log.d(TAG, String.format("Deleted %s. %s", isDir ? "dir" : "file", file));
        }
        return ret;
    }

    private static boolean moveFile(File src, File dst) {
        // Copy, then delete: a failed copy keeps the source; a failed delete leaves both files and
        // returns false.
        if (!SNDataManager.copyFile(src, dst)) {
            return false;
        }
        if (!src.delete()) {
            return false;
        }
        Log.d(TAG, String.format("Moved file. %s -> %s", src, dst));
        return true;
    }

    private boolean moveImageFiles(File src, File dst) {
        // Stops at the first failure; files not yet moved stay in src.
        for (File file : src.listFiles(mFilter)) {
            if (!moveFile(file, new File(dst, file.getName()))) {
                return false;
            }
        }
        return true;
    }

    private SNDataManager.ImportError moveImageFilesWithStorageCheck(File src, File dst) {
        for (File file : src.listFiles(mFilter)) {
            if (!moveFile(file, new File(dst, file.getName()))) {
                return SNDataManager.ImportError.FAILED;
            }

            // データ移動に必要な空き容量(10MB)
            if (SNDataManager.STORAGE_MIN_TO_MOVE_DATA > SNDataManager.getInternalMemoryAvailableSize()) {
                return SNDataManager.ImportError.INTERNAL_FULL;
            }
            // Both storages are checked after each move whatever the save location is, since
            // import_backup is internal while the save directory may be external; zero free
            // external bytes counts as FAILED.
            if (0 == SNDataManager.getExternalMemoryAvailableSize()) {
                return SNDataManager.ImportError.FAILED;
            }
            if (SNDataManager.STORAGE_MIN_TO_MOVE_DATA > SNDataManager.getExternalMemoryAvailableSize()) {
                return SNDataManager.ImportError.EXTERNAL_FULL;
            }
        }
        return SNDataManager.ImportError.NO_ERROR;
    }

    private boolean removeImageFiles(File parent) {
        // Stops at the first file it cannot delete.
        for (File file : parent.listFiles(mFilter)) {
            if (!file.delete()) {
                return false;
            }
            Log.d(TAG, String.format("Removed image file. %s", file));
        }
        return true;
    }

    /**
     * インポートの状態.<br>
     */
    enum ImportState {
        /**
         * Declaration order is the forward order of onProcess; rollback steps back one state at a
         * time, except from REMOVE_OLD_DATA, which finishes.
         */
        NOT_IMPORTING, // インポート未実行
        MOVE_OLD_FILES, // 既存画像を内部ストレージにいったん退避
        BACKUP_OLD_DB, // 既存DBをバックアップ
        CREATE_NEW_DB, // インポート用にテーブルを初期化
        EXTRACT_BACKUP, // バックアップを展開
        REMOVE_OLD_DATA, // 退避していたファイルを削除
    }

    /**
     * Implemented by the import background task: needCancel is polled before every step, and
     * onProgressUpdate gets the notes created so far and the expected count.
     */
    public interface ImportStateMachineListener {
        void onProgressUpdate(int progress, int max);

        boolean needCancel();
    }
}
