/*
 * Lets the user choose how a notebook is picked from the three choices in mChoices, and stores
 * that choice under the "notebook_specify" preference as one of VAL_STRINGS. onCreate checks the
 * row that matches the stored preference, and saveNotebookSpecifySetting writes the checked row
 * back whenever the screen closes through back or finishWithResult. Picking the third row opens
 * SNSettingsNotebookSpecifyActivity with request code 14. A menu kind from 0 to 2 returned by that
 * screen, or chosen from this screen's own menu, is passed on to the caller as an OK result.
 */
package com.lorletia.shotnote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SNSettingsNotebookActivity extends SNActivityBase implements AdapterView.OnItemClickListener {

    /**
     * Stored values in list order: index i here is list row i, so mChoices must be filled in the
     * same order.
     */
    private static final String[] VAL_STRINGS = {"default", "each_time", "specified"};

    /**
     * Maps a list position to its stored value and clamps anything out of range to "default"; for
     * example -1, which ListView returns as INVALID_POSITION when nothing is checked, gives
     * "default".
     */
    private static String idx2valString(int i) {
        if (i < 0 || VAL_STRINGS.length <= i) {
            i = 0;
        }
        return VAL_STRINGS[i];
    }

    /**
     * Reverse of idx2valString: a missing preference (the "" fallback) or an unknown string maps
     * to row 0.
     */
    private int valString2Integer(String valString) {
        for (int i = 0; i < VAL_STRINGS.length; i++) {
            if (VAL_STRINGS[i].equals(valString)) {
                return i;
            }
        }
        return 0;
    }

    private ListView mListView;
    private final String[] mChoices = new String[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nb_settings);

        mChoices[0] = getString(R.string.nb_ref_dicide_default);
        mChoices[1] = getString(R.string.nb_ref_dicide_each_time);
        mChoices[2] = getString(R.string.nb_ref_dicide_specified);

        mListView = (ListView) findViewById(R.id.nb_settings_listview);
        // Single choice mode lets a tap alone select rows 0 and 1, and getCheckedItemPosition then
        // reports that row when saving.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(new ArrayAdapter<>(this, R.layout.abc_list_menu_item_singlechoice, mChoices));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mListView.setItemChecked(valString2Integer(preferences.getString("notebook_specify", "")), true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only row 2 needs further input; rows 0 and 1 rely on the list's own check state.
        switch (position) {
            case 2:
                Intent intent = new Intent(this, SNSettingsNotebookSpecifyActivity.class);
                startActivityForResult(intent, 14);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // 設定を保存する
            saveNotebookSpecifySetting();
            // Back saves the setting and closes without calling setResult, so the caller receives
            // RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 14:
                if (Activity.RESULT_OK == resultCode){
                    int menuKind = data.getIntExtra("NOTEBOOK_SELECT_VIEW_MENU_KIND", -1);
                    // Only menu kinds 0 to 2 are passed on; the -1 fallback for a missing extra,
                    // or any other value, leaves this screen open.
                    switch (menuKind) {
                        case 0:
                        case 1:
                        case 2:
                            // 呼び出し元の処理を呼び出す
                            finishWithResult(menuKind);
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nb_activity_notebook, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int panel, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_top_settings:    // 設定
                finishWithResult(1);
                break;
            case R.id.menu_new_note:
                // 前の画面に「新しいショートノート」を渡す
                finishWithResult(2);
                break;
            default:
                break;
        }

        return true;
    }

    private void finishWithResult(int menuKind) {
        // 設定を保存する
        saveNotebookSpecifySetting();

        // The caller reads the kind from the NOTEBOOK_SELECT_VIEW_MENU_KIND extra of an OK result.
        Intent intent = new Intent();
        intent.putExtra("NOTEBOOK_SELECT_VIEW_MENU_KIND", menuKind);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void saveNotebookSpecifySetting() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("notebook_specify", idx2valString(mListView.getCheckedItemPosition()));
        // commit writes the preference synchronously, so the value is stored before the finish
        // call that follows it in each path.
        editor.commit();
    }
}
