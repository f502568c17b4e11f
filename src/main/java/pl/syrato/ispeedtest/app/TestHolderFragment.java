package pl.syrato.ispeedtest.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import pl.syrato.ispeedtest.db.HistoryDb.HistoryOpenHelper;
import pl.syrato.ispeedtest.engine.TestEngine;

/**
 * Fragment for holding TestEngine and history database.
 */
public class TestHolderFragment extends Fragment {

	/**
	 * Created in onCreate. MainActivity sets retain-instance on this fragment, so the engine
	 * survives rotation.
	 */
	private TestEngine tester;

	/** Fragment tag. */
	public static final String TAG = TestHolderFragment.class.getName();

	/** Database helper. */
	private HistoryOpenHelper databaseHelper;

	/** Opened database or <code>null</code>. */
	private SQLiteDatabase database;

	/** @return Test engine. */
	public TestEngine getTester() {
		return tester;
	}

	/** Find TestEngine instance by asking TestHolderFragment. */
	public static TestEngine findTester(FragmentActivity activity) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);

		// Returns null when the holder fragment has not been added.
		return fragment == null ? null : ((TestHolderFragment) fragment).getTester();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tester = new TestEngine(getActivity());

		// Opening runs in the background, so getDatabase() returns null until onPostExecute has
		// run.
		openDatabase();
	}

	@Override
	public void onDestroy() {
		closeDatabase();
		super.onDestroy();
	}

	/** Perform open database operation. */
	public void openDatabase() {
		new DatabaseOpenTask().execute();
	}

	/** Close database. */
	public void closeDatabase() {
		// Later calls do nothing once the helper has been cleared.
		if (databaseHelper != null) {
			databaseHelper.close();
			database = null;
			databaseHelper = null;
		}
	}

	/**
	 * Get opened database. It is <code>null</code> until the database was opened or if opening failed.
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}

	/** Task that will open database connection in background. */
	private class DatabaseOpenTask extends AsyncTask<Void, Void, SQLiteDatabase> {

		@Override
		protected SQLiteDatabase doInBackground(Void... params) {
			return openInBackground(params);
		}

		@Override
		protected void onPostExecute(SQLiteDatabase result) {
			// onPostExecute runs on the main thread, so database is only assigned there.
			setDatabase(result);
		}

		/** Open database in task thread. */
		protected SQLiteDatabase openInBackground(Void... params) {
			SQLiteDatabase result = null;
			try {
				// databaseHelper is set before getWritableDatabase, so closeDatabase can still
				// close it if opening fails.
				databaseHelper = new HistoryOpenHelper(getActivity().getApplicationContext());
				result = databaseHelper.getWritableDatabase();
			} catch (Exception e) {
				// ignore;
			}

			// Any exception leaves this null, and getDatabase then reports null.
			return result;
		}

		/** Set database. */
		protected void setDatabase(SQLiteDatabase result) {
			database = result;
		}

	}

}
