package in.midevik.journal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.util.JournalUtils;

/** Test helper: stores entries through the app's own database code, as the editor saves them. */
public final class Entries {
    private Entries() {
    }

    /** An entry at the given time with an HTML body; tags as the editor keeps them ("a;b;"). */
    public static int add(Calendar when, String title, String html, String text, String tags, int starred) {
        Context context = RuntimeEnvironment.getApplication();
        EntryRecord record = new EntryRecord(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                when.get(Calendar.DAY_OF_MONTH), when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE),
                JournalUtils.getMonthName(context, when.get(Calendar.MONTH)),
                JournalUtils.getWeekdayName(context, when.get(Calendar.DAY_OF_WEEK)), when.getTimeInMillis(),
                html, html, starred, 0, title, text, 0, tags, "", 2, "");
        return (int) new NotesDatabase(context).insertEntry(record);
    }

    public static int add(String title, String text) {
        return add(Calendar.getInstance(), title, "<p dir=\"ltr\">" + text + "</p>\n", text, "", 0);
    }

    /** days before now, at the same time of day. */
    public static Calendar daysAgo(int days) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, -days);
        return when;
    }

    /** Taps View on an export's snackbar: the viewer gets a readable content Uri of the file. */
    public static Intent viewExport(Activity activity, View action, File file) throws Exception {
        // FileProvider keeps its roots for the process, and Robolectric gives each test new storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        action.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(new String(Files.readAllBytes(file.toPath())),
                new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        return view;
    }
}
