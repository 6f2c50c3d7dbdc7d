/*
 * Static entry point for note storage: it defines the note, tag and resolve tables, works out
 * where image files live and how they are named, checks free space, and starts the move, backup,
 * scan and import background work. The save location is cached in mCurrentSaveLocation from
 * preferences; sd_card means the app's external files directory and any other value means internal
 * storage, and every path helper follows that choice. Image names come from the note id, so a row
 * and its files stay linked without a stored path. initialize opens the database and then lets the
 * import state machine roll back an interrupted import.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.orm.core.Column;
import com.orm.core.Database;
import com.orm.core.PrimaryKeyMode;
import com.orm.core.ColumnType;
import com.orm.core.Table;
import com.orm.core.Relation;
import com.orm.core.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * データの入出力を担うクラス.<br>
 */
public class SNDataManager {

    /** 起動時に必要な空き容量(しきい値) */
    private static final int STORAGE_MIN_TO_LAUNCH = 1024 * 1024 * 5; // 5MB
    /** 写真をとる際に必要な空き容量(しきい値) */
    private static final int STORAGE_MIN_TO_TAKE_PHOTE = 1024 * 1024 * 10; // 10MB
    /** データを移動させる際に必要な空き容量(しきい値) */
    static final int STORAGE_MIN_TO_MOVE_DATA = 1024 * 1024 * 10; // 10MB

    /**
     * Fixed paths used only on API level 7 (ECLAIR_MR1), in place of getFilesDir and
     * getExternalFilesDir.
     */
    private static final String INTERNAL_STORAGE_PATH_V7 = "/data/data/" + SNGlobal.class.getPackage().getName()
            + "/files";
    private static final String EXTERNAL_STORAGE_PATH_V7 = Environment.getExternalStorageDirectory()
            + "/Android/data/"
            + SNDataManager.class.getPackage().getName() + "/files";

    /**
     * Built when the class loads; backups are written here, and the scan of all external storage
     * covers this folder too.
     */
    final static String BACKUP_DIR = Environment.getExternalStorageDirectory() + "/SHOT NOTE";

    /**
     * Cache of the save location, filled from preferences on first use and replaced by the move
     * background work after a successful move; package-visible so that code can set it.
     */
    static String mCurrentSaveLocation = null;

    private static final String BACKUP_METADATA_FILENAME = "metadata.json";
    private static final String BACKUP_ORIGINAL_FILENAME = "original.jpg";
    private static final String BACKUP_CUSTOM_FILENAME = "custom.jpg";
    private static final String BACKUP_THUMBNAIL_FILENAME = "thumbnail.jpg";
    /**
     * Suffixes placed between the note id and .jpg to form the custom and thumbnail image names.
     */
    private static final String CUSTOM_FILE_TAG = "_custom";
    private static final String THUMBNAIL_FILE_TAG = "_thumb";

    private SNDataManager() {
    }

    /**
     * イニシャライズを行う.<br>
     * @param context コンテキスト
     */
    public static void initialize(Context context) {
        // Tables must be defined and the database open before the state machine runs, since
        // rolling back may restore the database and discard pending rows.
        initEntity(context); // テーブル構造を定義

        // データインポートの状態をチェック
        SNDataManager$ImportStateMachine.getInstance().initialize(context);
    }

    /**
     * テーブル構造の定義.<br>
     * @param context コンテキスト
     */
    public static void initEntity(Context context) {

        Database db = Database.getInstance();
        // Returns at once when the database reports it is already initialized, so later calls add
        // no tables.
        if (db.isInitialized()) {
            return;
        }

        // The "tag" relation is created below but only filled in and added after the plain
        // columns.
        Table table = new Table("note");

        // システム割り当てID
        Column column = new Column("id", ColumnType.INTEGER, PrimaryKeyMode.PRIMARY_AT_INC);
        // The id is auto-incremented for new notes, but import sets it explicitly from the
        // backup's folder number.
        table.addColumn(column);

        // ノート名
        column = new Column("title", ColumnType.TEXT, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        // タグ
        Relation relation = new Relation("tag", ColumnType.TEXT);

        // 作成日
        column = new Column("date", ColumnType.TEXT, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        // number
        column = new Column("number", ColumnType.TEXT, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        // 撮影日時
        column = new Column("take_date", ColumnType.TEXT, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        // 画像の回転角度
        column = new Column("rotation", ColumnType.INTEGER, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        // トリミング範囲の左上X位置
        column = new Column("trimming_x_offset", ColumnType.INTEGER, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        // トリミング範囲の左上Y位置
        column = new Column("trimming_y_offset", ColumnType.INTEGER, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        //トリミング範囲の幅
        column = new Column("trimming_width", ColumnType.INTEGER, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        //トリミング範囲の高さ
        column = new Column("trimming_height", ColumnType.INTEGER, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        // 画像の明るさ
        column = new Column("brightness", ColumnType.INTEGER, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        // 画像が二値化しているか
        column = new Column("binalized", ColumnType.INTEGER, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        // 多対多の関連設定
        relation.setLocalKey("id");
        relation.setLinkTable("resolve");
        relation.setLinkLocalColumn("id_note");
        relation.setLinkTargetColumn("id_tag");
        relation.setTargetTable("tag");
        relation.setTargetKey("id");
        relation.setTargetColumn("title");
        // Added after the plain columns; links note.id to resolve.id_note and resolve.id_tag to
        // tag.id, exposing tag titles as the note's tag list that createNote and note2Json use.
        table.addColumn(relation);

        db.addTable(table);

        //---------------------------------------

        table = new Table("tag");

        // システム割り当てID
        column = new Column("id", ColumnType.INTEGER, PrimaryKeyMode.PRIMARY_AT_INC);
        table.addColumn(column);

        // タグ名
        column = new Column("title", ColumnType.TEXT, PrimaryKeyMode.NOT_PRIMARY);
        table.addColumn(column);

        // 多対多の関連設定
        relation = new Relation("note", ColumnType.TEXT);
        relation.setLocalKey("id");
        relation.setLinkTable("resolve");
        relation.setLinkLocalColumn("id_tag");
        relation.setLinkTargetColumn("id_note");
        relation.setTargetTable("note");
        relation.setTargetKey("id");
        relation.setTargetColumn("title");
        // Mirror relation: a tag lists the titles of its notes through the same resolve table.
        table.addColumn(relation);

        db.addTable(table);

        //---------------------------------------
        // 多対多の関連付けを行う中間テーブル
        table = new Table("resolve");

        // noteとtagの指定
        column = new Column("id_note", ColumnType.INTEGER, PrimaryKeyMode.PRIMARY);
        table.addColumn(column);
        column = new Column("id_tag", ColumnType.INTEGER, PrimaryKeyMode.PRIMARY);
        table.addColumn(column);

        db.addTable(table);

        initEntity(context, db);
    }

    static void initEntity(Context context, Database db) {
        // Also called by the import's CREATE_NEW_DB step to open the newly created database with
        // the same name and version.
        db.open(context, SNGlobal.DATABASE_NAME, SNGlobal.DATABASE_VERSION);
    }

    /**
     * 外部ストレージが利用可能か.<br>
     * @return 利用可能ならtrue
     */
    public static boolean isSDCardAvailable() {
        // True only in the MEDIA_MOUNTED state; a read-only mount or any other state counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 内部ストレージの空き容量.<br>
     * @return 空き容量(バイト)
     */
    public static long getInternalMemoryAvailableSize() {
        // -1 when there is no data directory, which every threshold check treats as too little
        // space.
        long remain = -1;
        File data = Environment.getDataDirectory();
        if (data != null) {
            StatFs statFs = new StatFs(data.getPath());
            // Block size and count are widened to long before multiplying: 4096-byte blocks times
            // 1,000,000 gives 4,096,000,000, beyond the int range.
            remain = (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks();
        }
        return remain;
    }

    /**
     * 外部ストレージの空き容量.<br>
     * @return 空き容量(バイト)
     */
    public static long getExternalMemoryAvailableSize() {
        // Same computation as for internal storage, on the external storage root.
        long remain = -1;
        File path = Environment.getExternalStorageDirectory();
        if (path != null) {
            StatFs stat = new StatFs(path.getAbsolutePath());
            remain = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        }
        return remain;
    }

    /**
     * ストレージの空き容量の判定.<br>
     * @param location sd_card 外部ストレージ、以外内部ストレージとみなす
     * @param minSize 必要な空き容量(バイト)
     * @return エラー内容
     */
    public static StorageErrorKind checkStorage(String location, int minSize) {

        StorageErrorKind kind = StorageErrorKind.NO_ERROR;

        // Any location other than sd_card is checked as internal storage. For the card, not
        // mounted and zero free bytes both give EXTERNAL_NOT_AVAILABLE; otherwise free space below
        // minSize gives EXTERNAL_FULL, for example 8 MB free against 10 MB.
        if (location.equals("sd_card")) {
            // sdカード
            if (!isSDCardAvailable()) {
                // メディアが無いか、取り外されている
                kind = StorageErrorKind.EXTERNAL_NOT_AVAILABLE;
            } else if (0 == getExternalMemoryAvailableSize()) {
                // メディアがいっぱい
                kind = StorageErrorKind.EXTERNAL_NOT_AVAILABLE;

            } else if (minSize > getExternalMemoryAvailableSize()) {
                // 空き容量不足
                kind = StorageErrorKind.EXTERNAL_FULL;
            }
        } else {
            // 内部ストレージ
            if (minSize > getInternalMemoryAvailableSize()) {
                // 空き容量不足
                kind = StorageErrorKind.INTERNAL_FULL;
            }
        }

        return kind;
    }

    public static StorageErrorKind checkStorageForLaunch(Context context) {
        // At least 5,242,880 bytes must be free at the current location.
        return checkStorage(getCurrentSaveLocation(context), STORAGE_MIN_TO_LAUNCH);
    }

    public static StorageErrorKind checkStorageForPhoto(Context context) {
        // At least 10,485,760 bytes must be free at the current location to take a photo.
        return checkStorage(getCurrentSaveLocation(context), STORAGE_MIN_TO_TAKE_PHOTE);
    }

    /**
     * 画像ファイル保存先の取得.<br>
     * @param context コンテキスト
     * @return 保存先の種類
     */
    public static String getCurrentSaveLocation(Context context) {
        if (null == mCurrentSaveLocation) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Preferences are read only while the cache is empty; default is internal.
            mCurrentSaveLocation = pref.getString("save_location_setting", "internal");
        }
        return mCurrentSaveLocation;
    }

    /**
     * 画像ファイル保存先の変更.<br>
     * @param context コンテキスト
     * @param location 保存先
     * @param listener コールバック
     */
    public static void changeSaveLocation(Context context, String location,
            OnChangeSaveLocationListener listener) {

        String prevLocation = getCurrentSaveLocation(context);
        // Returns without starting any work or calling the listener when the location is
        // unchanged.
        if (prevLocation.equals(location)) {
            return;
        }

        SNDataManager$ChangeSaveLocationTask task = new SNDataManager$ChangeSaveLocationTask(context, location,
                listener);
        // The move runs in the background; the caller learns the result only through the listener.
        task.execute();
    }

    /**
     * バックアップの作成.<br>
     * @param context コンテキスト
     * @param listener コールバック
     */
    public static void createBackup(Context context, CreateBackupListener listener) {
        SNDataManager$CreateBackupTask task = new SNDataManager$CreateBackupTask(context, listener);
        task.execute();
    }

    /**
     * 既存のバックアップファイル一覧を取得する.<br>
     * @param listener コールバック
     */
    public static void scanBackupFile(ScanBakupFileListener listener) {
        SNDataManager$ScanBackupFileTask task = new SNDataManager$ScanBackupFileTask(listener);
        task.execute();
    }

    /**
     * バックアップからデータを復元する.<br>
     * @param context コンテキスト
     * @param fileInfo 復元するバックアップファイルの情報
     * @param listener コールバック
     */
    public static void importBackupFile(Context context, BackupFileInfo fileInfo,
            ImportBackupFileListener listener) {
        SNDataManager$ImportBackupFileTask task = new SNDataManager$ImportBackupFileTask(context, fileInfo,
                listener);
        task.execute();
    }

    /**
     * 内部ストレージPATHの取得.<br>
     * @param context コンテキスト
     * @return PATH
     */
    public static String internalFilesDirectoryPath(Context context) {
        // Compares for exactly API level 7; every other level uses the Context directories.
        if (Build.VERSION_CODES.ECLAIR_MR1 == Build.VERSION.SDK_INT) {
            // Android 2.1 の場合は固定のPATHを使用
            File f = new File(INTERNAL_STORAGE_PATH_V7);
            if (!f.exists()) {
                // Creates the fixed path so it exists before it is handed out.
                f.mkdirs();
            }
            return INTERNAL_STORAGE_PATH_V7;
        } else {
            return context.getFilesDir().getPath();
        }
    }

    /**
     * 外部ストレージPATHの取得.<br>
     * @param context コンテキスト
     * @return PATH
     */
    public static String externalFilesDirectoryPath(Context context) {
        if (Build.VERSION_CODES.ECLAIR_MR1 == Build.VERSION.SDK_INT) {
            // Android 2.1 の場合は固定のPATHを使用
            File f = new File(EXTERNAL_STORAGE_PATH_V7);
            if (!f.exists()) {
                f.mkdirs();
            }
            return EXTERNAL_STORAGE_PATH_V7;
        }

        // getExternalFilesDir()がnullを返す場合がある
        File dir = context.getExternalFilesDir(null);
        if (null == dir) {
            return null;
        }
        return dir.getPath();
    }

    /**
     * 保存先PATHの取得.<br>
     * @param context コンテキスト
     * @return PATH
     */
    public static String filesDirectoryPath(Context context) {
        // Every image path helper goes through here, so all of them follow the cached save
        // location and switch sides after a move.
        if (getCurrentSaveLocation(context).equals("sd_card")) {
            Log.d(SNShowLogActivity.TAG,
                    "filesDirectoryPath externalFilesDirectoryPath: "
                            + SNDataManager.externalFilesDirectoryPath(context));
            return SNDataManager.externalFilesDirectoryPath(context);
        } else {
            Log.d(SNShowLogActivity.TAG,
                    "filesDirectoryPath internalFilesDirectoryPath: "
                            + SNDataManager.internalFilesDirectoryPath(context));
            return SNDataManager.internalFilesDirectoryPath(context);
        }
    }

    private static String originalFileName(int id) {
        // Names come from the note id: 12 gives 12.jpg, 12_custom.jpg and 12_thumb.jpg, all
        // matching the import state machine's image filter.
        return String.format("%d.jpg", id);
    }

    static String originalFileName(Row row) {
        // Same name as the id overload, with the id read from the row.
        return String.format("%d.jpg", row.getInteger("id"));
    }

    private static String customFileName(int id) {
        return String.format("%d%s.jpg", id, CUSTOM_FILE_TAG);
    }

    static String customFileName(Row row) {
        return String.format("%d%s.jpg", row.getInteger("id"), CUSTOM_FILE_TAG);
    }

    private static String thumbnailFileName(int id) {
        return String.format("%d%s.jpg", id, THUMBNAIL_FILE_TAG);
    }

    static String thumbnailFileName(Row row) {
        return String.format("%d%s.jpg", row.getInteger("id"), THUMBNAIL_FILE_TAG);
    }

    public static File originalFile(Context context, int rowId) {
        return new File(filesDirectoryPath(context), originalFileName(rowId));
    }

    public static File originalFile(Context context, Row row) {
        return new File(filesDirectoryPath(context), originalFileName(row));
    }

    public static String originalFilePath(Context context, int rowId) {
        return filesDirectoryPath(context) + "/" + originalFileName(rowId);
    }

    public static String originalFilePath(Context context, Row row) {
        return filesDirectoryPath(context) + "/" + originalFileName(row);
    }

    public static String customFilePath(Context context, Row row) {
        return filesDirectoryPath(context) + "/" + customFileName(row);
    }

    public static String customFilePath(Context context, int rowId) {
        return filesDirectoryPath(context) + "/" + customFileName(rowId);
    }

    public static File thumbnailFile(Context context, Row row) {
        return new File(filesDirectoryPath(context), thumbnailFileName(row));
    }

    public static String thumbnailFilePath(Context context, int rowId) {
        return filesDirectoryPath(context) + "/" + thumbnailFileName(rowId);
    }

    public static String thumbnailFilePath(Context context, Row row) {
        return filesDirectoryPath(context) + "/" + thumbnailFileName(row);
    }

    public static File customFile(Context context, Row row) {
        return new File(filesDirectoryPath(context), customFileName(row));
    }

    public static File customFile(Context context, int rowId) {
        return new File(filesDirectoryPath(context), customFileName(rowId));
    }

    public static boolean isOriginalImageExists(Context context, int rowId) {
        return new File(originalFilePath(context, rowId)).exists();
    }

    public static boolean isOriginalImageExists(Context context, Row row) {
        // Row overloads read the id column and defer to the id versions.
        return isOriginalImageExists(context, row.getInteger("id"));
    }

    public static boolean isCustomImageExists(Context context, int rowId) {
        return new File(customFilePath(context, rowId)).exists();
    }

    public static boolean isCustomImageExists(Context context, Row row) {
        return isCustomImageExists(context, row.getInteger("id"));
    }

    public static boolean isThumbnailImageExists(Context context, int rowId) {
        return new File(thumbnailFilePath(context, rowId)).exists();
    }

    public static boolean isThumbnailImageExists(Context context, Row row) {
        return isThumbnailImageExists(context, row.getInteger("id"));
    }

    public static boolean isAllImageExists(Context context, int rowId) {
        // True only when all three images exist; checking stops at the first one missing.
        return isOriginalImageExists(context, rowId)
                && isCustomImageExists(context, rowId)
                && isThumbnailImageExists(context, rowId);
    }

    public static boolean isAllImageExists(Context context, Row row) {
        return isAllImageExists(context, row.getInteger("id"));
    }

    public static Bitmap readThumbnail(Context context, Row row) {

        // Returns null when the file cannot be opened or decoding fails; ARGB_8888 requests 4
        // bytes per pixel.
        Bitmap thumb = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(thumbnailFilePath(context, row));
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

            thumb = BitmapFactory.decodeStream(fis, null, opt);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return thumb;
    }

    /**
     * オリジナルファイルを削除.<br>
     * @param context コンテキスト
     * @param row データ行
     * @return 成功か
     */
    public static boolean deleteOriginalFile(Context context, Row row) {
        // Returns false both when the file was missing and when it could not be deleted.
        return originalFile(context, row).delete();
    }

    /**
     * カスタムファイルを削除.<br>
     * @param context コンテキスト
     * @param row データ行
     * @return 成功か
     */
    public static boolean deleteCustomFile(Context context, Row row) {
        return customFile(context, row).delete();
    }

    /**
     * サムネイルファイルを削除.<br>
     * @param context コンテキスト
     * @param row データ行
     * @return 成功か
     */
    public static boolean deleteThumbnailFile(Context context, Row row) {
        return thumbnailFile(context, row).delete();
    }

    /**
     * ノートの関連ファイルをすべて削除.<br>
     * @param context コンテキスト
     * @param row データ行
     */
    public static void deleteAllFiles(Context context, Row row) {
        // The three results are ignored, so a missing image does not stop the other deletes.
        deleteOriginalFile(context, row);
        deleteCustomFile(context, row);
        deleteThumbnailFile(context, row);
    }

    /**
     * ファイルコピー.<br>
     * @param src コピー元
     * @param dst コピー先
     */
    static boolean copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            // Copies the whole file through one transferTo call; dst is created or truncated when
            // opened.
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

            inChannel.close();
            outChannel.close();
            // true only when nothing threw; any IOException is logged and ends in false.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A second close on a closed channel has no effect.
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * バックアップの作成で発生するエラー.<br>
     */
    public enum BackupError {
        NO_ERROR, // エラー無し
        FAILED, // 失敗
        EXTERNAL_FULL, // 外部ストレージの空き容量不足
    }

    /**
     * バックアップファイルの情報.<br>
     */
    public static class BackupFileInfo {
        /**
         * Display format that replaces the header's 14-digit stamp; its fixed-width fields let the
         * scanner sort the times as text.
         */
        private static SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        public BackupFileInfo(SNDataManager$BackupFile.Header header, String fp) {
            // Starts with the raw stamp and swaps in the display form when it parses; on a parse
            // error the raw form stays.
            createTimeStamp = header.getCreateTimeStamp();
            deviceName = header.getDeviceName();
            // Import later checks this count against the file header and against the notes it
            // creates.
            noteNum = header.getNoteNum();
            filePath = fp;
            try {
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

    /**
     * 保存先の変更で発生するエラー.<br>
     */
    public enum ChangeSaveLocationError {
        NO_ERROR, // エラー無し
        FAILED, // 失敗
        INTERNAL_FULL, // 内部ストレージの空き容量
        EXTERNAL_FULL, // 外部ストレージの空き容量
    }

    public interface CreateBackupListener {
        void onStart();

        void onFinish(BackupError error);

        /**
         * Polled after each note; true stops the backup and deletes the file.
         */
        boolean needCancel();
    }

    public interface ImportBackupFileListener {
        void onStart();

        void onProgressUpdate(int progress, int max);

        void onFinish(ImportError error);

        /**
         * Polled before every import step; true stops the import.
         */
        boolean needCancel();
    }

    /**
     * バックアップからの復元で発生するエラー.<br>
     */
    public enum ImportError {
        NO_ERROR, // エラー無し
        FAILED, // 失敗
        INTERNAL_FULL, // 内部ストレージの空き容量
        EXTERNAL_FULL, // 外部ストレージの空き容量
    }

    static class MetaData {
        private MetaData() {
        }

        /**
         * Builds the metadata.json object for one note; the id is left out because the folder
         * number in the backup supplies it on import. Returns null if a JSONException occurs.
         */
        static JSONObject note2Json(Row row) {
            try {
                JSONArray tagArray = new JSONArray();
                ArrayList<Object> tagL = row.getList("tag");
                // A note without tags gets an empty array, which createNote needs since it reads
                // tag with getJSONArray.
                if (null != tagL) {
                    for (Object t : tagL) {
                        tagArray.put(t);
                    }
                }

                JSONObject json = new JSONObject();
                json.put("title", row.getValue("title"));
                json.put("tag", tagArray);
                json.put("date", row.getValue("date"));
                json.put("number", row.getValue("number"));
                json.put("take_date", row.getValue("take_date"));
                // Rotation and trimming values go in as the row holds them; createNote reads the
                // trimming values only when rotation is present.
                json.put("rotation", row.getValue("rotation"));
                json.put("trimming_x_offset", row.getValue("trimming_x_offset"));
                json.put("trimming_y_offset", row.getValue("trimming_y_offset"));
                json.put("trimming_width", row.getValue("trimming_width"));
                json.put("trimming_height", row.getValue("trimming_height"));
                json.put("brightness", row.getValue("brightness"));
                json.put("binalized", row.getValue("binalized"));
                return json;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public interface OnChangeSaveLocationListener {
        void onStart();

        void onFinish(ChangeSaveLocationError error, String location);

        /**
         * Polled after each copied file; true removes the copies and keeps the old location.
         */
        boolean needCancel();
    }

    public interface ScanBakupFileListener {
        void onStart();

        /**
         * Receives the backups found, newest first.
         */
        void onFinish(ArrayList<BackupFileInfo> list);
    }

    /**
     * 空きストレージ容量がしきい値を下回っているかチェックした結果を示すエラーの種類
     */
    public enum StorageErrorKind {
        NO_ERROR, // 空き容量が十分な場合
        INTERNAL_FULL, // 内部ストレージの空き容量がしきい値を下回った場合
        EXTERNAL_FULL, // 外部ストレージの空き容量がしきい値を下回った場合
        EXTERNAL_NOT_AVAILABLE, // 外部ストレージが利用出来ない場合
    }
}
