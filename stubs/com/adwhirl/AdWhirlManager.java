// Stand-in for the AdWhirl ad SDK, which is not rebuilt here: only the member the app calls.
package com.adwhirl;

public class AdWhirlManager {

	/** Would tell the SDK whether it may go online; there is no ad server here. */
	public static void setConnectionState(boolean state) {
	}
}
