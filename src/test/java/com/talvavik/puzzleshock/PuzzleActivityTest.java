/*
 * Robolectric tests that drive the puzzle board through StartActivity and check its drawing, touch
 * handling, snapping, finishing, options, back key and ad bar. Each test begins at the main menu
 * set up in openMenu, which resets the static open_figure, since static fields such as figures,
 * figures_pos and soundPool outlive a single board. Helpers build the board from the intent the
 * menu started, send synthetic multi-pointer MotionEvents straight to its view, and read results
 * from the canvas description, the sound pool shadow and the vibrator shadow.
 */
package com.talvavik.puzzleshock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.adwhirl.AdWhirlLayout;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.res.android.Registries;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {

	private StartActivity start;
	private SharedPreferences prefs;

	@Before
	public void openMenu() {
		// Without this reset the picture a previous test ended on would carry over; from -1 the
		// start button leads to picture 0, as the first test asserts.
		PuzzleActivity.open_figure = -1;
		start = Robolectric.setupActivity(StartActivity.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(start);
	}

	private PuzzleActivity startPuzzle() {
		start.btn_start.performClick();
		// The board is built from the intent the menu really started, so it receives the same
		// extras as in the app.
		return board(shadowOf(start).getNextStartedActivity());
	}

	private static PuzzleActivity board(Intent intent) {
		PuzzleActivity board = Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get();
		// Runs whatever the board posted during setup before any test reads its state.
		ShadowLooper.idleMainLooper();
		return board;
	}

	/** What the board draws, as Robolectric's canvas describes it: one line a bitmap. */
	private static String drawn(PuzzleActivity board) {
		Canvas canvas = new Canvas();
		board.mView.draw(canvas);
		// The description lists one draw call per line, and the tests pick lines by position or
		// search it for text.
		return shadowOf(canvas).getDescription();
	}

	/** Sends one event with a pointer of the given id at each point {id, x, y}. */
	private static void touch(PuzzleActivity board, int action, int[]... pointers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
		for (int i = 0; i < pointers.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = pointers[i][0];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[i][1];
			coords[i].y = pointers[i][2];
		}
		// Pointer count is pointers.length, so the action must carry the right pointer index for
		// POINTER_DOWN or POINTER_UP. The remaining arguments are zero meta, button, device, edge,
		// source and flags, with a precision of 1. The event goes straight to onTouchEvent and
		// skips view dispatch.
		board.mView.onTouchEvent(MotionEvent.obtain(0, 0, action, pointers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static int[] centre(PuzzleActivity.Shape piece) {
		// Pointer id 0 at the middle of the piece's box; a piece at x 100 and width 60 gives x
		// 130. Callers change the id for a second finger.
		return new int[] { 0, piece.x + piece.width / 2, piece.y + piece.height / 2 };
	}

	/** Drags the topmost free piece from its centre onto its place. */
	private static void snapTopFreePiece(PuzzleActivity board) {
		// figures_pos is walked from index 0, the topmost entry, since a grab moves a piece to its
		// front (see the assertion on figures_pos.get(0)).
		for (int pos : PuzzleActivity.figures_pos) {
			PuzzleActivity.Shape piece = PuzzleActivity.figures.get(pos);
			// -1 marks a piece that is neither held nor placed.
			if (piece.pID == -1) {
				touch(board, MotionEvent.ACTION_DOWN, centre(piece));
				// Aims at stopX+dx, stopY+dy, the same point the snap test offsets by 19 pixels,
				// so the drop lands inside the snap range.
				touch(board, MotionEvent.ACTION_MOVE, new int[] { 0, piece.stopX + piece.dx, piece.stopY + piece.dy });
				touch(board, MotionEvent.ACTION_UP, new int[] { 0, piece.stopX + piece.dx, piece.stopY + piece.dy });
				return;
			}
		}
		// Calling this more times than there are free pieces fails here.
		throw new AssertionError("no free piece");
	}

	/** Whether a raw resource, such as a puzzle file, is still open. */
	private static boolean aRawStreamIsOpen() {
		Map<?, ?> open = ReflectionHelpers.getField(Registries.NATIVE_ASSET_REGISTRY, "nativeObjToIdMap");
		// The registry maps open native assets to their paths, so a leftover raw resource shows up
		// as a res/raw/ path.
		return open.values().toString().contains("res/raw/");
	}

	private static ShadowSoundPool sounds() {
		return shadowOf(PuzzleActivity.soundPool);
	}

	private static ShadowVibrator vibrator() {
		// mainContext is the board's static context, and its vibrator shadow records the last
		// vibration length.
		return shadowOf((Vibrator) PuzzleActivity.mainContext.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void startShowsTheSilhouetteThePiecesBelowAndTheAdBar() {
		PuzzleActivity board = startPuzzle();
		// Loading the picture must leave no raw stream open.
		assertFalse(aRawStreamIsOpen());
		assertEquals(0, PuzzleActivity.open_figure);
		assertFalse(PuzzleActivity.figures.isEmpty());
		String picture = drawn(board).split("\n")[1];
		assertTrue(picture, picture.contains(" at (0,0) ")
				&& picture.endsWith("width=" + board.mWidth + " with ColorMatrixColorFilter"));
		for (PuzzleActivity.Shape piece : PuzzleActivity.figures)
			assertTrue(piece.y + piece.height / 2 > board.mWidth);
		assertSame(board.bottomRL, board.adWhirlLayout.getParent());
	}

	@Test
	public void aTileShowsItsPreviewAndOpensItsPicture() {
		start.btn_select.performClick();
		start.btn_t2.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(aRawStreamIsOpen());
		// Type 2 starts at global picture 10, so tile 3 is picture 13; its preview is record 0 of
		// that puzzle file, 120 pixels wide.
		ImageView tile = (ImageView) start.mPictGrid.getChildAt(3);
		assertEquals(120, ((BitmapDrawable) tile.getDrawable()).getBitmap().getWidth());
		start.mPictGrid.performItemClick(tile, 3, 0);
		board(shadowOf(start).getNextStartedActivity());
		assertEquals(13, PuzzleActivity.open_figure);
	}

	@Test
	public void fingersDragPiecesClampedPerAxisAndAPieceSnapsNearItsPlace() {
		PuzzleActivity board = startPuzzle();
		PuzzleActivity.Shape one = PuzzleActivity.figures.get(1);
		PuzzleActivity.Shape two = PuzzleActivity.figures.get(2);
		// Side by side, apart from each other and from their places.
		for (int i = 0; i < PuzzleActivity.figures.size(); i++) {
			PuzzleActivity.figures.get(i).x = i * 100;
			PuzzleActivity.figures.get(i).y = 250;
		}
		int[] a = centre(one), b = centre(two);
		b[0] = 1;
		touch(board, MotionEvent.ACTION_DOWN, a);
		// The pointer index 1 in the action bits says the second finger, b, went down.
		touch(board, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b);
		assertEquals(0, one.pID);
		assertEquals(1, two.pID);
		// The last piece grabbed moves to the front of figures_pos.
		assertEquals(2, (int) PuzzleActivity.figures_pos.get(0));

		touch(board, MotionEvent.ACTION_MOVE, new int[] { 0, a[1] + 10, a[2] + 20 }, new int[] { 1, b[1] - 10, b[2] + 5 });
		// Each piece follows its own finger by the same delta: one by (+10,+20) to (110,270), and
		// two by (-10,+5) to (190,255).
		assertEquals(110, one.x);
		assertEquals(270, one.y);
		assertEquals(190, two.x);
		assertEquals(255, two.y);
		// Past the right edge x stays, while y still follows.
		touch(board, MotionEvent.ACTION_MOVE, new int[] { 0, board.mWidth + one.dx, a[2] + 30 }, new int[] { 1, b[1] - 10, b[2] + 5 });
		// The move would put x at mWidth, past the edge, so x keeps its last value rather than
		// clamping to the edge, while y moves to 250+30.
		assertEquals(110, one.x);
		assertEquals(280, one.y);

		touch(board, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b);
		// Lifting pointer index 1 frees only the piece that finger held.
		assertEquals(-1, two.pID);
		assertEquals(0, one.pID);

		// 19 pixels off on each axis is still near enough to snap, and a snap sets pID to -2,
		// plays position and vibrates for 50 ms.
		touch(board, MotionEvent.ACTION_MOVE, new int[] { 0, one.stopX + one.dx + 19, one.stopY + one.dy - 19 });
		assertEquals(-2, one.pID);
		assertTrue(sounds().wasResourcePlayed(R.raw.position));
		assertEquals(50, vibrator().getMilliseconds());
		touch(board, MotionEvent.ACTION_DOWN, centre(one));
		// A placed piece cannot be grabbed again.
		assertEquals(-2, one.pID);
	}

	@Test
	public void aGrabPrefersAnOpaquePixelToATransparentBoxAbove() {
		PuzzleActivity board = startPuzzle();
		// Piece 0, a circle, lies above piece 1, a square that covers its transparent corner.
		PuzzleActivity.Shape circle = PuzzleActivity.figures.get(0);
		PuzzleActivity.Shape square = PuzzleActivity.figures.get(1);
		circle.x = 100;
		circle.y = 250;
		square.x = 40;
		square.y = 190;
		// Piece 2 is moved aside so that it covers neither point.
		PuzzleActivity.figures.get(2).x = 250;
		// (103,253) lies inside both boxes, in the circle's transparent corner.
		touch(board, MotionEvent.ACTION_DOWN, new int[] { 0, 103, 253 });
		assertEquals(0, square.pID);
		assertEquals(-1, circle.pID);
		// Where nothing opaque is, the box alone grabs.
		touch(board, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new int[] { 0, 103, 253 }, new int[] { 1, circle.x + circle.width - 2, circle.y + circle.height - 2 });
		assertEquals(1, circle.pID);
	}

	@Test
	public void theLastSnapFinishesAndTheNextTouchOpensTheNextPicture() {
		// 28 is the last picture: three types of 10, 10 and 9 pictures.
		PuzzleActivity.open_figure = 28;
		PuzzleActivity board = startPuzzle();
		for (int i = 0; i < PuzzleActivity.figures.size(); i++)
			snapTopFreePiece(board);
		assertTrue(board.mView.puzzle_finish);
		assertTrue(sounds().wasResourcePlayed(R.raw.done1) || sounds().wasResourcePlayed(R.raw.done2)
				|| sounds().wasResourcePlayed(R.raw.done3) || sounds().wasResourcePlayed(R.raw.done4));
		assertEquals(200, vibrator().getMilliseconds());
		// Finishing picture 28 stores puzzle_closed28 as false.
		assertFalse(prefs.getBoolean("puzzle_closed28", true));
		String finished = drawn(board);
		assertFalse(finished.contains("ColorMatrixColorFilter"));
		assertTrue(finished.contains("drawable/next"));
		// After the last picture, open_figure wraps to 0.
		assertEquals(0, PuzzleActivity.open_figure);

		// On a finished board, any touch loads the next picture with every piece free again.
		touch(board, MotionEvent.ACTION_DOWN, new int[] { 0, 1, 1 });
		assertFalse(board.mView.puzzle_finish);
		for (PuzzleActivity.Shape piece : PuzzleActivity.figures)
			assertEquals(-1, piece.pID);
	}

	@Test
	public void optionsOnTheBoardShowRealColoursAndSilenceIt() {
		PuzzleActivity board = startPuzzle();
		board.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(PreferencesActivity.class.getName(),
				shadowOf(board).getNextStartedActivity().getComponent().getClassName());
		assertTrue(drawn(board).contains("ColorMatrixColorFilter"));
		prefs.edit().putBoolean("hide_real_color", false).putBoolean("play_snd", false)
				.putBoolean("vibrate", false).commit();
		// The board reads the preferences again on each draw and snap, with no restart.
		assertFalse(drawn(board).contains("ColorMatrixColorFilter"));
		snapTopFreePiece(board);
		assertFalse(sounds().wasResourcePlayed(R.raw.position));
		// With vibrate off, no vibration is recorded.
		assertEquals(0, vibrator().getMilliseconds());
	}

	@Test
	public void backAsksBeforeLeavingUnlessTheBoardIsFinished() {
		PuzzleActivity board = startPuzzle();
		board.onBackPressed();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(board.getString(R.string.finish1), shadowOf(asked).getMessage());
		// The negative button only dismisses the dialog, and the board stays.
		asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(asked.isShowing());
		assertFalse(board.isFinishing());

		board.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Leaving goes back to StartActivity through a new intent as well as finishing the board.
		assertEquals(StartActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
		assertTrue(board.isFinishing());

		SoundPool left = PuzzleActivity.soundPool;
		PuzzleActivity finished = startPuzzle();
		// A board made anew releases the sound pool of the one before: PlayerBase's mState 0.
		assertEquals(0, (int) ReflectionHelpers.getField(left, "mState"));
		for (int i = 0; i < PuzzleActivity.figures.size(); i++)
			snapTopFreePiece(finished);
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		finished.onBackPressed();
		// A finished board leaves at once: no new dialog has been created.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(StartActivity.class.getName(), shadowOf(finished).getNextStartedActivity().getComponent().getClassName());
		assertTrue(finished.isFinishing());
	}

	@Test
	public void aTouchReleasesABlockedAdBar() {
		PuzzleActivity board = startPuzzle();
		final boolean[] rotated = { false };
		// Replaced after setup, the board reaches the ad bar through this field at touch time.
		board.adWhirlLayout = new AdWhirlLayout(board, "") {
			@Override
			public void rotateThreadedDelayed() {
				rotated[0] = true;
			}
		};
		board.adWhirlLayout.isBlocked = true;
		// Any touch clears the block and asks for the next rotation.
		touch(board, MotionEvent.ACTION_DOWN, new int[] { 0, 1, 1 });
		assertFalse(board.adWhirlLayout.isBlocked);
		assertTrue(rotated[0]);
	}
}
