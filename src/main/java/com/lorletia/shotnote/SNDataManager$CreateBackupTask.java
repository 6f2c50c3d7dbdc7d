/*
 * Writes all notes into one timestamped .shotnote file in the backup directory on external
 * storage, using the BackupFile writer. Notes are numbered by their position in the take_date
 * ordered query, so the n-th note's metadata and images go under /n/ in the ZIP. After each note,
 * cancellation and external free space are checked; a cancel, a storage shortage or an IOException
 * deletes the partial file. The header's note count is the number of rows read at the start.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.os.Build;

import com.orm.core.OrderClause;
import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * バックアップの作成.<br>
 */
class SNDataManager$CreateBackupTask extends SNBackgroundTask<Void, SNDataManager.BackupError> {

    private Context mContext;
    /**
     * Gets onStart, is polled through needCancel after each note, and receives onFinish.
     */
    private SNDataManager.CreateBackupListener mListener;

    public SNDataManager$CreateBackupTask(Context context, SNDataManager.CreateBackupListener listener) {
        mContext = context;
        mListener = listener;
    }

    private String buildEntryPath(int index, String filename) {
        // Positions are 0-based and folder numbers 1-based: index 0 with metadata.json gives
        // /1/metadata.json. Import reads this number back as the restored note's id.
        return String.format("/%d/%s", index + 1, filename);
    }

    @Override
    protected void onPreExecute() {
        // ワーカースレッド開始
        mListener.onStart();
    }

    @Override
    protected SNDataManager.BackupError doInBackground(Void... params) {

        Table table = Table.find("note");
        OrderClause oc = new OrderClause("take_date", true);
        Query query = new Query(table, null, new OrderClause[] { oc });
        UnitOfWork uow = UnitOfWork.getInstance();
        ArrayList<Row> rows = uow.query(query);

        // バックアップ用のディレクトリ作成
        File backupDir = new File(SNDataManager.BACKUP_DIR);
        // mkdirs leaves an existing directory as it is; its result is not checked, and a missing
        // directory shows up as an IOException when the file is opened.
        backupDir.mkdirs();

        // Format version 1 is the only one readHeader accepts; the device model goes into the
        // header.
        SNDataManager$BackupFile bkup = new SNDataManager$BackupFile(1, rows.size(), Build.MODEL);
        File outputFile = new File(SNDataManager.BACKUP_DIR, bkup.buildFileName());

        OutputStream os = null;
        InputStream is = null;
        SNDataManager.BackupError error = SNDataManager.BackupError.NO_ERROR;
        try {
            os = new FileOutputStream(outputFile);
            // The writer calls must come in this order: signature, header, DATA tag with ZIP
            // start, entries, then finish.
            bkup.writeSignature(os);
            bkup.writeHeader(os);
            bkup.startWriteData(os);

            // ノート＋画像ファイル一式をZIP化
            for (int i = 0, cnt = rows.size(); i < cnt; i++) {
                // Metadata is written for every note, while each image is added only when its file
                // exists, so a note has from one to four entries.
                Row row = rows.get(i);

                // メタファイル
                byte[] b = SNDataManager.MetaData.note2Json(row).toString().getBytes();
                is = new ByteArrayInputStream(b);
                bkup.writeFileEntry(buildEntryPath(i, "metadata.json"), is);
                is.close();

                // オリジナル画像ファイル
                if (SNDataManager.isOriginalImageExists(mContext, row)) {
                    String path = SNDataManager.originalFilePath(mContext, row);
                    is = new FileInputStream(path);
                    bkup.writeFileEntry(buildEntryPath(i, "original.jpg"), is);
                    is.close();
                }

                // カスタム画像ファイル
                if (SNDataManager.isCustomImageExists(mContext, row)) {
                    String path = SNDataManager.customFilePath(mContext, row);
                    is = new FileInputStream(path);
                    bkup.writeFileEntry(buildEntryPath(i, "custom.jpg"), is);
                    is.close();
                }

                // サムネイル画像ファイル
                if (SNDataManager.isThumbnailImageExists(mContext, row)) {
                    String path = SNDataManager.thumbnailFilePath(mContext, row);
                    is = new FileInputStream(path);
                    bkup.writeFileEntry(buildEntryPath(i, "thumbnail.jpg"), is);
                    is.close();
                }

                // On cancel the loop ends but finishWriteData still runs; the output file is then
                // deleted below.
                if (mListener.needCancel()) {
                    error = SNDataManager.BackupError.FAILED;
                    break;
                }

                // データ移動に必要な空き容量(10MB)
                SNDataManager.StorageErrorKind sErr = SNDataManager.checkStorage("sd_card", SNDataManager.STORAGE_MIN_TO_MOVE_DATA);
                // The backup always goes to external storage, so the check uses sd_card whatever
                // the save location is.
                if (SNDataManager.StorageErrorKind.NO_ERROR != sErr) {
                    error = storageErrorKind2BackupError(sErr);
                    break;
                }
            }

            bkup.finishWriteData();
        } catch (IOException e) {
            e.printStackTrace();
            error = SNDataManager.BackupError.FAILED;
        } finally {
            try {
                // Closes whichever streams were open when an exception cut the loop short; closing
                // a stream that is already closed has no effect.
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Any error, a storage shortage included, leaves no partial backup file behind.
        if (SNDataManager.BackupError.NO_ERROR != error) {
            // 失敗またはキャンセル
            outputFile.delete();
        }
        return error;
    }

    private SNDataManager.BackupError storageErrorKind2BackupError(SNDataManager.StorageErrorKind sErr) {
        // A check against sd_card never returns INTERNAL_FULL; that value and
        // EXTERNAL_NOT_AVAILABLE both map to FAILED.
        switch (sErr) {
            case NO_ERROR:
                return SNDataManager.BackupError.NO_ERROR;
            case EXTERNAL_FULL:
                return SNDataManager.BackupError.EXTERNAL_FULL;
            case INTERNAL_FULL:
            case EXTERNAL_NOT_AVAILABLE:
            default:
                return SNDataManager.BackupError.FAILED;
        }
    }

    @Override
    protected void onPostExecute(SNDataManager.BackupError error) {
        mListener.onFinish(error);
        mContext = null;
    }
}
