/*
 * Moves every note's image files between internal storage and the external files directory in the
 * background, then records the new location. The copy direction comes from the current setting,
 * not from mLocation: with sd_card current, files go from external to internal, otherwise from
 * internal to external. Files are copied one at a time, and after each copy cancellation and free
 * space at the target are checked. On failure or cancel the copies made so far are deleted and the
 * originals kept; on success the setting is saved and the originals deleted.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存先の移動処理.<br>
 */
class SNDataManager$ChangeSaveLocationTask extends
        SNBackgroundTask<Void, SNDataManager.ChangeSaveLocationError> {

    private Context mContext;
    private String mLocation;
    /**
     * Gets onStart before the work, is polled through needCancel after each copy, and receives
     * onFinish with the result and the requested location.
     */
    private SNDataManager.OnChangeSaveLocationListener mListener;

    public SNDataManager$ChangeSaveLocationTask(Context context, String location,
            SNDataManager.OnChangeSaveLocationListener listener) {
        mContext = context;
        mLocation = location;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // ワーカースレッド開始
        mListener.onStart();
    }

    @Override
    protected SNDataManager.ChangeSaveLocationError doInBackground(Void... params) {
        String srcDirPath = "";
        String dstDirPath = "";
        // changeSaveLocation only starts this work when mLocation differs from the current
        // setting, so the side opposite the current one serves as the destination.
        if (SNDataManager.getCurrentSaveLocation(mContext).equals("sd_card")) {
            srcDirPath = SNDataManager.externalFilesDirectoryPath(mContext);
            dstDirPath = SNDataManager.internalFilesDirectoryPath(mContext);
        } else {
            srcDirPath = SNDataManager.internalFilesDirectoryPath(mContext);
            dstDirPath = SNDataManager.externalFilesDirectoryPath(mContext);
            // An empty .nomedia marker is created in the external destination first; if it cannot
            // be created, the move ends as FAILED with nothing copied.
            File nomedia = new File(dstDirPath, ".nomedia");
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return SNDataManager.ChangeSaveLocationError.FAILED;
            }
        }

        // srcFiles and dstFiles are parallel lists: index i of each names the same image on the
        // two sides.
        List<File> srcFiles = new ArrayList<File>();
        List<File> dstFiles = new ArrayList<File>();
        List<File> dstFileCache = new ArrayList<File>();

        // Queries all notes, with no filter and no order.
        Table table = Table.find("note");
        Query query = new Query(table, null, null);
        UnitOfWork uow = UnitOfWork.getInstance();
        ArrayList<Row> rows = uow.query(query);

        // ファイルリスト作成
        for (Row row : rows) {
            // Existence is checked at the current location, which is the source, so only images
            // that exist are listed.
            if (SNDataManager.isOriginalImageExists(mContext, row)) {
                srcFiles.add(new File(srcDirPath, SNDataManager.originalFileName(row)));
                dstFiles.add(new File(dstDirPath, SNDataManager.originalFileName(row)));
            }
            if (SNDataManager.isCustomImageExists(mContext, row)) {
                srcFiles.add(new File(srcDirPath, SNDataManager.customFileName(row)));
                dstFiles.add(new File(dstDirPath, SNDataManager.customFileName(row)));
            }
            if (SNDataManager.isThumbnailImageExists(mContext, row)) {
                srcFiles.add(new File(srcDirPath, SNDataManager.thumbnailFileName(row)));
                dstFiles.add(new File(dstDirPath, SNDataManager.thumbnailFileName(row)));
            }
        }

        // ファイルコピー
        SNDataManager.ChangeSaveLocationError result = SNDataManager.ChangeSaveLocationError.NO_ERROR;
        for (int i = 0, cnt = srcFiles.size(); i < cnt; i++) {
            // A failed copy stops the loop; copies already made are removed below.
            if (!SNDataManager.copyFile(srcFiles.get(i), dstFiles.get(i))) {
                result = SNDataManager.ChangeSaveLocationError.FAILED;
                break;
            }
            // Recorded only after a successful copy, so the cleanup deletes exactly the files this
            // run created.
            dstFileCache.add(dstFiles.get(i));

            if (mListener.needCancel()) {
                result = SNDataManager.ChangeSaveLocationError.FAILED;
                break;
            }

            // データ移動に必要な空き容量(10MB)
            SNDataManager.StorageErrorKind error = SNDataManager.checkStorage(mLocation, SNDataManager.STORAGE_MIN_TO_MOVE_DATA);
            // Checked at the target after each file, so the move stops as soon as free space there
            // drops below 10 MB.
            if (SNDataManager.StorageErrorKind.NO_ERROR != error) {
                result = storageErrorKind2ChangeSaveLocationError(error);
                break;
            }
        }

        // The originals are not touched before success, so deleting the copies on failure leaves
        // every note where it was.
        if (SNDataManager.ChangeSaveLocationError.NO_ERROR != result) {
            // 失敗またはキャンセル
            for (File f : dstFileCache) {
                f.delete();
            }
        } else {
            // 保存先を記憶する
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = pref.edit();
            // Saved before the originals are deleted, so the setting already points at the new
            // copies.
            editor.putString("save_location_setting", mLocation);
            editor.commit();
            // Updates the cache that getCurrentSaveLocation returns, since preferences are read
            // only while it is null.
            SNDataManager.mCurrentSaveLocation = mLocation;

            for (File f : srcFiles) {
                f.delete();
            }
        }

        return result;
    }

    private SNDataManager.ChangeSaveLocationError storageErrorKind2ChangeSaveLocationError(
            SNDataManager.StorageErrorKind kind) {
        // EXTERNAL_NOT_AVAILABLE has no matching value and becomes FAILED.
        switch (kind) {
            case NO_ERROR:
                return SNDataManager.ChangeSaveLocationError.NO_ERROR;
            case INTERNAL_FULL:
                return SNDataManager.ChangeSaveLocationError.INTERNAL_FULL;
            case EXTERNAL_FULL:
                return SNDataManager.ChangeSaveLocationError.EXTERNAL_FULL;
            case EXTERNAL_NOT_AVAILABLE:
            default:
                return SNDataManager.ChangeSaveLocationError.FAILED;
        }
    }

    @Override
    protected void onPostExecute(SNDataManager.ChangeSaveLocationError result) {
        mListener.onFinish(result, mLocation);
        // Drops the context reference once the listener has been told.
        mContext = null;
    }
}
