/*
 * Exercises the unlock screen under Robolectric. Each test first stores a lock through
 * SetLockTest's helpers, then builds ActivityUnlock and drives its pattern view, PIN or password
 * field, forgot dialog, Back key or fingerprint shadow. Success is judged by whether the activity
 * is finishing. Some tests cycle ActivityLockOptions or ActivityRichText through pause, stop and
 * restart, then read the next started intent to see when an unlock is requested again.
 * fingerprintDevice sets up the shadows for a fingerprint-capable device and registers
 * KeyStoreProvider as "AndroidKeyStore"; removeKeyStore takes that provider out after every test.
 */
package in.midevik.journal.ui.lock;

import static in.midevik.journal.ui.lock.SetLockTest.dialog;
import static in.midevik.journal.ui.lock.SetLockTest.draw;
import static in.midevik.journal.ui.lock.SetLockTest.pick;
import static in.midevik.journal.ui.lock.SetLockTest.setPinLock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amnix.materiallockview.MaterialLockView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import in.midevik.journal.R;
import in.midevik.journal.ui.addentry.ActivityRichText;
import in.midevik.journal.util.LApplication;

/** The unlock screen: pattern, PIN, backup PIN, Back, fingerprint, and its return after leaving. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    /**
     * Runs ActivityUnlock through setup() with no intent, so it behaves as an ordinary launch
     * rather than one from the lock options. Callers store the lock first, so the screen is built
     * against it.
     */
    static ActivityUnlock unlock() {
        return Robolectric.buildActivity(ActivityUnlock.class).setup().get();
    }

    @Test
    public void pattern() {
        ActivitySetLock set = pick("pattern_lock");
        // The same pattern is drawn twice, to enter it and then to confirm it; backupPin then
        // enters and confirms 9999 to finish the setup.
        draw(set.findViewById(R.id.lockViewRed), 1, 2, 3, 6);
        draw(set.findViewById(R.id.lockViewRed), 1, 2, 3, 6);
        SetLockTest.backupPin("9999", "9999");

        ActivityUnlock unlock = unlock();
        MaterialLockView view = unlock.findViewById(R.id.pattern_light);
        // 1-2-3 is only a prefix of the saved 1-2-3-6, so it is rejected: the message changes and
        // the screen stays open.
        draw(view, 1, 2, 3);
        assertEquals("Wrong pattern, try again", ((TextView) unlock.findViewById(R.id.text_message)).getText().toString());
        assertFalse(unlock.isFinishing());
        draw(view, 1, 2, 3, 6);
        assertTrue(unlock.isFinishing());
        // The read defaults to true, so this passes only if a successful unlock wrote show_lock as
        // false.
        assertFalse(LApplication.getPrefBoolean("show_lock", true));
    }

    @Test
    public void pinAndPassword() {
        setPinLock("4321");
        ActivityUnlock unlock = unlock();
        EditText input = unlock.findViewById(R.id.input_pin);
        assertEquals(View.VISIBLE, input.getVisibility());
        // No submit button is pressed: setting the text is enough for the screen to check the PIN.
        // The wrong 1234 leaves it open and the right 4321 finishes it.
        input.setText("1234");
        assertFalse(unlock.isFinishing());
        input.setText("4321");
        assertTrue(unlock.isFinishing());

        // A password lock goes through the same picker, and the unlock screen then shows
        // input_password instead of input_pin.
        ActivitySetLock set = pick("password_lock");
        SetLockTest.type(set, R.id.pinEntry, R.id.pinConfirm, "secret", "secret");
        SetLockTest.backupPin("9999", "9999");
        unlock = unlock();
        input = unlock.findViewById(R.id.input_password);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("secret");
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void forgotAsksBackupPin() {
        setPinLock("4321");
        ActivityUnlock unlock = unlock();
        TextView forgot = unlock.findViewById(R.id.text_button);
        assertEquals("Forgot the PIN?", forgot.getText().toString());
        // The forgot link opens a dialog with one text field. A wrong backup PIN only raises a
        // toast and leaves the dialog up, so the second attempt types into it again. The test
        // relies on 9999 being the backup PIN stored by setPinLock.
        forgot.performClick();
        ((EditText) dialog().findViewById(R.id.name_text)).setText("1234");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Wrong backup PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        ((EditText) dialog().findViewById(R.id.name_text)).setText("9999");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void back() {
        setPinLock("4321");
        ActivityUnlock unlock = unlock();
        // On an ordinary launch, Back moves the whole task to the back instead of finishing, so
        // the lock stays in front when the app returns.
        unlock.onBackPressed();
        assertTrue(shadowOf(unlock).isTaskMovedToBack());
        assertFalse(unlock.isFinishing());

        // from the settings, Back closes the unlock screen and then the lock options
        ActivityController<ActivityLockOptions> options = Robolectric.buildActivity(ActivityLockOptions.class).setup();
        // Built from the intent that the options screen started at setup, so it carries whatever
        // extras mark a launch from settings. The options screen is paused, as it would be under
        // the unlock screen.
        unlock = Robolectric.buildActivity(ActivityUnlock.class, shadowOf(options.get()).getNextStartedActivity()).setup().get();
        options.pause();
        // From settings, Back finishes the unlock screen and leaves the task where it is. The
        // options screen then finishes itself when resumed.
        unlock.onBackPressed();
        assertTrue(unlock.isFinishing());
        assertFalse(shadowOf(unlock).isTaskMovedToBack());
        options.resume();
        assertTrue(options.get().isFinishing());
    }

    @Test
    public void showsOnReturn() {
        setPinLock("4321");
        ActivityController<ActivityLockOptions> options = Robolectric.buildActivity(ActivityLockOptions.class).setup();
        // Setting up the options screen with a lock stored makes it request an unlock; that intent
        // is captured before pausing.
        Intent intent = shadowOf(options.get()).getNextStartedActivity();
        options.pause();
        ActivityUnlock unlock = Robolectric.buildActivity(ActivityUnlock.class, intent).setup().get();
        ((EditText) unlock.findViewById(R.id.input_pin)).setText("4321");
        options.resume();
        // Resuming straight after a correct PIN must not ask for the PIN again.
        assertNull(shadowOf(options.get()).getNextStartedActivity());
        // the user leaves the app from the lock options and comes back
        options.pause().stop().restart().start().resume();
        // After a full stop-and-restart, a new unlock is requested, and this one is not marked as
        // coming from settings. Back on it would therefore move the task back, as the back test
        // shows.
        intent = shadowOf(options.get()).getNextStartedActivity();
        assertEquals(ActivityUnlock.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("coming_from_settings", false));
    }

    @Test
    public void editorLocksOnHomeAfterVoiceInput() {
        setPinLock("4321");
        ActivityController<ActivityRichText> editor = Robolectric.buildActivity(ActivityRichText.class).setup();
        // leaving for voice input asks for no unlock on return, but a later home does
        shadowOf(editor.get()).clickMenuItem(R.id.action_voice);
        // The voice activity's result arrives while the editor is stopped, as it would when
        // returning from another app.
        editor.pause().stop();
        shadowOf(editor.get()).receiveResult(shadowOf(editor.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        editor.restart().start().resume();
        assertNull(shadowOf(editor.get()).getNextStartedActivity());
        // A plain stop-and-restart with nothing pending is treated as leaving the app, so an
        // unlock is requested.
        editor.pause().stop().restart().start().resume();
        Intent intent = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(ActivityUnlock.class.getName(), intent.getComponent().getClassName());
        ((EditText) Robolectric.buildActivity(ActivityUnlock.class, intent).setup().get().findViewById(R.id.input_pin)).setText("4321");
        // so does home after voice input that found no recognizer
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(editor.get()).clickMenuItem(R.id.action_voice);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        editor.pause().stop().restart().start().resume();
        // The failed voice start leaves nothing pending, so the next return still asks for the
        // unlock.
        assertEquals(ActivityUnlock.class.getName(), shadowOf(editor.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @After
    public void removeKeyStore() {
        // fingerprintDevice adds the provider only when it is missing. Removing it here means
        // tests that skip fingerprintDevice see no key store, which fingerprintSwitch's first
        // click depends on.
        Security.removeProvider("AndroidKeyStore");
    }

    /** A sensor, an enrolled finger, a secure lock screen and the app's permission. */
    static void fingerprintDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Shadow.extract gives the Robolectric shadow of the real FingerprintManager, so the
        // activity's own getSystemService call sees the same settings.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        // One enrolled fingerprint; together with hardware, a secure keyguard and the permission,
        // this is what the test treats as fingerprint-capable.
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The name "AndroidKeyStore" is the one KeyStore.getInstance and KeyGenerator.getInstance
        // look up. The check avoids registering it twice within one test.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new KeyStoreProvider());
        }
    }

    @Test
    public void fingerprint() {
        setPinLock("4321");
        fingerprintDevice();
        ActivityUnlock unlock = unlock();
        ShadowFingerprintManager manager = Shadow.extract(unlock.getSystemService(FingerprintManager.class));
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.image_fingerprint).getVisibility());
        // A failed match only updates text_status, and the screen stays open; a later success
        // finishes it.
        manager.authenticationFails();
        assertEquals("Fingerprint authentication failed", ((TextView) unlock.findViewById(R.id.text_status)).getText().toString());
        manager.authenticationSucceeds();
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void fingerprintSwitch() {
        setPinLock("4321");
        ActivityLockOptions options = Robolectric.buildActivity(ActivityLockOptions.class).setup().get();
        // Without fingerprint hardware, SetLockTest.click returns false for use_finger_print.
        assertFalse(SetLockTest.click(SetLockTest.fragment(options), "use_finger_print"));
        fingerprintDevice();
        // A fresh options screen is built because the first one was created before the device had
        // fingerprint support.
        options = Robolectric.buildActivity(ActivityLockOptions.class).setup().get();
        assertTrue(SetLockTest.click(SetLockTest.fragment(options), "use_finger_print"));
        // The read defaults to true, so false shows that the click stored the switch as off. With
        // it off, the unlock screen hides the fingerprint icon even though the device supports it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(options).getBoolean("use_finger_print", true));
        assertEquals(View.GONE, unlock().findViewById(R.id.image_fingerprint).getVisibility());
    }

    /** Test stand-in for the device's "AndroidKeyStore", which Robolectric lacks: keeps generated AES keys by alias. */
    public static class KeyStoreProvider extends Provider {
        /**
         * Shared between Generator, which writes, and Store, which reads. It is static because the
         * security framework creates both classes itself from the class names registered below.
         */
        static final Map<String, Key> keys = new HashMap<>();

        public KeyStoreProvider() {
            super("AndroidKeyStore", "1", "test key store");
            // Each entry maps a service type and algorithm to a class name. The framework
            // instantiates that class through its public no-argument constructor, which is why
            // both nested classes are public and static.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String alias;

            /**
             * The no-argument and key-size inits set no alias, so a key generated after them is
             * stored under a null alias.
             */
            @Override protected void engineInit(SecureRandom random) { }
            /**
             * Takes the alias from the KeyGenParameterSpec the app passes; any other spec type
             * fails this cast.
             */
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
            @Override protected void engineInit(int keySize, SecureRandom random) { }

            @Override
            protected SecretKey engineGenerateKey() {
                // A new key is made on each call and replaces any earlier key under the same alias
                // in the map.
                SecretKey key = new SecretKeySpec(new byte[16], "AES");
                keys.put(alias, key);
                return key;
            }
        }

        public static class Store extends KeyStoreSpi {
            /**
             * Lookup is by alias alone; the password is ignored, and a missing alias returns null.
             */
            @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            /**
             * Setting and deleting entries do nothing, so keys enter the map only through
             * Generator.
             */
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
            @Override public void engineDeleteEntry(String alias) { }
            /**
             * Enumerates the live key set of the shared map.
             */
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
            @Override public int engineSize() { return keys.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) { }
            /**
             * Loading does nothing and never fails, so the app's KeyStore.load call succeeds
             * without any stream.
             */
            @Override public void engineLoad(InputStream stream, char[] password) { }
        }
    }
}
