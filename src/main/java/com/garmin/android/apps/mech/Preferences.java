/*
 * Settings screen built from an XML resource, with two custom entries, backup and restore. Each
 * opens a confirmation dialog and then runs a database export or import on a background task. The
 * display mode entry shows its chosen label as its summary, refreshed whenever that preference
 * changes, and each refresh also re-checks whether the backup file exists to enable restore.
 * Running tasks are kept in a holder handed across configuration changes, a title-bar spinner
 * shows while a task runs, and a failure message appears as a toast.
 */
package com.garmin.android.apps.mech;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.db.MechanicDB;

import java.io.File;

public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DLG_BACKUP = 1009;
	private static final int DLG_RESTORE = 1010;

	/**
	 * Holder returned by onRetainNonConfigurationInstance and picked up again in onCreate after a
	 * configuration change.
	 */
	class ConfigInstance {
		AsyncTask<File, Void, String> restoreTask;
		AsyncTask<Void, Void, String> backupTask;
	}

	ConfigInstance mConfigInstance = new ConfigInstance();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		// Registered here and removed in onDestroy, so display mode changes update the summary
		// while the screen exists.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// keep the fresh instance when there is nothing retained from a previous configuration
		ConfigInstance lastInstance = (ConfigInstance) getLastNonConfigurationInstance();
		if (null != lastInstance) {
			mConfigInstance = lastInstance;
		}

		// Sets the initial summary and restore state, since the change listener fires only on
		// later edits.
		setDisplayModePrefSummary();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("display.mode")) {
			setDisplayModePrefSummary();
		}
	}

	/**
	 * Finds the entry whose value equals the stored one and uses its label. A missing value is
	 * treated as "auto", and with no match the summary stays the use_auto string. For example, a
	 * stored value equal to the second entry value shows the second entry's label.
	 */
	private void setDisplayModePrefSummary() {
		ListPreference pref = (ListPreference) findPreference("display.mode");
		if (pref != null) {
			String val = pref.getValue();
			if (val == null) {
				val = "auto";
			}
			CharSequence[] entries = pref.getEntries();
			CharSequence[] values = pref.getEntryValues();
			CharSequence summary = getString(R.string.use_auto);
			for (int i = 0, size = entries.length; i < size; ++i) {
				if (val.equals(values[i])) {
					summary = entries[i];
					break;
				}
			}
			pref.setSummary(summary);
		}

		// Runs even when the display mode entry is absent, so restore availability is refreshed on
		// every call.
		enableDisablePrefs();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case DLG_RESTORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.pref_restoreTitle)
					.setMessage(getString(R.string.dlg_restore_confirm_message, AppConstants.BACKUP_FILE.toString()))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onRestoreConfirm();
						}
					})
					.create();
				break;

			case DLG_BACKUP:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.pref_backupTitle)
					.setMessage(getString(R.string.dlg_backup_confirm_message, AppConstants.BACKUP_FILE.toString()))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackupConfirm();
						}
					})
					.create();
				break;

			default:
				// Any other id gets the default handling.
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the holder so the next activity instance keeps the same task references.
		return mConfigInstance;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean handled;
		// Backup and restore are handled here and never reach the superclass; any other entry
		// keeps its default behaviour.
		if ("backup".equals(preference.getKey())) {
			handled = true;
			showDialog(DLG_BACKUP);
		} else if ("restore".equals(preference.getKey())) {
			handled = true;
			showDialog(DLG_RESTORE);
		} else {
			handled = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return handled;
	}

	@SuppressWarnings("deprecation")
	void enableDisablePrefs() {
		final Preference restore = findPreference("restore");
		if (null != restore) {
			// Restore is offered only while the backup file exists.
			restore.setEnabled(AppConstants.BACKUP_FILE.exists());
		}
	}

	@SuppressWarnings("deprecation")
	private void onRestoreConfirm() {
		mConfigInstance.restoreTask = new AsyncTask<File, Void, String>() {
			@Override
			protected String doInBackground(File... params) {
				final File file = params[0];
				String error;
				try {
					MechanicDB db = MechanicApp.getInstance().getDb();
					db.importDataFrom(file);
					error = null;
				} catch (Exception ex) {
					ex.printStackTrace();
					error = ex.getMessage();
				}
				return error;
			}

			@Override
			protected void onPostExecute(String result) {
				// The progress indicator is hidden whether the import succeeded or failed; a failure
				// shows its message.
				setProgressBarIndeterminateVisibility(false);
				if (result != null) {
					Toast.makeText(Preferences.this, result, Toast.LENGTH_LONG).show();
				}

				// Re-checks the backup file so the restore entry reflects what is on disk after
				// the task.
				enableDisablePrefs();
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before doInBackground, so the spinner appears before the
				// work starts.
				setProgressBarIndeterminateVisibility(true);
			}
		}.execute(AppConstants.BACKUP_FILE);
	}

	@SuppressWarnings("deprecation")
	private void onBackupConfirm() {
		mConfigInstance.backupTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String error;
				try {
					MechanicDB db = MechanicApp.getInstance().getDb();
					// Exports into the backup directory; returns null on success or the exception
					// message on failure.
					db.exportDataTo(AppConstants.BACKUP_DIR);
					error = null;
				} catch (Exception ex) {
					ex.printStackTrace();
					error = ex.getMessage();
				}
				return error;
			}

			@Override
			protected void onPostExecute(String result) {
				setProgressBarIndeterminateVisibility(false);
				if (result != null) {
					Toast.makeText(Preferences.this, result, Toast.LENGTH_LONG).show();
				}

				// After a backup the file may now exist, so restore can become enabled here.
				enableDisablePrefs();
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before doInBackground, so the spinner appears before the
				// export starts.
				setProgressBarIndeterminateVisibility(true);
			}
		}.execute();
	}
}
