/*
 * A preference screen for the app lock. onCreate loads the XML preferences and registers this
 * fragment as the click listener for five of them, and onActivityCreated removes categories
 * depending on whether a lock is set and whether fingerprint unlocking is possible. The three lock
 * options start ActivitySetLock with "lock_type" 1, 2 or 3, the same pattern, PIN and password
 * numbering that ActivityUnlock reads. Remove asks for confirmation and clears the lock flags.
 * Backup PIN offers to email the stored backup PIN. The public settingsChanged field is set when a
 * lock option is opened or the lock is removed.
 */
package in.midevik.journal.ui.lock;

import styled.toast.lib.ToastHelper;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import in.midevik.journal.R;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.util.LApplication;

public class LockSettingsFragment extends PreferenceFragment
		implements Preference.OnPreferenceClickListener {

	// set when a lock option is opened or the lock is removed
	public boolean settingsChanged;
	NotesDatabase database;
	/**
	 * The default shared preferences, the same store ActivityUnlock reads "use_finger_print" from.
	 */
	private SharedPreferences preferences;


	/**
	 * Returns true only on API 23 or higher when the hardware exists, the permission is granted, a
	 * fingerprint is enrolled and the keyguard is secure; any exception gives false.
	 */
	private boolean isFingerprintAvailable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			KeyguardManager keyguardManager = (KeyguardManager)
					this.getActivity().getSystemService(Context.KEYGUARD_SERVICE);
			FingerprintManager fingerprintManager =
					(FingerprintManager) this.getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
			if (fingerprintManager != null) {
				try{
					if (fingerprintManager.isHardwareDetected()) {
						if (ActivityCompat.checkSelfPermission(this.getActivity(),
								Manifest.permission.USE_FINGERPRINT)
								== PackageManager.PERMISSION_GRANTED) {
							if (fingerprintManager.hasEnrolledFingerprints()) {
								if (keyguardManager.isKeyguardSecure()) {
									return true;
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		PreferenceScreen screen = getPreferenceScreen();
		// With no lock set, the remove, more-options and fingerprint categories are all removed.
		// With a lock set and fingerprint available, nothing is removed. With a lock set but no
		// fingerprint, only the fingerprint category is removed.
		if (!LApplication.getPrefBoolean("lock_set", false)) {
			screen.removePreference(this.findPreference("remove_lock_category"));
			screen.removePreference(this.findPreference("more_options_category"));
		} else {
			if (isFingerprintAvailable()) {
				return;
			}
		}
		screen.removePreference(this.findPreference("finger_print_category"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = this.getActivity();
		database = new NotesDatabase(context, null);
		addPreferencesFromResource(R.xml.lock_settings);
		preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		this.findPreference("pattern_lock").setOnPreferenceClickListener(this);
		this.findPreference("pin_lock").setOnPreferenceClickListener(this);
		this.findPreference("password_lock").setOnPreferenceClickListener(this);
		this.findPreference("remove_lock").setOnPreferenceClickListener(this);
		this.findPreference("backup_pin").setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		Intent intent = new Intent(this.getActivity(), ActivitySetLock.class);
		// The key first maps to an internal number, and the second switch maps that number to an
		// action. The lock numbers shift by one for the extra (0→1, 1→2, 2→3). An unknown key
		// stays -1, matches no case and still returns true.
		int type = -1;

		switch(key){
			case "pattern_lock":
				type=0;
				break;
			case "remove_lock":
				type=3;
				break;
			case "pin_lock":
				type=1;
				break;
			case "password_lock":
				type=2;
				break;
			case "backup_pin":
				type=4;
				break;

		}

		switch(type) {
			case 0:
				intent.putExtra("lock_type", 1);
				settingsChanged = true;
				startActivity(intent);
				break;
			case 1:
				intent.putExtra("lock_type", 2);
				settingsChanged = true;
				startActivity(intent);
				break;
			case 2:
				intent.putExtra("lock_type", 3);
				settingsChanged = true;
				startActivity(intent);
				break;
			case 4:
				Context context = this.getActivity();
				AlertDialog.Builder builder;
				if (1 == LApplication.getLightDark()) {
					builder = new AlertDialog.Builder(context, R.style.AlertDialog);
				} else {
					builder = new AlertDialog.Builder(context, R.style.AlertDialogDark);
				}
				builder.setMessage(context.getString(R.string.msg_backup_pin_via_mail));
				builder.setPositiveButton(context.getString(R.string.send), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The mail body is built from the stored "backup_pin_code" when Send is
						// pressed.
						String messageToSend = "Your backup pin for Personal Dairy is "
								+ LApplication.getPrefString("backup_pin_code", "")
								+ "\nPlease do not share this with anyone.";
						// A mailto URI with an empty address leaves the recipient for the user to
						// choose in the mail app.
						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SENDTO, Uri.fromParts(
								"mailto", "", null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT,
								LockSettingsFragment.this.getString(R.string.app_name)
										+ LockSettingsFragment.this.getString(R.string.backup_pin));
						emailIntent.putExtra(Intent.EXTRA_TEXT, messageToSend);
						startActivity(Intent.createChooser(emailIntent, ""));
					}
				});
				builder.setNegativeButton(context.getString(R.string.cancel), null);
				builder.show();
				break;
			case 3:
				context = this.getActivity();
				if (1 == LApplication.getLightDark()) {
					builder = new AlertDialog.Builder(context, R.style.AlertDialog);
				} else {
					builder = new AlertDialog.Builder(context, R.style.AlertDialogDark);
				}
				builder.setMessage(context.getString(R.string.msg_delete_lock));
				builder.setPositiveButton(context.getString(R.string.remove), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal clears "lock_set", "show_lock" and "hide_path" and restores
						// "use_finger_print" to its default of true. It then closes the host
						// activity.
						LApplication.saveBoolean("lock_set", false);
						LApplication.saveBoolean("show_lock", false);
						LApplication.saveBoolean("hide_path", false);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("use_finger_print", true);
						editor.apply();
						settingsChanged = true;
						ToastHelper.makeNotice(getActivity(), getString(R.string.lock_removed), Toast.LENGTH_SHORT).show();
						LockSettingsFragment.this.getActivity().finish();
					}
				});
				builder.setNegativeButton(context.getString(R.string.cancel), null);
				builder.show();
				break;
		}
		return true;
	}
}
