/*
 * Robolectric tests for the rate prompt: how often a puzzle start opens RateActivity, and what its
 * rate, later and never buttons write to the default shared preferences. The start counter
 * puzzleshok_start_count and the flag puzzleshok_never_ask_rate live there. Robolectric gives each
 * test fresh preferences, so counting begins anew.
 */
package com.talvavik.puzzleshock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

	private StartActivity start;
	private SharedPreferences prefs;

	@Before
	public void openMenu() {
		start = Robolectric.setupActivity(StartActivity.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(start);
	}

	/** Starts a puzzle from the menu and tells whether that start opened the rate prompt. */
	private boolean puzzleStartAsks() {
		start.btn_start.performClick();
		PuzzleActivity board = Robolectric.buildActivity(PuzzleActivity.class,
				shadowOf(start).getNextStartedActivity()).create().get();
		Intent next = shadowOf(board).getNextStartedActivity();
		// The check is null when the board started nothing.
		return next != null && next.getComponent().getClassName().equals(RateActivity.class.getName());
	}

	private RateActivity prompt() {
		return Robolectric.setupActivity(RateActivity.class);
	}

	@Test
	public void everyTenthPuzzleStartAsksUntilNever() {
		List<Integer> asked = new ArrayList<Integer>();
		for (int i = 1; i <= 20; i++)
			if (puzzleStartAsks())
				asked.add(i);
		// With no never flag, exactly the 10th and 20th starts ask.
		assertEquals(Arrays.asList(10, 20), asked);
		// With the count at 29 the next start is the 30th, a tenth, yet the never flag keeps it
		// silent.
		prefs.edit().putInt("puzzleshok_start_count", 29).putBoolean("puzzleshok_never_ask_rate", true).commit();
		assertFalse(puzzleStartAsks());
	}

	@Test
	public void rateOpensTheStorePageAndStopsAsking() {
		RateActivity rate = prompt();
		rate.btn_rate.performClick();
		Intent intent = shadowOf(rate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.talvavik.puzzleshock", intent.getDataString());
		assertTrue(prefs.getBoolean("puzzleshok_never_ask_rate", false));
		assertTrue(rate.isFinishing());
	}

	@Test
	public void laterClosesAndTheTwentiethStartAsksAgain() {
		// At 19, the next puzzle start is the 20th.
		prefs.edit().putInt("puzzleshok_start_count", 19).commit();
		RateActivity rate = prompt();
		rate.btn_later.performClick();
		assertTrue(rate.isFinishing());
		// Later writes no flag, so the counter alone decides the next prompt.
		assertFalse(prefs.contains("puzzleshok_never_ask_rate"));
		assertTrue(puzzleStartAsks());
	}

	@Test
	public void neverClosesAndStopsAsking() {
		RateActivity rate = prompt();
		rate.btn_never.performClick();
		assertTrue(rate.isFinishing());
		assertTrue(prefs.getBoolean("puzzleshok_never_ask_rate", false));
		assertNull(shadowOf(rate).getNextStartedActivity());
	}
}
