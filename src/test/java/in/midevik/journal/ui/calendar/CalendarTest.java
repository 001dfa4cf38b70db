/*
 * Drives the calendar screen end to end under Robolectric. Entries are stored through Entries.add,
 * the screen is opened from the main screen's menu, and the test reads back its month header, day
 * marks and entry list. Taps and swipes go through real touch events and window draws, so the
 * month view scrolls as on a device. The second test walks the long-press menu of a day's entries
 * and checks that the list, the marks and the database stay in step. This includes the case where
 * an entry is changed while the screen is paused.
 */
package in.midevik.journal.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import in.midevik.journal.Entries;
import in.midevik.journal.R;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.ui.addentry.ActivityRichText;
import in.midevik.journal.ui.main.ActivityMain;
import in.midevik.journal.ui.viewentry.ActivityViewEntry;
import in.midevik.journal.util.JournalUtils;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * Builds a date relative to now. The month is stepped back first, then the day and hour are
     * set. A negative monthsAgo gives a later month: day(-1, 1, 9) is the first of next month at
     * 9:00. Minutes and seconds keep the current time.
     */
    private static Calendar day(int monthsAgo, int dayOfMonth, int hour) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MONTH, -monthsAgo);
        when.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        when.set(Calendar.HOUR_OF_DAY, hour);
        return when;
    }

    /** Opens the calendar from the main screen's menu, as the user does. */
    private static ActivityController<ActivityCalendar> open() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_calendar);
        // The calendar is built from the intent that the menu click recorded, so it starts with
        // whatever extras the main screen puts in.
        return Robolectric.buildActivity(ActivityCalendar.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Lets the calendar's month scroll run: the clock moves and the window draws its frames. */
    private static void frames(Activity activity) {
        // The 10x10 bitmap only gives draw a target. Forty steps of 20 ms advance the main looper
        // by 800 ms in all.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * Drags or taps. The window draws a frame after each move, as a screen does under a finger: the
     * calendar moves its month by the dragged distance only while drawing, and lets a fast swipe
     * (fling) move it only 300 ms of wall-clock time after the last one, which the test does not wait.
     */
    private static void touch(View view, float fromX, float toX, float y) {
        View window = ((Activity) view.getContext()).getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // All events share one down time. The moves are 10 ms apart and the up comes at 50 ms, so
        // a drag from 280 to 40 passes 220, 160, 100 and 40.
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * step, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, y, 0));
            window.draw(canvas);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, y, 0));
        // Frames drawn after the up let the scroll started by the release settle before the caller
        // reads the month.
        frames((Activity) view.getContext());
    }

    /** Taps the cell of a day where the shown month draws it (weeks start on Monday, day names on top). */
    private static void tapDay(CompactCalendarView calendar, Calendar date) {
        Calendar first = (Calendar) date.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK counts Sunday as 1, so adding 5 mod 7 gives Monday 0 and Sunday 6. A month
        // that starts on a Wednesday has offset 2.
        int offset = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int cell = offset + date.get(Calendar.DAY_OF_MONTH) - 1;
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7;
        // The extra row skips the day names, and the half centres the tap. With offset 2, day 10
        // is cell 11, which is column 4 and row 1, so it is tapped at y = 2.5 heights per day.
        touch(calendar, x, x, (cell / 7 + 1.5f) * calendar.getHeightPerDay());
    }

    private static int marks(CompactCalendarView calendar, Calendar date) {
        // Counts the calendar events on the day of the given time, which is how many entry marks
        // that day shows.
        return calendar.getEvents(date.getTime()).size();
    }

    /** The month with its marks; previous and next by button and by swipe. */
    @Test
    public void monthShowsMarksAndMovesByButtonAndSwipe() {
        Calendar today = Calendar.getInstance();
        Calendar lastMonth = day(1, 10, 9);
        Calendar lastYear = Calendar.getInstance();
        // The entry from a year back has today's month number but not today's year, so it must not
        // count toward this month.
        lastYear.add(Calendar.YEAR, -1);
        Entries.add(today, "Now", "<p>now</p>", "now", "", 0);
        Entries.add(lastMonth, "Before", "<p>before</p>", "before", "", 0);
        Entries.add(lastYear, "Old", "<p>old</p>", "old", "", 0);
        Activity activity = open().get();
        CompactCalendarView calendar = activity.findViewById(R.id.calendar);
        TextView month = activity.findViewById(R.id.month);
        RecyclerView list = activity.findViewById(R.id.entryList);

        assertEquals(JournalUtils.formatMonthYear(today.getTime()), month.getText().toString());
        // Only today's entry falls in this month. The list shows it and the empty view is hidden.
        assertEquals(1, calendar.getEventsForMonth(today.getTime()).size());
        assertEquals(1, marks(calendar, today));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        activity.findViewById(R.id.prev).performClick();
        frames(activity);
        assertEquals(JournalUtils.formatMonthYear(lastMonth.getTime()), month.getText().toString());
        assertEquals(1, marks(calendar, lastMonth));

        // A right-to-left drag goes forward a month, back to today's month. The left-to-right drag
        // returns to last month.
        touch(calendar, 280, 40, 100);
        assertEquals(JournalUtils.formatMonthYear(today.getTime()), month.getText().toString());
        touch(calendar, 40, 280, 100);
        assertEquals(JournalUtils.formatMonthYear(lastMonth.getTime()), month.getText().toString());

        // Two steps forward from last month reach next month. It has no entries, so the list is
        // empty and the empty view shows.
        activity.findViewById(R.id.next).performClick();
        frames(activity);
        activity.findViewById(R.id.next).performClick();
        frames(activity);
        Calendar nextMonth = day(-1, 1, 9);
        assertEquals(JournalUtils.formatMonthYear(nextMonth.getTime()), month.getText().toString());
        assertEquals(0, calendar.getEventsForMonth(nextMonth.getTime()).size());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    /** A day's entries open in the viewer and give the actions; list and marks follow changes. */
    @Test
    public void dayListsItsEntriesWhichOpenAndGiveActions() throws Exception {
        Calendar today = Calendar.getInstance();
        // Picks a second day in this month that is not today: the 8th, or the 15th when today is
        // the 8th.
        Calendar other = day(0, today.get(Calendar.DAY_OF_MONTH) == 8 ? 15 : 8, 9);
        Entries.add(today, "Now", "<p>now</p>", "now", "", 0);
        // Entries.add returns the id that the viewer and editor intents later carry as entry_id.
        int morning = Entries.add(other, "Morning", "<p>tea</p>", "tea", "", 0);
        // Saving on the same day at 20:00 gives that day a second entry, so it shows two marks.
        other.set(Calendar.HOUR_OF_DAY, 20);
        int evening = Entries.add(other, "Evening", "<p>rest</p>", "rest", "", 0);
        ActivityController<ActivityCalendar> controller = open();
        ActivityCalendar activity = controller.get();
        CompactCalendarView calendar = activity.findViewById(R.id.calendar);
        RecyclerView list = activity.findViewById(R.id.entryList);
        NotesDatabase db = new NotesDatabase(activity);

        tapDay(calendar, other);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, marks(calendar, other));
        // RecyclerView creates no child rows until it is measured and laid out. An exact 480 width
        // and an unspecified height let the rows be placed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 480, list.getMeasuredHeight());
        // The later entry is listed first, so evening sits above morning.
        assertEquals("Evening", ((TextView) list.getChildAt(0).findViewById(R.id.lbl_title)).getText().toString());
        assertEquals("Morning", ((TextView) list.getChildAt(1).findViewById(R.id.lbl_title)).getText().toString());

        list.getChildAt(1).findViewById(R.id.row).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityViewEntry.class.getName(), viewer.getComponent().getClassName());
        assertEquals(morning, viewer.getIntExtra("entry_id", -1));

        // Menu option 0 opens the editor with entry_action 2 for the morning entry. Options 1 and
        // 2 copy and share the title, a blank line and the plain text.
        pick(list, 1, 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRichText.class.getName(), editor.getComponent().getClassName());
        assertEquals(2, editor.getIntExtra("entry_action", 0));
        assertEquals(morning, editor.getIntExtra("entry_id", -1));

        pick(list, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Morning\n\ntea", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        pick(list, 1, 2);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Morning\n\ntea", share.getStringExtra(Intent.EXTRA_TEXT));

        // Option 5 exports. The first choice in the follow-up dialog writes a file whose text ends
        // with the entry, and a snackbar reports it.
        pick(list, 1, 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.entry_exported), message.getText().toString());
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(2131624207));
        assertTrue(new String(Files.readAllBytes(folder.listFiles()[0].toPath())).endsWith("Morning\n\ntea"));
        Entries.viewExport(activity, activity.findViewById(com.google.android.material.R.id.snackbar_action), folder.listFiles()[0]);

        // Option 4 stars the entry in the database and shows the star on its row.
        pick(list, 1, 4);
        assertEquals(1, db.getEntry(morning).starred);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.img_star).getVisibility());

        // Delete with undo: the row, the mark and the row in the database go and come back.
        pick(list, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(db.getEntry(evening));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, marks(calendar, other));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, marks(calendar, other));
        // Today's entry plus morning and evening make three stored entries after the undo.
        assertEquals(3, db.countEntries());

        // The editor moves the morning entry to today: back on the calendar, list and marks follow.
        controller.pause();
        EntryRecord record = db.getEntry(morning);
        // Rewrites the stored record to today's date at 9:00 while the screen is paused. The
        // stored copy's title, text and star are kept.
        db.updateEntry(new EntryRecord(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH), 9, 0, record.monthName, record.day, today.getTimeInMillis(),
                record.shortDescription, record.description, record.starred, 0, record.title,
                record.plainDescription, 0, "", "", 2, ""), morning);
        // Resuming must reload from the database. The other day drops to one entry and today gains
        // a second mark.
        controller.resume();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, marks(calendar, other));
        assertEquals(2, marks(calendar, today));
    }

    /**
     * Long-presses a row, checks that the menu holds six options and picks one by position. It
     * then lets posted work run and lays the list out again, because later checks read rows
     * through getChildAt.
     */
    private static void pick(RecyclerView list, int row, int option) {
        list.getChildAt(row).findViewById(R.id.row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, menu.getListView().getAdapter().getCount());
        menu.getListView().performItemClick(null, option, option);
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 480, list.getMeasuredHeight());
    }
}
