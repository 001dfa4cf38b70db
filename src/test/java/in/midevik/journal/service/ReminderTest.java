/*
 * Drives the daily writing reminder from start to finish. Starting the main screen schedules one
 * alarm at the stored time. Firing that alarm posts a notification that opens a new entry in the
 * editor, and it schedules the next alarm. A boot broadcast puts the alarm back after a reboot.
 * The settings switch is toggled through SettingsTest.click, which checks that while the reminder
 * is off, a firing leaves no next alarm and a reboot sets none. alarmAt730 is the check shared by
 * every step.
 */
package in.midevik.journal.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import in.midevik.journal.ui.addentry.ActivityRichText;
import in.midevik.journal.ui.main.ActivityMain;
import in.midevik.journal.ui.settings.ActivitySettings;
import in.midevik.journal.ui.settings.SettingsTest;
import in.midevik.journal.util.LApplication;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /** The one alarm set, checked to ring at 07:30 within the next day. */
    private static ShadowAlarmManager.ScheduledAlarm alarmAt730(AlarmManager alarms) {
        // Exactly one alarm must be pending, so a second copy scheduled on top of the first would
        // fail this check.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The trigger must fall within the next 24 hours: if the clock reads 08:00, the next 07:30
        // is 23.5 hours ahead, which is 84600000 ms and inside the limit.
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 86400000L);
        return alarm;
    }

    @Test
    public void dailyReminderIsSetNotifiesAndComesBackAfterReboot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The reminder time is read from these two keys; setting 7 and 30 before the main screen
        // starts is what makes alarmAt730 expect 07:30.
        LApplication.saveInt("auto_night_mode_from_hour", 7);
        LApplication.saveInt("auto_night_mode_from_min", 30);

        // Starting the main screen is what schedules the first alarm; idling the looper runs the
        // work it posts.
        Robolectric.buildActivity(ActivityMain.class).setup();
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmAt730(alarms);

        // It rings in a fresh process, where no screen has set the theme yet.
        ReflectionHelpers.setStaticField(LApplication.class, "lightDark", 0);
        // Firing the alarm has to post the notification and also schedule the next alarm, which
        // the alarmAt730 call a few lines down confirms.
        shadowOf(alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        alarmAt730(alarms);
        // Sending the notification's PendingIntent should start the editor with entry_action 1,
        // the same value the editor tests use for a new entry.
        notification.contentIntent.send();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityRichText.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("entry_action", 0));

        // A reboot drops every alarm.
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        // With the alarm cancelled by hand, only the boot receiver can set it again, so the check
        // after the idle shows that the receiver reschedules it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        alarmAt730(alarms);

        // Switched off in the settings, it rings once more and sets no next one; switched on
        // again, the next start sets it.
        SettingsTest.click(Robolectric.buildActivity(ActivitySettings.class).setup().get(), "auto_notify_check");
        // The switch is off at this point: the pending alarm still rings, but afterwards nothing
        // is left scheduled.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // A second click turns the switch back on; the alarm comes back only once the main screen
        // starts again on the next line.
        SettingsTest.click(Robolectric.buildActivity(ActivitySettings.class).setup().get(), "auto_notify_check");
        Robolectric.buildActivity(ActivityMain.class).setup();
        ShadowLooper.idleMainLooper();
        alarmAt730(alarms);

        // Off again, the reminder comes back no more after a reboot.
        SettingsTest.click(Robolectric.buildActivity(ActivitySettings.class).setup().get(), "auto_notify_check");
        // The cancel stands in for the reboot wiping alarms; with the switch off, the broadcast
        // must leave the schedule empty.
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
