package com.talvavik.puzzleshock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

/**
 * Shows the rate prompt; every button closes it.
 */
public class RateActivity extends Activity implements View.OnClickListener {

	Button btn_rate;
	Button btn_later;
	Button btn_never;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rate);

		btn_rate = findViewById(R.id.btn_rate);
		btn_rate.setOnClickListener(this);
		btn_later = findViewById(R.id.btn_later);
		btn_later.setOnClickListener(this);
		btn_never = findViewById(R.id.btn_never);
		btn_never.setOnClickListener(this);
	}

	/**
	 * "Later" just closes the dialog; "Rate" and "Never" both stop future prompts,
	 * and "Rate" also opens the store page.
	 */
	@Override
	public void onClick(View v) {
		if (v != btn_later) {
			SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = mPreferences.edit();
			// RateDialog in PuzzleActivity checks this same key before asking again.
			editor.putBoolean(PuzzleActivity.key_never, true);
			// commit() writes before finish() runs, so the flag is stored even if the app exits at
			// once.
			editor.commit();
			if (v == btn_rate)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_link)));
				startActivity(intent);
			}
		}
		finish();
	}
}
