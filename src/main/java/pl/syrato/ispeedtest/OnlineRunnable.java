package pl.syrato.ispeedtest;

/** Shows the speed test page when the network is available. */
public class OnlineRunnable implements Runnable {

    private final InternetSpeedTestActivity activity;

    public OnlineRunnable( InternetSpeedTestActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void run() {
        InternetSpeedTestActivity.showSpeedTest( activity );
    }

}
