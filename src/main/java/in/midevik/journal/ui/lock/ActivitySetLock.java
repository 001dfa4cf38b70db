/*
 * Creates a new lock in two stages, then saves it. First the user enters a PIN (type 3), a value
 * in the password fields (type 2), or draws a pattern (type 1), twice. Next a dialog asks for a
 * backup PIN, also twice. Nothing is saved until that dialog passes; then it stores lock_set,
 * lock_type, hide_path, pass_code and backup_pin_code together. The pattern flow carries
 * enteringNewPattern and firstPattern across two drawings. If the activity is paused without the
 * finished flag set, it records show_lock and closes, dropping the half-made lock.
 */
package in.midevik.journal.ui.lock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amnix.materiallockview.MaterialLockView;

import in.midevik.journal.R;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.StringHolder;
import in.midevik.journal.util.ThemeOption;

import styled.toast.lib.ToastHelper;

import java.util.List;

/**
 *
 * Creates and saves a new Lock Code
 */

public class ActivitySetLock extends AppCompatActivity {
private static final String TAG = ActivitySetLock.class.getSimpleName();
    /**
     * Taken from the "lock_type" extra, default 1. Type 1 uses the pattern view, 3 the pinEntry
     * fields, and 2 the passwordEntry fields.
     */
    private int lockType;
    /**
     * Stays null for the pattern type, which is why onPause and onResume test it before use.
     */
    private EditText pinEntry;
    private EditText pinConfirm;
    private InputMethodManager imm;
    /**
     * Set when leaving on purpose or after the lock is saved; when false, onPause discards the
     * screen and requests the lock.
     */
    private boolean finished;
    private Button confirmButton;
    private TextView titleView;
    private MaterialLockView patternView;
    private CheckBox hidePathCheck;
    /**
     * True while waiting for the first drawing, false while waiting for the confirming one.
     */
    private boolean enteringNewPattern;
    /**
     * String from the first drawing, compared with the second and saved as the pass code.
     */
    private String firstPattern;
    private TextView errorView;
    private TextView resetButton;
    private StringHolder logger;
    /**
     * Theme value from applyTheme: 1 selects the light dialog style, and 2 selects the blue
     * pattern view.
     */
    private int lightDark;


    private void showSavePinDialog(final String pinCode) {
        // For a pattern, going back to the first step means that cancelling the dialog makes the
        // user draw again from the start.
        resetToFirstStep();
        LayoutInflater li = LayoutInflater.from(this);
        @SuppressLint("InflateParams") final View dialogView = li.inflate(R.layout.dialog_double_entry, null);

        AlertDialog.Builder alertDialogBuilder;
        if (1 == lightDark) {
            alertDialogBuilder = new AlertDialog.Builder(
                    this, R.style.AlertDialogTheme);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(
                    this, R.style.AlertDialogTheme_Dark);
        }
        alertDialogBuilder.setTitle(getString(R.string.pin_backup));
        alertDialogBuilder.setView(dialogView)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // Placeholder only; the real handler is attached after show(), because
                    // getButton returns no button before the dialog is shown.
                    public void onClick(final DialogInterface dialog, int id) {
                        //when this event is overridden, it always closes the dialog
                    }
                }).setNegativeButton(getString(R.string.cancel), null);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        //show and then assign event here to avoid the immediate dismiss
        alertDialog.show();
        // Tapping outside no longer closes the dialog; the Cancel button still does.
        alertDialog.setCanceledOnTouchOutside(false);
        final EditText firstInput = dialogView.findViewById(R.id.firstEntry);
        final EditText confirmInput = dialogView.findViewById(R.id.confirmEntry);
        //override the button event here
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String firstPin = firstInput.getText().toString();
                String confirmPin = confirmInput.getText().toString();
                // Checks run in order: either field empty, then the first PIN under 4 characters,
                // then equality. For example, "123"/"123" gets the four-digit alert and
                // "1234"/"1235" gets the mismatch alert; the dialog stays open in every failing
                // case.
                if (firstPin.equals("") || confirmPin.equals("")) {
                    ToastHelper.makeAlert(ActivitySetLock.this, getString(R.string.enter_backup_pin), Toast.LENGTH_SHORT).show();
                } else if (firstPin.length() < 4) {
                    ToastHelper.makeAlert(ActivitySetLock.this, getString(R.string.backup_pin_must_be_four), Toast.LENGTH_SHORT).show();
                } else if (firstPin.equals(confirmPin)) {
                    ToastHelper.makeNotice(ActivitySetLock.this, getString(R.string.lock_set), Toast.LENGTH_SHORT).show();
                    //save the lock type, pin and backup pin
                    LApplication.saveBoolean("lock_set", true);
                    // show_lock is cleared so the new lock is not demanded as soon as the user
                    // returns.
                    LApplication.saveBoolean("show_lock", false);
                    LApplication.saveInt("lock_type", lockType);
                    LApplication.saveBoolean("hide_path", hidePathCheck.isChecked());
                    LApplication.saveString("pass_code", pinCode);
                    LApplication.saveString("backup_pin_code", firstPin);
                    // Set before finish so the onPause that follows does not treat this as an
                    // unplanned leave.
                    finished = true;
                    imm.hideSoftInputFromWindow(firstInput.getWindowToken(), 0);
                    alertDialog.dismiss();
                    finish();

                } else {
                    //fail
                    ToastHelper.makeAlert(ActivitySetLock.this, getString(R.string.backup_pin_mismatch), Toast.LENGTH_SHORT).show();

                }


            }
        });
    }


    /**
     * Error codes: 0 means valid, 1 means a field is empty, 2 means shorter than 4 characters, 3
     * means the entries differ. Only types 2 and 3 are checked; type 1 hides the confirm button.
     * For example, "12345" in both fields gives code 0 and opens the backup dialog with "12345".
     */
    private void validatePin() {
        //check the pin entry
        int errorCode = 0;
        String firstPin = pinEntry.getText().toString();
        String confirmPin = pinConfirm.getText().toString();
        //first do a validation
        if (3 == lockType || 2 == lockType) {

            if (firstPin.equals("") || confirmPin.equals("")) {
                //error
                errorCode = 1;
            } else if (firstPin.length() < 4 || confirmPin.length() < 4) {
                errorCode = 2;
            } else if (!firstPin.equals(confirmPin)) {
                errorCode = 3;
            }
        }

        // Any error clears both fields, so the user must type both again.
        if (errorCode != 0) {
            pinEntry.setText("");
            pinConfirm.setText("");
        }
        // Same codes, different messages: type 3 uses the PIN texts and type 2 the backup-PIN
        // texts.
        if (3 == lockType) {

            if (errorCode == 1) {
                ToastHelper.makeAlert(ActivitySetLock.this, getString(R.string.enter_pin), Toast.LENGTH_SHORT).show();
                return;
            } else if (errorCode == 2) {
                ToastHelper.makeAlert(ActivitySetLock.this, getString(R.string.pin_must_be_four), Toast.LENGTH_SHORT).show();
                return;
            } else if (errorCode == 3) {
                ToastHelper.makeAlert(ActivitySetLock.this, getString(R.string.pin_mismatch), Toast.LENGTH_SHORT).show();
                return;
            }

        } else if (2 == lockType) {

            if (errorCode == 1) {
                ToastHelper.makeAlert(ActivitySetLock.this, getString(R.string.enter_backup_pin), Toast.LENGTH_SHORT).show();
                return;
            } else if (errorCode == 2) {
                ToastHelper.makeAlert(ActivitySetLock.this, getString(R.string.backup_pin_must_be_four), Toast.LENGTH_SHORT).show();
                return;
            } else if (errorCode == 3) {
                ToastHelper.makeAlert(ActivitySetLock.this, getString(R.string.backup_pin_mismatch), Toast.LENGTH_SHORT).show();
                return;
            }

        }

        showSavePinDialog(firstPin);

    }

    private void resetToFirstStep() {
        // Only the pattern type has steps to reset; for other types this does nothing.
        if (1 == lockType) {
            titleView.setText(getString(R.string.draw_new_pattern));
            enteringNewPattern = true;
            resetButton.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        finished = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        lightDark = LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_lock);
        ActivityUiUtils.applyHideUi(this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getResources().getString(R.string.action_new_lock));
        // A missing extra gives type 1, the pattern.
        lockType = getIntent().getIntExtra("lock_type", 1);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        titleView = findViewById(R.id.enterPinText);
        resetButton = findViewById(R.id.reset);
        errorView = findViewById(R.id.error);

        confirmButton = findViewById(R.id.confirm);
        confirmButton.setBackgroundColor(ThemeOption.themes.get(LApplication.getThemeId()).primaryColor);
        hidePathCheck = findViewById(R.id.hidePath);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validatePin();

            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToFirstStep();

            }
        });

        // Any other type value shows no input, and pinEntry stays null.
        switch (lockType) {

            case 3:
                titleView.setText(getString(R.string.enter_new_pin));
                pinEntry = findViewById(R.id.pinEntry);
                pinConfirm = findViewById(R.id.pinConfirm);
                pinEntry.setVisibility(View.VISIBLE);
                pinConfirm.setVisibility(View.VISIBLE);
                break;
            case 1:
                titleView.setText(getString(R.string.draw_new_pattern));
                confirmButton.setVisibility(View.GONE);
                enteringNewPattern = true;

                // Theme value 2 uses the blue pattern view; every other value uses the red one.
                patternView = findViewById(2 == lightDark ? R.id.lockViewBlue : R.id.lockViewRed);
                patternView.setVisibility(View.VISIBLE);
                hidePathCheck.setVisibility(View.VISIBLE);
                patternView.setOnPatternListener(new PatternListener());
                patternView.setTactileFeedbackEnabled(false);
                break;
            case 2:
                titleView.setText(getString(R.string.enter_new_backup_pin));
                pinEntry = findViewById(R.id.passwordEntry);
                pinConfirm = findViewById(R.id.passwordConfirm);
                pinEntry.setVisibility(View.VISIBLE);
                pinConfirm.setVisibility(View.VISIBLE);
                break;
        }

        ActivityUiUtils.applyTaskDescription(this);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finished = true;
                finish();
        }


        return false;
    }

    @Override
    protected void onPause() {
        //close the keyboard
        if (null != pinEntry) {
            imm.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);
        }
        // An unplanned leave, such as switching apps, discards the half-made lock and closes this
        // screen, so setup must start again.
        if (!finished) {
            LApplication.saveBoolean("show_lock", true);
            finish();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger = new StringHolder(TAG);
        if (null != pinEntry) {
            //show the keyboard
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

     /**
      * Drives the two-drawing pattern flow through the fields above.
      */
     class PatternListener extends MaterialLockView.OnPatternListener {


        @Override
        public void onPatternStart() {
            errorView.setVisibility(View.GONE);
            super.onPatternStart();
        }

        @Override
        public void onPatternCellAdded(List<MaterialLockView.Cell> pattern, String patternMd5) {
            super.onPatternCellAdded(pattern, patternMd5);
        }

        @Override
        public void onPatternCleared() {
            super.onPatternCleared();
        }

        @Override
        public void onPatternDetected(List<MaterialLockView.Cell> pattern, String patternMd5) {
            super.onPatternDetected(pattern, patternMd5);
            // Shown as correct first; the checks below switch the display to wrong when a drawing
            // is rejected.
            patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
            if (enteringNewPattern) {
                // A string shorter than 3 characters is rejected, and the flow stays on the first
                // step.
                if (patternMd5.length() >= 3) {
                    titleView.setText(getString(R.string.draw_pattern_again));
                    enteringNewPattern = false;
                    firstPattern = patternMd5;
                    resetButton.setVisibility(View.VISIBLE);
                } else {
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.connect_dots_error));
                }
            } else {
                // A match goes to the backup PIN dialog. A mismatch stays on the confirm step,
                // where the reset button lets the user start over.
                if (patternMd5.equals(firstPattern)) {
                    showSavePinDialog(firstPattern);
                } else {
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.patterns_must_be_same));
                }
            }

            // The drawing is cleared after 500 ms, so the correct or wrong display stays visible
            // briefly before the next attempt.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    patternView.clearPattern();

                }
            }, 500);
        }


    }



}
