/*
 * Robolectric tests drive the search screen end to end. open() seeds three dated entries, taps the
 * main screen's search item and starts the search activity with the intent the main screen
 * produced. type() sets the query, runs queued main-looper work, then measures and lays out the
 * result list at a fixed 480x1600 so that rows exist for text() and highlighted() to read.
 * Recorder is a Canvas that captures what the list and its decorations paint, so tests can check
 * month headers and divider bands. type() needs an activity from open(), and the assertions rely
 * on the entries open() adds.
 */
package in.midevik.journal.ui.searchdairy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import in.midevik.journal.Entries;
import in.midevik.journal.R;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.ui.addentry.ActivityRichText;
import in.midevik.journal.ui.main.ActivityMain;
import in.midevik.journal.ui.viewentry.ActivityViewEntry;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * set(y, m, d, h, min) leaves seconds and milliseconds at the current clock's values. The
     * month is zero-based, so the Calendar constants are passed.
     */
    private static Calendar at(int year, int month, int day) {
        Calendar when = Calendar.getInstance();
        when.set(year, month, day, 10, 0);
        return when;
    }

    private static ActivityController<ActivitySearchDairy> open() {
        // The tulips entry is added first, and the tap test expects it to open with entry id 1.
        Entries.add(at(2023, Calendar.MARCH, 5), "Garden", "<p dir=\"ltr\">tulips</p>", "tulips", "", 0);
        // "garden" sits in the first entry's title and in this entry's body, so a "garden" search
        // matches two entries in two different months.
        Entries.add(at(2024, Calendar.MAY, 7), "Trip", "<p dir=\"ltr\">sea and garden</p>", "sea and garden", "", 0);
        Entries.add(at(2024, Calendar.JUNE, 2), "Work", "<p dir=\"ltr\">meetings</p>", "meetings", "", 0);
        // The search screen is reached through the main screen's menu, so the started intent
        // carries whatever the main screen puts on it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(main).getNextStartedActivity();
        ActivityController<ActivitySearchDairy> controller = Robolectric.buildActivity(ActivitySearchDairy.class, search).setup();
        // Runs the work the new screen posted to the main looper before the tests read it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Setting the text triggers the search, and idling the looper lets it finish. Without an
     * explicit measure and layout the RecyclerView attaches no children, and getChildAt would
     * return null.
     */
    private static RecyclerView type(ActivitySearchDairy activity, String text) {
        ((TextView) activity.findViewById(R.id.input_search)).setText(text);
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.search_result_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * position is a child index. It equals the adapter position only while every row fits in the
     * 1600-pixel height and the list is scrolled to the top.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Returns true only when a BackgroundColorSpan covers exactly the word, ignoring case. A span
     * over "gardens" would not count for "garden". The cast assumes the view's text carries spans.
     */
    private static boolean highlighted(RecyclerView list, int position, int id, String word) {
        Spanned text = (Spanned) ((TextView) list.getChildAt(position).findViewById(id)).getText();
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    /** Records the texts and 1-pixel-high bands (dividers) drawn by the list and its decorations. */
    private static class Recorder extends Canvas {
        /**
         * Substrings passed to the overridden drawText overload, in drawing order. Other drawText
         * overloads are not recorded.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Each entry has the form "left,top,right" so that it can be compared with an expected
         * string.
         */
        final List<String> dividers = new ArrayList<>();

        Recorder() {
            // Backed by a bitmap of the list's laid-out size, so drawing has a real target.
            super(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Only rectangles exactly one pixel high count as dividers. Backgrounds and other
            // fills are ignored.
            if (bottom - top == 1) {
                dividers.add((int) left + "," + (int) top + "," + (int) right);
            }
        }
    }

    /** Typing searches titles and texts; results sit under their month headers, words highlighted. */
    @Test
    public void typingListsMatchesUnderMonthHeadersAndANewSearchReplacesThem() {
        ActivitySearchDairy activity = open().get();
        RecyclerView list = type(activity, "garden");
        // Newest first: Trip (May 2024) comes before Garden (March 2023).
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Trip", text(list, 0, R.id.content_text));
        // In Trip the word is only in the body (note_text), while in Garden it is only in the
        // title (content_text), so both fields are highlighted.
        assertTrue(highlighted(list, 0, R.id.note_text, "garden"));
        assertEquals("Garden", text(list, 1, R.id.content_text));
        assertTrue(highlighted(list, 1, R.id.content_text, "garden"));
        Recorder canvas = new Recorder();
        list.draw(canvas);
        // The month headers are expected to be the last two texts painted. \s+ allows any spacing
        // between month and year.
        assertTrue(canvas.texts.toString(), canvas.texts.get(canvas.texts.size() - 2).matches("May\\s+2024"));
        assertTrue(canvas.texts.get(canvas.texts.size() - 1).matches("Mar\\s+2023"));
        // The divider under the first row starts at the inset and ends at the row's right edge
        // minus the same inset. For example, with an inset of 16 and a row 480 wide, the band runs
        // from 16 to 464.
        int inset = activity.getResources().getDimensionPixelSize(R.dimen.divider_inset_left);
        View row = list.getChildAt(0);
        assertTrue(canvas.dividers.toString(), canvas.dividers.contains(
                inset + "," + row.getBottom() + "," + (row.getRight() - inset)));

        // An uppercase, partial word still matches "meetings", so matching is case-insensitive and
        // by substring.
        list = type(activity, "MEETING");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Work", text(list, 0, R.id.content_text));
        assertTrue(highlighted(list, 0, R.id.note_text, "meeting"));
        canvas = new Recorder();
        list.draw(canvas);
        assertTrue(canvas.texts.toString(), canvas.texts.get(canvas.texts.size() - 1).matches("Jun\\s+2024"));

        // A query with no match leaves the list empty and shows the empty-state text.
        assertEquals(0, type(activity, "nothing like this").getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_search_text).getVisibility());
        // A whitespace-only query lists all three entries rather than none.
        assertEquals(3, type(activity, " ").getAdapter().getItemCount());
    }

    /** A match after a letter that lowercases to two (a Turkish capital I) lists without a hang. */
    @Test
    public void aTitleThatLowercasesLongerIsListed() throws Exception {
        // the highlight first on a spare thread, so a hang fails here instead of stalling the run
        Thread highlight = new Thread(() -> JournalUtils.highlightMatches("trip", "\u0130zmir trip",
                new SpannableString("\u0130zmir trip")));
        // As a daemon, a hung thread does not keep the JVM alive. join waits at most 5 s before
        // the alive check.
        highlight.setDaemon(true);
        highlight.start();
        highlight.join(5000);
        assertFalse(highlight.isAlive());
        Entries.add("\u0130zmir trip", "sea");
        RecyclerView list = type(open().get(), "trip");
        // Both the new title and "Trip" contain the word.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("\u0130zmir trip", text(list, 0, R.id.content_text));
    }

    /** The search key keeps keywords of 3 or more letters, at most 10; Clear history empties it. */
    @Test
    public void historySuggestsKeywordsAndClearHistoryEmptiesIt() {
        ActivityController<ActivitySearchDairy> controller = open();
        ActivitySearchDairy activity = controller.get();
        AutoCompleteTextView input = activity.findViewById(R.id.input_search);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_light);
        // Two letters are below the three-letter minimum, so this search is not saved and the
        // clear item stays hidden.
        input.setText("ga");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        assertTrue(LApplication.getSearchHistory().isEmpty());
        assertFalse(toolbar.getMenu().findItem(R.id.action_clear).isVisible());

        // Twelve words plus "garden" make 13 submitted keywords. Only 10 remain, and the latest
        // one is among them.
        for (int i = 0; i < 12; i++) {
            input.setText("word" + i);
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        input.setText("garden");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        assertEquals(10, LApplication.getSearchHistory().size());
        assertTrue(LApplication.getSearchHistory().contains("garden"));
        // The suggestion adapter mirrors the saved history.
        assertEquals(10, input.getAdapter().getCount());
        assertTrue(toolbar.getMenu().findItem(R.id.action_clear).isVisible());

        // Clear history empties the history and suggestions, blanks the input, shows a toast and
        // hides the menu item again.
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        ShadowLooper.idleMainLooper();
        assertTrue(LApplication.getSearchHistory().isEmpty());
        assertEquals(0, input.getAdapter().getCount());
        assertEquals("", input.getText().toString());
        assertEquals(activity.getString(R.string.msg_search_history_cleared), ShadowToast.getTextOfLatestToast());
        assertFalse(toolbar.getMenu().findItem(R.id.action_clear).isVisible());

        // Leaving the screen keeps the last keyword too.
        input.setText("seaside");
        // Destroying the screen saves the text left in the box, even though it was never
        // submitted.
        controller.pause().stop().destroy();
        assertTrue(LApplication.getSearchHistory().contains("seaside"));
    }

    /** A tap opens the viewer with the words; a long-press gives the entry actions. */
    @Test
    public void tapOpensViewerWithTheWordsAndLongPressGivesEntryActions() throws Exception {
        ActivitySearchDairy activity = open().get();
        RecyclerView list = type(activity, "tulip");
        // The adapter drops taps within 300 ms of the last one (and of the clock's start).
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list.getChildAt(0).findViewById(R.id.entry_container).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityViewEntry.class.getName(), viewer.getComponent().getClassName());
        // Entry 1 is the tulips entry added first in open().
        assertEquals(1, viewer.getIntExtra("entry_id", -1));
        assertTrue(viewer.getBooleanExtra("is_search", false));
        // The viewer receives the typed query, not the matched word.
        assertEquals("tulip", viewer.getStringExtra("search_text"));

        // Menu option 0 starts the editor with action 2 for the same entry.
        pick(list, 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRichText.class.getName(), editor.getComponent().getClassName());
        assertEquals(2, editor.getIntExtra("entry_action", 0));
        assertEquals(1, editor.getIntExtra("entry_id", -1));

        // Export as text: the screen's snackbar tells of the file.
        pick(list, 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.entry_exported),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // Opens the exported file through the snackbar action view, using the first file in the
        // Exports folder.
        Entries.viewExport(activity, activity.findViewById(com.google.android.material.R.id.snackbar_action),
                new File(Environment.getExternalStorageDirectory(), "Journal/Exports").listFiles()[0]);

        // Delete, then undo from the snackbar.
        pick(list, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Option 3 is delete, and the positive button confirms it. The entry leaves the database,
        // and the list empties because it was the only match.
        ShadowLooper.idleMainLooper();
        NotesDatabase db = new NotesDatabase(activity);
        assertNull(db.getEntry(1));
        assertEquals(0, list.getAdapter().getItemCount());
        // Undo from the snackbar brings back the entry, so the count is 3 again and the list
        // refreshes to show it.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, db.countEntries());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Long-presses the first row and picks an option of its menu (six entry actions). */
    private static void pick(RecyclerView list, int option) {
        // The long-press opens the dialog that the assertion below expects to hold six actions.
        list.getChildAt(0).findViewById(R.id.entry_container).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, menu.getListView().getAdapter().getCount());
        // The option index is passed as both position and id.
        menu.getListView().performItemClick(null, option, option);
    }
}
