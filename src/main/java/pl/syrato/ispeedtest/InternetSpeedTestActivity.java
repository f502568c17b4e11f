/*
 * Hosts the speed test in a web view and switches between the test page, a text panel for network
 * or server problems, and a plugin panel that is kept hidden. While the activity is resumed it
 * listens for connectivity changes, and each check posts an offline or online task to the shared
 * handler. The static show methods take the activity as a parameter so those tasks can drive its
 * views; the resumed flag and each view's visibility keep them from repeating work. A static
 * reference to the live instance lets the receiver reach the activity between onCreate and
 * onDestroy.
 */
package pl.syrato.ispeedtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InternetSpeedTestActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy; the connectivity receiver reads it through
     * getInstance and does nothing when it is null.
     */
    private static InternetSpeedTestActivity instance;
    public static InternetSpeedTestActivity getInstance() {
        return instance;
    }

    /**
     * True only between onResume and onPause; refreshConnection, showSpeedTest and
     * showNetworkUnavailable do nothing while it is false.
     */
    boolean resumed;
    WebView webView;
    TextView connectivityView;
    LinearLayout flashView;
    private ConnectivityChangeReceiver connectivityReceiver;
    Skin skin = Skin.DARK; // default is dark
    private AdController adController;
    Handler handler;
    /**
     * Limits the wait for a known window frame to one delayed retry per creation; onCreate resets
     * it.
     */
    boolean retryScheduled;
    boolean flashInstalled; // true if there is flash plugin installed


    /**
     * Unlike the other two show methods this one has no guard and runs even while paused; loading
     * about:blank stops the current page before the web view is hidden.
     */
    static void showServerError( InternetSpeedTestActivity activity ) {
        activity.webView.loadUrl( "about:blank" );
        activity.webView.setVisibility( View.GONE );
        activity.connectivityView.setVisibility( View.VISIBLE );
        activity.flashView.setVisibility( View.GONE );
        activity.connectivityView.setText( activity.getString( R.string.server_error ) );
    }

    static void showSpeedTest( InternetSpeedTestActivity activity ) {
        // Acts only when resumed and the test is not already showing, so repeated online
        // notifications don't reload the page.
        if( activity.resumed && activity.webView.getVisibility() != View.VISIBLE ) {
            // check if flash plugin is installed
            try {
                // Throws NameNotFoundException when the package is absent, which is how the catch
                // below records that the plugin is missing.
                activity.getPackageManager().getPackageInfo( "com.adobe.flashplayer", 0 );
                activity.flashInstalled = true;
            }
            catch( PackageManager.NameNotFoundException e ) {
                activity.flashInstalled = false;
            }

            // compute size of the test page
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // Converts pixels to density-independent units for portrait screens or any density
            // above 1; e.g. 480x800 at density 1.5 becomes 320x533, while a landscape screen at
            // density 1.0 keeps raw pixels.
            if( (height > width) || (metrics.density > 1.0f) ) {
                width = (int) (width / metrics.density);
                height = (int) (height / metrics.density);
            }

            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame( rect );
            int top = rect.top;
            // A top of 0 means the status bar offset is not known yet; the first time, the load is
            // deferred by 500 ms, and on the retry the page is loaded even if top is still 0.
            if( (top == 0) && (!activity.retryScheduled) ) {
                // window frame not known yet - try once more a bit later
                activity.retryScheduled = true;
                activity.handler.postDelayed( new DelayedLoadRunnable( activity ), 500L );
            }
            else {
                activity.connectivityView.setVisibility( View.GONE );
                activity.webView.setVisibility( View.VISIBLE );
                activity.flashView.setVisibility( View.GONE );
                // The requested height is height + 38 minus the frame top, or minus 50 when top is
                // still 0; e.g. 533 with top 25 gives 533 + 38 - 25 = 546. Without the plugin the
                // bright skin is requested whatever the preference says.
                height += 38;
                String url = UrlBuilder.build( width, height - (top == 0 ? 50 : top), activity.flashInstalled ? activity.skin : Skin.BRIGHT );
                activity.webView.loadUrl( url );
                activity.webView.setWebViewClient( new SpeedTestWebViewClient( activity ) );
            }
        }
    }

    static void showNetworkUnavailable( InternetSpeedTestActivity activity ) {
        // Guarded by the message view being visible, so a repeated offline notification leaves the
        // text alone; a server error already on screen also passes this guard and keeps its text.
        if( activity.resumed && activity.connectivityView.getVisibility() != View.VISIBLE ) {
            activity.webView.loadUrl( "about:blank" );
            activity.webView.setVisibility( View.GONE );
            activity.connectivityView.setVisibility( View.VISIBLE );
            activity.flashView.setVisibility( View.GONE );
            activity.connectivityView.setText( activity.getString( R.string.network_unavailable ) );
        }
    }

    /**
     * Reads the active network at call time; a null result or a network that is not connected
     * counts as offline. The UI work is posted to the handler rather than run here, so it happens
     * after the current callback returns. Called from onResume and from the connectivity receiver.
     */
    public final void refreshConnection() {
        if( resumed ) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo info = manager.getActiveNetworkInfo();
            if( (info == null) || (!info.isConnected()) ) {
                // no internet - schedule proper task
                handler.post( new OfflineRunnable( this ) );
            }
            else {
                handler.post( new OnlineRunnable( this ) );
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // prepare instance
        instance = this;

        // check orientation
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            setContentView( R.layout.main_horiz );
        }
        else {
            setContentView( R.layout.main_vert );
        }

        // find all elements
        webView = (WebView) findViewById( R.id.web_view );

        // setup WebView
        webView.getSettings().setJavaScriptEnabled( true );
        // Caching is disabled so each test run loads the page from the network.
        webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        webView.getSettings().setPluginsEnabled( true );
        webView.setHorizontalScrollBarEnabled( false );
        webView.setVerticalScrollBarEnabled( false );

        // get all texts references
        connectivityView = (TextView) findViewById( R.id.connectivity_view );
        flashView = (LinearLayout) findViewById( R.id.flash_view );

        // prepare ad controller
        LinearLayout adContainer = (LinearLayout) findViewById( R.id.ad_container );
        adController = new AdController( this, adContainer );

        // prepare handler for posting tasks
        if( handler == null ) {
            handler = new Handler();
        }
        retryScheduled = false;
    }

    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.options, menu );
        return true;
    }

    @Override
    public void onDestroy() {
        // Clears the static reference so the receiver can no longer reach this activity after it
        // is destroyed.
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result;

        AboutDialog aboutDialog;

        switch( item.getItemId() ) {
            case R.id.menu_settings:
                // Opens the settings screen; when the user returns, onResume re-reads the skin
                // preference.
                Intent intent = new Intent( this, Settings.class );
                intent.setAction( Intent.ACTION_VIEW );
                startActivity( intent );
                result = true;
                break;
            
            case R.id.menu_about:
                aboutDialog = new AboutDialog( this );
                aboutDialog.show();
                result = true;
                break;
            
            default:
                result = super.onOptionsItemSelected( item );
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        // The null check keeps a second pause from unregistering twice, which would throw
        // IllegalArgumentException.
        if( connectivityReceiver != null ) {
            unregisterReceiver( connectivityReceiver );
            connectivityReceiver = null;
        }
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // set flag for BroadcastReceiver on connectivity change
        resumed = true;

        // select style by reading preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        // Falls back to the dark value when the preference is missing; any stored value other than
        // the bright one also yields the dark skin.
        String styleValue = prefs.getString( getString( R.string.prefs_key_skin ), getString( R.string.prefs_value_skin_dark ) );
        Skin newSkin;
        int backgroundId;
        if( styleValue.equals( getString( R.string.prefs_value_skin_bright ) ) ) {
            newSkin = Skin.BRIGHT;
            backgroundId = R.color.background_bright;
        }
        else {
            newSkin = Skin.DARK;
            backgroundId = R.color.background_dark;
        }

        // setup background directly if necessary
        if( newSkin != skin ) {
            skin = newSkin;
            findViewById( R.id.main_layout ).setBackgroundColor( getResources().getColor( backgroundId ) );
            webView.setVisibility( View.INVISIBLE );
        }

        // set receiver for connectivity changes
        if( connectivityReceiver == null ) {
            connectivityReceiver = new ConnectivityChangeReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver( connectivityReceiver, intentFilter );
        }

        // call once for current state
        refreshConnection();

        // Ads are refreshed on every resume, after the connectivity task has been posted.
        adController.refresh();
    }
    
}
