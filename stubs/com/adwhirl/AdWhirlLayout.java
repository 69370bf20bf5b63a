// Stand-in for the AdWhirl ad SDK, which is not rebuilt here: a plain banner that shows no ads.
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdWhirlLayout extends View {

	/** Set while ad rotation is held back; the app clears it on a touch. */
	public boolean isBlocked;

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
		setBackgroundColor(Color.DKGRAY);
	}

	/** Would rotate to the next ad after a delay; there are none here. */
	public void rotateThreadedDelayed() {
	}
}
