package pl.syrato.ispeedtest;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the server error when the speed test page fails to load. */
public class SpeedTestWebViewClient extends WebViewClient {

    private final InternetSpeedTestActivity activity;

    public SpeedTestWebViewClient( InternetSpeedTestActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
        InternetSpeedTestActivity.showServerError( activity );
    }

}
