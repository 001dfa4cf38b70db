/*
 * Exercises the lock settings under Robolectric. The options screen is reached from settings, and
 * a pattern, PIN or password lock is set through the set-lock screen and its backup PIN dialog.
 * The lock is then removed, or its backup PIN is mailed. The static helpers find the preference
 * fragment, tap preference rows by key, drag over pattern cells and fill the two-field forms.
 * Results are checked through toasts, started intents and the values read back with LApplication's
 * preference getters.
 */
package in.midevik.journal.ui.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amnix.materiallockview.MaterialLockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import in.midevik.journal.R;
import in.midevik.journal.ui.settings.ActivitySettings;
import in.midevik.journal.util.LApplication;

/** Lock options: opening them from the settings, setting a lock, removing it, mailing the backup PIN. */
@RunWith(RobolectricTestRunner.class)
public class SetLockTest {

    /**
     * Idles the main looper first so that pending fragment work has run. It then returns the first
     * PreferenceFragment the activity holds, or null when there is none.
     */
    static PreferenceFragment fragment(Activity activity) {
        ShadowLooper.idleMainLooper();
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        return null;
    }

    /** Taps the preference row with the given key in the fragment's list; false if it is not shown. */
    static boolean click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows that are not Preference objects are skipped. The result is what
            // performItemClick reports for the matched row.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        return false;
    }

    /** Drags a finger over the pattern cells (1-9, row by row). */
    static void draw(MaterialLockView view, int... cells) {
        long t = SystemClock.uptimeMillis();
        // Sends one event per cell plus a final up. The index runs up to cells.length and is
        // clamped, so the up repeats the last cell's position.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each cell is hit at its centre in a 3x3 grid. Cell 6 has index 5, which is column 2
            // and row 1, so x is 5/6 of the width and y is half the height.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                    view.getWidth() * (cell % 3 * 2 + 1) / 6f, view.getHeight() * (cell / 3 * 2 + 1) / 6f, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the main looper after the click, so whatever the button posts, such as toasts or a
     * finish, has happened before the caller checks.
     */
    static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the lock options, picks a lock kind and returns the set-lock screen it starts. */
    static ActivitySetLock pick(String key) {
        ActivityLockOptions options = Robolectric.buildActivity(ActivityLockOptions.class).setup().get();
        assertTrue(click(fragment(options), key));
        // The set-lock screen is built from the intent the options screen recorded, so it starts
        // with the extras put in for the chosen key.
        return Robolectric.buildActivity(ActivitySetLock.class, shadowOf(options).getNextStartedActivity()).setup().get();
    }

    /** Types the backup PIN twice in the dialog and presses OK. */
    static void backupPin(String first, String confirm) {
        ((EditText) dialog().findViewById(R.id.firstEntry)).setText(first);
        ((EditText) dialog().findViewById(R.id.confirmEntry)).setText(confirm);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Types the code twice on the set-lock screen and confirms. */
    static void type(ActivitySetLock set, int entry, int confirm, String first, String second) {
        ((EditText) set.findViewById(entry)).setText(first);
        ((EditText) set.findViewById(confirm)).setText(second);
        // The field ids are passed in because the tests use passwordEntry and passwordConfirm for
        // a PIN, and pinEntry and pinConfirm for a password.
        set.findViewById(R.id.confirm).performClick();
    }

    /** Sets a PIN lock (backup PIN 9999) as a user does. */
    static void setPinLock(String pin) {
        ActivitySetLock set = pick("pin_lock");
        type(set, R.id.passwordEntry, R.id.passwordConfirm, pin, pin);
        backupPin("9999", "9999");
        // A finishing screen shows that both the code and the backup PIN were accepted.
        assertTrue(set.isFinishing());
    }

    @Test
    public void settingsLockOpensOptions() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertTrue(click(fragment(settings), "lock"));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityLockOptions.class.getName(), intent.getComponent().getClassName());
        ActivityLockOptions options = Robolectric.buildActivity(ActivityLockOptions.class, intent).setup().get();
        assertEquals("Lock", options.getSupportActionBar().getTitle());
        // With no lock set, the options screen starts nothing on opening.
        assertNull(shadowOf(options).getNextStartedActivity());
        // no lock yet: removal and the backup PIN are not offered
        assertFalse(click(fragment(options), "remove_lock"));
        assertFalse(click(fragment(options), "backup_pin"));

        // Once a lock exists, opening the options with the same intent first starts the unlock
        // screen, marked as coming from settings.
        setPinLock("4321");
        options = Robolectric.buildActivity(ActivityLockOptions.class, intent).setup().get();
        intent = shadowOf(options).getNextStartedActivity();
        assertEquals(ActivityUnlock.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("coming_from_settings", false));
    }

    @Test
    public void patternLock() {
        ActivitySetLock set = pick("pattern_lock");
        MaterialLockView view = set.findViewById(R.id.lockViewRed);
        TextView error = set.findViewById(R.id.error);
        // Two cells are too few, and the error asks to connect more dots. Four cells are accepted,
        // and the screen asks for the pattern again.
        draw(view, 1, 2);
        assertEquals(set.getString(R.string.connect_dots_error), error.getText().toString());
        draw(view, 1, 2, 3, 6);
        assertEquals(set.getString(R.string.draw_pattern_again), ((TextView) set.findViewById(R.id.enterPinText)).getText().toString());
        // A different second drawing is rejected. Hiding the path and repeating the first pattern
        // brings up the backup PIN dialog.
        draw(view, 1, 2, 3);
        assertEquals(set.getString(R.string.patterns_must_be_same), error.getText().toString());
        set.findViewById(R.id.hidePath).performClick();
        draw(view, 1, 2, 3, 6);
        // A two-digit backup PIN and two differing PINs each get a toast. No lock is stored until
        // the backup PIN is accepted.
        backupPin("12", "12");
        assertEquals(set.getString(R.string.backup_pin_must_be_four), ShadowToast.getTextOfLatestToast());
        backupPin("1234", "1243");
        assertEquals(set.getString(R.string.backup_pin_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(LApplication.getPrefBoolean("lock_set", false));
        backupPin("1234", "1234");
        assertEquals(set.getString(R.string.lock_set), ShadowToast.getTextOfLatestToast());
        assertTrue(set.isFinishing());
        assertTrue(LApplication.getPrefBoolean("lock_set", false));
        // Pattern locks store type 1, with the cells in drawn order as the code: 1, 2, 3 and 6
        // give "1236". The hidden-path choice is stored too.
        assertEquals(1, LApplication.getPrefInt("lock_type", 0));
        assertEquals("1236", LApplication.getPrefString("pass_code", ""));
        assertEquals("1234", LApplication.getPrefString("backup_pin_code", ""));
        assertTrue(LApplication.getPrefBoolean("hide_path", false));
    }

    @Test
    public void pinAndPasswordLock() {
        ActivitySetLock set = pick("pin_lock");
        EditText pin = set.findViewById(R.id.passwordEntry);
        // The PIN field takes digits only and hides them.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, pin.getInputType());
        assertEquals("Enter a new PIN", ((TextView) set.findViewById(R.id.enterPinText)).getText().toString());
        type(set, R.id.passwordEntry, R.id.passwordConfirm, "", "");
        assertEquals("Enter a PIN", ShadowToast.getTextOfLatestToast());
        type(set, R.id.passwordEntry, R.id.passwordConfirm, "12", "12");
        assertEquals("The PIN must have at least 4 digits", ShadowToast.getTextOfLatestToast());
        type(set, R.id.passwordEntry, R.id.passwordConfirm, "1234", "1243");
        assertEquals("The PINs do not match", ShadowToast.getTextOfLatestToast());
        type(set, R.id.passwordEntry, R.id.passwordConfirm, "4321", "4321");
        backupPin("", "");
        assertEquals("Enter a PIN", ShadowToast.getTextOfLatestToast());
        backupPin("9999", "9999");
        // PIN locks store type 2 with the PIN itself as the code. The password lock below stores
        // type 3, and its four-character minimum rejects "abc".
        assertEquals(2, LApplication.getPrefInt("lock_type", 0));
        assertEquals("4321", LApplication.getPrefString("pass_code", ""));

        set = pick("password_lock");
        assertEquals("Enter a new password", ((TextView) set.findViewById(R.id.enterPinText)).getText().toString());
        type(set, R.id.pinEntry, R.id.pinConfirm, "abc", "abc");
        assertEquals("The password must have at least 4 characters", ShadowToast.getTextOfLatestToast());
        type(set, R.id.pinEntry, R.id.pinConfirm, "secret", "secret");
        backupPin("9999", "9999");
        assertEquals(3, LApplication.getPrefInt("lock_type", 0));
        assertEquals("secret", LApplication.getPrefString("pass_code", ""));
    }

    @Test
    public void removeLock() {
        setPinLock("4321");
        ActivityLockOptions options = Robolectric.buildActivity(ActivityLockOptions.class).setup().get();
        assertTrue(click(fragment(options), "remove_lock"));
        // The negative button keeps the lock. The positive one clears lock_set, shows a toast and
        // closes the options.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(LApplication.getPrefBoolean("lock_set", false));
        assertTrue(click(fragment(options), "remove_lock"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lock removed", ShadowToast.getTextOfLatestToast());
        assertFalse(LApplication.getPrefBoolean("lock_set", false));
        assertTrue(options.isFinishing());
    }

    @Test
    public void mailBackupPin() {
        setPinLock("4321");
        ActivityLockOptions options = Robolectric.buildActivity(ActivityLockOptions.class).setup().get();
        // With a lock set, the options screen starts the unlock screen on opening. Taking that
        // intent here leaves the mail chooser as the next started intent.
        shadowOf(options).getNextStartedActivity();
        assertTrue(click(fragment(options), "backup_pin"));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(options).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The chooser wraps a mailto SENDTO intent whose body holds the backup PIN 9999 set by
        // setPinLock.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(" 9999\n"));
    }
}
