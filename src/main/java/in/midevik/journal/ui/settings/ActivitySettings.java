/*
 * Hosts the settings preference fragment and decides, each time it pauses, whether coming back
 * should show the unlock screen. onPause saves show_lock as true unless the leaving flag or the
 * fragment's awaitingPermission flag is set. onResume clears both flags and starts ActivityUnlock
 * when show_lock and lock_set are both true. It also shows a snackbar when an export finishes and
 * hands permission results to the fragment.
 */
package in.midevik.journal.ui.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import in.midevik.journal.d.ExportCallback;
import in.midevik.journal.ui.lock.ActivityUnlock;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.Logger;
import in.midevik.journal.util.StringHolder;

import java.io.File;

public class ActivitySettings extends AppCompatActivity implements ExportCallback {
    public int theme;
    private static final String TAG = "ActivitySettings";
    /**
     * Created in onCreate and read by onPause, onResume and onRequestPermissionsResult, so it must
     * exist before any of them runs.
     */
    private SettingsFragment fragment;
    private StringHolder logger;

    /**
     * Set by back, by the toolbar home item and by the snackbar action, each of which moves to
     * another screen within the app or out of it.
     */
    private boolean leaving;

    @Override
    public void onExported(final String filePath, final int option) {
        String message = getString(2131624216);
        final String mimeType;
        // Option 0 means a text export and any other value a PDF, so option 1 opens the file as
        // application/pdf.
        if (option == 0) {
            mimeType = "text/plain";
        } else {
            mimeType = "application/pdf";
        }

        View layout = findViewById(2131296345);
        Snackbar sb = Snackbar.make(layout, message, Snackbar.LENGTH_LONG);
        sb.setAction(getString(2131623977), new View.OnClickListener() {
            public void onClick(View v) {
                Intent target = new Intent("android.intent.action.VIEW");
                File file = new File(filePath);
                // The read grant lets the viewing app open the URI from JournalUtils.exportUri,
                // and the no-history flag keeps the viewer off the back stack.
                target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                target.setDataAndType(JournalUtils.exportUri(ActivitySettings.this, file), mimeType);
                startActivity(target);
                leaving = true;
            }
        });

        sb.setActionTextColor(LApplication.resolveColor(2131099726));
        sb.show();
    }

    public void onBackPressed() {
        leaving = true;
        Logger.logInfo(TAG, "== onBackPressed");
        super.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedInstanceState) {
        theme = LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(2131492902);
        ActivityUiUtils.applyHideUi(this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(2131624326));
        fragment = new SettingsFragment();
        // Uses the framework fragment manager because the fragment is an android.preference
        // PreferenceFragment.
        getFragmentManager().beginTransaction().replace(2131296548, fragment).commit();
        ActivityUiUtils.applyTaskDescription(this);
    }

    protected void onDestroy() {
        Logger.logInfo(TAG, "== onDestroy");
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            leaving = true;
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        boolean showLock;

        // The lock is only requested when the app is left, not when another of its screens opens
        if (!leaving && !fragment.awaitingPermission) {
            showLock = true;
            Logger.logInfo(TAG, "== onPause");
        } else {
            showLock = false;
        }

        // For example, pressing home with nothing pending saves true, so the next onResume starts
        // ActivityUnlock if lock_set is also true.
        LApplication.saveBoolean("show_lock", showLock);
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permissions are requested through the activity, so results arrive here and are handed to
        // the fragment, which resumes the action matching the request code.
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.logInfo("=== super", "onRequestPermissionsResult" + requestCode);
    }

    protected void onResume() {
        super.onResume();
        logger = new StringHolder(TAG);
        // Cleared on every return so that a flag set before leaving cannot hold back the lock
        // request on the next pause.
        leaving = false;
        fragment.awaitingPermission = false;

        if (LApplication.getPrefBoolean("show_lock", false)) {
            if (LApplication.getPrefBoolean("lock_set", false)) {
                startActivity(new Intent(this, ActivityUnlock.class));
            }
        }
    }
}
