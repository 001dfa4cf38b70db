/*
 * A lock screen that reads the lock type and code from preferences, shows either a pattern grid or
 * a PIN/password field, and unlocks when the input matches the stored code. It can also unlock
 * through a fingerprint or a backup PIN dialog. onCreate loads the preferences and views once,
 * while onResume rebuilds the fingerprint session and the input for the lock type on every return.
 * onPause cancels the fingerprint session and records a "lock_screen_paused" flag unless already
 * unlocked, and the next onResume reads that flag. Every unlock path goes through unlock() or
 * unlockFromBack(), which write "show_lock" false and "just_unlocked" true through LApplication
 * and then finish the activity.
 */
package in.midevik.journal.ui.lock;

import styled.toast.lib.ToastHelper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amnix.materiallockview.MaterialLockView;

import in.midevik.journal.R;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.StringHolder;

import java.security.KeyStore;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class ActivityUnlock extends AppCompatActivity {

	private static final String TAG = ActivityUnlock.class.getSimpleName();
	private int lockType, theme;
	private String passCode, backupPinCode;
	private MaterialLockView patternView;
	private TextView messageView;
	/**
	 * comingFromSettings decides what back does; fingerprintActive keeps the keyboard closed;
	 * unlocked stops onPause from marking the screen as paused.
	 */
	private boolean comingFromSettings, fingerprintActive, unlocked;
	private StringHolder logger;
	private TextView alternateButton;
	private EditText passwordInput;
	private TextWatcher passwordWatcher;
	private InputMethodManager inputMethodManager;

	private CancellationSignal cancelSignal;
	private ImageView fingerprintIcon;
	private TextView fingerprintStatus;
	private KeyStore keyStore;
	private Cipher cipher;



	/**
	 * Asks for the backup PIN in a dialog whose OK button only closes it when the PIN matches, so
	 * a wrong entry keeps the dialog open with a toast.
	 */
	private void showBackupPinDialog() {
		if (passwordInput != null) {
			passwordInput.setText(""); // clear password bar
		}
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_backup_pin, null);
		AlertDialog.Builder builder;
		// A theme value of 1 selects the light dialog style; any other value selects the dark one.
		if (1 == theme) {
			builder = new AlertDialog.Builder(this, R.style.AlertDialog);
		} else {
			builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);
		}
		builder.setTitle(getString(R.string.enter_backup_pin));
		builder.setView(layout);
		// This empty listener only makes the button exist; the real check is attached after
		// show(), because a listener set through the builder would always dismiss the dialog.
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		final EditText dialogInput = layout.findViewById(R.id.name_text);
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				inputMethodManager.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
			}
		});
		final AlertDialog dialog = builder.create();
		// Keeps the keyboard open so the PIN can be typed at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		// getButton only returns the button once the dialog is shown, which is why this follows
		// dialog.show().
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!dialogInput.getText().toString().equals(backupPinCode)) {
					ToastHelper.makeAlert(ActivityUnlock.this, getString(R.string.wrong_pin_code), Toast.LENGTH_SHORT).show();
				} else {
					inputMethodManager.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
					dialog.dismiss();
					unlock();
				}
			}
		});
	}

	/**
	 * Setting unlocked first makes the following onPause skip the "lock_screen_paused" flag; the
	 * zero transition closes the lock without animation.
	 */
	private void unlock() {
		unlocked = true;
		LApplication.saveBoolean("show_lock", false);
		LApplication.saveBoolean("just_unlocked", true);
		finish();
		overridePendingTransition(0, 0); // disable closing transition animation
	}

	/**
	 * Same flags as unlock() plus "unlock_back_pressed", and it keeps the default closing
	 * animation.
	 */
	private void unlockFromBack() {
		LApplication.saveBoolean("unlock_back_pressed", true);
		LApplication.saveBoolean("show_lock", false);
		LApplication.saveBoolean("just_unlocked", true);
		unlocked = true;
		finish();
	}


	/**
	 * Generates an AES/CBC/PKCS7 key under the alias "DiaryBook" in the Android keystore, usable
	 * only after user authentication. Errors are printed and swallowed; if the keystore cannot be
	 * obtained, keyStore stays null, initCipher's load then throws, and initCipher reports false.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected void createKey() {
		try {
			//get an instance of the Android keystore
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			//Get an instance of the KeyGenerator
			KeyGenerator keyGenerator = KeyGenerator
					.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyStore.load(null); //Load the keystore
			keyGenerator.init(new
					//Set the alias of the entry in Android KeyStore where the key will appear
					//and the constrains (purposes) in the constructor of the Builder
					KeyGenParameterSpec.Builder("DiaryBook", KeyProperties.PURPOSE_ENCRYPT |
					KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			keyGenerator.generateKey();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an AES/CBC/PKCS7 cipher and initialises it for encryption with the "DiaryBook" key.
	 * It returns false on any failure, and onResume then skips fingerprint unlocking. The
	 * initialised cipher is wrapped in the CryptoObject that is passed to FingerprintManager.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean initCipher() {
		try {
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (Exception e) {
			return false;
		}
		try {
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey("DiaryBook", null);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// if it's coming from settings, back button closes the lock screen
		if (comingFromSettings) {
			unlockFromBack();
		} else {
			moveTaskToBack(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it takes effect for this activity; the
		// returned value picks the dialog and pattern styles.
		theme = LApplication.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);
		try{
			// If reading the extra throws, comingFromSettings keeps its default of false.
			comingFromSettings =this.getIntent().getBooleanExtra("coming_from_settings",false);
		}catch(Exception ignored){

		}
		LApplication.setupToolbar(this,comingFromSettings);
		getSupportActionBar().setTitle(getString(R.string.app_name));

		// A missing "lock_type" defaults to 1, the pattern lock.
		lockType = LApplication.getPrefInt("lock_type", 1);
		messageView = this.findViewById(R.id.text_message);
		fingerprintIcon = this.findViewById(R.id.image_fingerprint);
		fingerprintStatus = this.findViewById(R.id.text_status);
		passCode = LApplication.getPrefString("pass_code", "");
		backupPinCode = LApplication.getPrefString("backup_pin_code", "");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		ActivityUiUtils.applyTaskDescription(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's up button behaves like back from settings: it closes the lock and
				// records the back press.
				unlockFromBack();
				return false;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Cleared so that after leaving and coming back, back sends the task away instead of
		// closing the lock.
		comingFromSettings = false;
		if (!unlocked) {
			LApplication.saveBoolean("lock_screen_paused", true);
		}
		if (passwordInput != null && 1 != lockType) {
			inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
		}
		messageView.setText("");
		// Stops fingerprint listening while paused; the error callback ignores the resulting
		// cancel code.
		if (cancelSignal != null && !cancelSignal.isCanceled()) {
			cancelSignal.cancel();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause without unlocking, the up arrow is hidden, so the lock can no longer be
		// closed from the toolbar.
		if (LApplication.getPrefBoolean("lock_screen_paused", false)) {
			LApplication.saveBoolean("lock_screen_paused", false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		// Fingerprint unlock starts only if all of these hold: the hardware is present, the
		// permission is granted, fingerprints are enrolled, the keyguard is secure, the cipher
		// initialises and "use_finger_print" (default true) is on. Any exception is swallowed,
		// leaving pattern or text entry as the only route.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
			FingerprintManager fingerprintManager =
					(FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);
			if (fingerprintManager != null) {
				try {
					if (fingerprintManager.isHardwareDetected()) {
						if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
							if (fingerprintManager.hasEnrolledFingerprints()) {
								if (keyguardManager.isKeyguardSecure()) {
									createKey();
									if (initCipher()) {
										FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
										FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
											@Override
											public void onAuthenticationError(int errMsgId, CharSequence err) {
												// The cancel error comes from onPause's cancel and
												// shows nothing; other errors show the
												// not-recognised message.
												if (FingerprintManager.FINGERPRINT_ERROR_CANCELED == errMsgId) { // cancelled

												} else {
													fingerprintStatus.setText(getString(R.string.fingerprint_not_recognized));
													fingerprintStatus.setVisibility(View.VISIBLE);
												}
											}

											@Override
											public void onAuthenticationFailed() {
												fingerprintStatus.setText(getString(R.string.fingerprint_authentication_failed));
												fingerprintStatus.setVisibility(View.VISIBLE);
											}

											@Override
											public void onAuthenticationHelp(int helpMsgId, CharSequence help) {
											}

											@Override
											public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
												fingerprintStatus.setVisibility(View.INVISIBLE);
												unlock();
											}
										};
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											cancelSignal = new CancellationSignal();
											if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
												return;
											}
											if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_finger_print", true)) {
												fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, callback, null);
												fingerprintIcon.setVisibility(View.VISIBLE);
												fingerprintActive = true;
											}
										}
									}

								}
							}
						}
					}
				}catch (Exception e2) {
				}
			}
		}
		// Reset on each resume, so a later pause is recorded again until the next unlock.
		unlocked = false;
		logger = new StringHolder(TAG);
		switch(lockType) {
			case 1:
				messageView.setText("");
				// A theme value of 2 selects the dark pattern grid, and any other value the light
				// one.
				patternView = findViewById(2 == theme ? R.id.pattern_dark : R.id.pattern_light);
				patternView.setVisibility(View.VISIBLE);
				alternateButton = this.findViewById(R.id.text_button_pattern);
				// Stealth mode hides the drawn path when "hide_path" is set.
				if (LApplication.getPrefBoolean("hide_path", false)) {
					patternView.setInStealthMode(true);
				}
				alternateButton.setText(getText(R.string.forgot_pattern));
				patternView.setOnPatternListener(new PatternListener());
				patternView.setTactileFeedbackEnabled(false);
				break;
			case 2:
				messageView.setText(getString(R.string.enter_pin_code));
				passwordInput = this.findViewById(R.id.input_pin);
				passwordInput.setVisibility(View.VISIBLE);
				alternateButton = this.findViewById(R.id.text_button);
				alternateButton.setText(getText(R.string.forgot_pin));
				break;
			case 3:
				messageView.setText(getString(R.string.enter_password));
				passwordInput = this.findViewById(R.id.input_password);
				passwordInput.setVisibility(View.VISIBLE);
				alternateButton = this.findViewById(R.id.text_button);
				alternateButton.setText(getText(R.string.forgot_password));
				break;
		}
		alternateButton.setVisibility(View.VISIBLE);
		alternateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBackupPinDialog();
			}
		});

		// onResume runs many times, so the watcher is kept in a field and added only once. It
		// unlocks as soon as the typed text equals passCode, with no submit step: with code
		// "1234", typing 1, 2 and 3 does nothing, and 4 unlocks.
		if (1 != lockType && null == passwordWatcher) {
			passwordInput.addTextChangedListener(passwordWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.toString().equals(passCode)) {
						unlock();
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		// The keyboard is forced open only for PIN or password locks when no fingerprint session
		// is waiting; otherwise the window keeps it hidden.
		if (passwordInput != null && 1 != lockType && !fingerprintActive) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {// keep the keyboard hidden
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	/**
	 * Checks each finished pattern against passCode, which holds the pattern's string form when
	 * the lock type is 1.
	 */
	class PatternListener extends MaterialLockView.OnPatternListener {

		@Override
		public void onPatternStart() {
			messageView.setText("");
			super.onPatternStart();
		}

		@Override
		public void onPatternCellAdded(List<MaterialLockView.Cell> ids, String pattern) {
			super.onPatternCellAdded(ids, pattern);
		}

		@Override
		public void onPatternCleared() {
			super.onPatternCleared();
		}

		@Override
		public void onPatternDetected(List<MaterialLockView.Cell> patterns,String patternString) {
			super.onPatternDetected(patterns, patternString);
			if (patternString.equals(passCode)) {
				patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
				unlock();
			} else {
				messageView.setText(getString((R.string.wrong_password)));
				patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
			}
			// The pattern is cleared 500 ms after any attempt, so the correct or wrong colouring
			// stays visible for half a second.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					patternView.clearPattern();
				}
			}, 500);
		}
	}
}
