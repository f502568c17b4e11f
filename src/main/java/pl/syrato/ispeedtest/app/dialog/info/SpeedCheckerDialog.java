package pl.syrato.ispeedtest.app.dialog.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import pl.syrato.ispeedtest.R;
import pl.syrato.ispeedtest.app.market.MarketLinks;

public class SpeedCheckerDialog implements DialogInterface.OnClickListener {

	private Activity activity;

	public SpeedCheckerDialog(Activity activity) {
		super();
		this.activity = activity;
	}

	/** Show dialog only if it is correct time. */
	public static AlertDialog showIfNeeded(Activity activity) {
		// Returns the dialog that was shown, or null when none was shown.
		SharedPreferences sp = activity.getSharedPreferences("SpeedCheckerInfoDialog",
				Context.MODE_PRIVATE);

		// do not show if user already chose to download or not to download
		if (!sp.getBoolean("dont_show", false)) {
			// The counter runs 1 to 5 and is then stored as 0. For example, the dialog shows on
			// calls 2, 7, 12 and so on.
			int showCount = sp.getInt("show_count", 0) + 1;

			// show on 2nd call of every 5 calls
			boolean show = showCount == 2;

			if (showCount >= 5) {
				// reset showing count
				showCount = 0;
			}

			sp.edit().putInt("show_count", showCount).commit();

			// show also if it was shown before and no option was chosen
			if (show || sp.getBoolean("was_shown", false)) {
				return new SpeedCheckerDialog(activity).createDialog();
			}
		}

		return null;
	}

	/** Create and show dialog. */
	public AlertDialog createDialog() {
		// Set before showing, and cleared in onClick once any button is pressed.
		activity.getSharedPreferences("SpeedCheckerInfoDialog", Context.MODE_PRIVATE).edit()
				.putBoolean("was_shown", true).commit();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(R.string.speedchecker_message);

		builder.setPositiveButton(R.string.speedchecker_download, this);
		builder.setNegativeButton(R.string.speedchecker_dont_download, this);
		builder.setNeutralButton(R.string.speedchecker_remind_later, this);

		// show() both creates and displays the dialog.
		return builder.show();
	}

	/**
	 * This method will be invoked when a button in the dialog is clicked.
	 * <p>
	 * {@inheritDoc}
	 */
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_NEUTRAL:
			onRemindLaterClicked();
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			onDontDownloadClicked();
			break;
		case AlertDialog.BUTTON_POSITIVE:
			onDownloadClicked();
			break;
		default:
			break;
		}

		// Every button, including Remind later, clears was_shown, so the dialog then waits for the
		// counter again.
		activity.getSharedPreferences("SpeedCheckerInfoDialog", Context.MODE_PRIVATE).edit()
				.putBoolean("was_shown", false).commit();
	}

	/** Do on "Download" option. */
	private void onDownloadClicked() {
		// dont_show stops the dialog permanently, whether the user downloads or declines.
		activity.getSharedPreferences("SpeedCheckerInfoDialog", Context.MODE_PRIVATE).edit()
				.putBoolean("dont_show", true).commit();

		MarketLinks.openMarketChooser(activity);
	}

	/** Do on "Don't Download" option. */
	private void onDontDownloadClicked() {
		activity.getSharedPreferences("SpeedCheckerInfoDialog", Context.MODE_PRIVATE).edit()
				.putBoolean("dont_show", true).commit();
	}

	/** Do on "Remind later" option. */
	private void onRemindLaterClicked() {
	}

}
