/*
 * Runs the start screen, which shows one of three panels at a time (main menu, type list, picture
 * grid) by toggling their visibility, with the back button stepping back through them. A type
 * button sets start_pz and max_pz, which pick a slice of PictResID. ImageAdapter then shows max_pz
 * cells and asks ImageDownloader for each one by its absolute index. Tapping a cell stores that
 * index in PuzzleActivity.open_figure and opens the puzzle. The grid adapter is dropped before
 * launching and rebuilt in onRestart. The static mainContext must be set in onCreate before
 * convertDpToPixel runs.
 */
package com.talvavik.puzzleshock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class StartActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Side length in pixels of each grid cell; it starts at 120 and getView overwrites it from the
	 * grid width on every call.
	 */
	public static int SAMPLE_SIZE = 120;
	RelativeLayout mainRL;
	RelativeLayout typeRL;
	RelativeLayout selectRL;
	Button btn_start;
	Button btn_select;
	Button btn_options;
	Button btn_rate;
	Button btn_tw;
	Button btn_t1;
	Button btn_t2;
	Button btn_t3;
	Button btn_t4;
	GridView mPictGrid;
	/**
	 * Offset into PictResID of the first picture of the chosen type; max_pz below is how many
	 * cells the grid shows.
	 */
	public int start_pz = 0;
	public int max_pz = 0;

	public static int[] FigureNames = new int[20];
	public static Bitmap bm_imgfile;
	/**
	 * Ordered so that index equals start_pz plus grid position; onCreate fills 29 entries in
	 * groups of 10, 10 and 9.
	 */
	public static ArrayList<Integer> PictResID = new ArrayList<Integer>();
	
	/**
	 * Set in onCreate; convertDpToPixel reads it, so it fails if called before any StartActivity
	 * has been created.
	 */
	static Context mainContext;
	
	/**
	 * Scales by densityDpi/160; for example, at 320 dpi, 100 dp becomes 100 * 2.0 = 200 px.
	 */
	public static float convertDpToPixel(float dp)
	{
	    Resources resources = StartActivity.mainContext.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return dp * (metrics.densityDpi / 160f);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.start);
		
		mainContext = this;
		 	
		mainRL = this.findViewById(R.id.mainRL);
		mainRL.setVisibility(View.VISIBLE);
		typeRL = this.findViewById(R.id.typeRL);
		typeRL.setVisibility(View.GONE);
		selectRL = this.findViewById(R.id.selectRL);
		selectRL.setVisibility(View.GONE);
		mPictGrid = findViewById(R.id.pictView);
		mPictGrid.setOnItemClickListener(this); 

		btn_start = findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);
		btn_select = findViewById(R.id.btn_select);
		btn_select.setOnClickListener(this);
		btn_options = findViewById(R.id.btn_options);
		btn_options.setOnClickListener(this);
		btn_rate = findViewById(R.id.btn_rate);
		btn_rate.setOnClickListener(this);
		btn_tw = findViewById(R.id.btn_tw);
		btn_tw.setOnClickListener(this);
		
		btn_t1 = findViewById(R.id.btn_t1);
		btn_t1.setOnClickListener(this);
		btn_t2 = findViewById(R.id.btn_t2);
		btn_t2.setOnClickListener(this);
		btn_t3 = findViewById(R.id.btn_t3);
		btn_t3.setOnClickListener(this);
		btn_t4 = findViewById(R.id.btn_t4);
		btn_t4.setOnClickListener(this);
		
		// The list is static and outlives this activity, so clearing it keeps a second onCreate
		// from appending duplicates.
		PictResID.clear();
		
		PictResID.add(R.raw.pz1_1); 
		PictResID.add(R.raw.pz1_2); 
		PictResID.add(R.raw.pz1_3); 
		PictResID.add(R.raw.pz1_4); 
		PictResID.add(R.raw.pz1_5); 
		PictResID.add(R.raw.pz1_6); 
		PictResID.add(R.raw.pz1_7); 
		PictResID.add(R.raw.pz1_8); 
		PictResID.add(R.raw.pz1_9); 
		PictResID.add(R.raw.pz1_10); 

		PictResID.add(R.raw.pz2_1); 
		PictResID.add(R.raw.pz2_2); 
		PictResID.add(R.raw.pz2_3); 
		PictResID.add(R.raw.pz2_4); 
		PictResID.add(R.raw.pz2_5);
		PictResID.add(R.raw.pz2_6);
		PictResID.add(R.raw.pz2_7); 
		PictResID.add(R.raw.pz2_8); 
		PictResID.add(R.raw.pz2_9); 
		PictResID.add(R.raw.pz2_10); 
		
		PictResID.add(R.raw.pz3_1); 
		PictResID.add(R.raw.pz3_2); 
		PictResID.add(R.raw.pz3_3); 
		PictResID.add(R.raw.pz3_4); 
		PictResID.add(R.raw.pz3_5);
		PictResID.add(R.raw.pz3_6);
		PictResID.add(R.raw.pz3_7); 
		PictResID.add(R.raw.pz3_8); 
		PictResID.add(R.raw.pz3_9); 
	}
	
	/**
	 * Steps back from the picture grid to the type list and from the type list to the main menu.
	 */
	@Override
	public void onBackPressed() {
		if (typeRL.getVisibility() == View.VISIBLE) {
			mainRL.setVisibility(View.VISIBLE);
			typeRL.setVisibility(View.GONE);
		}
		else if (selectRL.getVisibility() == View.VISIBLE) 
		{
			typeRL.setVisibility(View.VISIBLE);
			selectRL.setVisibility(View.GONE);
		} else
		{
		    super.onBackPressed();
		}
	}
	
	@Override
	   protected void onRestart() {           
	      super.onRestart();
	      // onItemClick removed the adapter before leaving, so returning rebuilds it using the
	      // start_pz and max_pz still held from the last type chosen.
	      mPictGrid.setAdapter(new ImageAdapter(StartActivity.this)); 
	   }


	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Detaching the adapter lets the grid's image views be released before the puzzle screen
		// loads, and System.gc only requests a collection.
		mPictGrid.setAdapter(null); 
		System.gc();
	    // Absolute picture index; for example, type 2 (start_pz 10) with position 3 gives 13.
	    PuzzleActivity.open_figure = start_pz + position;
		final Intent intent = new Intent(this, PuzzleActivity.class);
	    startActivity(intent);
	}
	

	
	/**
	 * Called whenever a button in this activity is pressed.
	 */
	@Override
	public void onClick(View v) {
			// The checks are independent ifs, but each button is a distinct view, so at most one
			// branch runs.
			if (v==btn_start)
			{
				// Opens the puzzle without touching PuzzleActivity.open_figure, so it keeps
				// whatever value it already holds.
				final Intent intent = new Intent(this, PuzzleActivity.class);
			    startActivity(intent);
			}
			
			if (v==btn_select)
			{
				mainRL.setVisibility(View.GONE);
				typeRL.setVisibility(View.VISIBLE);
			}
			
			if (v==btn_options)
			{
				final Intent intent = new Intent(this, PreferencesActivity.class);
			    startActivity(intent);
			}
			
			if (v==btn_rate)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvavik.puzzleshock"));
				startActivity(intent);
			}
			
			if (v==btn_tw)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sample_dev"));
				startActivity(intent);
			}
			
			// Each type button sets its slice (0–9, 10–19 or 20–28), swaps the type list for the
			// grid, and attaches a fresh adapter.
			if (v==btn_t1)
			{
				start_pz = 0; 
				max_pz = 10; 
				typeRL.setVisibility(View.GONE);
				selectRL.setVisibility(View.VISIBLE);
				mPictGrid.setAdapter(new ImageAdapter(StartActivity.this)); 
			}
			
			if (v==btn_t2)
			{
				start_pz = 10; 
				max_pz = 10; 
				typeRL.setVisibility(View.GONE);
				selectRL.setVisibility(View.VISIBLE);
				mPictGrid.setAdapter(new ImageAdapter(StartActivity.this)); 
			}
			
			if (v==btn_t3)
			{
				start_pz = 20; 
				max_pz = 9; 
				typeRL.setVisibility(View.GONE);
				selectRL.setVisibility(View.VISIBLE);
				mPictGrid.setAdapter(new ImageAdapter(StartActivity.this)); 
			}
			
			// This type button does not show a grid; it opens the same store page as btn_rate.
			if (v==btn_t4)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvavik.puzzleshock"));
				startActivity(intent);
			}
	}
	
	/**
	 * Reads start_pz and max_pz from the activity whenever the grid asks for them, not when the
	 * adapter is created.
	 */
	public class ImageAdapter extends BaseAdapter {

		private final ImageDownloader imageDownloader = new ImageDownloader(StartActivity.this);
        public ImageAdapter(Context c) {
        }

        @Override
        public int getCount() {
           // This is zero before any type button is pressed, so the grid stays empty.
           return max_pz;
        }

        @Override
        public Object getItem(int position) {
           return null;
        }

        @Override
        public long getItemId(int position) {
           return 0;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;
			
			// Moves from grid position to absolute picture index; the downloader gets this index
			// as its key.
			position += start_pz;
			
			if (convertView == null) {

				imageView = new ImageView(parent.getContext());
				}
				else
				{
				    Log.d("DDDDD", mPictGrid.getWidth()+" - "+SAMPLE_SIZE);
					imageView = (ImageView) convertView;
				}
				
			// Two cells fit across after 100 dp of margin; for example, a 1080 px grid at scale
			// 2.0 gives (1080 - 200) / 2 = 440 px.
			SAMPLE_SIZE = (int) ((mPictGrid.getWidth() - convertDpToPixel(100))/2);
				
			imageView.setLayoutParams(new AbsListView.LayoutParams(SAMPLE_SIZE, SAMPLE_SIZE));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				
				imageView.setPadding(10, 10, 10, 10);
				// The key is the absolute index as text, for example "13", and the image is loaded
				// into the reused or new view.
				imageDownloader.download(position+"", imageView);
			
				return imageView;
			}
        
		public ImageDownloader getImageDownloader() {

			return imageDownloader;

		}
        
    }
		
}
