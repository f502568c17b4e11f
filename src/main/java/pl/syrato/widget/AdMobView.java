/*
 * Builds an ad banner inside a linear layout and centres it horizontally. Each constructor creates
 * and adds the banner at once, so loadAd and pause can be called any time after construction. The
 * ad unit id comes from a string resource of the app.
 */
package pl.syrato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import pl.syrato.ispeedtest.R;

public class AdMobView extends LinearLayout
{
    private AdView adView;

    public AdMobView(Context context)
    {
        super(context);
        initAdView();
    }

    public AdMobView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAdView();
    }

    public void initAdView()
    {
        adView = new AdView(getContext());
        adView.setAdSize(AdSize.a);
        adView.setAdUnitId(getUnitId());

        // -2 is WRAP_CONTENT for width and height, so the banner keeps its own size and the
        // gravity centres it within this layout.
        LayoutParams layoutParams = new LayoutParams(-2, -2);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(adView, layoutParams);
    }

    public void loadAd()
    {
        adView.loadAd((new AdRequest.Builder()).build());
        adView.c();
    }

    public void pause()
    {
        adView.b();
    }

    private String getUnitId()
    {
        return getContext().getString(R.string.admob_ad_unit_id);
    }
}
