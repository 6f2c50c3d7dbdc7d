/*
 * Lists the backup files found by SNDataManager.scanBackupFile and restores the one the user taps,
 * after two confirmation dialogs. The scan callback replaces a placeholder adapter with
 * BackupFileAdapter and shows the empty view when nothing was found. A tap stores the row's
 * BackupFileInfo in mSelectedFileInfo, which showImportDialog, showConfirmEraceDataDialog and
 * importBackupFile then use in that order. While the import runs, mIsBackKeyDisable blocks the
 * back key and progress is shown as "current / max". The result dialog closes the screen only
 * after a successful import.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SNSettingsImportBackupActivity extends SNActivityBase {

    /**
     * Set to true when the import starts and back to false when it finishes while the screen is
     * still open; onKeyDown swallows the back key while it is true.
     */
    boolean mIsBackKeyDisable;
    ListView mListView;
    /**
     * Filled by the item click listener and read by importBackupFile, so the import dialogs must
     * only be reached after a row has been tapped.
     */
    SNDataManager.BackupFileInfo mSelectedFileInfo;

    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView lv = (ListView)parent;
            // getItemAtPosition returns BackupFileAdapter.getItem, so this cast holds once the
            // scan result adapter is installed; the placeholder adapter has no rows to tap.
            mSelectedFileInfo = (SNDataManager.BackupFileInfo) lv.getItemAtPosition(position);
            showImportDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_activity_list);

        ((TextView)findViewById(R.id.sub_activity_title_textview)).setText(R.string.imp_title);
        mListView = (ListView) findViewById(R.id.sub_activity_list);
        mListView.setFocusableInTouchMode(false);
        mListView.setOnItemClickListener(mItemClickListener);
        // Empty placeholder so the list has an adapter until the scan callback replaces it with
        // BackupFileAdapter.
        mListView.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, new String[0]));

        // バックアップフォルダをサーチ
        SNDataManager.scanBackupFile(new SNDataManager.ScanBakupFileListener() {
            @Override
            public void onStart() {
                SNGlobal.showProgressIndicator(SNSettingsImportBackupActivity.this);
            }

            @Override
            public void onFinish(ArrayList<SNDataManager.BackupFileInfo> backupFileInfoList) {
                // The scan reports back through this callback, so views are only updated when the
                // activity is not already closing.
                if (false == isFinishing()) {
                    mListView.setAdapter(new BackupFileAdapter(SNSettingsImportBackupActivity.this, SNSettingsImportBackupActivity.this, backupFileInfoList));
                    SNGlobal.hideProgressIndicator(SNSettingsImportBackupActivity.this);
                    // The empty view is revealed only for an empty result; otherwise it keeps the
                    // visibility set by the layout.
                    if (backupFileInfoList.isEmpty()) {
                        SNSettingsImportBackupActivity.this.findViewById(R.id.sub_activity_empty_view).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (mIsBackKeyDisable) {
                // インポート中は戻るキーを無効にする
                return true;
            }
        }
        // Every other key, and the back key outside an import, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    final void showImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.imp_title);
        builder.setMessage(R.string.imp_msg_select);
        builder.setPositiveButton(
                this.getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK here only leads to a second confirmation; the import itself starts
                        // from that second dialog.
                        showConfirmEraceDataDialog();
                    }
                }
        );
        // A null listener makes Cancel simply dismiss the dialog without importing anything.
        builder.setNegativeButton(this.getString(R.string.button_cancel), null);

        showDialog(builder.create());
    }

    final void showConfirmEraceDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.imp_title);
        builder.setMessage(R.string.imp_msg_check_erace);
        builder.setPositiveButton(
                this.getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        importBackupFile();
                    }
                }
        );
        builder.setNegativeButton(this.getString(R.string.button_cancel), null);

        showDialog(builder.create());
    }

    final void importBackupFile() {
        // The listener drives the screen: onStart blocks back and shows progress, onProgressUpdate
        // refreshes it, onFinish restores back and shows the result, and needCancel is polled by
        // the data manager.
        SNDataManager.importBackupFile(this, mSelectedFileInfo, new SNDataManager.ImportBackupFileListener() {
            @Override
            public void onStart() {
                mIsBackKeyDisable = true;
                // Shows zero out of the selected backup's note count before the first progress
                // update arrives; for a backup with 12 notes it reads "0 / 12".
                SNGlobal.showProgressMessage(SNSettingsImportBackupActivity.this,
                        String.format("%d / %d", 0, mSelectedFileInfo.noteNum));
            }

            @Override
            public void onProgressUpdate(int current, int maxNum) {
                SNGlobal.showProgressMessage(SNSettingsImportBackupActivity.this,
                        String.format("%d / %d", current, maxNum));
            }

            @Override
            public void onFinish(SNDataManager.ImportError result) {
                // If the screen is closing, the back key flag, the progress message and the result
                // dialog are all left untouched.
                if (false == isFinishing()) {
                    mIsBackKeyDisable = false;
                    SNGlobal.hideProgressMessage(SNSettingsImportBackupActivity.this);
                    showImportFinishDialog(result);
                }
            }

            @Override
            public boolean needCancel() {
                // Reports the activity finishing as a request to cancel the import.
                return isFinishing();
            }
        });
    }

    /**
     * Shows the import result in the short_note_look layout, with errorMessage supplying the text,
     * and finishes the activity when the user confirms a NO_ERROR result.
     */
    final void showImportFinishDialog(final SNDataManager.ImportError error) {
        AlertDialog alertDialog = null;

        // ショートノートルックを用いてアラートダイアログを作成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.imp_title);

        // カスタムビュー生成
        View customView = LayoutInflater.from(this).inflate(R.layout.short_note_look,(ViewGroup)findViewById(android.R.id.content),false);
        TextView titleTextView = customView.findViewById(R.id.short_note_look_title);
        Button okButton = customView.findViewById(R.id.short_note_look_positive_button);
        okButton.setText(R.string.button_ok);
        LinearLayout buttonLayout = customView.findViewById(R.id.short_note_look_button_layout);

        titleTextView.setText(errorMessage(error));

        // Below API 26 the builder's own OK button is used and the layout's button row is hidden;
        // from 26 on, the layout's button is used and the dialog is made non-cancelable, so back
        // or an outside touch cannot close it and OK is the only way out.
        if (Build.VERSION_CODES.O > Build.VERSION.SDK_INT) {
            //26未満の場合はボタンとビューの描画を無効に
            okButton.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
            // 旧タイプのボタン設置
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // As from 26, only a successful import closes this screen.
                    if (SNDataManager.ImportError.NO_ERROR == error) {
                        SNSettingsImportBackupActivity.this.finish();
                    }
                }
            });
        } else {
            //26以降の場合はボタンを有効化
            builder.setCancelable(false);
            okButton.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
        }
        builder.setView(customView);

        // The click listener and getButton calls below come after show(), because AlertDialog sets
        // up its button views when it is first shown.
        alertDialog = builder.create();

        alertDialog.show();

        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            final AlertDialog finalAlertDialog = alertDialog;
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != finalAlertDialog) {
                        if (SNDataManager.ImportError.NO_ERROR == error) {
                            // On success the activity finishes before the dialog is dismissed; on
                            // failure only the dialog closes, leaving the list open for another
                            // choice.
                            SNSettingsImportBackupActivity.this.finish();
                        }
                        finalAlertDialog.dismiss();
                    }
                }
            });

            // Hides the dialog's standard button views so only the custom OK button from the
            // layout is visible.
            final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setVisibility(View.GONE);
            final Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the result text: the success message for NO_ERROR, or the failure message followed on
     * a new line by a reason for the two out-of-space cases.
     */
    private String errorMessage(SNDataManager.ImportError error) {
        switch(error) {
            case NO_ERROR:
                // 正常終了
                return this.getString(R.string.imp_msg_success);
            case INTERNAL_FULL:
                // ローカル空き容量不足で失敗
                return String.format("%s\n%s", this.getString(R.string.imp_msg_fail), this.getString(R.string.not_enough_local_capacity));
            case EXTERNAL_FULL:
                // SDカード空き容量不足で失敗
                return String.format("%s\n%s", this.getString(R.string.imp_msg_fail), this.getString(R.string.not_enough_sdcard_capacity));
        }

        // Any other ImportError value falls through to the generic invalid-file reason.
        return String.format("%s\n%s", this.getString(R.string.imp_msg_fail), this.getString(R.string.imp_msg_invalid));
    }

    /**
     * Adapter over the scanned BackupFileInfo list, showing date, device name and note count for
     * each backup in import_list_item rows.
     */
    static class BackupFileAdapter extends BaseAdapter {

        private final SNSettingsImportBackupActivity activity;
        private ArrayList<SNDataManager.BackupFileInfo> mFileInfos;
        private LayoutInflater mInflater;

        public BackupFileAdapter(SNSettingsImportBackupActivity activity, Context context, ArrayList fileInfos) {
            super();

            this.activity = activity;
            mFileInfos = fileInfos;

            mInflater = (LayoutInflater) context
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mFileInfos.size();
        }

        @Override
        public SNDataManager.BackupFileInfo getItem(int position) {
            return mFileInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable if the list contents change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SNDataManager.BackupFileInfo bfi = getItem(position);

            ViewHolder holder;
            // 再利用出来るViewがある場合はそれを使う
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.import_list_item, parent, false);

                holder = new ViewHolder(this);
                holder.date = (TextView) convertView
                        .findViewById(R.id.imp_listitem_date);
                holder.device = (TextView) convertView
                        .findViewById(R.id.imp_listitem_device);
                holder.noteNum = (TextView) convertView
                        .findViewById(R.id.imp_listitem_notenum);
                // Storing the holder as the row's tag lets a recycled row skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only the first 10 characters of createTimeStamp are passed to SNGlobal.dateI2D; a
            // timestamp shorter than 10 characters makes substring throw
            // StringIndexOutOfBoundsException.
            holder.date.setText(SNGlobal.dateI2D(bfi.createTimeStamp.substring(0, 10)));
            holder.device.setText(bfi.deviceName);
            holder.noteNum.setText(String.format("%d", bfi.noteNum));

            return convertView;
        }

        /**
         * Caches the three text views of one row so getView can fill them directly.
         */
        static class ViewHolder {

            final BackupFileAdapter adapter;
            TextView date;
            TextView device;
            TextView noteNum;

            ViewHolder(BackupFileAdapter adapter) {
                this.adapter = adapter;
            }
        }
    }
}
