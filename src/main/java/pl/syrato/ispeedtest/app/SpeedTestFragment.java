/*
 * Shows the speed test screen: a start button, a speedometer and a compact results panel. All
 * three are redrawn from the TestEngine held by TestHolderFragment. Pressing the button starts the
 * engine and asks MainActivity to begin polling. MainActivity then calls updateUi again on each
 * poll until the test ends.
 */
package pl.syrato.ispeedtest.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import pl.syrato.ispeedtest.R;
import pl.syrato.ispeedtest.app.activity.MainActivity;
import pl.syrato.ispeedtest.engine.TestEngine;
import pl.syrato.ispeedtest.widget.TestResultsView;
import pl.syrato.ispeedtest.widget.TransferSpeedometer;

public class SpeedTestFragment extends Fragment {

	private Button speedTestButton;

	/** Fragment tag. */
	public static final String TAG = SpeedTestFragment.class.getName();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_speedtest, container, false);

		speedTestButton = (Button) contentView.findViewById(R.id.btn_speed_test);
		speedTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSpeedTest();
			}
		});

		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The first draw happens once the view exists, so after a rotation the button already
		// shows the engine's current stage.
		updateUi();
	}

	/** Start performing speed test. */
	public void startSpeedTest() {
		// If the holder fragment has not been added yet, the tap does nothing; otherwise
		// restartSpeedTest clears the saved-result flag and starts the polling chain.
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(TestHolderFragment.TAG);
		if (fragment != null) {
			TestHolderFragment tfragment = (TestHolderFragment) fragment;
			tfragment.getTester().start(getActivity());
			((MainActivity) getActivity()).restartSpeedTest();
		}
	}

	/** Update UI for current state. */
	public void updateUi() {
		// Both values stay zero in every stage that sets neither of them, so the speedometer rests
		// at zero while idle or pinging.
		float speed = 0f;
		float progress = 0f;

		// The view is null before onCreateView and after the view is destroyed, and posted updates
		// can arrive then, so the whole update is skipped.
		if (getView() != null) {
			TestEngine tester = TestHolderFragment.findTester(getActivity());
			// Stages are checked in test order: server list or pinging, ping pause, download,
			// download pause, upload, then upload done.
			if (tester.isRunning()) {
				if (tester.isPinging()) {
					if (tester.getServerInfo() == null) {
						speedTestButton.setText(R.string.speedtest_server_list);
					} else {
						speedTestButton.setText(R.string.speedtest_pinging);
					}
				} else {
					if (tester.isPingInertia()) {
						speedTestButton.setText(R.string.speedtest_ping_completed);
					} else {
						if (tester.isDownloading()) {
							speedTestButton.setText(R.string.speedtest_downloading);
							// Download stages show stage progress, while the upload branches below
							// use overall progress.
							progress = tester.getStageProgress();
							speed = tester.getDownloadSpeed();
						} else {
							if (tester.isDownloadInertia()) {
								speedTestButton.setText(R.string.speedtest_download_completed);
								speed = tester.getDisplayedDownloadSpeed();
								progress = tester.getStageProgress();
							} else {
								if (tester.isUploading()) {
									speedTestButton.setText(R.string.speedtest_uploading);
									speed = tester.getUploadSpeed();
									progress = tester.getProgress();
								} else {
									speedTestButton.setText(R.string.speedtest_upload_completed);
									speed = tester.getDisplayedUploadSpeed();
									progress = tester.getProgress();
								}
							}
						}
					}
				}
				// While a test runs, the button cannot start a second one.
				speedTestButton.setClickable(false);
			} else {
				if (tester.isConnected()) {
					speedTestButton.setText(R.string.speedtest_start);
					speedTestButton.setClickable(true);
				} else {
					speedTestButton.setText(R.string.speedtest_network_unavailable);
					speedTestButton.setClickable(false);
				}
			}

			// update speedometer.
			TransferSpeedometer speedometer = (TransferSpeedometer) getView()
					.findViewById(R.id.view_speedometer);
			// Progress is truncated to an int, so 42.9 shows as 42.
			speedometer.setValue(speed, (int) progress);

			// update result panel.
			TestResultsView resultView = (TestResultsView) getView()
					.findViewById(R.id.view_test_results);
			resultView.setCompact(true);
			// The button's clickability is passed as the flag, so it is true only when no test is
			// running and a network is connected.
			resultView.refresh(speedTestButton.isClickable());
		}

	}

}
