package pl.syrato.ispeedtest;

/** Loads the speed test page again once the window frame is known. */
public class DelayedLoadRunnable extends OnlineRunnable {

    public DelayedLoadRunnable( InternetSpeedTestActivity activity ) {
        super( activity );
    }

}
