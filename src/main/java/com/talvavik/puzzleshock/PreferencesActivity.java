package com.talvavik.puzzleshock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The Options screen: its check boxes write hide_real_color, play_snd and vibrate into the default
 * shared preferences, where PuzzleActivity reads them.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
