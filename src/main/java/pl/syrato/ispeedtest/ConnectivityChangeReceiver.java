/*
 * Forwards each connectivity broadcast to the live activity, if one exists, so it can re-check the
 * network and update its screen.
 */
package pl.syrato.ispeedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
        InternetSpeedTestActivity activity = InternetSpeedTestActivity.getInstance();
        if( activity != null ) {
            activity.refreshConnection();
        }
    }

}
