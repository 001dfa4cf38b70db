package in.midevik.journal.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nbsp.materialfilepicker.MaterialFilePicker;

import in.midevik.journal.tasks.RestoreTask;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.StringHolder;

import styled.toast.lib.ToastHelper;

import java.io.File;

public class ActivityFilePicker extends AppCompatActivity implements RestoreTask.RestoreListener {
    public int theme;
    private static final String TAG;
    private StringHolder logState;

    private boolean flagStopFromEscapeEvent;
    private boolean clickedDialog;

    private void dialogTextExport(final String paramString) {
        AlertDialog.Builder localBuilder;
        // Preference value 1 selects the first dialog style and any other value the second; the
        // default when unset is 1.
        if (1 == LApplication.getPrefInt("light_dark", 1)) {
            localBuilder = new AlertDialog.Builder(this, 2131689475);
        } else {
            localBuilder = new AlertDialog.Builder(this, 2131689474);
        }

        localBuilder.setCancelable(false);
        localBuilder.setMessage(getString(2131624161));
        // Confirming starts the restore on the picked file; declining closes the screen.
        localBuilder.setPositiveButton(getString(2131624006), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                // The fourth argument selects the mode: 0 here and 1 in the PDF dialog. The task
                // reports back through onRestoreFinished.
                new RestoreTask(ActivityFilePicker.this, ActivityFilePicker.this, paramString, 0, 0).execute(new Void[0]);
            }
        });
        localBuilder.setNegativeButton(getString(2131624005), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                ActivityFilePicker.this.onBackPressed();
            }
        });
        localBuilder.show();
        return;
    }

    private void dialogPdfExport(final String paramString) {
        AlertDialog.Builder localBuilder;
        if (1 == LApplication.getPrefInt("light_dark", 1)) {
            localBuilder = new AlertDialog.Builder(this, 2131689475);
        } else {
            localBuilder = new AlertDialog.Builder(this, 2131689474);
        }

        localBuilder.setCancelable(false);
        localBuilder.setMessage(getString(2131624162));
        localBuilder.setPositiveButton(getString(2131624006), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                new RestoreTask(ActivityFilePicker.this, ActivityFilePicker.this, paramString, 1, 0).execute(new Void[0]);
            }
        });
        localBuilder.setNegativeButton(getString(2131624005), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                ActivityFilePicker.this.onBackPressed();
            }
        });
        localBuilder.show();
        return;
    }

    private void launchFilePicker() {
        // Starts the picker in a folder under external storage, created first if missing. The
        // mkdirs result is not checked.
        File localFile = new File(Environment.getExternalStorageDirectory(), getResources().getString(2131623995));
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        // The result returns through onActivityResult with request code 106.
        new MaterialFilePicker()
                .withActivity(this)
                .withRequestCode(106)
                .withHiddenFiles(false)
                .withTitle((CharSequence) "Select the database file")
                .withPath(localFile.getPath())
                .start();
    }

    @Override
    public void onRestoreFinished() {
        // Called by RestoreTask when it completes, so the screen closes after a restore either
        // way.
        onBackPressed();
    }

    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        // Any result other than RESULT_OK (-1), such as a cancelled picker, closes this screen.
        if (-1 == paramInt2) {
            // Other request codes that return OK are ignored and the screen stays open; 106 must
            // match the code passed in launchFilePicker.
            if (106 == paramInt1) {
                // The picker reports the chosen file under the "result_file_path" extra; a missing
                // path is reported with a toast and the screen closes.
                final String str = paramIntent.getStringExtra("result_file_path");
                if (str == null) {
                    ToastHelper.makeAlert(this, getString(2131624159), 1).show();
                    onBackPressed();
                    return;
                }
                Log.d("Path: ", str);
                AlertDialog.Builder localBuilder;
                if (1 == LApplication.getPrefInt("light_dark", 1)) {
                    localBuilder = new AlertDialog.Builder(this, 2131689475);
                } else {
                    localBuilder = new AlertDialog.Builder(this, 2131689474);
                }

                // Item 0 leads to the text dialog and item 1 to the PDF dialog; any other index
                // does nothing. The order must match the string array.
                localBuilder.setItems(getResources().getStringArray(2130903042), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        switch (paramAnonymousInt) {
                            case 1:
                                // Set before the follow-up dialog opens so the chooser's dismiss
                                // listener knows an option was picked and keeps the screen open.
                                clickedDialog = true;
                                dialogPdfExport(str);
                                return;

                            case 0:
                                clickedDialog = true;
                                dialogTextExport(str);
                                return;

                            default:
                                return;
                        }
                    }
                });
                AlertDialog localAlertDialog = localBuilder.create();
                // Dismissing the chooser without picking an option leaves the screen
                localAlertDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface paramAnonymousDialogInterface) {
                        if (!clickedDialog) {
                            ActivityFilePicker.this.onBackPressed();
                        }
                        // Reset after every dismiss so the next chooser starts out assuming
                        // nothing was picked.
                        ActivityFilePicker.this.clickedDialog = false;
                    }
                });
                localAlertDialog.show();
            }
            return;
        }
        onBackPressed();
    }

    public void onBackPressed() {
        // Marks a deliberate exit before the activity is torn down, so onPause does not ask for
        // the lock screen.
        flagStopFromEscapeEvent = true;
        super.onBackPressed();
    }

    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
    }

    public void onCreate(Bundle paramBundle) {
        theme = LApplication.applyTheme(this);
        super.onCreate(paramBundle);
        setContentView(2131492897);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(2131624320));
        logState = new StringHolder(TAG);
        // Set from the start, so pausing this screen does not request the lock screen.
        flagStopFromEscapeEvent = true;

        // The picker opens as soon as this screen is created; this activity only hosts the picker
        // and its follow-up dialogs.
        launchFilePicker();

        ActivityUiUtils.applyTaskDescription(this);
    }

    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        if (paramMenuItem.getItemId() == 16908332) {
            // The toolbar item with this id counts as a deliberate exit, like back.
            flagStopFromEscapeEvent = true;
            finish();
        }
        return super.onOptionsItemSelected(paramMenuItem);
    }

    protected void onPause() {
        // Leaving the screen any other way requests the lock screen on return
        if (!flagStopFromEscapeEvent) {
            // Skipped while flagStopFromEscapeEvent is set; onCreate sets it and this class never
            // clears it, so as written the lock flag is not saved from here.
            LApplication.saveBoolean("show_lock", true);
        }
        super.onPause();
    }

    static {
        TAG = ActivityFilePicker.class.getSimpleName();
    }
}
