/*
 * Imports tag names fetched by SNEvernoteManager as new local tag rows. onPreExecute shows a
 * progress indicator and notifies the listener, and the fetch runs in doInBackground.
 * onPostExecute skips every fetched name already among the given rows' titles, builds a row in the
 * tag table for each remaining name, and saves only when autoSave is set. It then passes the new
 * rows to the listener and shows a success or failure dialog.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;

import java.util.ArrayList;
import java.util.HashSet;

public class SNImportTagTask extends SNBackgroundTask<Void, String[]> {

    private SNActivityBase activity;
    private ArrayList<Row> tagObjects;
    private SNImportTagTaskListener listener;
    /**
     * When false, the new rows are built but not saved here; the listener receives them either
     * way.
     */
    private boolean autoSave;

    public SNImportTagTask(SNActivityBase activity, ArrayList<Row> tagObjects, boolean autoSave, SNImportTagTaskListener listener) {
        this.activity = activity;
        this.tagObjects = tagObjects;
        this.autoSave = autoSave;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The indicator stays up until onPostExecute, which does not hide it if the activity is
        // finishing by then.
        SNGlobal.showProgressIndicator(activity);
        listener.onPreExecute();
    }

    @Override
    protected String[] doInBackground(Void... params) {
        // Runs off the UI thread; a null result is treated as a failed fetch.
        return new SNEvernoteManager(activity).getTags();
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        // A finishing activity gets no listener call and no dialog, and the progress indicator is
        // left as it is.
        if (activity.isFinishing()) return;

        SNGlobal.hideProgressIndicator(activity);

        ArrayList<Row> importTags = new ArrayList<>();

        // On failure the listener still receives an empty list, before the failure dialog.
        if (null == tags) {
            listener.onPostExecute(importTags);
            showImportTagDialog(false);
            return;
        }

        // Existing titles, matched exactly, decide which fetched names are new; existing {a, b}
        // and fetched {b, c} yields one row, for c.
        HashSet<String> hashSet = new HashSet<String>();

        for (Row rowObject : tagObjects) {
            hashSet.add(rowObject.getString("title"));
        }

        // New rows are built against the tag table and the UnitOfWork from getInstance; in this
        // task only that unit of work's save, under autoSave, persists them.
        UnitOfWork transaction = UnitOfWork.getInstance();
        Table table = Table.find("tag");
        for (String tag : tags) {
            if (!hashSet.contains(tag)) {
                Row row = new Row(table, transaction);
                row.setValue("title", tag);
                importTags.add(row);
            }
        }

        if (autoSave) {
            transaction.save();
        }

        listener.onPostExecute(importTags);
        showImportTagDialog(true);
    }

    private void showImportTagDialog(boolean isSuccess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.preference_import_tag);
        String messege = activity.getString(R.string.preference_import_fail);

        if (isSuccess) {
            messege = activity.getString(R.string.preference_import_success);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View content = layoutInflater.inflate(R.layout.full_screen_dialog, (ViewGroup) activity.findViewById(android.R.id.content), false);
        TextView txt_message = (TextView) content.findViewById(R.id.txt_message);
        Button btn_ok = (Button) content.findViewById(R.id.btn_ok);
        btn_ok.setText(R.string.ok);
        LinearLayout navBarPadding = (LinearLayout) content.findViewById(R.id.ll_nav_bar);

        txt_message.setText(messege);
        // Below Android O, the dialog's own OK button closes it, and the inline button and nav-bar
        // padding are hidden. From O on, the inline button is used and the dialog cannot be
        // cancelled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            btn_ok.setVisibility(View.GONE);
            navBarPadding.setVisibility(View.GONE);
            builder.setPositiveButton(R.string.ok, null);
        } else {
            builder.setCancelable(false);
            btn_ok.setVisibility(View.VISIBLE);
            navBarPadding.setVisibility(View.VISIBLE);
        }

        builder.setView(content);
        final AlertDialog dialog = builder.create();
        activity.showDialog(dialog);

        // Wired after showDialog, with the dialog's own positive and negative buttons hidden so
        // that only the inline OK remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Called before the fetch, and after it with the new rows, which may be empty.
     */
    public interface SNImportTagTaskListener {

        void onPreExecute();

        void onPostExecute(ArrayList<Row> rowObjects);

    }

}
