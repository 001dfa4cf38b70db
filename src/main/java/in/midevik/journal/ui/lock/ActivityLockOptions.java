/*
 * Hosts the lock settings fragment, which can only be reached through the unlock screen. When a
 * lock exists, onCreate opens ActivityUnlock with "coming_from_settings". onResume attaches a
 * fresh LockSettingsFragment each time and then handles what the unlock screen left behind: it
 * finishes when "unlock_back_pressed" is set, or opens the unlock screen again when "show_lock"
 * and "lock_set" are both true. onPause records "show_lock" unless the user left on purpose or the
 * fragment reported a settings change.
 */
package in.midevik.journal.ui.lock;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import in.midevik.journal.R;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.Logger;
import in.midevik.journal.util.StringHolder;

/**
 *This activity allows the user to change the unlock method
 *
 */

public class ActivityLockOptions extends AppCompatActivity {


    private static final String TAG = ActivityLockOptions.class.getSimpleName();
    /**
     * True when the user leaves through back or home, so onPause does not request the lock.
     */
    private boolean exiting;
    /**
     * Replaced on every onResume; onPause reads its settingsChanged flag.
     */
    private LockSettingsFragment settingsFragment;

    @Override
    public void onBackPressed() {
        exiting = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_options);
        ActivityUiUtils.applyHideUi(this);
        //setup toolbar
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getResources().getString(R.string.ui_pref_lock));
        //ask for the unlock code first if a lock is set
        if (LApplication.getPrefBoolean("lock_set", false)) {
            Intent intent = new Intent(this, ActivityUnlock.class);
            // Tells the unlock screen it was opened from this settings screen.
            intent.putExtra("coming_from_settings", true);
            startActivity(intent);
            //disable the fade effect to avoid flickering
            this.overridePendingTransition(0,0);
        }
        ActivityUiUtils.applyTaskDescription(this);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                exiting = true;
                finish();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        //leaving without going back or changing a setting
        if (!exiting && !settingsFragment.settingsChanged) {
            Logger.logInfo(TAG, "== onPause");
            LApplication.saveBoolean("show_lock", true);
        }
        super.onPause();
    }
private StringHolder logger;
    @Override
    protected void onResume() {
        super.onResume();
        logger = new StringHolder(TAG);
        settingsFragment = new LockSettingsFragment();
        // Replace swaps out any fragment already in the placeholder, so repeated resumes keep a
        // single settings fragment.
        getFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, settingsFragment).commit();
        exiting = false;
        settingsFragment.settingsChanged = false;
        // The flag is cleared before finishing so it acts only once; backing out of the unlock
        // screen also leaves settings.
        if (LApplication.getPrefBoolean("unlock_back_pressed", false)) {
            LApplication.saveBoolean("unlock_back_pressed", false);
            exiting = true;
            finish();
        } else if (LApplication.getPrefBoolean("show_lock", false) &&
                LApplication.getPrefBoolean("lock_set", false)) {
            Intent intent = new Intent(this, ActivityUnlock.class);
            startActivity(intent);
            //disable the fade effect to avoid flickering
            this.overridePendingTransition(0,0);

        }
    }
}
