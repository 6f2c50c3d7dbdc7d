/*
 * Builds the settings screen from an XML preference resource, looks up each preference by key,
 * attaches listener objects to them, and fills titles and summaries from SharedPreferences and
 * from the Evernote, Dropbox, Google Drive and Twitter account helpers. List values are set once
 * in onCreate and then by the change listeners, while values edited on other screens or tied to
 * accounts are re-read in every onResume. OCR rule and save location changes are vetoed by their
 * listeners and applied only after a confirmation dialog, the save location through an
 * asynchronous SNDataManager call. Backup and import first check the SD card and the storage write
 * permission, and mSwithBackImport records which of the two to resume once permission is granted.
 * The last dialog shown is kept in mDialog so onDestroy can dismiss it, and mIsBackKeyDisable
 * blocks the back key while a save-location change or backup runs.
 */
package com.lorletia.shotnote;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * 「その他」画面を表すクラスです。
 */
public class SNSettingsActivity extends SNPreferenceActivityBase {
    /**
     * Default SharedPreferences, set in onCreate; it is package-private because the nested
     * OnClickDefaultTagSetting reads the stored default tag through it.
     */
    SharedPreferences mSharedPref;
    Preference mEditAcount;
    private Preference mNotebookSpecify;
    private ListPreference mDefaultColorSetting;
    private Preference mDefaultTagSetting;
    /**
     * Package-private so OnChangeOCRRuleSetting can compare its current value with the proposed
     * one before it opens the confirmation dialog.
     */
    ListPreference mOCRRuleSetting;
    private Preference mEditDropboxAcount;
    private SNPreferenceScreenWithIcon mEditTwitterAcount;
    private Preference mEditGoogleDriveAcount;
    private Preference mDefaultMailSetting;
    /**
     * Custom list preference whose clicks are gated by ClickSaveLocationAccept;
     * OnChangeSaveLocationSetting reads its current value to skip the dialog when the same
     * location is picked.
     */
    SNListPreferenceWithClickControl mSaveLocationSetting;
    private Preference mBackup;
    private Preference mImport;
    private Preference mShowLogDebug;
    private ListPreference mDefaultImageOutputSetting;
    private ListPreference mDefaultImageQualitySetting;

    // デバッグ用
    public static boolean isDebugShowLog;

    /**
     * Used for both the backup and the import permission requests, so onRequestPermissionsResult
     * cannot tell them apart by code and relies on mSwithBackImport instead.
     */
    public static final int MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 9200;
    /**
     * Only the most recently built dialog is kept; each show method overwrites it, and onDestroy
     * dismisses whichever one is still showing.
     */
    Dialog mDialog;
    /**
     * True from a save-location change's or backup's onStart until its onFinish; onKeyDown
     * swallows the back key while it is set.
     */
    boolean mIsBackKeyDisable;
    /**
     * 0 until an action is chosen, 1 once the backup confirmation is shown, 2 once import is
     * clicked; after a permission grant, 1 resumes createBackup and 2 opens the import screen.
     */
    int mSwithBackImport = 0;
    /**
     * Starts true; OnClickDropboxSetting sets it false when an already linked account opens the
     * edit screen and true before starting a new link, so the next onResume only completes
     * authentication after a link attempt.
     */
    boolean  needUpdateDropbox =true;//アカウントが変更されたかを判断

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adding the settings XML first means every findPreference call below can find its key;
        // any key missing from the XML would give a null here and the listener wiring would throw.
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        setContentView(R.layout.settings_activity);

        //twitter setup
        TwitterConfig config = new TwitterConfig.Builder(this)
                .logger(new DefaultLogger(android.util.Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                .debug(true)
                .build();

        // Twitter must be initialized before TwitterCore.getInstance is used in
        // checkTwitterSettings from onResume, which runs after onCreate.
        Twitter.initialize(config);

        // タイトル
        TextView title = (TextView) findViewById(R.id.titleTextView);
        title.setText(this.getResources().getString(R.string.setting_others_short));

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        mEditAcount = findPreference("edit_acount");
        mNotebookSpecify = findPreference("notebook_specify");
        mDefaultColorSetting = (ListPreference) findPreference("default_color_setting");
        mDefaultTagSetting = findPreference("default_tag_setting");
        mOCRRuleSetting = (ListPreference) findPreference("ocr_rule_setting");
        mEditDropboxAcount = findPreference("edit_dropbox_acount");
        mEditTwitterAcount = (SNPreferenceScreenWithIcon) findPreference("edit_twitter_acount");
        mEditGoogleDriveAcount = findPreference("edit_google_drive_acount");
        mDefaultMailSetting = findPreference("default_mail_setting");
        mSaveLocationSetting = (SNListPreferenceWithClickControl) findPreference("save_location_setting");
        mBackup = findPreference("backup");
        mImport = findPreference("import");

        if (isDebugShowLog) {
            // Only looked up when the static debug flag is already on when the screen is created.
            mShowLogDebug = findPreference("showlog");
        }

        // Each listener is a static nested class that holds this activity and calls back into its
        // package-private update and show methods.
        mDefaultColorSetting.setOnPreferenceChangeListener(new OnChangeDefaultColorSetting(this));
        mOCRRuleSetting.setOnPreferenceChangeListener(new OnChangeOCRRuleSetting(this));
        mSaveLocationSetting.setOnPreferenceChangeListener(new OnChangeSaveLocationSetting(this));
        mNotebookSpecify.setOnPreferenceClickListener(new OnClickNotebookSpecify(this));
        mEditDropboxAcount.setOnPreferenceClickListener(new OnClickDropboxSetting(this));
        mEditGoogleDriveAcount.setOnPreferenceClickListener(new OnClickGoogleDriveSetting(this));
        // The accept controller runs before the save-location list opens and returns false when
        // the SD card is unavailable.
        mSaveLocationSetting.setClickAcceptController(new ClickSaveLocationAccept(this));
        mBackup.setOnPreferenceClickListener(new OnClickBackup(this));
        mImport.setOnPreferenceClickListener(new OnClickImport(this));
        mDefaultTagSetting.setOnPreferenceClickListener(new OnClickDefaultTagSetting(this));
        mDefaultMailSetting.setOnPreferenceClickListener(new OnClickDefaultMailSetting(this));

        // 高解像度対応が有効となっているか
        // 有効な場合のみ以下の設定を変更できる
        mDefaultImageOutputSetting = (ListPreference) findPreference("image_output_setting");
        // Defaults to false, so without a stored flag the whole image output category is removed
        // and no change listener is attached.
        boolean isEnable = mSharedPref.getBoolean("high_resolution_enable", false);
        if (isEnable) {
            mDefaultImageOutputSetting.setOnPreferenceChangeListener(new OnChangeDefaultImageOutputSetting(this));
        } else {
            getPreferenceScreen().removePreference(findPreference("image_output_setting_category"));
        }
        mDefaultImageQualitySetting = (ListPreference) findPreference("image_quality_setting");
        mDefaultImageQualitySetting.setOnPreferenceChangeListener(new OnChangeDefaultImageQualitySetting(this));

        String outputValue = mSharedPref.getString("image_output_setting", "");
        // A missing key gives "", which matches no known value, so the raw empty string becomes
        // the title; the other update calls below treat a missing value the same way.
        updateDefaultImageOutputSetting(outputValue);
        String qualityValue = mSharedPref.getString("image_quality_setting", "");
        updateDefaultImageQualitySetting(qualityValue);

        String defaultColorSettingValue = mSharedPref.getString("default_color_setting", "");
        updateDefaultColorSetting(defaultColorSettingValue);

        String valueOCR = mSharedPref.getString("ocr_rule_setting", "");
        updateOCRRuleSetting(valueOCR);

        // The save location comes from SNDataManager, not straight from the preference key, so the
        // title reflects the location the data manager reports.
        String valueSaveLocation = SNDataManager.getCurrentSaveLocation(this);
        updateSaveLocationSetting(valueSaveLocation);

        String titleVersionLabel = getResources().getString(R.string.version);
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;
        try {
            // On success the label becomes the localized "version" text, a space and versionName;
            // if the package cannot be found the label stays the bare localized text.
            packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            titleVersionLabel = titleVersionLabel + " " + packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // バージョン情報
        View footerView = View.inflate(this, R.layout.version, null);
        final TextView labelTextView = (TextView) footerView.findViewById(R.id.versionTextView);
        labelTextView.setText(titleVersionLabel);
        // Added with null data and isSelectable false, so the version row sits below the list but
        // cannot be clicked.
        getListView().addFooterView(footerView, null, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog that is still open from outliving the activity window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Account names can change on other screens or in external sign-in flows, so they are
        // refreshed on every resume rather than once in onCreate.
        updateEvernoteUserName();

        // Falls back to "default" when nothing is stored, which updateNotebookSpecifySetting maps
        // to the default notebook label.
        String valueNotebook = mSharedPref.getString("notebook_specify", "default");
        updateNotebookSpecifySetting(valueNotebook);

        // Dropbox
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                // Runs off the main thread; it only calls completeAuthentication when no Dropbox
                // account is enabled and a link was started from this screen.
                completeDropboxCompleteAuthentication();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                super.onPostExecute(result);
                // onPostExecute runs on the main thread, so the title is set only after the
                // authentication step has finished and can show the new account name.
                updateDropboxUserName();
            }
        }.execute();

        // Google Drive
        updateGoogleDriveUserName();

        //Twitter
        checkTwitterSettings();

        String defaultTagSettingValue = mSharedPref.getString("default_tag_setting", "");
        updateDefaultTagSetting(defaultTagSettingValue);

        String defaultMailSettingValue = mSharedPref.getString("default_mail_setting", "");
        updateDefaultMailSetting(defaultMailSettingValue);
    }

    private void checkTwitterSettings(){
        // getActiveSession gives null when no user is signed in, which selects the "No Setting"
        // title.
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

        if(session!=null){
            String userName=session.getUserName();
            mEditTwitterAcount.setTitle(userName);
        } else {
            mEditTwitterAcount.setTitle("No Setting");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request codes 14, 10 and 12 must match those passed to startActivityForResult by
        // OnClickNotebookSpecify, OnClickDefaultTagSetting and OnClickDefaultMailSetting.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 14 /* ノートブックの選択 */:
                if (RESULT_OK == resultCode) {
                    Intent intent;
                    // -1 is the fallback when the extra is missing and falls into the default
                    // branch, so the screen stays open.
                    int menu = data.getIntExtra("NOTEBOOK_SELECT_VIEW_MENU_KIND", -1);
                    switch (menu) {
                        // Kinds 1 and 2 are passed back to this screen's caller unchanged with
                        // RESULT_OK and close the settings screen; any other value is ignored.
                        case 1:
                            intent = new Intent();
                            intent.putExtra("NOTEBOOK_SELECT_VIEW_MENU_KIND", menu);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;

                        case 2:
                            intent = new Intent();
                            intent.putExtra("NOTEBOOK_SELECT_VIEW_MENU_KIND", menu);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        default:
                            break;
                    }
                }
                break;
            // The titles follow in onResume, which reads both values back.
            case 10 /* デフォルトタグ */:
                if (RESULT_OK == resultCode) {
                    // commit writes synchronously, so the onResume that follows this result
                    // already reads the new tag.
                    mSharedPref.edit().putString("default_tag_setting", data.getStringExtra("tag")).commit();
                }
                break;
            case 12 /* デフォルトメールアドレス */:
                if (RESULT_OK == resultCode) {
                    mSharedPref.edit().putString("default_mail_setting", data.getStringExtra("mail")).commit();
                }
                break;
        }
    }

    // 保存先変更・バックアップ処理中は戻るキーを無効化する。
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returning true consumes the event, so the activity is not finished while a long
        // operation is still running.
        if (KeyEvent.KEYCODE_BACK == keyCode && mIsBackKeyDisable) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    final void startImportBackupActivity() {
        // Reached either straight from OnClickImport when the permission is already held, or from
        // onRequestPermissionsResult when mSwithBackImport is 2.
        Intent intent = new Intent(SNSettingsActivity.this, SNSettingsImportBackupActivity.class);
        startActivity(intent);
    }


    /**
     * Maps the stored key to a localized summary, e.g. "each_time" shows label_each_time_select;
     * any other value is shown as the raw string.
     */
    private void updateNotebookSpecifySetting(String value) {
        String label = value;
        if (value.equals("default")) {
            label = getResources().getString(R.string.label_default_notebook);
        } else if (value.equals("each_time")) {
            label = getResources().getString(R.string.label_each_time_select);
        } else if (value.equals("specified")) {
            label = getResources().getString(R.string.label_specified_notebook);
        }

        mNotebookSpecify.setSummary(label);
    }

    /**
     * Writes the value into the list preference and shows its label as the title; e.g.
     * "display_binary" becomes the binary label, while "" stays "".
     */
    final void updateDefaultColorSetting(String value) {
        String label = value;
        if (value.equals("display_color")) {
            label = this.getResources().getString(R.string.color);
        } else if (value.equals("display_binary")) {
            label = this.getResources().getString(R.string.binary);
        }

        // Setting the value keeps the selected list entry in step with the title, both when called
        // from onCreate and from the change listener.
        mDefaultColorSetting.setValue(value);
        mDefaultColorSetting.setTitle(label);
    }

    /**
     * Same mapping pattern as the colour setting for the "uxga" and "xga" keys; an unknown value
     * becomes its own title.
     */
    final void updateDefaultImageOutputSetting(String value) {

        String label = value;
        if (value.equals("uxga")) {
            label = this.getResources().getString(R.string.label_uxga);
        } else if (value.equals("xga")) {
            label = this.getResources().getString(R.string.label_xga);
        }

        mDefaultImageOutputSetting.setValue(value);
        // Newlines in the label become spaces, e.g. "A\nB" becomes "A B", so the title stays on
        // one line.
        label = label.replace('\n', ' ');
        mDefaultImageOutputSetting.setTitle(label);
    }

    /**
     * Only the value is set; unlike the other list settings, no title or summary is changed here.
     */
    final void updateDefaultImageQualitySetting(String value) {
        mDefaultImageQualitySetting.setValue(value);
    }

    /**
     * Called from onCreate with the current location and from changeSaveLocation's onFinish once a
     * move succeeds; the value set here is what the next save-location check compares against.
     */
    final void updateSaveLocationSetting(String value) {
        String label = value;
        if (value.equals("internal")) {
            label = this.getResources().getString(R.string.internal);
        } else if (value.equals("sd_card")) {
            label = this.getResources().getString(R.string.sd_card);
        }

        mSaveLocationSetting.setValue(value);
        mSaveLocationSetting.setTitle(label);
    }

    /**
     * Shows the stored tag text as the title as it is, so an empty setting shows an empty title.
     */
    private void updateDefaultTagSetting(String value) {
        mDefaultTagSetting.setTitle(value);
    }

    private void updateDefaultMailSetting(String value) {
        String label = value;
        // An empty address shows the "not set" label instead of a blank title.
        if (value.equals("")) {
            label = getString(R.string.label_not_setting);
        }
        mDefaultMailSetting.setTitle(label);
    }

    /**
     * The confirmation dialog's OK button calls this, and because the change listener returns
     * false, this setValue is the step that stores a new rule.
     */
    final void updateOCRRuleSetting(String value) {
        mOCRRuleSetting.setValue(value);

        String label = value;
        if (value.equals("yy_mm_dd")) {
            label = this.getResources().getString(R.string.yy_mm_dd);
        } else if (value.equals("mm_dd_yy")) {
            label = this.getResources().getString(R.string.mm_dd_yy);
        } else if (value.equals("dd_mm_yy")) {
            label = this.getResources().getString(R.string.dd_mm_yy);
        }
        mOCRRuleSetting.setSummary(label);

        // Runs on every call, including the first one from onCreate, after the new value has been
        // set.
        SNGlobal.updateDateFormatDisplay(this);
    }

    /**
     * 現在の Evernote のユーザー名をラベルに反映する。
     */
    private void updateEvernoteUserName() {
        // A cached name is shown at once; only a null here leads to the Evernote lookup below.
        String userName = mSharedPref.getString("evernote_username", null);

        Log.d(SNShowLogActivity.TAG, "SNSettingActivity Start evernote_username: " + userName);

        if (userName != null) {
            mEditAcount.setSummary(userName);
            if (isDebugShowLog) {
                Log.d(SNShowLogActivity.TAG, "SNSettingActivity Not null evernote_username: " + userName);
            }
        } else {
            if (isDebugShowLog) {
                Log.d(SNShowLogActivity.TAG, "SNSettingActivity Null evernote_username: " + userName);
            }
            mEditAcount.setSummary(getString(R.string.label_not_setting));
            // With no cached name the summary first shows "not set", and an enabled account then
            // triggers an asynchronous name fetch.
            final SNEvernoteManager manager = new SNEvernoteManager(this);
            if (manager.isAcountEnable()) {
                manager.getUserName(new SNEvernoteManager.SNEvernoteManagerUserNameListener() {
                    @Override
                    public void onGetUserName(final String userName) {
                        // The account is checked again because it may have been disabled while the
                        // fetch ran; a null name leaves the "not set" summary.
                        if (null != userName && manager.isAcountEnable()) {
                            // Saving the name means the next onResume takes the cached branch and
                            // skips the fetch.
                            manager.saveUserName(userName);
                            mEditAcount.setSummary(userName);
                            if (isDebugShowLog) {
                                Log.d(SNShowLogActivity.TAG, "SNSettingActivity Update userName: " + userName);
                            }
                        }
                    }
                });
            } else {
                if (isDebugShowLog) {
                    Log.d(SNShowLogActivity.TAG, "SNSettingActivity Status isAcountEnable : " + manager.isAcountEnable());
                }
            }
        }
    }

    final void completeDropboxCompleteAuthentication() {
        SNDropboxManager manager = new SNDropboxManager(this);
        // needUpdateDropbox is false after the edit screen was opened for a linked account, so
        // returning from it does not try to finish an authentication that was never started.
        if (!manager.isAcountEnable() && needUpdateDropbox) {
            manager.completeAuthentication();
        }
    }

    final void updateDropboxUserName() {
        SNDropboxManager manager = new SNDropboxManager(this);
        // The title shows the account name only while an account is enabled, otherwise the "not
        // set" label.
        if (manager.isAcountEnable()) {
            mEditDropboxAcount.setTitle(manager.getName());
        } else {
            mEditDropboxAcount.setTitle(getString(R.string.label_not_setting));
        }
    }

    private void updateGoogleDriveUserName() {
        // A null address means no account is stored, which selects the "not set" label.
        String address = mSharedPref.getString("google_drive_mail_address", null);
        if (address != null) {
            mEditGoogleDriveAcount.setTitle(address);
        } else {
            mEditGoogleDriveAcount.setTitle(getString(R.string.label_not_setting));
        }
    }

    /**
     * Only OK applies the new rule; Cancel, or dismissing the dialog since it is cancelable,
     * leaves the old value because the change listener already returned false.
     */
    final void showConfirmOCRRuleDialog(final String newValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        builder.setTitle(this.getString(R.string.confirm_change_ocr_rule_title));
        builder.setMessage(this.getString(R.string.confirm_change_ocr_rule_message));

        builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // newValue was captured when the dialog was built, so OK applies the value picked
                // at that moment.
                updateOCRRuleSetting(newValue);
            }
        });
        builder.setNegativeButton(this.getString(R.string.cancel), null);

        this.mDialog = builder.create();
        this.mDialog.show();
    }

    final void showConfirmSaveLocationDialog(final String newValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        builder.setTitle(this.getString(R.string.label_save_location));
        String message = this.getString(R.string.msg_save_location_confirm);
        // Moving to "sd_card" shows its own warning text; any other target shows the general
        // confirmation.
        if (newValue.equals("sd_card")) {
            message = this.getString(R.string.msg_save_location_sd_card_confirm);
        }
        builder.setMessage(message);

        builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeSaveLocation(newValue);
                    }
                }
        );
        builder.setNegativeButton(this.getString(R.string.cancel), null);

        this.mDialog = builder.create();
        this.mDialog.show();
    }

    final void changeSaveLocation(String location) {
        // SNDataManager reports progress through the listener: onStart before the move, onFinish
        // with an error code and the resulting location, and needCancel whenever it asks whether
        // to stop.
        SNDataManager.changeSaveLocation(this, location, new SNDataManager.OnChangeSaveLocationListener() {
            @Override
            public void onStart() {
                // Blocks the back key and shows a progress indicator until onFinish clears both.
                mIsBackKeyDisable = true;
                SNGlobal.showProgressIndicator(SNSettingsActivity.this);
            }

            @Override
            public void onFinish(SNDataManager.ChangeSaveLocationError error, String saveLocation) {
                // When the activity is finishing nothing on screen is touched, so no dialog is
                // shown on a closing window.
                if (isFinishing()) {
                    return;
                }
                mIsBackKeyDisable = false;
                SNGlobal.hideProgressIndicator(SNSettingsActivity.this);
                if (SNDataManager.ChangeSaveLocationError.NO_ERROR == error) {
                    // The saveLocation from the callback, not the requested value, is stored and
                    // shown as the title.
                    updateSaveLocationSetting(saveLocation);
                } else {
                    showMessageDialog(SNSettingsActivity.this.getString(R.string.label_save_location), errorMessage(error));
                }
            }

            @Override
            public boolean needCancel() {
                // Lets the data manager stop the work once the activity is closing.
                return isFinishing();
            }

            private String errorMessage(SNDataManager.ChangeSaveLocationError error) {
                String message = "";
                // INTERNAL_FULL and EXTERNAL_FULL add a second line naming the full storage under
                // the general failure text; every other error shows the general text alone.
                switch (error) {
                    case INTERNAL_FULL:
                        message = String.format("%s\n%s", getString(R.string.msg_change_save_location_fail), getString(R.string.msg_internal_full));
                        break;
                    case EXTERNAL_FULL:
                        message = String.format("%s\n%s", getString(R.string.msg_change_save_location_fail), getString(R.string.msg_sd_card_full));
                        break;
                    default:
                        message = getString(R.string.msg_change_save_location_fail);
                        break;
                }
                return message;
            }
        });
    }

    final void showConfirmCreateBackupDialog() {
        // Set when the dialog is shown, before the user confirms, so a permission grant that
        // follows resumes the backup and not the import.
        mSwithBackImport = 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        builder.setTitle(R.string.title_create_backup);
        builder.setMessage(R.string.msg_create_backup);

        builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //ユーザーの許可を得る
                        if (ContextCompat.checkSelfPermission(SNSettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(SNSettingsActivity.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                            return;
                        }
                        createBackup();
                    }
                }
        );
        builder.setNegativeButton(this.getString(R.string.cancel), null);

        this.mDialog = builder.create();
        this.mDialog.show();
    }

    final void createBackup() {
        // Same listener contract as changeSaveLocation; here onFinish always shows a result
        // dialog, a success message included.
        SNDataManager.createBackup(this, new SNDataManager.CreateBackupListener() {
            @Override
            public void onStart() {
                mIsBackKeyDisable = true;
                SNGlobal.showProgressIndicator(SNSettingsActivity.this);
            }

            @Override
            public void onFinish(SNDataManager.BackupError error) {
                // No dialog is shown when the activity is closing.
                if (isFinishing()) {
                    return;
                }
                mIsBackKeyDisable = false;
                SNGlobal.hideProgressIndicator(SNSettingsActivity.this);
                showMessageDialog(SNSettingsActivity.this.getString(R.string.title_create_backup), errorMessage(error));
            }

            @Override
            public boolean needCancel() {
                return isFinishing();
            }

            private String errorMessage(SNDataManager.BackupError error) {
                String message = "";
                switch (error) {
                    // NO_ERROR gives the success text, EXTERNAL_FULL adds the SD-card-full line to
                    // the failure text, and every other error shows the failure text alone.
                    case NO_ERROR:
                        message = getString(R.string.msg_create_backup_success);
                        break;
                    case EXTERNAL_FULL:
                        message = String.format("%s\n%s", getString(R.string.msg_create_backup_fail), getString(R.string.msg_sd_card_full));
                        break;
                    default:
                        message = getString(R.string.msg_create_backup_fail);
                        break;
                }
                return message;
            }
        });
    }

    /**
     * Builds a message dialog from the progress indicator layout and reuses its cancel button as
     * OK.
     */
    final void showMessageDialog(final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating against the content view with attachToRoot false gives the layout its
        // parameters without adding it to the screen.
        final View layout = inflater.inflate(R.layout.progress_indicator_dialog, (ViewGroup) findViewById(android.R.id.content), false);
        final TextView textView = (TextView) layout.findViewById(R.id.messageTextView);
        final Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.ok);
        final LinearLayout buttonBarLayout = (LinearLayout) layout.findViewById(R.id.buttonBarLayout);
        textView.setText(message);

        // Below Android O the layout's own buttons are hidden and the standard positive button
        // closes the dialog; from O on the dialog cannot be cancelled and only the layout's OK
        // button closes it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cancelButton.setVisibility(View.GONE);
            buttonBarLayout.setVisibility(View.GONE);
            builder.setPositiveButton(R.string.ok, null);
        } else {
            builder.setCancelable(false);
            cancelButton.setVisibility(View.VISIBLE);
            buttonBarLayout.setVisibility(View.VISIBLE);
        }

        builder.setView(layout);
        // The dialog is stored in mDialog so onDestroy can dismiss it and the O-and-later OK
        // button can close it.
        mDialog = builder.create();
        mDialog.show();
        // The alert's own buttons can only be fetched after show, so they are hidden here and not
        // before the dialog is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses whatever dialog mDialog holds when OK is pressed.
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            });
            ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Only the first result is checked, since each request asks for the single write
            // permission; a denial does nothing, and the user must click backup or import again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //ユーザーにより権限が与えられた時の処理

                //次の画面へ進む
                if (mSwithBackImport == 2) {
                    this.startImportBackupActivity();
                } else if (mSwithBackImport == 1) {
                    this.createBackup();
                }

            }
        }
    }

    /**
     * Returning false stops the save-location list from opening when no SD card is available and
     * shows an error dialog in its place.
     */
    static class ClickSaveLocationAccept implements SNListPreferenceWithClickControl.ClickAcceptController {
        final SNSettingsActivity activity;

        ClickSaveLocationAccept(SNSettingsActivity activity){
            this.activity = activity;
        }

        @Override
        public boolean isAccept() {
            if (!SNDataManager.isSDCardAvailable()) {
                activity.showMessageDialog(activity.getString(R.string.label_save_location), activity.getString(R.string.ST_Error_Message_ExternalStrageNotAvailable));
                return false;
            }
            return true;
        }
    }

    static class OnChangeDefaultColorSetting implements android.preference.Preference.OnPreferenceChangeListener {
        final SNSettingsActivity activity;

        OnChangeDefaultColorSetting(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceChange(android.preference.Preference preference, Object obj)
        {
            // Returning true lets the list preference store the new colour after
            // updateDefaultColorSetting has set its title.
            activity.updateDefaultColorSetting(obj.toString());
            return true;
        }
    }

    static class OnChangeDefaultImageOutputSetting implements android.preference.Preference.OnPreferenceChangeListener {
        final SNSettingsActivity activity;

        OnChangeDefaultImageOutputSetting(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceChange(android.preference.Preference preference, Object obj)
        {
            // Only attached in onCreate when high resolution is enabled, so this never runs while
            // the category is removed.
            activity.updateDefaultImageOutputSetting(obj.toString());
            return true;
        }
    }

    static class OnChangeDefaultImageQualitySetting implements android.preference.Preference.OnPreferenceChangeListener {
        final SNSettingsActivity activity;

        OnChangeDefaultImageQualitySetting(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceChange(android.preference.Preference preference, Object obj)
        {
            // Returning true lets the preference store the new quality value as well.
            activity.updateDefaultImageQualitySetting(obj.toString());
            return true;
        }
    }

    static class OnChangeOCRRuleSetting implements android.preference.Preference.OnPreferenceChangeListener {
        final SNSettingsActivity activity;

        OnChangeOCRRuleSetting(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceChange(android.preference.Preference preference, Object obj)
        {
            // Picking the value already selected opens no dialog.
            if(!activity.mOCRRuleSetting.getValue().toString().equals(obj.toString()))
                activity.showConfirmOCRRuleDialog(obj.toString());
            // Always false, so the preference never stores the value by itself; only the dialog's
            // OK path through updateOCRRuleSetting does.
            return false;
        }
    }

    static class OnChangeSaveLocationSetting implements android.preference.Preference.OnPreferenceChangeListener {
        final SNSettingsActivity activity;

        OnChangeSaveLocationSetting(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceChange(android.preference.Preference preference, Object obj)
        {
            // The current location is read before any change, so re-selecting the same location
            // skips the dialog.
            String s = activity.mSaveLocationSetting.getValue();

            Log.d("OnChangeSaveLocationSetting", s+"    "+obj);
            if(!s.toString().equals(obj.toString()))
                activity.showConfirmSaveLocationDialog(obj.toString());
            // Always false, so the stored location changes only after a confirmed, successful
            // changeSaveLocation.
            return false;
        }
    }

    static class OnClickBackup implements android.preference.Preference.OnPreferenceClickListener {
        final SNSettingsActivity activity;

        OnClickBackup(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceClick(android.preference.Preference preference)
        {
            // Without an SD card an error dialog is shown and the backup dialog is never opened,
            // so mSwithBackImport keeps its earlier value.
            if(!SNDataManager.isSDCardAvailable())
            {
                activity.showMessageDialog(activity.getString(R.string.sd_card), activity.getString(R.string.ST_Error_Message_ExternalStrageNotAvailable));
            } else
            {
                activity.showConfirmCreateBackupDialog();
            }
            // Returning true marks the click as handled by this listener.
            return true;
        }
    }

    /**
     * Opens the contact search to pick the default mail address. Code 12 must match
     * onActivityResult, which stores the chosen address.
     */
    static class OnClickDefaultMailSetting implements android.preference.Preference.OnPreferenceClickListener {
        final SNSettingsActivity activity;

        OnClickDefaultMailSetting(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceClick(android.preference.Preference preference)
        {
            Intent intent = new Intent(activity, SNSettingsSearchContactsActivity.class);
            // Request code 12 is what onActivityResult reads to store the "mail" extra.
            activity.startActivityForResult(intent, 12);
            return true;
        }
    }

    /**
     * Opens the tag list to collect the default tags of new notes. Code 10 must match
     * onActivityResult, which stores the checked tags.
     */
    static class OnClickDefaultTagSetting implements android.preference.Preference.OnPreferenceClickListener {
        final SNSettingsActivity activity;

        OnClickDefaultTagSetting(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceClick(android.preference.Preference preference)
        {
            Intent intent = new Intent(activity, SNTagViewActivity.class);
            // Start kind 2 and the currently stored tags are passed so the tag screen opens with
            // the present default tags.
            intent.putExtra("TAG_VIEW_START_KIND", 2);
            intent.putExtra("tag", activity.mSharedPref.getString("default_tag_setting", ""));
            // Request code 10 is what onActivityResult reads to store the "tag" extra.
            activity.startActivityForResult(intent, 10);
            return true;
        }
    }

    static class OnClickDropboxSetting implements android.preference.Preference.OnPreferenceClickListener {
        final SNSettingsActivity activity;

        OnClickDropboxSetting(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceClick(android.preference.Preference preference)
        {
            SNDropboxManager snmanager = new SNDropboxManager(activity);
            // An already linked account opens the edit screen; otherwise the link flow starts and
            // onResume later completes authentication.
            boolean flag = snmanager.isAcountEnable();
            if(flag)
            {
                Intent intent = new Intent(activity, SNSettingsEditDropboxAcountActivity.class);
                activity.startActivity(intent);
                // Set false so the following onResume does not call completeAuthentication for an
                // account that is already linked.
                activity.needUpdateDropbox = false;
            } else
            {
                // Set true before linking so completeDropboxCompleteAuthentication runs when the
                // user returns to this screen.
                activity.needUpdateDropbox = true;
                snmanager.linkAccount();
            }
            return true;
        }
    }

    static class OnClickGoogleDriveSetting implements android.preference.Preference.OnPreferenceClickListener {
        final SNSettingsActivity activity;

        OnClickGoogleDriveSetting(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceClick(android.preference.Preference preference)
        {
            Intent intent = new Intent(activity, SNSettingsEditGoogleDriveAcountActivity.class);
            activity.startActivity(intent);
            return true;
        }
    }

    static class OnClickImport implements android.preference.Preference.OnPreferenceClickListener {
        final SNSettingsActivity activity;

        OnClickImport(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceClick(android.preference.Preference preference)
        {
            // Set to 2 before any check, so a permission grant that follows opens the import
            // screen and not a backup.
            activity.mSwithBackImport = 2;
            if(!SNDataManager.isSDCardAvailable())
            {
                activity.showMessageDialog(activity.getString(R.string.sd_card), activity.getString(R.string.ST_Error_Message_ExternalStrageNotAvailable));
            } else
            {
                //ユーザーの許可を得る
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    //このパーミッションを取得権限を与えるかどうかのダイアログを開く
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, SNSettingsActivity.MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);

                    // The import screen is not opened here; onRequestPermissionsResult opens it
                    // once the permission is granted.
                    return true;

                }

                //すでにあるなら実行したい処理
                activity.startImportBackupActivity();

            }
            return true;
        }
    }

    static class OnClickNotebookSpecify implements android.preference.Preference.OnPreferenceClickListener {
        final SNSettingsActivity activity;

        OnClickNotebookSpecify(SNSettingsActivity activity){
            this.activity=activity;
        }

        @Override
        public boolean onPreferenceClick(android.preference.Preference preference)
        {
            Intent intent = new Intent(activity, SNSettingsNotebookActivity.class);
            // Request code 14 is what onActivityResult reads to pass the notebook menu kind back
            // to this screen's caller.
            activity.startActivityForResult(intent, 14);
            return true;
        }
    }
}
