package pl.syrato.ispeedtest;

import android.app.Activity;
import android.widget.LinearLayout;

import pl.syrato.widget.AdMobView;

/** Banner of the web speed test screen: an AdMobView put into the given container. */
public class AdController {

    private final AdMobView adView;

    public AdController( Activity activity, LinearLayout container ) {
        adView = new AdMobView( activity );
        container.addView( adView );
    }

    /** Load the banner again. */
    public void refresh() {
        adView.loadAd();
    }

}
