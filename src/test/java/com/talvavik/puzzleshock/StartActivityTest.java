/*
 * Robolectric tests for the main menu: which of its three panels, mainRL, typeRL and selectRL, is
 * visible, how back steps through them, how the three type buttons fill the picture grid, and
 * which intents the options and link buttons start.
 */
package com.talvavik.puzzleshock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a freshly set up menu.
	 */
	private final StartActivity activity = Robolectric.setupActivity(StartActivity.class);

	@Test
	public void startsOnTheMainMenu() {
		assertEquals(View.VISIBLE, activity.mainRL.getVisibility());
		assertEquals(View.GONE, activity.typeRL.getVisibility());
		assertEquals(View.GONE, activity.selectRL.getVisibility());
	}

	@Test
	public void optionsOpenThePreferencesWhoseBoxesReachTheBoard() {
		activity.btn_options.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());

		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		for (String key : new String[] { "hide_real_color", "play_snd", "vibrate" })
			assertTrue(((CheckBoxPreference) prefs.findPreference(key)).isChecked());
		CheckBoxPreference vibrate = (CheckBoxPreference) prefs.findPreference("vibrate");
		// Position 2 in the list is the third box, vibrate; clicking it toggles the box and writes
		// false.
		prefs.getListView().performItemClick(null, 2, 0);
		assertFalse(vibrate.isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("vibrate", true));
	}

	@Test
	public void menuStepsThroughTypesAndGridAndBack() {
		activity.btn_select.performClick();
		assertEquals(View.GONE, activity.mainRL.getVisibility());
		assertEquals(View.VISIBLE, activity.typeRL.getVisibility());

		View[] types = { activity.btn_t1, activity.btn_t2, activity.btn_t3 };
		// Picture counts per type; start_pz, the first global index of each type, is 0, 10 and 20.
		int[] counts = { 10, 10, 9 };
		for (int i = 0; i < 3; i++) {
			types[i].performClick();
			// The grid is filled by posted work, so the looper is run before the adapter is read.
			ShadowLooper.idleMainLooper();
			assertEquals(View.VISIBLE, activity.selectRL.getVisibility());
			assertEquals(10 * i, activity.start_pz);
			assertEquals(counts[i], activity.mPictGrid.getAdapter().getCount());
			activity.onBackPressed();
			assertEquals(View.VISIBLE, activity.typeRL.getVisibility());
			assertEquals(View.GONE, activity.selectRL.getVisibility());
		}
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.mainRL.getVisibility());
		// Back from the type panel returns to the main panel; only back from the main panel
		// finishes.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksOpenTheStoreAndTwitter() {
		String store = "market://details?id=com.talvavik.puzzleshock";
		// Rate and type 4 open the same store page, while the third button opens a Twitter page.
		View[] buttons = { activity.btn_rate, activity.btn_t4, activity.btn_tw };
		String[] pages = { store, store, "https://twitter.com/sample_dev" };
		for (int i = 0; i < 3; i++) {
			buttons[i].performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(pages[i], intent.getDataString());
		}
	}
}
