/*
 * Shows the device log from a one-shot logcat dump as a list, drawing lines that contain this
 * activity's tag in blue and the rest in black. Reload reruns the dump into the same list. Save
 * writes a fresh dump to Log.txt under the public Downloads folder and then shows its path. Clear
 * empties both the list and the device log buffer. The adapter wraps the same ArrayList that
 * getLog and clearLog change, so each change is followed by notifyDataSetChanged.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SNShowLogActivity extends SNActivityBase {
	public static String TAG = "SNShowLogActivity";
	ListView v_showLog;
	ArrayAdapter<String> m_arrayAdapterTextLog;
	ArrayList<String> m_arrayListLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snshow_log);
		((TextView) findViewById(R.id.v_home_title)).setText(getResources()
				.getString(R.string.logcat));
		v_showLog = (ListView) findViewById(R.id.v_show_log);
		m_arrayListLog = new ArrayList<String>();
		m_arrayAdapterTextLog = new ArrayAdapter<String>(this,
				R.layout.show_log_view, m_arrayListLog) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view
						.findViewById(android.R.id.text1);
				// Rows are recycled, so the color must be reset to black in the else branch or a
				// reused row would stay blue.
				if (tv.getText().toString().contains(TAG)) { // substring matching
					tv.setTextColor(Color.BLUE);
				} else {
					tv.setTextColor(Color.BLACK);
				}
				return view;
			}
		};
		v_showLog.setAdapter(m_arrayAdapterTextLog);
		getLog();
		findViewById(R.id.v_home_save_setting).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						saveLog(mPathSave);
					}
				});
		findViewById(R.id.v_home_clear_log).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						clearLog();
					}
				});
		findViewById(R.id.v_home_reload).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						getLog();
					}
				});
	}

	public static final String FILE_NAME = "Log.txt";
	public static final String DIRECTORY_NAME = "Log";
	/**
	 * Resolved once when the class loads, so the saved file ends up at <Downloads>/Log/Log.txt.
	 */
	public static final String mRootFolder= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	public static final String mPathSave= mRootFolder+ "/"+DIRECTORY_NAME;

	private void showMessageSaveLog() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.logcat));
		dialog.setMessage("Save file successfull: \n" + mPathSave
				+ File.separator + FILE_NAME);
		dialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Each call replaces the displayed list with the lines it reads. On IOException the lines read
	 * so far stay in the list; if logcat cannot be started, the list is left as it was.
	 */
	String getLog() {
		String log = "";
		Process process = null;
		BufferedReader bufferedReader = null;
		try {
			// The -d flag makes logcat dump the buffer and exit, so readLine reaches end of stream
			// instead of blocking.
			process = Runtime.getRuntime().exec("logcat -d");
			bufferedReader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			String line = "";
			m_arrayListLog.clear();
			while ((line = bufferedReader.readLine()) != null) {
				// Each line is prefixed with CRLF, so lines a and b give "\r\na\r\nb", which
				// starts with a line break.
				log += "\r\n" + line;
				m_arrayListLog.add(line);
			}
			m_arrayAdapterTextLog.notifyDataSetChanged();
		} catch (IOException e) {

		} finally {
			// Destroying the process also closes the stream the reader reads.
			if (process != null)
				process.destroy();
		}
		return log;
	}

	public void saveLog(String path) {
		try {
			File f = new File(path);
			File file = new File(path + File.separator + FILE_NAME);
			// Creates the Log folder and any missing parents before the file inside it is created.
			if (!f.exists())
				f.mkdirs();

			// If file does not exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}
			// Passing false truncates, so each save replaces the previous Log.txt rather than
			// adding to it.
			FileWriter fw = new FileWriter(file, false);
			BufferedWriter bw = new BufferedWriter(fw);
			// This runs logcat again, so the saved text can include newer lines than those shown.
			// It also shows them in the list in place of the old ones.
			bw.append(getLog());
			bw.newLine();
			bw.close();
			// Reached only when every write step succeeded; any failure above skips the dialog.
			showMessageSaveLog();
		} catch (Exception ex) {

		}
	}

	// Clear log
	public void clearLog() {
		m_arrayListLog.removeAll(m_arrayListLog);
		m_arrayAdapterTextLog.notifyDataSetChanged();
		
		try {
			// logcat -c empties the device log buffer, so the next reload lists only entries
			// written after this.
			Runtime.getRuntime().exec("logcat -c");
		} catch (Exception ex) {
		}
	}
}
