/*
 * Builds ActivityMain over entries seeded through Entries.add and checks the entry RecyclerView
 * and the actions around it: order and month headers, sort and starred-only modes, paging, taps
 * that start the editor or viewer, the long-press menu, export, and the tag filter dialog. list()
 * gives the RecyclerView a fixed 480x4000 size and lays it out before each read, so rows exist as
 * children and their positions can be compared; text() reads a row's text through it. pick() taps
 * an item of the latest AlertDialog's list. The long-press menu indexes used here are 0 edit, 1
 * copy, 2 share, 3 delete, 4 star and 5 export.
 */
package in.midevik.journal.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import in.midevik.journal.Entries;
import in.midevik.journal.R;
import in.midevik.journal.adapter.EntryAdapter;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.ui.addentry.ActivityRichText;
import in.midevik.journal.ui.addentry.ActivityRichTextDark;
import in.midevik.journal.ui.viewentry.ActivityViewEntry;
import in.midevik.journal.ui.viewentry.EntryViewFragment;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;

/** The main screen's entry list: loading, sorting, the new-entry and entry taps, the long-press menu, tags. */
@RunWith(RobolectricTestRunner.class)
public class EntryListTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMain> controller;

    /**
     * Unlike ActivityMainTest's launch, this does not destroy an earlier controller. A test that
     * relaunches destroys the old one itself, as emptyListShowsThePromptAndLoadsPageByPage does.
     */
    private ActivityMain launch() {
        controller = Robolectric.buildActivity(ActivityMain.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle(500); // the first start recreates the screen once
        return controller.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void tearDown() {
        // The null check covers a test that fails before launching.
        if (controller != null) {
            controller.destroy();
        }
    }

    private RecyclerView list() {
        RecyclerView list = controller.get().findViewById(R.id.entry_list);
        // Measured and laid out on every call, so rows reflect the latest data. 4000 px is tall
        // enough for every row of the small lists most tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private String text(int row, int id) {
        // the list's HTML rows start with a zero-width joiner
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString().replace("\u200d", "").trim();
    }

    private static void pick(int item) {
        // getView builds the row passed to performItemClick, as a real tap would. The 10 ms idle
        // lets the chosen action's posted work run.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle(10);
    }

    @Test
    public void listsEntriesNewestFirstUnderMonthHeadersAndSorts() {
        // Created 40, 1 and 0 days ago; the last argument stars only the oldest, which the
        // starred-only check later uses.
        Entries.add(Entries.daysAgo(40), "", "<p>older</p>", "older", "", 1);
        Entries.add(Entries.daysAgo(1), "", "<p>yesterday</p>", "yesterday", "", 0);
        Entries.add(Entries.daysAgo(0), "Title", "<p>today</p>", "today", "", 0);
        ActivityMain main = launch();
        RecyclerView list = list();
        // Three items for three entries: month headers are drawn by the decoration, not added as
        // items.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("today", text(0, R.id.note_text));
        assertEquals("Title", text(0, R.id.content_text));
        assertTrue(text(0, R.id.entry_date_time).startsWith("Today, "));
        assertTrue(text(1, R.id.entry_date_time).startsWith("Yesterday, "));
        assertEquals("older", text(2, R.id.note_text));
        // a month header above the older entry, as the list's decoration draws it
        assertTrue(list.getChildAt(2).getTop() > list.getChildAt(1).getBottom());
        EntryAdapter adapter = (EntryAdapter) list.getAdapter();
        // The header is created and bound by hand for position 2, because the decoration draws it
        // on the canvas, not as a child view. Its label is the month name and year of the entry
        // made 40 days ago.
        RecyclerView.ViewHolder header = adapter.createHeaderView(list);
        adapter.bindHeader(header, 2);
        Calendar older = Entries.daysAgo(40);
        String label = ((TextView) header.itemView.findViewById(R.id.entry_header__title)).getText().toString();
        assertTrue(label.startsWith(JournalUtils.getMonthName(app, older.get(Calendar.MONTH))));
        assertTrue(label.endsWith(" " + older.get(Calendar.YEAR)));

        // oldest first, then starred only
        shadowOf(main).clickMenuItem(R.id.menu_view_mode_2);
        assertEquals("older", text(0, R.id.note_text));
        assertEquals("today", text(2, R.id.note_text));
        shadowOf(main).clickMenuItem(R.id.action_date_sort);
        // Only "older" was starred, so one row remains.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("older", text(0, R.id.note_text));
        // unstarred, it leaves the starred list; the empty view then shows all entries again
        list().getChildAt(0).findViewById(R.id.entry_container).performLongClick();
        pick(4);
        assertEquals(0, list().getAdapter().getItemCount());
        // Tapping the empty view clears the starred filter, so all three entries return and the
        // prompt hides.
        main.findViewById(R.id.empty_text).performClick();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void emptyListShowsThePromptAndLoadsPageByPage() {
        ActivityMain main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_text).getVisibility());
        // Destroyed before adding entries, since launch builds a new activity without closing the
        // old one.
        controller.destroy();
        // 55 entries, one minute apart, all today, so their order is fixed.
        for (int i = 0; i < 55; i++) {
            Calendar when = Entries.daysAgo(0);
            when.add(Calendar.MINUTE, -i);
            Entries.add(when, "", "<p>n" + i + "</p>", "n" + i, "", 0);
        }
        main = launch();
        assertEquals(View.GONE, main.findViewById(R.id.empty_text).getVisibility());
        RecyclerView list = list();
        // The first load stops at 50. Scrolling to row 49 and laying out again loads the remaining
        // 5.
        assertEquals(50, list.getAdapter().getItemCount());
        list.scrollToPosition(49);
        list();
        assertEquals(55, list.getAdapter().getItemCount());
    }

    @Test
    public void newEntryAndTapOpenTheEditorAndTheViewer() {
        int id = Entries.add("", "first");
        ActivityMain main = launch();
        idle(1000);
        main.findViewById(R.id.add_button).performClick();
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRichText.class.getName(), editor.getComponent().getClassName());
        // entry_action 1 for a new entry; a row tap instead starts the viewer with that entry's
        // id.
        assertEquals(1, editor.getIntExtra("entry_action", 0));

        list().getChildAt(0).findViewById(R.id.entry_container).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityViewEntry.class.getName(), viewer.getComponent().getClassName());
        assertEquals(id, viewer.getIntExtra("entry_id", -1));
    }

    @Test
    public void emptyViewOpensTheDarkEditorInNightMode() {
        // With light_dark_user_set stored as 2, the empty view's tap starts ActivityRichTextDark,
        // still with entry_action 1.
        LApplication.saveInt("light_dark_user_set", 2);
        ActivityMain main = launch();
        main.findViewById(R.id.empty_text).performClick();
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRichTextDark.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("entry_action", 0));
    }

    @Test
    public void longPressMenuEditsCopiesSharesAndStars() {
        int id = Entries.add(Entries.daysAgo(0), "Title", "<p>body</p>", "body", "", 0);
        ActivityMain main = launch();
        View row = list().getChildAt(0).findViewById(R.id.entry_container);

        row.performLongClick();
        pick(0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRichText.class.getName(), edit.getComponent().getClassName());
        // Editing from the menu uses entry_action 2 and passes the entry id.
        assertEquals(2, edit.getIntExtra("entry_action", 0));
        assertEquals(id, edit.getIntExtra("entry_id", -1));

        row.performLongClick();
        pick(1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy and share both join the title and text with a blank line between them; share wraps
        // its intent in a chooser.
        assertEquals("Title\n\nbody", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        row.performLongClick();
        pick(2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Title\n\nbody", share.getStringExtra(Intent.EXTRA_TEXT));

        row.performLongClick();
        pick(4);
        // Starring writes starred = 1 to the database and shows the row's star icon.
        assertEquals(1, new NotesDatabase(app).getEntry(id).starred);
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.ic_star).getVisibility());
    }

    @Test
    public void deleteFromTheMenuIsUndoneFromTheSnackbar() throws Exception {
        Entries.add("", "first");
        // The second entry gets a photo file in the export directory, so its delete and undo
        // involve a real file.
        File photo = new File(EntryViewFragment.exportDirectory, "p.jpeg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        new NotesDatabase(app).updateImages(Entries.add("", "second"), "p.jpeg");
        ActivityMain main = launch();
        list().getChildAt(0).findViewById(R.id.entry_container).performLongClick();
        // Row 0 is "second", the newest; delete asks for confirmation first.
        pick(3);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(1, new NotesDatabase(app).countEntries());
        assertEquals(1, list().getAdapter().getItemCount());

        View undo = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(undo);
        // The snackbar's undo puts the entry back in both the database and the list, again as the
        // first row.
        undo.performClick();
        idle(10);
        assertEquals(2, new NotesDatabase(app).countEntries());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("second", text(0, R.id.note_text));
        // deleting another entry leaves the restored entry's photo
        list().getChildAt(1).findViewById(R.id.entry_container).performLongClick();
        pick(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The photo still exists after the undone delete of its entry and after deleting "first".
        assertTrue(photo.exists());
    }

    @Test
    public void exportAsTextAndPdfAfterThePermission() throws Exception {
        Entries.add(Entries.daysAgo(0), "Title", "<p>body</p>", "body", "", 0);
        ActivityMain main = launch();
        View row = list().getChildAt(0).findViewById(R.id.entry_container);
        row.performLongClick();
        // Item 5 opens the export submenu, and item 0 there exports as text.
        pick(5);
        pick(0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result only shows the warning toast; after a granted result, the export writes
        // one .txt file.
        main.onRequestPermissionsResult(500, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_denied_warning), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(500, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(10);
        File dir = new File(Environment.getExternalStorageDirectory(), app.getString(2131624207));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".txt"));
        // viewExport builds a VIEW intent typed text/plain for the written file.
        Intent view = Entries.viewExport(main, main.findViewById(com.google.android.material.R.id.snackbar_action), files[0]);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        // Runs AsyncTask work inline, so the PDF export (submenu item 1) has written its file by
        // the time the count is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        row.performLongClick();
        pick(5);
        pick(1);
        assertEquals(2, dir.listFiles().length);
    }

    @Test
    public void tagDialogFiltersTheListByEveryChosenTag() {
        // Tags are stored as a semicolon-terminated list; a null tag string adds no tag.
        Entries.add(Entries.daysAgo(0), "", "<p>both</p>", "both", "home;work;", 0);
        Entries.add(Entries.daysAgo(1), "", "<p>work</p>", "work", "work;", 0);
        Entries.add(Entries.daysAgo(2), "", "<p>none</p>", "none", null, 0);
        ActivityMain main = launch();
        shadowOf(main).clickMenuItem(R.id.action_tags);
        idle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView other = dialog.findViewById(R.id.secondary_recycler);
        RecyclerView chosen = dialog.findViewById(R.id.primary_recycler);
        assertEquals(2, other.getAdapter().getItemCount()); // home, work: no "null" tag

        ((TextView) dialog.findViewById(R.id.filter_edit)).setText("WO");
        assertEquals(1, other.getAdapter().getItemCount());
        // Laid out so the filtered row exists. Its button moves the tag into the chosen list.
        other.measure(0, 0);
        other.layout(0, 0, 400, 200);
        other.getChildAt(0).findViewById(R.id.delete_button).performClick();
        assertEquals(1, chosen.getAdapter().getItemCount());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // Filtering by work keeps two entries and shows date_list.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.date_list).getVisibility());

        shadowOf(main).clickMenuItem(R.id.action_tags);
        idle(300);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        other = dialog.findViewById(R.id.secondary_recycler);
        other.measure(0, 0);
        other.layout(0, 0, 400, 200);
        // Filtering is in effect, so home is the first tag left to choose. With both tags chosen,
        // only entries having each of them remain.
        other.getChildAt(0).findViewById(R.id.delete_button).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("both", text(0, R.id.note_text));

        shadowOf(main).clickMenuItem(R.id.action_tags);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(10);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.date_list).getVisibility());
    }
}
