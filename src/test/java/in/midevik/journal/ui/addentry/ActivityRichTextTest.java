/*
 * Drives the entry editor the way a user would, from each place it can be opened to the row it
 * writes. The static helpers are shared with ActivityRichTextPhotosTest. open builds and sets up
 * an editor and then idles. save clicks the save menu item. row reads a saved entry back through
 * NotesDatabase. laidOut forces a RecyclerView to create its view holders so that items can be
 * clicked. Each test starts from a fresh database, so entries inserted in a test get ids 1, 2 and
 * so on, which the assertions rely on.
 */
package in.midevik.journal.ui.addentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import in.midevik.journal.Entries;
import in.midevik.journal.R;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.service.ReceiverNotifyWrite;
import in.midevik.journal.ui.addentry.richedittext.RichEditText;
import in.midevik.journal.ui.addentry.richedittext.TextStyle;
import in.midevik.journal.ui.main.ActivityMain;
import in.midevik.journal.util.EmojiRegistry;
import in.midevik.journal.util.LApplication;

/** The entry editor's jobs, each from where a user starts it to the row it saves. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRichTextTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs the main looper forward by one second of fake time, so posted tasks and anything
        // delayed up to a second, such as a long press, take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static <T extends ActivityRichText> T open(Class<T> editor, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible before the
        // looper is idled.
        T activity = Robolectric.buildActivity(editor, intent).setup().get();
        idle();
        return activity;
    }

    static ActivityRichText open(int action, int id) {
        // In these tests entry_action 1 opens a new entry with entry_id -1, and entry_action 2
        // edits the row whose id is given.
        return open(ActivityRichText.class, new Intent(app(), ActivityRichText.class)
                .putExtra("entry_action", action).putExtra("entry_id", id));
    }

    static RichEditText body(Activity editor) {
        return editor.findViewById(R.id.journal_editText);
    }

    static EditText title(Activity editor) {
        return editor.findViewById(R.id.titleEditText);
    }

    static AlertDialog dialog() {
        // This returns the most recently shown dialog; a caller that needs an older one has to
        // keep its reference, as the double-delete test does.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static RecyclerView laidOut(RecyclerView list) {
        // Without a measure and a layout, a RecyclerView under Robolectric has no view holders,
        // and findViewHolderForAdapterPosition returns null. 4000 px square is large enough for
        // every list in these tests.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        return list;
    }

    static void save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
    }

    static EntryRecord row(int id) {
        return new NotesDatabase(app()).getEntry(id);
    }

    @Test
    public void newEntryOpensFromTheMainScreenTheShortcutAndTheReminder() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        main.findViewById(R.id.add_button).performClick();
        // The shortcut screen starts the editor and adds is_from_shortcut, which is checked after
        // the loop.
        Intent fromShortcut = shadowOf(Robolectric.buildActivity(ActivityAddEntryShortcut.class).setup().get()).getNextStartedActivity();
        // Calling the receiver directly posts the reminder notification; the intent it would send
        // is read from its PendingIntent without being sent.
        new ReceiverNotifyWrite().onReceive(app(), new Intent());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        Intent fromReminder = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        // The main screen's started intent is read only here; the other two screens' intents were
        // captured from their own shadows.
        Intent[] starts = {shadowOf(main).getNextStartedActivity(), fromShortcut, fromReminder};
        for (int i = 0; i < starts.length; i++) {
            assertEquals(ActivityRichText.class.getName(), starts[i].getComponent().getClassName());
            ActivityRichText editor = open(ActivityRichText.class, starts[i]);
            title(editor).setText("Start " + i);
            save(editor);
            assertTrue(editor.isFinishing());
            assertEquals("Entry saved", ShadowToast.getTextOfLatestToast());
            // Each save inserts the next row, so the i-th start is stored under id i + 1.
            assertEquals("Start " + i, row(i + 1).title);
        }
        assertTrue(fromShortcut.getBooleanExtra("is_from_shortcut", false));
    }

    @Test
    public void sharedTextUnderTheDarkThemeLandsInTheDarkEditorsBody() {
        // A value of 2 selects the dark theme. The light editor must pass the shared text on to
        // the dark one and finish.
        LApplication.saveInt("light_dark", 2);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words")
                .setClass(app(), ActivityRichText.class);
        ActivityRichText light = open(ActivityRichText.class, send);
        Intent forward = shadowOf(light).getNextStartedActivity();
        assertTrue(light.isFinishing());
        assertEquals(ActivityRichTextDark.class.getName(), forward.getComponent().getClassName());

        ActivityRichText dark = open(ActivityRichTextDark.class, forward);
        assertEquals("Shared words", body(dark).getText().toString());
        // The dark editor opens no further screen, so the forwarding does not loop.
        assertNull(shadowOf(dark).getNextStartedActivity());
        // Going back from an entry that has text saves it, then the main screen is opened.
        dark.onBackPressed();
        idle();
        assertEquals("Shared words", row(1).plainDescription);
        assertEquals(ActivityMain.class.getName(), shadowOf(dark).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editingLoadsEveryFieldAndSavesTheRowBackWithTheChange() {
        String mood = EmojiRegistry.getEmojiName(4);
        // Every column is filled with a distinct value so that the assertion after saving can tell
        // whether any of them was lost or reset.
        int id = (int) new NotesDatabase(app()).insertEntry(new EntryRecord(2020, 4, 6, 7, 8, "May", "Wednesday", 0L,
                "", "<b>Sun</b> and <big>sea</big><br />", 1, 0, "Trip", "Sun and sea", 5, "beach;summer;", "a.jpeg,b.jpeg", 2, mood));
        ActivityRichText editor = open(2, id);
        assertEquals("Trip", title(editor).getText().toString());
        assertEquals("Sun and sea", body(editor).getText().toString());
        // Two images plus "Add more" make three items.
        assertEquals(3, ((RecyclerView) editor.findViewById(R.id.attachment_list)).getAdapter().getItemCount());

        body(editor).append(" today");
        save(editor);
        assertEquals("Entry updated", ShadowToast.getTextOfLatestToast());
        EntryRecord saved = row(id);
        // The appended words go before the trailing <br /> and keep the existing markup, while the
        // plain text gets the same words.
        assertEquals("<b>Sun</b> and <big>sea</big> today<br />", saved.description);
        assertEquals("Sun and sea today", saved.plainDescription);
        assertEquals(Arrays.asList("Trip", "beach;summer;", "a.jpeg,b.jpeg", mood, 5, 1, 2020, 4, 6, 7, 8),
                Arrays.asList(saved.title, saved.tags, saved.images, saved.mood, saved.fontStyle, saved.starred,
                        saved.year, saved.month, saved.date, saved.hour, saved.minute));
    }

    @Test
    public void formatBarStylesTheSelectionAndUndoRedoStepThroughIt() {
        ActivityRichText editor = open(1, -1);
        RichEditText body = body(editor);
        View undo = editor.findViewById(R.id.undo_btn), redo = editor.findViewById(R.id.redo_btn);
        body.setText("one two three four five six");
        int[] buttons = {R.id.bold_btn, R.id.italic_btn, R.id.underline_btn, R.id.strike_btn, R.id.highlight_btn};
        // Word i runs from starts[i] to ends[i] in "one two three four five six" (for example
        // "three" is 8 to 13). The loop styles the first five words with one button each; the
        // expected HTML at the end shows the markup each button produced.
        int[] starts = {0, 4, 8, 14, 19, 24}, ends = {3, 7, 13, 18, 23, 27};
        for (int i = 0; i < buttons.length; i++) {
            body.setSelection(starts[i], ends[i]);
            editor.findViewById(buttons[i]).performClick();
            idle();
        }
        ((Spinner) editor.findViewById(R.id.spinner_highlight)).setSelection(5);
        idle();
        // An alpha of 1.0 shows a button as usable and 0.3 shows it dimmed; redo is dimmed until
        // something has been undone.
        assertEquals(1.0f, undo.getAlpha(), 0);
        assertEquals(0.3f, redo.getAlpha(), 0);
        undo.performClick();
        // Undo takes away only the last step, the text colour.
        assertFalse(body.getHtmlText().contains("color:"));
        assertEquals(1.0f, redo.getAlpha(), 0);
        redo.performClick();
        assertEquals(0.3f, redo.getAlpha(), 0);
        // bold taken off "one" comes back with undo
        body.setSelection(0, 3);
        idle();
        editor.findViewById(R.id.bold_btn).performClick();
        idle();
        undo.performClick();
        body.setSelection(24, 27);
        // The other colour button with index 2 of spinner_color gives "six" a background colour
        // from secondaryColorIds[2].
        editor.findViewById(R.id.color_btn).performClick();
        ((Spinner) editor.findViewById(R.id.spinner_color)).setSelection(2);
        idle();
        save(editor);

        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF123456 becomes "#123456", the
        // six-digit form that the saved HTML uses.
        String text = String.format("#%06X", TextStyle.resolveColor(TextStyle.primaryColorIds[5]) & 0xFFFFFF);
        String fill = String.format("#%06X", TextStyle.resolveColor(TextStyle.secondaryColorIds[2]) & 0xFFFFFF);
        assertEquals("<b>one</b> <i>two</i> <span style=\"text-decoration:line-through;\">three</span> <big>four</big> "
                + "<span style=\"color:" + text + ";\">five</span> <span style=\"background-color:" + fill + ";\">six</span><br />", row(1).description);
    }

    @Test
    public void colourTakenOffAWordOrChangedOnASelectionStaysOnTheRest() {
        ActivityRichText editor = open(1, -1);
        RichEditText body = body(editor);
        Spinner text = editor.findViewById(R.id.spinner_highlight), fill = editor.findViewById(R.id.spinner_color);
        body.setText("one two three four five");
        // The whole text gets text colour 5 first, then fill 2.
        body.setSelection(0, 23);
        text.setSelection(5);
        idle();
        body.setSelection(0, 23);
        fill.setSelection(2);
        idle();
        // "none" with the cursor in "two", then other colours on "four"
        body.setSelection(5);
        text.setSelection(6);
        idle();
        fill.setSelection(6);
        idle();
        // "four" runs from 14 to 18; it gets text colour 1 and fill 4, while the words around it
        // keep 5 and 2.
        body.setSelection(14, 18);
        text.setSelection(1);
        idle();
        body.setSelection(14, 18);
        fill.setSelection(4);
        idle();
        // The expected HTML closes the outer colour spans around "two" and "four" and opens them
        // again after each, so the rest of the text keeps its original pair.
        String was = colours(5, 2), now = colours(1, 4);
        assertEquals("<p dir=\"ltr\">" + was + "one </span></span>two" + was + " three </span></span>" + now + "four</span></span>"
                + was + " five</span></span></p>\n", body.getHtmlText());
    }

    static String colours(int text, int fill) {
        // This builds the opening tags of the nested pair, text colour outside and background
        // inside, as getHtmlText writes them.
        return String.format("<span style=\"color:#%06X;\"><span style=\"background-color:#%06X;\">",
                TextStyle.resolveColor(TextStyle.primaryColorIds[text]) & 0xFFFFFF, TextStyle.resolveColor(TextStyle.secondaryColorIds[fill]) & 0xFFFFFF);
    }

    static int rules(Activity editor) {
        // A one-element array lets the anonymous Canvas increment a counter that the enclosing
        // method can read.
        int[] lines = {0};
        // Each drawLine call counts as one ruled line. The canvas is 800x800, so only lines inside
        // that area are drawn and counted.
        body(editor).draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        });
        return lines[0];
    }

    @Test
    public void pickedFontIsSavedAndKeptAsTheDefaultAndLinesFollowTheSetting() {
        ActivityRichText editor = open(1, -1);
        assertTrue(rules(editor) > 0);
        shadowOf(editor).clickMenuItem(R.id.action_font_style);
        AlertDialog fonts = dialog();
        // Clicking font 6 in the grid closes the dialog at once, with no confirm button.
        laidOut(fonts.findViewById(R.id.color_view)).findViewHolderForAdapterPosition(6).itemView.performClick();
        assertFalse(fonts.isShowing());
        title(editor).setText("Font");
        save(editor);
        assertEquals(6, row(1).fontStyle);

        // The next new editor reads the setting when it opens, so with lines turned off it draws
        // none, yet it still takes font 6 as its default.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("show_lines", false).commit();
        ActivityRichText next = open(1, -1);
        assertEquals(0, rules(next));
        title(next).setText("Default font");
        save(next);
        assertEquals(6, row(2).fontStyle);
    }

    @Test
    public void dateAndTimeComeFromThePickersInTwentyFourHourMode() {
        // With rail_time set, the time picker must open in 24-hour mode, which its saved state
        // shows.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("rail_time", true).commit();
        ActivityRichText editor = open(1, -1);
        shadowOf(editor).clickMenuItem(R.id.action_date);
        AlertDialog dateTime = dialog();
        EditText date = dateTime.findViewById(R.id.date_edit), time = dateTime.findViewById(R.id.time_edit);
        assertEquals("Today", date.getText().toString());

        date.performClick();
        // The picker fragment is added in a pending transaction; executing it now lets
        // findFragmentByTag find it.
        editor.getFragmentManager().executePendingTransactions();
        DatePickerDialog datePicker = (DatePickerDialog) editor.getFragmentManager().findFragmentByTag("DatePickerDialogStart");
        // As in Calendar, months are zero-based here, so 2 is the third month. The saved row
        // stores the same 2, along with the weekday name.
        datePicker.onDayOfMonthSelected(2019, 2, 14);
        datePicker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        time.performClick();
        editor.getFragmentManager().executePendingTransactions();
        TimePickerDialog timePicker = (TimePickerDialog) editor.getFragmentManager().findFragmentByTag("TimePickerDialog");
        Bundle state = new Bundle();
        timePicker.onSaveInstanceState(state);
        assertTrue(state.getBoolean("is_24_hour_view"));
        ((RadialPickerLayout) timePicker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(17, 45);
        timePicker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle();
        assertEquals("17:45", time.getText().toString());
        dateTime.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dateTime.isShowing());

        title(editor).setText("Dated");
        save(editor);
        EntryRecord saved = row(1);
        assertEquals(Arrays.asList(2019, 2, 14, 17, 45, "Thursday"),
                Arrays.asList(saved.year, saved.month, saved.date, saved.hour, saved.minute, saved.day));
    }

    @Test
    public void moodComesFromTheGridAndTagsFromTheDialogUpToTheLimit() {
        // The two stored tags feed the autocomplete, which the first tag dialog checks by its
        // adapter count.
        LApplication.saveTagHistory(new HashSet<>(Arrays.asList("travel", "work")));
        ActivityRichText editor = open(1, -1);
        editor.findViewById(R.id.mood_icon).performClick();
        idle();
        AlertDialog moods = dialog();
        // OK with no mood chosen leaves the dialog open.
        moods.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(moods.isShowing());
        laidOut(moods.findViewById(R.id.grid_recycler)).findViewHolderForAdapterPosition(3).itemView.performClick();
        moods.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(moods.isShowing());
        // Tapping the label and choosing the neutral button clears the mood, and the label goes
        // back to "Add a mood".
        editor.findViewById(R.id.location_label).performClick();
        idle();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Add a mood", ((TextView) editor.findViewById(R.id.location_label)).getText().toString());
        editor.findViewById(R.id.mood_icon).performClick();
        idle();
        laidOut(dialog().findViewById(R.id.grid_recycler)).findViewHolderForAdapterPosition(7).itemView.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // This adds 11 tags: "travel", then "tag b" to "tag k", since 'a' + i runs from 'b' at i =
        // 1 to 'k' at i = 10.
        for (int i = 0; i < 11; i++) {
            editor.findViewById(R.id.add_tag_icon).performClick();
            AlertDialog tags = dialog();
            EditText field = tags.findViewById(R.id.autoEdit);
            if (i == 0) {
                assertEquals(2, ((android.widget.AutoCompleteTextView) field).getAdapter().getCount());
            }
            field.setText(i == 0 ? "travel" : "tag " + (char) ('a' + i));
            tags.findViewById(R.id.search_button).performClick();
            assertFalse(tags.isShowing());
        }
        // A twelfth attempt is refused with a toast, so 11 is the limit.
        editor.findViewById(R.id.add_tag_icon).performClick();
        assertEquals("No more tags can be added", ShadowToast.getTextOfLatestToast());
        // Position 1 is "tag b"; removing it leaves 10 tags, joined with ';' and ending in ';', as
        // the saved row shows.
        laidOut(editor.findViewById(R.id.tag_list)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete_button).performClick();
        title(editor).setText("Moody");
        save(editor);
        assertEquals(EmojiRegistry.getEmojiName(7), row(1).mood);
        assertEquals("travel;tag c;tag d;tag e;tag f;tag g;tag h;tag i;tag j;tag k;", row(1).tags);
        assertTrue(LApplication.getTagHistory().contains("tag k"));
    }

    @Test
    public void savingNeedsTextAndBackAsksBeforeLeavingAnEditedEntry() {
        ActivityRichText empty = open(1, -1);
        // An entry with no text cannot be saved, and back on it closes the editor without asking.
        save(empty);
        assertEquals("Cannot save an empty entry", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        empty.onBackPressed();
        assertTrue(empty.isFinishing());

        int id = Entries.add(java.util.Calendar.getInstance(), "Kept", "text<br />", "text", "a;b;", 0);
        ActivityRichText editor = open(2, id);
        // This removes "a" from the entry, so the back press below has an edit to ask about.
        laidOut(editor.findViewById(R.id.tag_list)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        editor.onBackPressed();
        // The neutral button stays in the editor; the negative button leaves without saving, so
        // the row keeps "a;b;".
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals("a;b;", row(id).tags);

        editor = open(2, id);
        laidOut(editor.findViewById(R.id.tag_list)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        editor.onBackPressed();
        // The positive button saves before leaving; the row is updated, not duplicated, so there
        // is still one entry.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals("b;", row(id).tags);
        assertEquals(1, new NotesDatabase(app()).countEntries());
    }

    static void speak(Activity editor, String words) {
        shadowOf(editor).clickMenuItem(R.id.action_voice);
        Intent asked = shadowOf(editor).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The recognizer's result is a list of candidates; the first is the only one given here.
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
    }

    @Test
    public void voiceInputGoesToTheCursorOfTheFocusedField() {
        ActivityRichText editor = open(1, -1);
        body(editor).setText("one three");
        // The cursor sits between "one" and " three"; the spoken word is put in there, and the
        // saved text reads "one two three".
        body(editor).setSelection(3);
        speak(editor, "two");
        // Once the title has focus, the next result goes into the title instead of the body.
        title(editor).requestFocus();
        speak(editor, "Spoken");
        save(editor);
        assertEquals("Spoken", row(1).title);
        assertEquals("one two three", row(1).plainDescription);
    }
}
