/*
 * Robolectric tests of the settings screen: local backup to a zip, restore through the file-picker
 * screen in merge or replace mode, export of all entries, the automatic night-mode window, and
 * other preferences. setUp runs AsyncTask work inline, grants storage permissions and points
 * external storage at the folder the app's static paths already use, wiping its Journal tree.
 * click and pick drive the preference list and the latest AlertDialog, each followed by a
 * main-looper idle. backUp and restore chain them into full flows that the tests reuse. Results
 * are checked through toasts, files on disk and NotesDatabase counts.
 */
package in.midevik.journal.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import in.midevik.journal.Entries;
import in.midevik.journal.R;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.tasks.RestoreTask;
import in.midevik.journal.ui.searchdairy.ActivitySearchDairy;
import in.midevik.journal.ui.main.ActivityMain;
import in.midevik.journal.util.LApplication;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private File images;
    private File backups;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tasks run their background work synchronously on the calling thread, so their results
        // are in place once the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // The app keeps its folders in static fields, made once per process, so the storage stays
        // where they first pointed, emptied for each test.
        File storage = new File(RestoreTask.backupDirectory).getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Reverse order deletes children before their folders. The IOException raised when no
        // Journal folder exists yet is ignored.
        try (Stream<Path> old = Files.walk(new File(storage, "Journal").toPath())) {
            old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException none) {
        }
        images = new File(Environment.getExternalStorageDirectory(), "/Journal/Images");
        backups = new File(Environment.getExternalStorageDirectory(), "/Journal/Backups");
        // Only Images is created. Backups is left absent so that the app makes it, or so that a
        // test can put a file in its place.
        images.mkdirs();
    }

    /** Taps the preference with this key in the settings list. */
    public static void click(Activity settings, String key) {
        // Searches the adapter's items for a Preference with the key and clicks it by position and
        // id. It throws AssertionError with the key when no item matches.
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(key);
    }

    private static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private Activity settings() {
        return Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    private void entryWithPhoto(String title, String photo) throws Exception {
        // Writes a three-byte image file and links it to a new entry through the id that
        // Entries.add returns.
        Files.write(new File(images, photo).toPath(), new byte[]{1, 2, 3});
        new NotesDatabase(app).updateImages(Entries.add(title, title), photo);
    }

    /** Settings, local backup, "Back up now": the zip made. */
    private File backUp(Activity settings) {
        click(settings, "local_backup");
        pick(0);
        assertEquals("Backup created", ShadowToast.getTextOfLatestToast());
        // Expects exactly one zip, so this must run while Backups is empty.
        File[] zips = backups.listFiles();
        assertEquals(1, zips.length);
        return zips[0];
    }

    /** The restore screen as the picker returns the file; mode 0 merges, 1 replaces. */
    private void restore(Intent start, String path, int mode) {
        // The picker is expected to start in the Backups folder. Its result returns the chosen
        // path, the mode is picked in the dialog that follows, and the positive button confirms.
        // The host then finishes.
        ActivityFilePicker host = Robolectric.buildActivity(ActivityFilePicker.class, start).setup().get();
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(backups.getPath(), picker.getStringExtra("arg_start_path"));
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result_file_path", path));
        ShadowLooper.idleMainLooper();
        pick(mode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(host.isFinishing());
    }

    private int count() {
        return new NotesDatabase(app).countEntries();
    }

    @Test
    public void backupRestoresIntoAnEmptyJournal() throws Exception {
        entryWithPhoto("First", "p1.jpeg");
        Entries.add("Second", "two");
        // With write permission denied, "Back up now" asks for it first. Granting it and replying
        // with result 0 (granted) lets the backup go on.
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ActivitySettings settings = (ActivitySettings) settings();
        click(settings, "local_backup");
        pick(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        ShadowLooper.idleMainLooper();
        assertEquals("Backup created", ShadowToast.getTextOfLatestToast());
        File zip = backups.listFiles()[0];
        // The name follows the pattern Journal_Backup_ then two two-digit fields and a four-digit
        // field, then two two-digit fields with am or pm.
        assertTrue(zip.getName(), zip.getName().matches("Journal_Backup_\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d[ap]m\\.zip"));

        // Deleting the database and the photo leaves an empty journal to restore into.
        app.deleteDatabase("MidevikDatabaseJournal");
        new File(images, "p1.jpeg").delete();
        // The main screen is stopped before the restore, so on restart it has to show the restored
        // entries.
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ShadowLooper.idleMainLooper();
        main.pause().stop();

        click(settings, "local_backup");
        pick(1);
        Intent start = shadowOf(settings).getNextStartedActivity();
        restore(start, zip.getPath(), 0);
        assertEquals("Journal restored", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count());
        assertTrue(new File(images, "p1.jpeg").exists());
        // The restored database file must not be left in the images folder.
        assertFalse(new File(images, "diary_book.db").exists());
        // A second merge of the same backup skips the entries already there.
        restore(start, zip.getPath(), 0);
        assertEquals(2, count());

        main.restart().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.get().findViewById(R.id.entry_list);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void failedBackupSaysSo() throws Exception {
        Entries.add("First", "one");
        backups.getParentFile().mkdirs();
        // A file in the Backups folder's place keeps the folder from being made, so the backup
        // fails.
        Files.write(backups.toPath(), new byte[]{1});
        Activity settings = settings();
        click(settings, "local_backup");
        pick(0);
        assertEquals("Backup failed. Please try again.", ShadowToast.getTextOfLatestToast());
        // an image that cannot be read (here a folder): no truncated archive is left
        backups.delete();
        // A folder among the images cannot be read as an image, and the failed backup must not
        // leave a zip behind.
        new File(images, "folder").mkdirs();
        click(settings, "local_backup");
        pick(0);
        assertEquals("Backup failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, backups.listFiles().length);
    }

    @Test
    public void replaceRestoreAndRefusedFiles() throws Exception {
        entryWithPhoto("Kept", "p1.jpeg");
        File zip = backUp(settings());
        entryWithPhoto("Later", "p2.jpeg");
        Intent start = new Intent(app, ActivityFilePicker.class);

        File broken = new File(backups, "broken.zip");
        Files.write(broken.toPath(), new byte[]{'n', 'o', 't', ' ', 'a', ' ', 'z', 'i', 'p'});
        // A file that is not a zip fails in replace mode without touching the current two entries
        // or their photos.
        restore(start, broken.getPath(), 1);
        assertEquals("Could not restore the backup. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count());
        assertTrue(new File(images, "p2.jpeg").exists());

        File old = new File(backups, "old.db");
        // A database whose table lacks the expected columns is refused as a backup.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE table_notes_midevik(id INTEGER, description TEXT)");
        db.close();
        restore(start, old.getPath(), 0);
        assertEquals("This file is not a backup that can be restored", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count());

        restore(start, zip.getPath(), 1);
        assertEquals("Journal restored", ShadowToast.getTextOfLatestToast());
        // Replace mode leaves only the backup's one entry and brings back its photo.
        assertEquals(1, count());
        assertTrue(new File(images, "p1.jpeg").exists());

        // A version 1 backup merges with its text kept as the entry's text; merged again, its
        // rows (one without text) are all skipped.
        File v1 = new File(backups, "v1.db");
        db = SQLiteDatabase.openOrCreateDatabase(v1, null);
        db.execSQL("CREATE TABLE table_notes_midevik(entry_id INTEGER PRIMARY KEY AUTOINCREMENT, year INTEGER,"
                + " month INTEGER, date INTEGER, hour INTEGER, min INTEGER, monthName TEXT, day TEXT, date_time INTEGER,"
                + " short_description TEXT, description TEXT, starred INTEGER, synced INTEGER)");
        // The second row has an empty short_description and a NULL description.
        db.execSQL("INSERT INTO table_notes_midevik VALUES (1, 2015, 0, 2, 10, 5, 'Jan', 'Friday', 1420193100000,"
                + " 'Old days', 'Old days', 0, 0), (2, 2015, 0, 3, 9, 0, 'Jan', 'Saturday', 1420275600000, '', NULL, 0, 0)");
        db.setVersion(1);
        db.close();
        restore(start, v1.getPath(), 0);
        assertEquals(3, count());
        // The merged row's old description is readable as entry text.
        assertEquals("Old days", new NotesDatabase(app).getEntryText(2));
        ActivitySearchDairy search = Robolectric.buildActivity(ActivitySearchDairy.class).setup().get();
        ((TextView) search.findViewById(R.id.input_search)).setText("Old days");
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((RecyclerView) search.findViewById(R.id.search_result_list)).getAdapter().getItemCount());
        restore(start, v1.getPath(), 0);
        assertEquals("Journal restored", ShadowToast.getTextOfLatestToast());
        assertEquals(3, count());
    }

    @Test
    public void silentRestoreOfADbFileKeepsThatFile() throws Exception {
        Entries.add("Kept", "one");
        File zip = backUp(settings());
        File mine = new File(backups, "mine.db");
        Files.copy(app.getDatabasePath("MidevikDatabaseJournal").toPath(), mine.toPath());
        File dir = new File(Environment.getExternalStorageDirectory(), "/Journal/Backups/.images");
        dir.mkdirs();
        // Places the backup zip as images_restored.zip in Backups/.images before restoring from
        // the .db copy. The test only checks that the source file still exists afterwards.
        Files.copy(zip.toPath(), new File(dir, "images_restored.zip").toPath());
        new RestoreTask(app, () -> { }, mine.getPath(), 0, 1).execute();
        ShadowLooper.idleMainLooper();
        assertTrue(mine.exists());
    }

    @Test
    public void savesAllEntriesAsTxtAndPdf() throws Exception {
        // With no entries, "save all" is disabled.
        assertFalse(preference(settings(), "save_all").isEnabled());

        Entries.add("First", "one");
        Entries.add("Second", "two");
        Activity settings = settings();
        File exports = new File(Environment.getExternalStorageDirectory(), "/Journal/Exports");
        // Picking 0 twice writes Journal_Entries.txt and then Journal_Entries_1.txt, since the
        // first file is not overwritten. Picking 1 writes the PDF.
        click(settings, "save_all");
        pick(0);
        click(settings, "save_all");
        pick(0);
        click(settings, "save_all");
        pick(1);
        Entries.viewExport(settings, settings.findViewById(com.google.android.material.R.id.snackbar_action), new File(exports, "Journal_Entries.pdf"));
        String txt = new String(Files.readAllBytes(new File(exports, "Journal_Entries.txt").toPath()));
        // Each entry is written as its title, a blank line, then its text.
        assertTrue(txt, txt.contains("First\n\none") && txt.contains("Second\n\ntwo"));
        assertTrue(new File(exports, "Journal_Entries_1.txt").exists());
        byte[] pdf = Files.readAllBytes(new File(exports, "Journal_Entries.pdf").toPath());
        // Checks only the PDF header bytes.
        assertEquals("%PDF", new String(pdf, 0, 4));
    }

    private void setTime(Activity settings, int hour, int minute) {
        // Finds the time picker by its fragment tag and sets the radial layout directly. Its views
        // are looked up by resource name through id().
        DialogFragment picker = (DialogFragment) settings.getFragmentManager().findFragmentByTag("TimePickerDialog");
        ((RadialPickerLayout) picker.getDialog().findViewById(id("time_picker"))).setTime(hour, minute);
        picker.getDialog().findViewById(id("ok")).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private Preference preference(Activity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        // Returns the first Preference with the key, without clicking it. The loop has no bound,
        // so a missing key ends with whatever getItem throws.
        for (int i = 0; ; i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return (Preference) item;
            }
        }
    }

    private int mainLightDark(int fromHour, int tillHour) {
        Activity settings = settings();
        // The duration dialog takes the start time first and the end time second. A new main
        // screen then applies auto night mode, and the stored light_dark value is returned.
        click(settings, "auto_night_mode_duration");
        setTime(settings, fromHour, 0);
        setTime(settings, tillHour, 0);
        Robolectric.buildActivity(ActivityMain.class).setup();
        return LApplication.getPrefInt("light_dark", 0);
    }

    @Test
    public void autoNightModeSwitchesTheThemeInsideItsWindow() {
        Activity settings = settings();
        // The duration stays disabled until auto night mode is switched on.
        assertFalse(preference(settings, "auto_night_mode_duration").isEnabled());
        click(settings, "auto_night_mode");
        assertTrue(preference(settings, "auto_night_mode_duration").isEnabled());
        click(settings, "auto_night_mode_duration");
        setTime(settings, 22, 30);
        // Identical start and end times are refused with a toast.
        setTime(settings, 22, 30);
        assertEquals("The start and end times cannot be the same", ShadowToast.getTextOfLatestToast());
        click(settings, "auto_night_mode_duration");
        setTime(settings, 22, 30);
        setTime(settings, 6, 0);
        assertEquals("From 10:30 PM to 6:00 AM", preference(settings, "auto_night_mode_duration").getSummary());
        // Turning on rail_time switches the summary from 12-hour to 24-hour form.
        click(settings, "rail_time");
        assertEquals("From 22:30 to 06:00", preference(settings, "auto_night_mode_duration").getSummary());

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // From hour-1 to hour+1 includes now, which gives 2. From hour+2 to hour+3 excludes now,
        // which gives 1. For example, at 14 the windows are 13 to 15 and 16 to 17. At 0, the
        // modulo makes the first window 23 to 1.
        assertEquals(2, mainLightDark((hour + 23) % 24, (hour + 1) % 24));
        assertEquals(1, mainLightDark((hour + 2) % 24, (hour + 3) % 24));
    }

    @Test
    public void otherPreferences() {
        LApplication.saveTagHistory(Collections.singleton("work"));
        Activity settings = settings();
        click(settings, "hide_ui");
        // hide_ui sets FLAG_SECURE on windows created afterwards, here a new settings screen and a
        // new main screen.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, settings().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Clearing tag suggestions empties the saved tags and disables the preference.
        click(settings, "clear_tag_suggestion");
        assertTrue(LApplication.getTagHistory().isEmpty());
        assertFalse(preference(settings, "clear_tag_suggestion").isEnabled());

        String email = app.getString(2131624063);
        click(settings, "feedback");
        // Feedback starts a chooser. The wrapped mail intent's data must address the same string
        // the about dialog shows.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(email, mail.getData().getSchemeSpecificPart());
        click(settings, "rate");
        // Rate opens a market details link for the app.
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        click(settings, "tell_friends");
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Telling friends shares text that ends with the app's link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://notes-app.example/latest/"));
        click(settings, "about");
        View about = ShadowDialog.getLatestDialog().findViewById(2131296619);
        assertEquals(email, ((TextView) about).getText().toString());
    }
}
