package com.talvavik.puzzleshock;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows a picture's preview in the grid: the first record of its raw puzzle file.
 */
public class ImageDownloader {

	private final Context context;

	public ImageDownloader(Context context) {
		this.context = context;
	}

	/**
	 * The key is the picture's global index in StartActivity.PictResID, as a string.
	 */
	public void download(String key, ImageView imageView) {
		byte[] arr_bmp = PuzzleActivity.streamToBytes(context.getResources().openRawResource(
				StartActivity.PictResID.get(Integer.parseInt(key))));
		// Record 0 is x, y and size at offsets 4, 8 and 12; its image bytes follow at 16.
		int figSize = PuzzleActivity.GetInt(arr_bmp, 12);
		imageView.setImageBitmap(BitmapFactory.decodeByteArray(arr_bmp, 16, figSize));
	}
}
