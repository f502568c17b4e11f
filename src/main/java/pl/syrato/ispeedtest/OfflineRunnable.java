/*
 * Wraps one activity so that running it calls the activity's static showNetworkUnavailable for
 * that activity. It holds no other state.
 */
package pl.syrato.ispeedtest;

/** Shows the network-unavailable text. */
public class OfflineRunnable implements Runnable {

    private final InternetSpeedTestActivity activity;

    public OfflineRunnable( InternetSpeedTestActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void run() {
        InternetSpeedTestActivity.showNetworkUnavailable( activity );
    }

}
