/*
 * Lets the user pick a file from a folder on external storage and restore it through RestoreTask
 * in one of two modes. onCreate starts the file picker at once, and its result arrives in
 * onActivityResult. That method shows a two-item chooser, and each item opens a confirmation
 * dialog that runs RestoreTask with mode 0 or 1. The task calls back onRestoreFinished, which,
 * like a declined dialog, a missing path or a non-OK result, closes the screen through
 * onBackPressed. The clickedDialog field lets the chooser's dismiss listener tell a picked item
 * from a plain dismissal.
 */
package in.midevik.journal.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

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
    private static final String TAG = ActivityFilePicker.class.getSimpleName();
    private StringHolder logState;

    /**
     * Set in onCreate, in onBackPressed and in the toolbar handler; onPause requests the lock only
     * while it is false.
     */
    private boolean flagStopFromEscapeEvent;
    /**
     * True from the moment a chooser item is picked until the chooser's dismiss listener runs. The
     * item listener runs before the dialog dismisses itself, so the dismiss listener can tell a
     * pick from a cancel.
     */
    private boolean clickedDialog;

    private void confirmMergeRestore(final String filePath) {
        AlertDialog.Builder builder;
        // The light_dark preference, which defaults to 1, picks between two dialog styles; the
        // same test is made for each of the three dialogs in this class.
        if (1 == LApplication.getPrefInt("light_dark", 1)) {
            builder = new AlertDialog.Builder(this, 2131689475);
        } else {
            builder = new AlertDialog.Builder(this, 2131689474);
        }

        // With no cancel path the user must press a button. One button starts a restore and the
        // other closes the screen, so the screen is never left waiting with nothing shown.
        builder.setCancelable(false);
        builder.setMessage(getString(2131624161));
        builder.setPositiveButton(getString(2131624006), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The fourth argument selects the mode: 0 here and 1 in the overwrite dialog. The task
                // reports back through onRestoreFinished.
                new RestoreTask(ActivityFilePicker.this, ActivityFilePicker.this, filePath, 0, 0).execute();
            }
        });
        // Declining closes the screen rather than returning to the chooser, which has already been
        // dismissed.
        builder.setNegativeButton(getString(2131624005), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityFilePicker.this.onBackPressed();
            }
        });
        builder.show();
        return;
    }

    /**
     * Works like confirmMergeRestore but shows its own message and runs the task in mode 1.
     */
    private void confirmOverwriteRestore(final String filePath) {
        AlertDialog.Builder builder;
        if (1 == LApplication.getPrefInt("light_dark", 1)) {
            builder = new AlertDialog.Builder(this, 2131689475);
        } else {
            builder = new AlertDialog.Builder(this, 2131689474);
        }

        builder.setCancelable(false);
        builder.setMessage(getString(2131624162));
        builder.setPositiveButton(getString(2131624006), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new RestoreTask(ActivityFilePicker.this, ActivityFilePicker.this, filePath, 1, 0).execute();
            }
        });
        builder.setNegativeButton(getString(2131624005), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityFilePicker.this.onBackPressed();
            }
        });
        builder.show();
        return;
    }

    /**
     * Creates the folder named by the string resource under the external storage root if it is
     * missing, so the picker can open in it. Request code 106 must match the check in
     * onActivityResult, and hidden files are left out of the listing.
     */
    private void launchFilePicker() {
        File folder = new File(Environment.getExternalStorageDirectory(), getResources().getString(2131623995));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        new MaterialFilePicker()
                .withActivity(this)
                .withRequestCode(106)
                .withHiddenFiles(false)
                .withTitle("Select the database file")
                .withPath(folder.getPath())
                .start();
    }

    /**
     * RestoreTask calls this when it completes; closing goes through onBackPressed, so the flag is
     * set before the pause.
     */
    @Override
    public void onRestoreFinished() {
        onBackPressed();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK closes the screen, while an OK result for a different
        // request code returns and leaves the screen open.
        if (RESULT_OK == resultCode) {
            if (106 == requestCode) {
                // The picker returns the chosen path in the result_file_path extra; when it is
                // missing, an alert is shown and the screen closes.
                final String filePath = data.getStringExtra("result_file_path");
                if (filePath == null) {
                    ToastHelper.makeAlert(this, getString(2131624159), Toast.LENGTH_LONG).show();
                    onBackPressed();
                    return;
                }
                Log.d("Path: ", filePath);
                AlertDialog.Builder builder;
                if (1 == LApplication.getPrefInt("light_dark", 1)) {
                    builder = new AlertDialog.Builder(this, 2131689475);
                } else {
                    builder = new AlertDialog.Builder(this, 2131689474);
                }

                // Item 0 leads to the merge dialog and item 1 to the overwrite dialog; any other index
                // does nothing. The order must match the string array.
                builder.setItems(getResources().getStringArray(2130903042), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                clickedDialog = true;
                                confirmOverwriteRestore(filePath);
                                return;

                            case 0:
                                clickedDialog = true;
                                confirmMergeRestore(filePath);
                                return;

                            default:
                                return;
                        }
                    }
                });
                AlertDialog chooser = builder.create();
                // Dismissing the chooser without picking an option leaves the screen
                chooser.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (!clickedDialog) {
                            ActivityFilePicker.this.onBackPressed();
                        }
                        ActivityFilePicker.this.clickedDialog = false;
                    }
                });
                chooser.show();
            }
            return;
        }
        onBackPressed();
    }

    public void onBackPressed() {
        // Set before the superclass finishes the activity, so the onPause that follows sees it.
        flagStopFromEscapeEvent = true;
        super.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        theme = LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(2131492897);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(2131624320));
        logState = new StringHolder(TAG);
        flagStopFromEscapeEvent = true;

        // The picker starts right away; this activity's own layout only shows behind the picker
        // and the dialogs.
        launchFilePicker();

        ActivityUiUtils.applyTaskDescription(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            // The toolbar's home item finishes the activity directly, so it sets the flag itself
            // as onBackPressed does.
            flagStopFromEscapeEvent = true;
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        // Leaving the screen any other way requests the lock screen on return
        if (!flagStopFromEscapeEvent) {
            LApplication.saveBoolean("show_lock", true);
        }
        super.onPause();
    }
}
