/*
 * Shows the preference screen described by the preferences XML resource. super.onCreate runs
 * first, as Android requires, before the preferences are added.
 */
package pl.syrato.ispeedtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Preference screen with the skin choice. */
public class Settings extends PreferenceActivity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( R.xml.preferences );
    }

}
