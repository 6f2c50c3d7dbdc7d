package com.lorletia.shotnote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

/**
 * Takes the text of a tweet for the action dialog (request code 9). Send returns it as "text" with
 * RESULT_OK; the return button and back return nothing.
 */
public class SNTwitterViewActivity extends SNActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.twitter_view);

		final EditText text = (EditText) findViewById(R.id.twitter_text);
		findViewById(R.id.twitter_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("text", text.getText().toString()));
				finish();
			}
		});
		findViewById(R.id.header_button_return).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
