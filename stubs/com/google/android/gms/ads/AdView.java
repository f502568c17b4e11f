// Stand-in for Google Mobile Ads' AdView (not served here): a plain grey banner of the ad size
// that shows once an ad is loaded. b() and c() are the names the app calls (pause and resume).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private AdSize adSize = AdSize.a;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);
		setVisibility(INVISIBLE);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		setVisibility(VISIBLE);
	}

	public void b() {
	}

	public void c() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}
}
