/*
 * Wraps the app's default SharedPreferences to store an upgrade-dialog flag and a count of test
 * runs. Each write uses commit, which writes synchronously. incrementTestRuns reads the count,
 * adds one, writes it back and logs the stored value.
 */
package pl.syrato.ispeedtest.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.syrato.log.Log2;

public class AppPreferences {

    private static final String KEY_SHOW_APP_UPGRADE_DIALOG = "KEY_SHOW_APP_UPGRADE_DIALOG";
    private static final String KEY_NO_OF_TEST_RUNS_WITHOUT_AD = "KEY_NO_OF_TEST_RUNS_WITHOUT_AD";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setShowAppUpgradeDialog(boolean value) {
        this.prefs.edit().putBoolean(KEY_SHOW_APP_UPGRADE_DIALOG, value).commit();
    }

    public int getTestRunsWithoutAd() {
        // Gives 0 when the key has never been written.
        return this.prefs.getInt(KEY_NO_OF_TEST_RUNS_WITHOUT_AD, 0);
    }

    public void incrementTestRuns() {
        int testRuns = getTestRunsWithoutAd() + 1;
        this.prefs.edit().putInt(KEY_NO_OF_TEST_RUNS_WITHOUT_AD, testRuns).commit();
        // Re-reads the preference, so the log shows what commit stored rather than the local sum.
        Log2.log("test runs: " + getTestRunsWithoutAd());
    }
}
