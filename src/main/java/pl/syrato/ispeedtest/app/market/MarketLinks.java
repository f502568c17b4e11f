package pl.syrato.ispeedtest.app.market;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MarketLinks {

    public static String toMarketPublisherUri(String publisherName) {
        return "market://search?q=pub:" + publisherName;
    }

    public static String toMarketDetailsUri(String packageName) {
        return "market://details?id=" + packageName;
    }

    public static Intent viewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Opens a chooser showing the market details page of another app.
     *
     * @param activity the calling activity.
     */
    public static void openMarketChooser(Activity activity) {
        String uri = MarketLinks.toMarketDetailsUri("com.example.netmeter");
        // With a null title, the chooser gets no custom title.
        activity.startActivity(Intent.createChooser(MarketLinks.viewIntent(uri), null));
    }
}
