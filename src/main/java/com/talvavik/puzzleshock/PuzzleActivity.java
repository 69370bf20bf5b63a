/*
 * Runs one picture puzzle. OpenFigure reads a packed raw resource into a square background bitmap
 * and a list of piece bitmaps, scales them to the screen width, and scatters the pieces over the
 * area below the board. MainView paints the board and the pieces and handles multi-touch drags:
 * each piece is bound to a pointer id through pID until it lands within 20 pixels of its target,
 * where it is pinned with pID -2. Both classes share the static piece lists, open_figure and the
 * preferences, so OpenFigure must run after mWidth, mHeight and Scale are set. When every piece is
 * pinned, open_figure advances, and the next touch loads that picture.
 */
package com.talvavik.puzzleshock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class PuzzleActivity extends Activity {

	public static String start_msg = "blya";

	/**
	 * Preference keys read by RateDialog: a launch counter, and a flag that stops the rating
	 * screen from opening when it is true.
	 */
	final static String key_start_cnt = "puzzleshok_start_count";
	final static String key_never = "puzzleshok_never_ask_rate";

	// /// constants ///////////////////////////
	static final int MAX_BUFFER = 1024 * 1024;
	/**
	 * Index into StartActivity.PictResID of the picture to load. OpenFigure resets it to 0 when it
	 * is out of range, and it is advanced, with wrap-around, when a board is finished.
	 */
	public static int open_figure = -1;

	public MainView mView;

	public RelativeLayout mainRL;
	public RelativeLayout pictRL;
	RelativeLayout bottomRL;
	AdWhirlLayout adWhirlLayout;

	public int mWidth = 0;
	public int mHeight = 0;
	/**
	 * Screen width relative to 600 pixels, in thousandths. For example, a width of 1200 gives
	 * 2000, so a 100 px source image is drawn 200 px wide.
	 */
	static int Scale = 1000;
	static SoundPool soundPool;
	private static SharedPreferences mPreferences;
	public static Vibrator vibe;

	/**
	 * figures holds the pieces in load order. figures_pos holds indices into figures in stacking
	 * order, front first: touch tests scan from index 0, and onDraw paints from the last entry to
	 * the first so that entry 0 ends up on top.
	 */
	static ArrayList<Shape> figures = new ArrayList<Shape>();
	static ArrayList<Integer> figures_pos = new ArrayList<Integer>();

	static Context mainContext;
	static int[] Pointers = new int[20];
	public static boolean loadingFG = false;
	static Bitmap btn_next;
	static Bitmap mainBMP;

	// ///////////////////////////////////////////////////////////////////////////
	static byte[] streamToBytes(InputStream is) {
		// The output buffer starts at MAX_BUFFER and grows as needed, so resources larger than 1
		// MB are still read whole.
		ByteArrayOutputStream os = new ByteArrayOutputStream(MAX_BUFFER);
		byte[] buffer = new byte[MAX_BUFFER];
		int len;
		try {
			// Reads until end of stream. An IOException ends the loop and returns the bytes read
			// so far. Either way the stream is closed.
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
		} catch (IOException e) {
		}
		try {
			is.close();
		} catch (IOException e) {
		}
		return os.toByteArray();
	}

	// ///////////////////////////////////////////////////////////////////
	public static int convertDpToPixel(float dp) {
		Resources resources = mainContext.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi / 160 is the pixels-per-dp factor, so 320 dp at 480 dpi gives 960 px. This
		// needs mainContext, which onCreate sets.
		return (int) (dp * (metrics.densityDpi / 160f));
	}

	// ///////////////////////////////////////////////////////////////////
	class Shape {
		/**
		 * x and y are the current top-left corner, and width and height are the scaled size used
		 * for hit tests. stopX and stopY are the target corner, and dx and dy are the finger's
		 * offset from the corner while dragging. pID is -1 when the piece is free, a pointer id
		 * while it is held, and -2 once it is pinned.
		 */
		int type = 0;
		int x;
		int y;
		int width;
		int height;
		int color;
		int dx;
		int dy;
		int pID;
		int stopX;
		int stopY;
		Bitmap mainBMP;

		Shape(int x_, int y_, int width_, int height_, int color_) {
			x = x_;
			y = y_;
			width = width_;
			height = height_;
			color = color_;
			pID = -1;
		}
	}

	// ///////////////////////////////////////////////////////////////////
	class MainView extends View {
		int mainX = 0;
		int mainY = 0;
		int last_x = 0;
		int last_y = 0;

		Paint mPaint = new Paint();
		private ColorMatrix cm = new ColorMatrix();

		/**
		 * True once every piece is pinned. It hides the background and the silhouette colours and
		 * shows the next button; the next touch-down clears it.
		 */
		boolean puzzle_finish = false;

		/**
		 * Index 0 tints the background, a piece index % 6 tints a pinned piece, and a piece index
		 * + 1 tints a loose piece.
		 */
		int silhouetteColors[] = { 0xff999999, 0xff999900, 0xff99cc33, 0xff33cc33,
				0xff00cc66, 0xff0099cc, 0xff0033cc, 0xff663399, 0xff990099,
				0xff993366, 0xff0033cc, 0xffcc0000, 0xffcc9933, 0xffffcc33,
				0xffff9933, 0xffcc66cc, 0xff6666ff };

		public MainView(Context context) {
			super(context);
		}

		/**
		 * Replaces the display-metric estimates from onCreate with the view's real size, which the
		 * drag limits and the button position use.
		 */
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			mWidth = w;
			mHeight = h;
		}

		/**
		 * col_num must stay below silhouetteColors.length (17).
		 */
		private void setTranslateColor(final ColorMatrix cm, int col_num) {
			// The matrix sets each output RGB channel to the constant r, g or b and passes alpha
			// through, so any bitmap drawn with it becomes a flat silhouette of that colour. For
			// example, 0xff999900 gives r=153, g=153, b=0.
			final int col = silhouetteColors[col_num];
			final int r = ((0xff0000 & col) >> 16);
			final int g = (0xff00 & col) >> 8;
			final int b = (0xff & col);

			cm.set(new float[] { 0, 0, 0, 0, r, 0, 0, 0, 0, g, 0, 0, 0, 0, b,
					0, 0, 0, 1, 0 });
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// mPaint is reused and the previous frame may have left a filter or alpha on it, so
			// both are reset first.
			mPaint.setAlpha(255);
			mPaint.setColorFilter(null);
			if (mPreferences.getBoolean("hide_real_color", true)) {
				setTranslateColor(cm, 0);
				mPaint.setColorFilter(new ColorMatrixColorFilter(cm));
			}

			// On a finished board the background is skipped, so only the pinned pieces show, in
			// their real colours.
			if (!puzzle_finish)
				canvas.drawBitmap(mainBMP, 0, 0, mPaint);

			// Pinned pieces are drawn first, at their target positions, so that loose pieces lie
			// above them. They are tinted only while the board is unfinished.
			for (int i = figures_pos.size() - 1; i >= 0; i--) {
				Shape curS = figures.get(figures_pos.get(i));
				if (curS.pID == -2) {
					mPaint.setColorFilter(null);
					mPaint.setAlpha(255);
					if (mPreferences.getBoolean("hide_real_color", true)
							&& !puzzle_finish) {
						setTranslateColor(cm, figures_pos.get(i) % 6);
						mPaint.setColorFilter(new ColorMatrixColorFilter(cm));
					}
					canvas.drawBitmap(curS.mainBMP, curS.stopX, curS.stopY,
							mPaint);
				}
			}

			// Loose pieces are painted from the back of figures_pos to the front, so the piece
			// touched most recently is drawn last, on top.
			for (int i = figures_pos.size() - 1; i >= 0; i--) {
				Shape curS = figures.get(figures_pos.get(i));
				if (curS.pID != -2) {
					if (mPreferences.getBoolean("hide_real_color", true)) {
						setTranslateColor(cm, figures_pos.get(i) + 1);
						mPaint.setColorFilter(new ColorMatrixColorFilter(cm));
					}

					mPaint.setAlpha(255);
					canvas.drawBitmap(curS.mainBMP, curS.x, curS.y, mPaint);
				}
			}

			if (puzzle_finish) {
				// The next button is centred horizontally and sits on the bottom edge of the view.
				canvas.drawBitmap(btn_next, mWidth / 2 - btn_next.getWidth()
						/ 2, mHeight - btn_next.getHeight(), mPaint);
			}
		}

		/**
		 * Frees every piece held by the lifted pointer. Pointer ids are never negative, so free
		 * (-1) and pinned (-2) pieces never match.
		 */
		public void ResetShapeID(int cID) {
			for (int i = 0; i < figures.size(); i++) {
				Shape cFig = figures.get(i);
				if (cFig.pID == cID) {
					figures.get(i).pID = -1;
				}
			}
		}

		/**
		 * Returns 0 outside the box, 1 inside it on a zero pixel, and 2 on a non-zero pixel. The
		 * comparisons are strict, so edges miss: a piece at x=10 does not take a touch at x=10.
		 * Offsets stay below width and height, inside the bitmap, which is 2 px larger.
		 */
		public int PointInRect(Shape inShape, int x, int y) {
			int result = 0;
			// rect
			if (x > inShape.x && y > inShape.y && x < inShape.x + inShape.width
					&& y < inShape.y + inShape.height) {
				result = 1;

				int col = inShape.mainBMP.getPixel(x - inShape.x, y
						- inShape.y);
				if (col != 0)
					result = 2;
			}
			return result;
		}

		// /// TOUCH //////////////////////////////////////////////////////
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			int action = event.getActionMasked();
			int index = event.getActionIndex();
			int id = event.getPointerId(index);

			if (action == MotionEvent.ACTION_POINTER_DOWN
					|| action == MotionEvent.ACTION_DOWN) {

				// Ad whirl
				try {
					// A touch resumes a blocked ad rotation. Any exception from the ad layout is
					// swallowed so that touch handling carries on.
					if (adWhirlLayout != null && adWhirlLayout.isBlocked) {
						adWhirlLayout.isBlocked = false;
						adWhirlLayout.rotateThreadedDelayed();
					}
				} catch (Exception e) {
				}

				// The first touch after a finished board loads the picture open_figure now points
				// to, then goes on to hit-test the new pieces. The onSizeChanged call only writes
				// the current size back.
				if (puzzle_finish) {
					puzzle_finish = false;
					OpenFigure();
					mView.invalidate();
					mView.onSizeChanged(mWidth, mHeight, 0, 0);
				}
				int curX = (int) event.getX(index);
				int curY = (int) event.getY(index);

				// opaque pixel hit first, then bounding rect only
				for (int i = 0; i < figures_pos.size(); i++) {
					int pos = figures_pos.get(i);
					Shape nFg = figures.get(pos);
					if (nFg.pID == -1
							&& PointInRect(nFg, curX, curY) == 2)
					{
						// Binds the piece to this pointer and keeps the finger's offset, so the
						// piece does not jump. For example, a piece at (100,200) touched at
						// (130,210) gets dx=30 and dy=10. It then moves to the front of the
						// stacking order.
						nFg.pID = id;
						nFg.dx = curX - nFg.x;
						nFg.dy = curY - nFg.y;

						figures_pos.remove(i);
						figures_pos.add(0, pos);
						invalidate();
						return true;
					}
				}

				// Fallback pass. Both passes return after the first match, so one touch-down grabs
				// at most one piece.
				for (int i = 0; i < figures_pos.size(); i++) {
					int pos = figures_pos.get(i);
					Shape nFg = figures.get(pos);
					if (nFg.pID == -1 && PointInRect(nFg, curX, curY) == 1)
					{
						nFg.pID = id;
						nFg.dx = curX - nFg.x;
						nFg.dy = curY - nFg.y;

						figures_pos.remove(i);
						figures_pos.add(0, pos);
						invalidate();
						return true;
					}
				}

			}

			if (action == MotionEvent.ACTION_POINTER_UP
					|| action == MotionEvent.ACTION_UP) {
				ResetShapeID(id);
				invalidate();
			}

			// Each pointer moves every piece bound to its id, so several fingers can drag
			// different pieces at once.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				boolean repaint_fg = false;

				int max = event.getPointerCount();
				for (int i = 0; i < max; i++) {
					int cID = event.getPointerId(i);
					for (int j = 0; j < figures.size(); j++) {
						Shape cFig = figures.get(j);
						if (cFig.pID == cID) {

							int newX = (int) (event.getX(i) - cFig.dx);
							int newY = (int) (event.getY(i) - cFig.dy);

							// The piece snaps when both axes are within 20 px of the target; for
							// example, newX 115 against stopX 100 is 15 off and snaps. A pinned
							// piece keeps its last x and y but is drawn at stopX and stopY.
							if (Math.abs(newX - cFig.stopX) < 20
									&& Math.abs(newY - cFig.stopY) < 20) {
								cFig.pID = -2;

								// The board is finished only if no piece is left with a pID other
								// than -2.
								puzzle_finish = true;
								for (int k = 0; k < figures.size(); k++) {
									if (figures.get(k).pID != -2) {
										puzzle_finish = false;
										break;
									}
								}

								if (puzzle_finish) {
									SharedPreferences.Editor editor = mPreferences
											.edit();
									editor.putBoolean("puzzle_closed"
											+ open_figure, false);
									editor.commit();

									Random dice = new Random();
									// Sound ids follow the load order in onCreate: 1 is the snap
									// sound, and nextInt(4)+2 picks one of the finish sounds, 2 to
									// 5.
									int snd = dice.nextInt(4) + 2;
									if (mPreferences.getBoolean("play_snd", true))
										soundPool.play(snd, 1, 1, 0, 0, 1);
									if (mPreferences.getBoolean("vibrate",
											true))
										vibe.vibrate(200);

									invalidate();
									// The picture index is advanced here, so the next touch-down
									// in OpenFigure loads the following picture, and the last
									// picture wraps to 0.
									open_figure++;
									if (open_figure >= StartActivity.PictResID
											.size())
										open_figure = 0;

									return true;
								} else {
									if (mPreferences.getBoolean("play_snd", true))
										soundPool.play(1, 1, 1, 0, 0, 1);
									if (mPreferences.getBoolean("vibrate",
											true))
										vibe.vibrate(50);
								}

								invalidate();
								// Skips the position update below, so a pinned piece is not moved
								// again in this event.
								continue;

							}

							// Out-of-range moves are dropped rather than clamped: that axis keeps
							// its old value. With a width of 480, newX 450 leaves x unchanged.
							if (newX >= -100 && newX < mWidth - 50)
								cFig.x = newX;
							if (newY >= -100 && newY < mHeight - 50)
								cFig.y = newY;

							repaint_fg = true;
						}
					}
				}

				if (repaint_fg)
					invalidate();
			}
			return true;
		}
	}

	// end of class MainView
	// ////////////////////////////////////////////////////////////////////////////////////
	private void SetPuzzlePieces(Shape shape) {
		// The area below the square board is split into a 3×3 grid, and the piece is centred on a
		// random cell. Draws 0–7 pick the outer cells, and 8 picks the centre. For example, at
		// 480×800: x2=240, y2=640, shiftx=120, shifty=80; case 0 gives a centre of (120,560).
		Random rn = new Random();
		int x2 = mWidth / 2;
		int y2 = (mHeight - mWidth) / 2 + mWidth;
		int shiftx = mWidth / 4;
		int shifty = (mHeight - mWidth) / 4;
		switch (rn.nextInt(9)) {
		case 0:
			x2 -= shiftx;
			y2 -= shifty;
			break;
		case 1:
			y2 -= shifty;
			break;
		case 2:
			x2 += shiftx;
			y2 -= shifty;
			break;
		case 3:
			x2 -= shiftx;
			break;
		case 4:
			x2 += shiftx;
			break;
		case 5:
			x2 -= shiftx;
			y2 += shifty;
			break;
		case 6:
			y2 += shifty;
			break;
		case 7:
			x2 += shiftx;
			y2 += shifty;
			break;
		default:
			break;
		}

		shape.x = x2 - shape.width / 2;
		shape.y = y2 - shape.height / 2;
	}

	/**
	 * Reads a little-endian 32-bit int; pos+3 must lie inside the array. For example, the bytes 10
	 * 00 00 00 (hex) give 16.
	 */
	public static int GetInt(byte[] in_arr, int pos) {
		return (in_arr[pos] & 0x000000FF) | (in_arr[pos + 1] & 0x000000FF)
				<< 8 | (in_arr[pos + 2] & 0x000000FF) << 16
				| (in_arr[pos + 3] & 0x000000FF) << 24;
	}

	// ////////////////////////////////////////////////////////////////
	public void BackPressedDialog() {
		// Not cancelable, so only Yes, which returns to StartActivity, or No, which just closes
		// the dialog, dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.finish1));
		builder.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(PuzzleActivity.this,
										StartActivity.class));
								finish();
								dialog.cancel();
							}
						});
		builder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onBackPressed() {
		// On a finished board it leaves without asking and clears the static pieces and
		// background, so nothing carries over to the next board.
		if (!mView.puzzle_finish)
			BackPressedDialog();
		else {

			figures.clear();
			figures_pos.clear();

			mainBMP = null;
			System.gc();

			startActivity(new Intent(PuzzleActivity.this, StartActivity.class));
			finish();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);

		// These statics must be set before RateDialog, SetPreference, convertDpToPixel or onDraw
		// use them.
		mainContext = this;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Check open dialog
		RateDialog();
		// /////////////////////

		mainRL = findViewById(R.id.mainRL);
		mainRL.setBackgroundResource(R.drawable.bg);
		bottomRL = findViewById(R.id.bottomRL);
		
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The pool is shared by every board, so the one a board before made is released here.
		if (soundPool != null)
			soundPool.release();
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// onTouchEvent plays these samples by load order, so the order must stay as it is.
		soundPool.load(this, R.raw.position, 1); // 1
		soundPool.load(this, R.raw.done1, 1); // 2
		soundPool.load(this, R.raw.done2, 1); // 3
		soundPool.load(this, R.raw.done3, 1); // 4
		soundPool.load(this, R.raw.done4, 1); // 5

		// /////////////////////

		mView = new MainView(PuzzleActivity.this);
		pictRL = findViewById(R.id.pictRL);

		pictRL.addView(mView); 
		registerForContextMenu(mView);

		// Scale metrics
		Resources rc = getResources();
		DisplayMetrics metrics = rc.getDisplayMetrics();
		// For example, a 720 px wide screen gives Scale = 1200.
		Scale = metrics.widthPixels * 1000 / 600;

		mWidth = metrics.widthPixels;
		// Leaves room for the bottom bar. onSizeChanged later replaces this with the view's actual
		// size.
		mHeight = metrics.heightPixels
				- rc.getDimensionPixelSize(R.dimen.bottomRL);

		// Runs after mWidth, mHeight and Scale are set, because piece sizes and placements depend
		// on them.
		OpenFigure();
		ADV();

	}

	// ////////////////////////////////////////////////////////////////////////////////////
	public void RateDialog() {
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(mainContext);
		// Counts every launch. On each tenth launch (the 10th, 20th, …) RateActivity opens, unless
		// the never-ask flag is set.
		int start_cnt = mPreferences.getInt(PuzzleActivity.key_start_cnt, 0);
		start_cnt++;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(key_start_cnt, start_cnt);
		editor.commit();

		if (start_cnt % 10 == 0 && !mPreferences.getBoolean(key_never, false))
			startActivity(new Intent(this, RateActivity.class));
	}

	// ///////////////////////////////////////////////////////
	public static void SetPreference(String pf_name, boolean val) {
		// Writes through the static preferences, so it works only after onCreate has run.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(pf_name, val);
		editor.commit();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The menu key opens the settings screen and consumes the event; other keys fall through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			startActivity(new Intent(this, PreferencesActivity.class));
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	void ADV() {
		AdWhirlManager.setConnectionState(true);
		// Adds a 320×50 dp banner centred in the bottom bar.
		adWhirlLayout = new AdWhirlLayout(this, "00000000000000000000000000000003");
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				convertDpToPixel(320), convertDpToPixel(50));
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bottomRL.addView(adWhirlLayout, adWhirlLayoutParams);
	}

	// ///////////////////////////////////////////////////////////////////////////
	public void OpenFigure() {
		// The resource is read as little-endian ints. The int at offset 0 is a record count, and
		// the int at 12 is a length n. The int at n+24 is the background image size, with its
		// bytes starting at n+28. Then come count−2 piece records, each an x, a y, a size, and
		// that many image bytes.
		figures.clear();
		figures_pos.clear();
		System.gc(); // ///
		if (open_figure < 0 || open_figure > StartActivity.PictResID.size() - 1)
			open_figure = 0;
		
		InputStream is = this.getResources().openRawResource(
				StartActivity.PictResID.get(open_figure));

		byte[] arr_bmp = streamToBytes(is);
		int arr_pos = 4;
		int fig_count = GetInt(arr_bmp, 0);
		
		arr_pos += 8;
		int figSize = GetInt(arr_bmp, arr_pos);
		arr_pos = figSize + 16 + 8;
		figSize = GetInt(arr_bmp, arr_pos);
		
		arr_pos += 4;

		Canvas canvas = new Canvas();
		Paint pnt = new Paint();
				
		// The background is an mWidth-square bitmap. The image is stretched to full width, and its
		// height is scaled by Scale: a 500 px high image at Scale 1200 becomes 600.
		mainBMP = Bitmap.createBitmap(mWidth,mWidth, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(mainBMP);

		Bitmap tmpBM = BitmapFactory.decodeByteArray(arr_bmp, arr_pos, figSize);
		canvas.drawBitmap(tmpBM, null,	new Rect(0, 0, mWidth, (tmpBM.getHeight() * Scale) / 1000), pnt);
		tmpBM.recycle();

		arr_pos += figSize;
		figures.clear();
		figures_pos.clear();

		// The loop reads count−2 piece records.
		fig_count -= 2;
		for (int i = 0; i < fig_count; i++) {
			int figX = GetInt(arr_bmp, arr_pos);
			arr_pos += 4;
			int figY = GetInt(arr_bmp, arr_pos);
			arr_pos += 4;
			figSize = GetInt(arr_bmp, arr_pos);
			arr_pos += 4;

			figures.add(new Shape(0, 0, 0, 0, 0));
			figures_pos.add(i);
			figures.get(i).pID = -1;

			// A record with both coordinates 0 gets a target of 200,200 before scaling.
			if (figX == 0 && figY == 0) {
				figX = 200;
				figY = 200;
			}
			// Targets scale like the images: figX 300 at Scale 1200 gives stopX 360.
			figures.get(i).stopX = (Scale * figX) / 1000;
			figures.get(i).stopY = (Scale * figY) / 1000;
			tmpBM = BitmapFactory.decodeByteArray(arr_bmp, arr_pos, figSize);
			int w = (tmpBM.getWidth() * Scale) / 1000;
			int h = (tmpBM.getHeight() * Scale) / 1000;

			figures.get(i).width = w;
			figures.get(i).height = h;

			// The bitmap is 2 px larger than width and height, so the hit-test pixel reads stay
			// inside it.
			figures.get(i).mainBMP = Bitmap.createScaledBitmap(tmpBM, w + 2, h + 2, false);
			tmpBM.recycle();
			
			SetPuzzlePieces(figures.get(i));
			arr_pos += figSize;
		}

		
		// The next-button bitmap is decoded again on every call.
		btn_next = BitmapFactory.decodeResource(getResources(), R.drawable.next);
	}
}
