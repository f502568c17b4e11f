// Stand-in for Google Mobile Ads' AdSize (not served here): only the size the app calls, under the
// name it calls, a 320 x 50 dp banner.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize a = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
