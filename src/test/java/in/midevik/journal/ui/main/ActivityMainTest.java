/*
 * Drives ActivityMain through Robolectric as a launcher start. It checks the screen's first-start
 * state, theme picker and night mode, the remove-ads item, the reminder alarm, the update banner
 * from remote config, the rating dialog, and the unlock request on return. launch() destroys any
 * earlier controller before building a new one, so each "next start" is a fresh activity reading
 * what the previous one saved. choose() selects a menu item on whichever toolbar is present and
 * idles so that recreations settle. tearDown destroys the last controller without a null check, so
 * every test must call launch.
 */
package in.midevik.journal.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.ads.consent.ConsentStatus;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.RemoteValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import in.midevik.journal.Entries;
import in.midevik.journal.R;
import in.midevik.journal.service.ReceiverNotifyWrite;
import in.midevik.journal.ui.lock.ActivityUnlock;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.ThemeOption;

/** The main screen's start, its menu's theme and billing items, and what it does on start and resume. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMain> controller;

    /**
     * Destroying the earlier activity first means only one ActivityMain is alive at a time, and
     * the next one starts from stored preferences.
     */
    private ActivityMain launch() {
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildActivity(ActivityMain.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle(10); // the first start recreates the screen once
        return controller.get();
    }

    /**
     * Advances the paused main looper's clock by millis, running every task due in that time,
     * including posted recreations and delayed dialogs.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * The layout in use holds only one of the two toolbars, depending on night mode; the light one
     * is looked for first.
     */
    private Toolbar toolbar() {
        Toolbar light = controller.get().findViewById(R.id.toolbar_light);
        return light != null ? light : controller.get().findViewById(R.id.toolbar_dark);
    }

    private int toolbarColor() {
        // Assumes a plain ColorDrawable background; any other drawable fails the cast.
        return ((ColorDrawable) toolbar().getBackground()).getColor();
    }

    private void choose(int id) {
        // Calls onOptionsItemSelected directly instead of clicking, then idles 300 ms so a dialog
        // can show or a recreation can finish.
        MenuItem item = toolbar().getMenu().findItem(id);
        controller.get().onOptionsItemSelected(item);
        idle(300);
    }

    @Test
    public void startsThemedOnItsEntryListWithConsentAndAdsSilent() {
        ActivityMain main = launch();
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
        assertEquals(R.id.toolbar_light, toolbar().getId());
        // A first start applies the theme at index 9 of ThemeOption.themes, which is the default.
        assertEquals(ThemeOption.themes.get(9).primaryColor, toolbarColor());
        // one entry list, also after the first start's recreation
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EntryListFragment).count());
        assertEquals(View.VISIBLE, main.findViewById(R.id.entry_list).getVisibility());
        // Consent ends non-personalized without showing any dialog, and both the top ad and the
        // banner container stay hidden.
        assertEquals(ConsentStatus.NON_PERSONALIZED, LApplication.consentStatus);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, main.findViewById(R.id.top_ad_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_ad_container).getVisibility());
    }

    @Test
    public void themePickerAndNightModeRecreateTheScreenAndTheNextStartKeepsThem() {
        launch();
        choose(R.id.action_theme_select);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.themes_grid);
        // The picker lists 16 themes. Tapping index 3 moves the check there from the default 9,
        // and the positive button then applies it and recreates the screen.
        assertEquals(16, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.selected_check).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(9).findViewById(R.id.selected_check).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(ThemeOption.themes.get(3).primaryColor, toolbarColor());
        // A fresh launch reads the saved choice, so theme 3 survives a restart.
        launch();
        assertEquals(ThemeOption.themes.get(3).primaryColor, toolbarColor());

        choose(R.id.action_night_mode);
        // Night mode switches to the dark toolbar with theme 15's colour, whatever light theme is
        // chosen. Turning it off restores theme 3, so the light choice is kept separately.
        assertEquals(R.id.toolbar_dark, toolbar().getId());
        assertEquals(ThemeOption.themes.get(15).primaryColor, toolbarColor());
        launch();
        assertEquals(R.id.toolbar_dark, toolbar().getId());
        assertTrue(toolbar().getMenu().findItem(R.id.action_night_mode).isChecked());
        choose(R.id.action_night_mode);
        assertEquals(R.id.toolbar_light, toolbar().getId());
        assertEquals(ThemeOption.themes.get(3).primaryColor, toolbarColor());
    }

    @Test
    public void scrolledThemeSwatchesKeepTheirOwnColourAndCheck() {
        launch();
        choose(R.id.action_theme_select);
        GridView grid = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.themes_grid);
        // At 300x150, only some swatches are laid out. Scrolling 200 px makes the grid reuse
        // views, so each visible child's position is its index plus the first visible position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 150);
        grid.scrollListBy(200);
        for (int i = 0; i < grid.getChildCount(); i++) {
            int position = grid.getFirstVisiblePosition() + i;
            View swatch = grid.getChildAt(i);
            LayerDrawable layers = (LayerDrawable) swatch.getBackground().getCurrent();
            // Layer 1 of the swatch background holds its theme colour; a reused view must show its
            // new position's colour and check, with only 9 checked.
            assertEquals(ThemeOption.themes.get(position).primaryColor,
                    ((GradientDrawable) layers.getDrawable(1)).getColor().getDefaultColor());
            assertEquals(position == 9 ? View.VISIBLE : View.INVISIBLE, swatch.findViewById(R.id.selected_check).getVisibility());
        }
    }

    @Test
    public void removeAdsOnTheUnpaidStoreBuysNothing() {
        ActivityMain main = launch();
        MenuItem removeAds = toolbar().getMenu().findItem(R.id.action_remove_ads);
        assertTrue(removeAds.isVisible());
        choose(R.id.action_remove_ads);
        // Reading with default 2 shows that choosing the item stored 1 under
        // product_remove_ads_journal_1. The item stays visible and no purchase activity is
        // started.
        assertEquals(1, LApplication.getPrefInt("product_remove_ads_journal_1", 2));
        assertTrue(toolbar().getMenu().findItem(R.id.action_remove_ads).isVisible());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void reminderAlarmIsSetOnce() {
        launch();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(manager);
        // Exactly one alarm, aimed at ReceiverNotifyWrite and due at 21:00 local time.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(ReceiverNotifyWrite.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        manager.cancel(alarm.operation);
        // After cancelling, a new start schedules nothing, so the alarm is set on the first start
        // only, not on every start.
        launch();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void updateBannerFollowsRemoteConfigAndItsCloseButtonHidesIt() {
        // Seeds the values that remote config returns. With version code 5 and whats_new set, the
        // banner shows that text.
        RemoteValues.fetched("current_version_code", "5");
        RemoteValues.fetched("whats_new", "Faster search");
        try {
            ActivityMain main = launch();
            assertEquals(View.VISIBLE, main.findViewById(R.id.rl_ad_container).getVisibility());
            assertEquals("Faster search", ((TextView) main.findViewById(R.id.tv_title_text)).getText().toString());
            main.findViewById(R.id.iv_close_button).performClick();
            assertEquals(View.GONE, main.findViewById(R.id.rl_ad_container).getVisibility());
            // The close button's choice is kept, so the next start leaves the banner hidden.
            main = launch();
            assertEquals(View.GONE, main.findViewById(R.id.rl_ad_container).getVisibility());
        } finally {
            // Restores version code 2 and an empty whats_new, then activates them, so later tests
            // in the same run see no banner.
            RemoteValues.fetched("current_version_code", "2");
            RemoteValues.fetched("whats_new", "");
            FirebaseRemoteConfig.getInstance().activateFetched();
        }
    }

    @Test
    public void ratingDialogShowsOnceAfterThreeEntries() {
        Entries.add("", "one");
        Entries.add("", "two");
        launch();
        idle(500);
        // With two entries, no dialog appears. A third entry makes the rating dialog show on the
        // next start.
        assertNull(ShadowDialog.getLatestDialog());
        Entries.add("", "three");
        launch();
        idle(500);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        rating.findViewById(R.id.tv_later).performClick();
        assertFalse(rating.isShowing());
        launch();
        idle(500);
        // "Later" closes it, and the next start shows nothing new: one dialog shown in the whole
        // test.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withALockSetTheUnlockScreenShowsOnReturn() {
        // The first start is left to settle consent before lock_set is stored, so the second start
        // is a normal later start.
        launch(); // the first start asks for consent
        LApplication.saveBoolean("lock_set", true);
        ActivityMain main = launch(); // a later start, which keeps the answer
        // Starting with a lock set requests nothing; only a stop-and-restart cycle requests
        // ActivityUnlock.
        assertNull(shadowOf(main).getNextStartedActivity());
        controller.pause().stop().restart().start().resume();
        Intent unlock = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityUnlock.class.getName(), unlock.getComponent().getClassName());
    }
}
