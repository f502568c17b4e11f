/*
 * Builds the about dialog: it inflates the about layout, fills the version text from the package
 * manager and wires two link views. Tapping either link starts a view intent, one for a fixed web
 * page and one for a market publisher page built by MarketLinks.
 */
package pl.syrato.ispeedtest.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import pl.syrato.ispeedtest.R;
import pl.syrato.ispeedtest.app.market.MarketLinks;

public class AboutDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The layout is inflated with no parent because the dialog supplies the container once it
		// is passed to setView.
		View view = getActivity().getLayoutInflater().inflate(R.layout.about, null);

		// Display version name.
		TextView versionView = (TextView) view.findViewById(R.id.version);
		// If the package lookup fails, the version view keeps whatever text the layout gave it.
		try {
			versionView.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// no data.
		}

		view.findViewById(R.id.about_copyright_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openContactPage();
			}
		});

		view.findViewById(R.id.about_developer_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDeveloperLink();
			}
		});

		builder.setView(view);

		return builder.create();
	}

	private void openContactPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.provider.example/contact_us.aspx"));
		// The page opens in whatever app handles the view intent for that URI.
		startActivity(intent);
	}

	private void openDeveloperLink() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(MarketLinks.toMarketPublisherUri("ExampleDeveloper")));
		startActivity(intent);
	}

}
