/*
 * Robolectric tests that drive ActivityViewEntry the way its callers do. Each test stores entries
 * in NotesDatabase, either through addFull, which also writes small JPEG files, or through the
 * Entries helpers. It then opens the activity with the extras a caller sends and lets the main
 * looper run. Finally it checks the visible EntryViewFragment's views, the clipboard, toasts,
 * dialogs, started intents and exported files. Every check goes through shown(), so after a swipe
 * or a menu tap it follows whichever page the pager has made current.
 */
package in.midevik.journal.ui.viewentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;

import in.midevik.journal.Entries;
import in.midevik.journal.R;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.ui.addentry.ActivityRichText;
import in.midevik.journal.ui.addentry.ActivityViewImage;
import in.midevik.journal.util.JournalUtils;

/** The entry viewer's jobs, started with the intents the list, search and calendar send. */
@RunWith(RobolectricTestRunner.class)
public class ActivityViewEntryTest {
    /**
     * The application context is shared by the database helpers, the intents built here and the
     * clipboard lookup, so they all see the same Robolectric application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /** A body as the editor saves it: bold, text and background colour, strike, a web address. */
    private static final String BODY = "<b>Bold</b> <span style=\"color:#ff0000;\">red</span> "
            + "<span style=\"background-color:#ffcc00;\">marked</span> "
            + "<span style=\"text-decoration:line-through;\">gone</span> see http://example.org<br />";
    /**
     * BODY with its markup removed. It is stored as the entry's plain text and is expected in the
     * text and PDF exports.
     */
    private static final String PLAIN = "Bold red marked gone see http://example.org";

    /** An entry with tags, images and a mood, stored the way the editor stores it. */
    private int addFull(Calendar when, String title, String images) throws Exception {
        // The photo list, the image viewer and the delete test all find images by file name in
        // this folder, so the files must exist before the entry is read. mkdirs creates the folder
        // on first use and does nothing when it already exists.
        new File(EntryViewFragment.exportDirectory).mkdirs();
        // The names are comma-separated, so "a.jpeg,b.jpeg" writes two files, one for each photo
        // row checked later.
        for (String name : images.split(",")) {
            // A blank 40x30 RGB picture is enough to give a decodable JPEG.
            BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            ImageIO.write(picture, "jpeg", new File(EntryViewFragment.exportDirectory + name));
        }
        // The date fields come from the Calendar, followed by the localized month and weekday
        // names, the time in milliseconds, BODY twice, the title, PLAIN, the tags "walk;park;"
        // (two tags), the image list, 2 and a mood code. The returned id is narrowed to int, the
        // type that the entry_id extra and getEntry use.
        return (int) new NotesDatabase(app).insertEntry(new EntryRecord(when.get(Calendar.YEAR),
                when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH), when.get(Calendar.HOUR_OF_DAY),
                when.get(Calendar.MINUTE), JournalUtils.getMonthName(app, when.get(Calendar.MONTH)),
                JournalUtils.getWeekdayName(app, when.get(Calendar.DAY_OF_WEEK)), when.getTimeInMillis(),
                BODY, BODY, 0, 0, title, PLAIN, 0, "walk;park;", images, 2, "sm_1_u1F600"));
    }

    private static ActivityViewEntry open(Intent intent) {
        // setup() takes the activity through create, start and resume. Idling the looper then runs
        // the posted work, so pages have their views before the assertions.
        ActivityViewEntry activity = Robolectric.buildActivity(ActivityViewEntry.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** As EntryListAdapter (list, calendar) and EntryAdapter (main list) open an entry. */
    private Intent fromList(int id) {
        // Only entry_id is set, with no is_search extra, so the viewer pages through all entries
        // rather than search matches.
        return new Intent(app, ActivityViewEntry.class).putExtra("entry_id", id);
    }

    private static EntryViewFragment shown(ActivityViewEntry activity) {
        // The pager keeps neighbouring pages alive, so several EntryViewFragments exist at once.
        // The one whose menu is visible is taken as the page on screen. When none is found the
        // method returns null, and the caller then fails on getView().
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof EntryViewFragment && page.isMenuVisible()) {
                return (EntryViewFragment) page;
            }
        }
        return null;
    }

    private static String shownTitle(ActivityViewEntry activity) {
        // secondary_plain_text is the view that holds the entry's title.
        return ((TextView) shown(activity).getView().findViewById(R.id.secondary_plain_text)).getText().toString();
    }

    private static void swipeTo(ActivityViewEntry activity, int position) {
        activity.viewPager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
    }

    private static void click(ActivityViewEntry activity, int menuItem) {
        // The Edit item ignores taps within 300 ms of the last one (or of boot).
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
        shadowOf(activity).clickMenuItem(menuItem);
        ShadowLooper.idleMainLooper();
    }

    private static int editorEntry(ActivityViewEntry activity, boolean doubleTap) {
        // getNextStartedActivity takes the oldest started intent that has not been read yet. A
        // leftover intent from an earlier step would be returned here and fail the class check.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRichText.class.getName(), editor.getComponent().getClassName());
        assertEquals(2, editor.getIntExtra("entry_action", 0));
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of passing by chance.
        assertEquals(doubleTap, editor.getBooleanExtra("is_double_tap", !doubleTap));
        return editor.getIntExtra("entry_id", -1);
    }

    @Test
    public void readsAnEntryFromTheList() throws Exception {
        // set replaces the year through the minute, so the header text is fixed. Seconds and
        // milliseconds stay as daysAgo left them, which the minute-level header does not show.
        Calendar when = Entries.daysAgo(1);
        when.set(2024, Calendar.MARCH, 5, 13, 7);
        int id = addFull(when, "Picnic", "a.jpeg,b.jpeg");
        ActivityViewEntry activity = open(fromList(id));
        View page = shown(activity).getView();

        // With the 12-hour format, hour 13 and minute 7 are shown as 1:07 PM, followed by the
        // weekday, day, short month and year.
        assertEquals("1:07 PM, Tuesday, 5 Mar 2024", ((TextView) page.findViewById(R.id.dateText)).getText().toString());
        assertEquals("Picnic", shownTitle(activity));
        ImageView mood = page.findViewById(R.id.mood_icon);
        assertEquals(View.VISIBLE, mood.getVisibility());
        assertEquals(2131230975, shadowOf(mood.getDrawable()).getCreatedFromResId());
        Spanned body = (Spanned) ((TextView) page.findViewById(R.id.entry_text_view)).getText();
        String text = body.toString();
        assertTrue(text, text.contains(PLAIN));
        // BODY has only one bold run, so the first StyleSpan is the one that covers "Bold".
        StyleSpan bold = body.getSpans(0, body.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Bold", text.substring(body.getSpanStart(bold), body.getSpanEnd(bold)));
        ForegroundColorSpan red = body.getSpans(0, body.length(), ForegroundColorSpan.class)[0];
        // The style's #ff0000 becomes the opaque ARGB value, with 0xFF added as the alpha byte.
        assertEquals(0xFFFF0000, red.getForegroundColor());
        assertEquals("red", text.substring(body.getSpanStart(red), body.getSpanEnd(red)));
        BackgroundColorSpan marked = body.getSpans(0, body.length(), BackgroundColorSpan.class)[0];
        assertEquals(0xFFFFCC00, marked.getBackgroundColor());
        assertEquals("marked", text.substring(body.getSpanStart(marked), body.getSpanEnd(marked)));
        StrikethroughSpan gone = body.getSpans(0, body.length(), StrikethroughSpan.class)[0];
        assertEquals("gone", text.substring(body.getSpanStart(gone), body.getSpanEnd(gone)));
        // The address is plain text in BODY, not an anchor tag, so this checks that the viewer
        // turns it into a link.
        assertEquals("http://example.org", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
        RecyclerView tags = page.findViewById(R.id.tagList);
        assertEquals(View.VISIBLE, tags.getVisibility());
        // "walk;park;" gives two tags; the trailing separator does not add an empty third one.
        assertEquals(2, tags.getAdapter().getItemCount());
        RecyclerView photos = page.findViewById(R.id.photoList);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(2, photos.getAdapter().getItemCount());
    }

    @Test
    public void fromSearchOnlyMatchesArePagedAndTheWordsHighlighted() {
        // Only two of the three entries contain "walk": this one in its title, and the newest in
        // its body as "Walk" and "walk". "Cinema" does not match.
        int older = Entries.add(Entries.daysAgo(3), "Rain walk", "<p dir=\"ltr\">wet</p>\n", "wet", "", 0);
        Entries.add(Entries.daysAgo(2), "Cinema", "<p dir=\"ltr\">film</p>\n", "film", "", 0);
        int id = Entries.add(Entries.daysAgo(1), "Sunday", "<p dir=\"ltr\">A long Walk, then a walk home</p>\n",
                "A long Walk, then a walk home", "", 0);
        ActivityViewEntry activity = open(new Intent(app, ActivityViewEntry.class).putExtra("entry_id", id)
                .putExtra("is_search", true).putExtra("search_text", "walk"));

        // Two pages means only the matching entries are paged and the Cinema entry is left out.
        assertEquals(2, activity.viewPager.getAdapter().getCount());
        Spanned body = (Spanned) ((TextView) shown(activity).getView().findViewById(R.id.entry_text_view)).getText();
        BackgroundColorSpan[] marks = body.getSpans(0, body.length(), BackgroundColorSpan.class);
        // Both "Walk" and "walk" are marked, so matching ignores case. The title "Sunday" has no
        // match.
        assertEquals(2, marks.length);
        for (BackgroundColorSpan mark : marks) {
            // Search hits use this fixed highlight colour, which differs from the editor's own
            // background colours.
            assertEquals(0xFFFFB011, mark.getBackgroundColor());
            assertEquals("walk", body.subSequence(body.getSpanStart(mark), body.getSpanEnd(mark)).toString().toLowerCase());
        }
        // Position 1 holds the older match, so search pages run newest first.
        swipeTo(activity, 1);
        assertEquals(older, shown(activity).entryId);
        Spanned title = (Spanned) ((TextView) shown(activity).getView().findViewById(R.id.secondary_plain_text)).getText();
        // "Rain walk" has one hit in its title; its body "wet" has none.
        assertEquals(1, title.getSpans(0, title.length(), BackgroundColorSpan.class).length);
    }

    @Test
    public void swipesThroughNeighboursAndLoadsTheNextWindow() {
        // 102 entries: opening the oldest loads the 100 newer ones; the newest comes with the next window.
        int[] ids = new int[102];
        for (int k = 0; k < ids.length; k++) {
            // ids[k] is stored 102 - k days ago, so ids[0] (T0) is the oldest entry and ids[101]
            // (T101) is the newest.
            ids[k] = Entries.add(Entries.daysAgo(ids.length - k), "T" + k, "<p dir=\"ltr\">b</p>\n", "b", "", 0);
        }
        ActivityViewEntry activity = open(fromList(ids[0]));
        // 101 pages are the opened entry plus the 100 newer ones. Pages run newest first, so
        // position p holds T(100 - p) and the opened T0 is at position 100.
        assertEquals(101, activity.viewPager.getAdapter().getCount());
        assertEquals("T0", shownTitle(activity));

        swipeTo(activity, 1);
        assertEquals("T99", shownTitle(activity));
        swipeTo(activity, 0);
        assertEquals("T100", shownTitle(activity));
        // After reaching position 0, the current index is read back instead of assuming 0. T101
        // then shows one page before it, and from here on position p holds T(101 - p); for
        // example, position 1 gives T100.
        swipeTo(activity, activity.viewPager.getCurrentItem() - 1);
        assertEquals("T101", shownTitle(activity));
        // Back to older pages, one at a time: pages left and rebuilt keep their entries.
        for (int k = 1; k <= 3; k++) {
            swipeTo(activity, k);
            assertEquals("T" + (101 - k), shownTitle(activity));
        }
        for (int k = 2; k >= 0; k--) {
            swipeTo(activity, k);
            assertEquals("T" + (101 - k), shownTitle(activity));
        }
        assertFalse(activity.isFinishing());
        click(activity, R.id.menu_button_new_entry);
        // The last loop ends on position 0, so Edit opens the editor on T101, the entry on screen.
        assertEquals(ids[101], editorEntry(activity, false));
    }

    @Test
    public void doubleTapOrEditOpensTheEditorOnThisEntry() {
        // An older entry gives the opened page a neighbour, so this test also runs with more than
        // one page alive.
        Entries.add(Entries.daysAgo(2), "Before", "<p dir=\"ltr\">x</p>\n", "x", "", 0);
        int id = Entries.add("Today", "some words");
        ActivityViewEntry activity = open(fromList(id));
        View body = shown(activity).getView().findViewById(R.id.entry_text_view);
        // Both taps are based on the current uptime and land on the same point 100 ms apart. Each
        // is a down and an up 10 ms later, which the view's gesture handling reads as a double
        // tap.
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            body.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            body.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        ShadowLooper.idleMainLooper();
        assertEquals(id, editorEntry(activity, true));

        click(activity, R.id.menu_button_new_entry);
        assertEquals(id, editorEntry(activity, false));
    }

    @Test
    public void copiesSharesAndStars() {
        int id = Entries.add("Trip", "by the sea");
        ActivityViewEntry activity = open(fromList(id));

        click(activity, R.id.menu_button_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the title, a blank line, then the body's plain text.
        assertEquals("Trip\n\nby the sea", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.menu_button_share);
        // Share goes through a chooser, so the started intent carries the ACTION_SEND intent
        // inside EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Trip\n\nby the sea", share.getStringExtra(Intent.EXTRA_TEXT));
        String header = ((TextView) shown(activity).getView().findViewById(R.id.dateText)).getText().toString();
        // The subject is "Journal - " followed by the same header text the page shows.
        assertEquals("Journal - " + header, share.getStringExtra(Intent.EXTRA_SUBJECT));

        NotesDatabase db = new NotesDatabase(app);
        // Each tap on Star flips the stored starred value between 1 and 0 and renames the menu
        // item to match.
        click(activity, R.id.menu_button_star);
        assertEquals(1, db.getEntry(id).starred);
        assertEquals("Unstar", shadowOf(activity).getOptionsMenu().findItem(R.id.menu_button_star).getTitle());
        click(activity, R.id.menu_button_star);
        assertEquals(0, db.getEntry(id).starred);
        assertEquals("Star", shadowOf(activity).getOptionsMenu().findItem(R.id.menu_button_star).getTitle());
    }

    /**
     * format is the position tapped in the export choice list: 0 gives a .txt file and 1 a .pdf.
     * When asks is true, the first export must request the storage permission with code 500. The
     * test grants the permission and then delivers the result to the activity itself.
     */
    private static File export(ActivityViewEntry activity, int format, boolean asks) {
        click(activity, R.id.menu_button_export_pdf);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(format);
        ShadowLooper.idleMainLooper();
        if (asks) {
            assertEquals(500, shadowOf(activity).getLastRequestedPermission().requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(500, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowLooper.idleMainLooper();
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "Journal/Exports");
        // Only files with the chosen format's extension are counted, so the text file from an
        // earlier export does not count when the PDF is looked up.
        String[] files = folder.list((dir, name) -> name.endsWith(format == 0 ? ".txt" : ".pdf"));
        // Only the page on screen exports, not its neighbours.
        assertEquals(1, files.length);
        return new File(folder, files[0]);
    }

    private static void openFromSnackbar(ActivityViewEntry activity, File file, String type) throws Exception {
        View action = shown(activity).getView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("View", ((TextView) action).getText().toString());
        // The snackbar action is passed to the Entries helper to get the intent that opens the
        // file. Its type must match the file's format.
        Intent view = Entries.viewExport(activity, action, file);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
    }

    @Test
    public void exportsThisEntryAsTextAndPdfAfterThePermission() throws Exception {
        // AsyncTask work runs right away on the calling thread, so the export file exists by the
        // time the looper goes idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Calendar when = Entries.daysAgo(2);
        when.set(2024, Calendar.MARCH, 5, 9, 4);
        int id = addFull(when, "Picnic", "p.jpeg");
        // Entries on the neighbouring days put a page on each side of the exported one. The
        // single-file check in export() then shows that those pages write nothing.
        for (int day : new int[]{4, 6}) {
            Calendar other = (Calendar) when.clone();
            other.set(Calendar.DAY_OF_MONTH, day);
            Entries.add(other, "Neighbour", "<p dir=\"ltr\">n</p>\n", "n", "", 0);
        }
        ActivityViewEntry activity = open(fromList(id));

        File text = export(activity, 0, true);
        // The name holds the day, month and year, then the zero-padded 12-hour time with a
        // lowercase suffix, so 9:04 becomes 09-04am.
        assertEquals("Journal_Entry_05-03-2024_09-04am.txt", text.getName());
        // The text export is the header, the title and the plain body, separated by blank lines.
        assertEquals("9:04 AM, Tuesday, 5 Mar 2024\n\nPicnic\n\n" + PLAIN,
                new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
        openFromSnackbar(activity, text, "text/plain");

        // The permission was granted during the text export, so no second request is expected.
        File pdf = export(activity, 1, false);
        assertEquals("Journal_Entry_05-03-2024_09-04am.pdf", pdf.getName());
        PdfReader reader = new PdfReader(pdf.getPath());
        String pdfText = new PdfTextExtractor(reader).getTextFromPage(1);
        for (String part : new String[]{"9:04 AM, Tuesday, 5 Mar 2024", "Picnic", "Bold red marked gone see http://example.org"}) {
            // Whitespace is collapsed because text extracted from a PDF can break lines and spaces
            // differently from the source.
            assertTrue(pdfText, pdfText.replaceAll("\\s+", " ").contains(part));
        }
        // " Do" is the PDF content operator that paints an XObject, so the page draws the entry's
        // image. ISO-8859-1 maps each content byte to one character, so the search sees the raw
        // operators.
        assertTrue(new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1).contains(" Do"));
        reader.close();
        openFromSnackbar(activity, pdf, "application/pdf");
    }

    @Test
    public void deletesAfterConfirmationWithItsImagesAndCloses() throws Exception {
        int id = addFull(Entries.daysAgo(1), "Gone", "d1.jpeg,d2.jpeg");
        ActivityViewEntry activity = open(fromList(id));

        click(activity, R.id.menu_button_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entry is only removed after the positive button of this confirmation dialog is
        // pressed.
        assertEquals("Delete this entry?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The deleted entry's database row and both of its image files are gone, and the activity
        // closes.
        assertNull(new NotesDatabase(app).getEntry(id));
        assertFalse(new File(EntryViewFragment.exportDirectory + "d1.jpeg").exists());
        assertFalse(new File(EntryViewFragment.exportDirectory + "d2.jpeg").exists());
        assertTrue(activity.isFinishing());
        assertEquals("Entry deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAnImageOpensTheViewerThatSwipesAndShares() throws Exception {
        int id = addFull(Entries.daysAgo(1), "Pics", "i1.jpeg,i2.jpeg");
        ActivityViewEntry activity = open(fromList(id));
        RecyclerView photos = shown(activity).getView().findViewById(R.id.photoList);
        // The RecyclerView gets an explicit size and layout so that its view holders exist.
        // Without this, findViewHolderForAdapterPosition(1) would not find the second image.
        photos.measure(0, 0);
        photos.layout(0, 0, 1000, 300);
        photos.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityViewImage.class.getName(), intent.getComponent().getClassName());

        // The viewer is built from the intent the tap started, so it receives the same extras.
        ActivityViewImage viewer = Robolectric.buildActivity(ActivityViewImage.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        androidx.viewpager.widget.ViewPager pager = viewer.findViewById(R.id.pager1);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer opens on the tapped image, index 1, while still paging both images.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        shadowOf(viewer).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // After swiping back to index 0, Share sends the first image's file Uri, not the image
        // that was tapped.
        assertEquals(Uri.fromFile(new File(EntryViewFragment.exportDirectory + "i1.jpeg")),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
