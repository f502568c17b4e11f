/*
 * A compound LinearLayout that inflates view_test_results into itself and, on refresh, shows ping,
 * download and upload values from the test engine found through the hosting activity. Which rows
 * appear follows the engine's phase, so each phase shows only the results already measured before
 * it. Rows not yet reached are made INVISIBLE, so they keep their space and the layout does not
 * shift as the test advances.
 */
package pl.syrato.ispeedtest.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

import pl.syrato.ispeedtest.R;
import pl.syrato.ispeedtest.app.TestHolderFragment;
import pl.syrato.ispeedtest.engine.TestEngine;

public class TestResultsView extends LinearLayout {

    private boolean compact;

    public TestResultsView(Context context) {
        super(context);
        inflateLayout();
    }

    public TestResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Using this as the root attaches the inflated views as children, which is what lets
        // findViewById in refresh find them.
        inflater.inflate(R.layout.view_test_results, this);
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void refresh(boolean noAnimation) {
        // The view must be hosted directly in a FragmentActivity; any other context makes this
        // cast throw ClassCastException.
        FragmentActivity activity = (FragmentActivity) getContext();
        TestEngine engine = TestHolderFragment.findTester(activity);

        // Without server info the method returns without touching any row, so the rows keep
        // whatever visibility they had.
        if (engine.getServerInfo() != null) {

            if (engine.isRunning() || engine.isFinished()) {

                boolean showPingTime, showDownload, showUpload;
                // The checks follow test order. For example, while uploading, ping and download
                // are shown but upload stays hidden until the upload finishes.
                if (engine.isPinging()) {
                    showPingTime = showDownload = showUpload = false;
                } else if (engine.isPingInertia() || engine.isDownloading()) {
                    showPingTime = true;
                    showDownload = showUpload = false;
                } else if (engine.isDownloadInertia() || engine.isUploading()) {
                    showPingTime = showDownload = true;
                    showUpload = false;
                } else {
                    showPingTime = showDownload = showUpload = true;
                }

                // The formatter follows the default locale's separators and rounds to at most two
                // fraction digits, so in an English locale 12.3456 shows as 12.35.
                final NumberFormat formatter = NumberFormat.getInstance();
                formatter.setMaximumFractionDigits(2);

                if (showPingTime) {
                    final int pingTime = engine.getPingMs();
                    TextView pingTextView = (TextView) findViewById(R.id.ping_time);
                    // A negative ping time is shown as the timeout message instead of a number.
                    if (pingTime >= 0) {
                        String pingString = formatter.format(pingTime) + " " + activity.getString(R.string.ms);
                        pingTextView.setText(pingString);
                    } else {
                        pingTextView.setText(R.string.ping_timeout);
                    }
                }
                if (showDownload) {
                    final float speed = engine.getDownloadSpeed();
                    TextView downloadTextView = (TextView) findViewById(R.id.download_speed);
                    String download = formatter.format(speed) + " " + activity.getString(R.string.megabits_per_second);
                    downloadTextView.setText(download);
                }
                if (showUpload) {
                    final float speed = engine.getUploadSpeed();
                    TextView uploadTextView = (TextView) findViewById(R.id.upload_speed);
                    uploadTextView.setText(formatter.format(speed) + " " + activity.getString(R.string.megabits_per_second));
                }

                findViewById(R.id.ping_time_layout).setVisibility(showPingTime ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.download_speed_layout).setVisibility(showDownload ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.upload_speed_layout).setVisibility(showUpload ? View.VISIBLE : View.INVISIBLE);
            } else {
                // The engine is neither running nor finished, so all three rows are hidden.
                findViewById(R.id.ping_time_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.download_speed_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.upload_speed_layout).setVisibility(View.INVISIBLE);
            }
        }

    }
}
