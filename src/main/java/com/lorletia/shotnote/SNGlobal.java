/*
 * Shared helpers for the app's activities and preferences: constants for databases, image sizes,
 * request codes and intent-extra keys, plus static utilities. The toast and progress helpers look
 * up fixed view ids in the calling activity's layout, so that layout must contain those views. The
 * preference helpers all use the default SharedPreferences, where initialize fills in missing
 * settings, checkUpgrade tracks the stored version code, and the title history is kept as one
 * newline-joined string. The two date converters share static SimpleDateFormat fields, so
 * initDateFormatDisplay or updateDateFormatDisplay must run before dateI2D or dateD2I is used.
 */
package com.lorletia.shotnote;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SNGlobal {

    private static final String TAG = SNGlobal.class.getSimpleName();

    /**
     * One Toast built on the application context and reused by toastSimple, so later calls change
     * the text and duration of the same object instead of creating a new one each time.
     */
    private static Toast mToast;

    public final static String DATABASE_NAME = "ShotNote";
    public final static int DATABASE_VERSION = 2;

    public final static String DATABASE_NAME_CONTENT = "ShotNote_content";
    public final static int DATABASE_VERSION_CONTENT = 1;

    public final static int JPEG_QUALITY = 85;

    /**
     * Both the L and H output sizes keep a 3:4 width-to-height ratio (768/1024 and 1200/1600 are
     * both 0.75).
     */
    public final static int OUTPUT_IMAGE_WIDTH_L = 768;
    public final static int OUTPUT_IMAGE_HEIGHT_L = 1024;
    public final static int OUTPUT_IMAGE_WIDTH_H = 1200;
    public final static int OUTPUT_IMAGE_HEIGHT_H = 1600;
    public final static int EVERNOTE_RESIZED_IMAGE_WIDTH = 360;

    public final static int THUMBNAIL_IMAGE_WIDTH = 190;
    public final static int THUMBNAIL_IMAGE_HEIGHT = 150;

    /**
     * Request codes run from 0 to 18 with no repeats, so a result handler can tell which screen a
     * returning activity was started from.
     */
    public final static int REQ_CODE_EDIT_VIEW = 0;
    public final static int REQ_CODE_SEARCH_VIEW = 1;
    public final static int REQ_CODE_ACTION_DIALOG = 2;
    public final static int REQ_CODE_MAIN_LIST_TO_MULTIPLE = 3;
    public final static int REQ_CODE_MAIN_LIST_TO_SEARCH = 4;
    public final static int REQ_CODE_SEARCH_VIEW_TO_MULTIPLE = 5;
    public final static int REQ_CODE_ENTRY_TO_MAINLIST = 6;
    public final static int REQ_CODE_SEARCH_VIEW_TO_TITLE_HISTORY = 7;
    public final static int REQ_CODE_EDIT_VIEW_TO_TITLE_HISTORY = 8;
    public final static int REQ_CODE_ACTION_DIALOG_FOR_TWITTER = 9;
    public final static int REQ_CODE_DEFAULT_TAG_SETTING = 10;
    public final static int REQ_CODE_NOTEBOOK_SPECIFY = 11;
    public final static int REQ_CODE_DEFAULT_MAIL_SETTING = 12;
    public final static int REQ_CODE_SEARCH_CONTACS = 13;
    public final static int REQ_CODE_SETTINGS_FOR_MENU = 14;
    public final static int REQ_CODE_MAIN_LIST_TO_TAG_LIST = 15;
    public final static int REQ_CODE_TAG_LIST_TO_SEARCH = 16;
    public final static int REQ_CODE_TAG_LIST_TO_MULTIPLE = 17;
    public final static int REQ_CODE_MULTIPLE_TAG = 18;

    /**
     * Each string key below is followed by the int values meant for it; the values within one
     * group are distinct and start at 0.
     */
    public static final String DETAIL_AND_EDIT_VIEW_START_KIND = "DETAIL_AND_EDIT_VIEW_START_KIND";
    public static final int DETAIL_AND_EDIT_VIEW_START_KIND_FROM_MAIN = 0;
    public static final int DETAIL_AND_EDIT_VIEW_START_KIND_FROM_SEARCH = 1;
    public static final int DETAIL_AND_EDIT_VIEW_START_KIND_FROM_CAMERA = 2;
    public static final int DETAIL_AND_EDIT_VIEW_START_KIND_FROM_TAG_LIST = 3;

    public static final String NOTEBOOK_SELECT_VIEW_START_KIND = "NOTEBOOK_SELECT_VIEW_START_KIND";
    public static final int NOTEBOOK_SELECT_VIEW_START_KIND_FROM_ACTION_DIALOG = 0;
    public static final int NOTEBOOK_SELECT_VIEW_START_KIND_FROM_SETTINGS = 1;

    public static final String NOTEBOOK_SELECT_VIEW_MENU_KIND = "NOTEBOOK_SELECT_VIEW_MENU_KIND";
    public static final int NOTEBOOK_SELECT_VIEW_MENU_KIND_SETTINGS = 0;
    public static final int NOTEBOOK_SELECT_VIEW_MENU_KIND_THUMBNAIL = 1;
    public static final int NOTEBOOK_SELECT_VIEW_MENU_KIND_MULTIPLE = 2;

    public static final String TITLE_HISTORY_VIEW_START_KIND = "TITLE_HISTORY_VIEW_START_KIND";
    public static final int TITLE_HISTORY_VIEW_START_KIND_FROM_EDIT = 0;
    public static final int TITLE_HISTORY_VIEW_START_KIND_FROM_SEARCH = 1;

    public static final String TAG_VIEW_START_KIND = "TAG_VIEW_START_KIND";
    public static final int TAG_VIEW_START_KIND_FROM_EDIT = 0;
    public static final int TAG_VIEW_START_KIND_FROM_SEARCH = 1;
    public static final int TAG_VIEW_START_KIND_FROM_SETTINGS = 2;


    public static final String LIST_VIEW_UPDATE_KIND = "LIST_VIEW_UPDATE_KIND";
    public static final int LIST_VIEW_UPDATE_KIND_MOVE = 0;
    public static final int LIST_VIEW_UPDATE_KIND_DELETE = 1;

    public static final String LIST_VIEW_ALERT_REQ = "LIST_VIEW_ALERT_REQ";
    public static final int LIST_VIEW_ALERT_REQ_DISK_IS_FULL = 0;
    public static final int LIST_VIEW_ALERT_REQ_DISK_IS_FULL_EXTRNAL = 1;
    public static final int LIST_VIEW_ALERT_REQ_EXTERNAL_NOT_AVAILABLE = 2;

    public static final int SYSTEM_EVENT_SDCARD_MOUNTED = 0;
    public static final int SYSTEM_EVENT_SDCARD_UNMOUNTED = 1;

    // result codes of the detail screen opened from the camera
    public static final class Result {
        /**
         * Offsets from RESULT_FIRST_USER keep these codes apart from the platform's RESULT_OK and
         * RESULT_CANCELED.
         */
        public static final int SAVE = Activity.RESULT_FIRST_USER;
        public static final int RETAKE_PHOTO = Activity.RESULT_FIRST_USER + 1;
        public static final int SAVE_AND_RETAKE = Activity.RESULT_FIRST_USER + 2;
    }

    /**
     * Stays null until initDateFormatDisplay or updateDateFormatDisplay builds it from the
     * ocr_rule_setting preference.
     */
    private static SimpleDateFormat mDateFormatDisplay;
    /**
     * Fixed internal date form yyyy/MM/dd; dateI2D and dateD2I convert between it and the display
     * form.
     */
    private static SimpleDateFormat mDateFormatInternal = new SimpleDateFormat("yyyy/MM/dd");

    //////////////////////////////////////////////////////////////////////////////////////

    public static void printMemoryInfo(Activity parent) {
        // Writes the device's available memory, low-memory flag and threshold to the debug log,
        // tagged with the calling activity's class name.
        ActivityManager activityManager = (ActivityManager) parent.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        Log.d(TAG, "called:" + parent.getClass().getName());
        Log.d(TAG, "-------------------------------------------------------------------");
        Log.d(TAG, "memoryInfo availMem  :" + memoryInfo.availMem);
        Log.d(TAG, "memoryInfo lowMemory :" + memoryInfo.lowMemory);
        Log.d(TAG, "memoryInfo threshold :" + memoryInfo.threshold);
        Log.d(TAG, "-------------------------------------------------------------------");
    }

    /**
     * A duration of 0 keeps the duration set in the fade_out_1 animation resource.
     */
    public static void toast(Activity parent, String message) {
        toast(parent, message, 0);
    }

    public static void toast(Activity parent, String message, int millis) {
        TextView toastTextV = (TextView) parent.findViewById(R.id.tv_toast);
        toastTextV.setText(message);
        // Long messages are squeezed horizontally by 0.04 per character over 18; for example, 23
        // characters give a scale of 1.0 - 5 × 0.04 = 0.8.
        if (18 < message.length()) {
            toastTextV.setTextScaleX(1.0f - (message.length() - 18) * 0.04f);
        } else {
            toastTextV.setTextScaleX(1.0f);
        }
        toastTextV.setVisibility(View.VISIBLE);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(parent, R.anim.fade_out_1);
        // Only a positive millis overrides the resource duration; zero or negative values leave it
        // unchanged.
        if (0 < millis) {
            fadeOutAnimation.setDuration(millis);
        }
        fadeOutAnimation.setAnimationListener(new SNFadeOutAnimationListener1(parent, toastTextV));
        // Clearing first replaces any fade still running from an earlier message, so the new text
        // gets a full fade.
        toastTextV.clearAnimation();
        toastTextV.startAnimation(fadeOutAnimation);
    }

    /**
     * Ends an in-layout toast early with the fade_out_2 animation in place of whatever fade is
     * running.
     */
    public static void toastFinish(Activity parent) {
        TextView toastTextV = (TextView) parent.findViewById(R.id.tv_toast);
        // Nothing to finish when the toast view is already hidden, so no second animation is
        // started.
        if (toastTextV.getVisibility() != View.VISIBLE) return;
        toastTextV.clearAnimation();
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(parent, R.anim.fade_out_2);
        fadeOutAnimation.setAnimationListener(new SNFadeOutAnimationListener2(toastTextV));
        toastTextV.startAnimation(fadeOutAnimation);
    }

    public static void toastSimple(Context ctx, int strId) {
        toastSimple(ctx, strId, 0);
    }

    // a toast can only be short or long: durations over two seconds show it long
    public static void toastSimple(Context ctx, int strId, int millis) {
        // Created lazily on first use; the application context keeps the Toast from holding the
        // first caller's activity.
        if (mToast == null) {
            mToast = Toast.makeText(ctx.getApplicationContext(), "", Toast.LENGTH_SHORT);
        }
        // Toast offers only two lengths, so millis picks one: 3000 gives LENGTH_LONG, while 2000
        // or 0 give LENGTH_SHORT.
        mToast.setDuration(2000 < millis ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        mToast.setText(strId);
        mToast.show();
    }

    public static void toastMessage(Activity parent, int strId) {
        toast(parent, parent.getString(strId));
    }

    public static void showProgressIndicator(Activity parent) {
        // The progress helpers only switch visibility; GONE also removes the view from layout, so
        // hiding does not leave an empty gap.
        View v = parent.findViewById(R.id.ll_progress_indicator);
        v.setVisibility(View.VISIBLE);
    }

    public static void showWebviewProgressIndicator(Activity parent) {
        View v = parent.findViewById(R.id.ll_webview_progress_indicator);
        v.setVisibility(View.VISIBLE);
    }

    public static void hideProgressIndicator(Activity parent) {
        View v = parent.findViewById(R.id.ll_progress_indicator);
        v.setVisibility(View.GONE);
    }

    public static void hideWebvieweProgressIndicator(Activity parent) {
        View v = parent.findViewById(R.id.ll_webview_progress_indicator);
        v.setVisibility(View.GONE);
    }

    public static void showProgressMessage(Activity parent, String message) {
        TextView progressTextV = (TextView) parent.findViewById(R.id.tv_progress_msg);
        progressTextV.setText(message);
        View v = parent.findViewById(R.id.ll_progress_msg);
        v.setVisibility(View.VISIBLE);
    }

    public static void hideProgressMessage(Activity parent) {
        View v = parent.findViewById(R.id.ll_progress_msg);
        v.setVisibility(View.GONE);
    }

    /**
     * Returns true and notifies the listener when the installed version code differs from the one
     * saved on the previous call; returns false if the package info cannot be read.
     */
    public static boolean checkUpgrade(Context parent, OnUpgradeListener listener) {

        int versionCode = 0;
        PackageManager pm = parent.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(parent.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parent);
        // On the first run no code is stored, so the current code is the default and the method
        // reports no upgrade.
        int vc = preferences.getInt("version_code", versionCode);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("version_code", versionCode);
        // The new code is saved before the comparison, so only the first call after an upgrade
        // returns true; later calls see equal codes.
        editor.commit();

        if (vc == versionCode) {
            return false;
        }

        if (listener != null) {
            listener.onUpgrade(vc, versionCode);
        }
        return true;
    }

    public interface OnUpgradeListener {
        public void onUpgrade(int oldVersionCode, int newVersionCode);
    }

    /**
     * True until initialize has stored is_init, meaning the first-use explanation has not yet been
     * handled.
     */
    public static Boolean needFirstExplain(Context parent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parent);
        if (preferences.getBoolean("is_init", false)) {
            return false;
        }
        return true;
    }

    public static void initialize(Context parent) {
        initializePreference(parent);
    }

    private static void initializePreference(Context parent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parent);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("is_init", true);
        // Each setting is written back with its stored value, or with the default if none is
        // stored, so existing choices survive and only missing keys are added.
        editor.putInt("sort_idx", preferences.getInt("sort_idx", 0));
        // select_notebook is dropped on every initialization, unlike the other settings, which are
        // kept.
        editor.remove("select_notebook");
        editor.putString("notebook_specify", preferences.getString("notebook_specify", "default"));
        editor.putString("notebook_specified_name", preferences.getString("notebook_specified_name", parent.getString(R.string.str_evernote_title_default)));
        editor.putString("image_quality_setting", preferences.getString("image_quality_setting", "low_quality"));
        editor.putString("image_output_setting", preferences.getString("image_output_setting", "xga"));
        editor.putString("default_color_setting", preferences.getString("default_color_setting", "display_color"));
        editor.putString("default_tag_setting", preferences.getString("default_tag_setting", parent.getResources().getString(R.string.str_evernote_title_default)));
        editor.putString("default_mail_setting", preferences.getString("default_mail_setting", ""));
        editor.putBoolean("ocr_setting", preferences.getBoolean("ocr_setting", true));
        editor.putBoolean("auto_trimming", preferences.getBoolean("auto_trimming", false));
        editor.putString("ocr_rule_setting", preferences.getString("ocr_rule_setting", "yy_mm_dd"));
        editor.putString("save_location_setting", preferences.getString("save_location_setting", "internal"));

        // 画像選択を決定する（最大ヒープ 32MB 以上で高解像度を許可）
        if (33554432L <= Runtime.getRuntime().maxMemory()) {
            editor.putBoolean("high_resolution_enable", true);
        } else {
            editor.putBoolean("high_resolution_enable", false);
            // With a smaller heap, the output size is forced back to xga even if the user had
            // chosen another value.
            editor.putString("image_output_setting", "xga");

        }
        // Dropbox設定の除去
        editor.remove("user_name_pre");
        editor.remove("password_pre");
        editor.remove("user_name");
        editor.remove("password");
        editor.remove("dropbox_email_pre");
        editor.remove("dropbox_password_pre");

        editor.commit();
    }

    public static void saveHistory(Context ctx, String title) {

        // Keeps a most-recent-first list of up to 20 titles; an existing entry is moved to the
        // front instead of being added twice.
        ArrayList<String> list = getHistory(ctx);
        // Newlines are the separator in the stored string, so a title containing one would
        // otherwise split into two entries when read back.
        title = title.replace("\n", " ");
        if (list.contains(title)) {
            list.remove(title);
        }
        list.add(0, title);

        String str = "";
        int listSize = list.size();
        boolean isRet = false;
        for (int i = 0; i < listSize; i++) {
            // Only the first 20 entries are kept; saving a 21st new title drops the oldest.
            if (20 <= i) break;
            if (isRet) str += "\n";
            str += list.get(i);
            isRet = true;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("title_history", str);
        editor.commit();
    }

    public static void removeHistory(Context ctx, String title) {

        // Removes the first entry exactly equal to title; if there is none, the list is still
        // written back unchanged and capped at 20.
        ArrayList<String> list = getHistory(ctx);
        list.remove(title);

        String str = "";
        int listSize = list.size();
        boolean isRet = false;
        for (int i = 0; i < listSize; i++) {
            if (20 <= i) break;
            if (isRet) str += "\n";
            str += list.get(i);
            isRet = true;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("title_history", str);
        editor.commit();
    }

    /**
     * Returns an empty list when the history key is missing or empty; otherwise one entry per
     * newline-separated piece, in stored order.
     */
    public static ArrayList<String> getHistory(Context ctx) {
        ArrayList<String> list = new ArrayList<String>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String historyStr = preferences.getString("title_history", null);
        if (historyStr != null && historyStr.length() > 0) {
            String[] array = historyStr.split("\n");
            for (String his : array) {
                list.add(his);
            }
        }
        return list;
    }

    /**
     * Works like String.trim but also strips the full-width space U+3000 from both ends; the
     * original string is returned when nothing is removed.
     */
    public static String trim(String str) {
        int len = str.length();
        int st = 0;
        char[] val = str.toCharArray();

        // Any character at or below U+0020 counts as whitespace, which includes control characters
        // such as tab and newline.
        while ((st < len) && (val[st] <= ' ' || val[st] == '　')) {
            st++;
        }
        // The st < len guard stops the second loop from passing the first, so an all-blank string
        // gives an empty result.
        while ((st < len) && (val[len - 1] <= ' ' || val[len - 1] == '　')) {
            len--;
        }
        return ((st > 0) || (len < str.length())) ? str.substring(st, len) : str;
    }

    public static void initDateFormatDisplay(Context parent) {
        // Built only once; later changes to ocr_rule_setting take effect only through
        // updateDateFormatDisplay.
        if (mDateFormatDisplay == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parent);
            String dateFormat = preferences.getString("ocr_rule_setting", "yy_mm_dd");
            // The setting turns into a SimpleDateFormat pattern: yy_mm_dd becomes yyyy_MM_dd and
            // then yyyy/MM/dd, and dd_mm_yy becomes dd/MM/yyyy.
            dateFormat = dateFormat.replace("yy", "yyyy");
            dateFormat = dateFormat.replace("mm", "MM");
            dateFormat = dateFormat.replaceAll("_", "/");

            mDateFormatDisplay = new SimpleDateFormat(dateFormat);
        }
    }

    /**
     * Always rebuilds the display format so that a changed ocr_rule_setting is picked up.
     */
    public static void updateDateFormatDisplay(Context parent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parent);
        String dateFormat = preferences.getString("ocr_rule_setting", "yy_mm_dd");
        dateFormat = dateFormat.replace("yy", "yyyy");
        dateFormat = dateFormat.replace("mm", "MM");
        dateFormat = dateFormat.replaceAll("_", "/");

        mDateFormatDisplay = new SimpleDateFormat(dateFormat);
    }

    /**
     * Converts an internal yyyy/MM/dd date to the display form; text that fails to parse gives an
     * empty string, and the display format must already be built.
     */
    public static String dateI2D(String iDate) {
        Date date;
        try {
            date = mDateFormatInternal.parse(iDate);
        } catch (ParseException e) {
            return "";
        }
        return mDateFormatDisplay.format(date);
    }

    /**
     * Reverse of dateI2D: parses with the display pattern and returns yyyy/MM/dd, or an empty
     * string if parsing fails.
     */
    public static String dateD2I(String dDate) {
        Date date;
        try {
            date = mDateFormatDisplay.parse(dDate);
        } catch (ParseException e) {
            return "";
        }
        return mDateFormatInternal.format(date);
    }

    public static String reviseFilename(String fileName) {
        // Inside the brackets each | is a literal character, so the class removes : / \ * ? " < >
        // and | itself.
        String ret = fileName.replaceAll("[:|/|\\\\|*|?|\"|<|>||]", "");
        return ret;
    }

    public static String reviseFilenameForMail(String fileName) {
        // Same removal as reviseFilename, with # added to the removed characters.
        String ret = fileName.replaceAll("[#|:|/|\\\\|*|?|\"|<|>||]", "");
        return ret;
    }


    /**
     * Calls DialogPreference's declared no-argument onClick through reflection, with access checks
     * turned off, on the given preference; any reflection failure is printed and otherwise
     * ignored.
     */
    public static void performClick(DialogPreference dialog) {
        Method performClickMethod;
        try {
            performClickMethod = DialogPreference.class.getDeclaredMethod("onClick");
            performClickMethod.setAccessible(true);
            performClickMethod.invoke(dialog);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    public static void setEditTextState(EditTextPreference preference) {

        final EditText editText = preference.getEditText();

        // On each gain of focus the caret moves to the end of the current text, so typing
        // continues after the existing value.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.setSelection(editText.length());
                }
            }
        });

    }

    /**
     * Asks the user about a WebView SSL error: the positive button lets the load proceed through
     * the handler, and the negative one cancels it.
     */
    public static void dialogConfirmSSL(Context ctx, final SslErrorHandler handler) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
        ad.setMessage(R.string.str_confirm_ssl);
        ad.setPositiveButton(R.string.str_confirm_ssl_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        ad.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        ad.create().show();
    }
}
