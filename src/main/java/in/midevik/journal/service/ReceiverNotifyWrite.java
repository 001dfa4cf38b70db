package in.midevik.journal.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import in.midevik.journal.R;
import in.midevik.journal.ui.addentry.ActivityRichText;
import in.midevik.journal.ui.addentry.ActivityRichTextDark;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.Logger;

/*
  Shows the "write entry" notification and schedules the next one.
*/
public class ReceiverNotifyWrite extends BroadcastReceiver {
    private static final String TAG = "ReceiverNotifyWrite";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(TAG, "onReceive");

      //NotificationCompat.Builder helps us to build Notification.
        NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.lucid_dream_notify)
                        .setContentTitle(context.getString(R.string.notify_writeat_title))
                        .setContentText(context.getString(R.string.notify_write_message));
        // Passing true makes the notification dismiss itself once tapped.
        mBuilder.setAutoCancel(true);

        Intent intentRich;
        /*based on theme, loading richtext activity with corresponding theme
          either light or dark
        */
        int light_dark = LApplication.getPrefInt("light_dark", 1);
        if (1 == light_dark) {
            intentRich = new Intent(context, ActivityRichText.class);
        } else {
            intentRich = new Intent(context, ActivityRichTextDark.class);
        }

        // An "entry_action" of 1 tells the rich text screen it was opened from this notification.
        intentRich.putExtra("entry_action", 1);
        // The id is always 0, so each new notification replaces the previous one and never stacks.
        int mNotificationId = 0;

        //Assigning intent to notification Builder.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intentRich,PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(mNotificationId, mBuilder.build());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Each firing schedules the next one under request code 1188, so the reminder repeats only
        // while this preference stays on; turning it off stops the chain after the current
        // notification, and the next start with it on sets the alarm again.
        if (pref.getBoolean("auto_notify_check", true)) {
            LApplication.setAlarm(context,
                    LApplication.getPrefInt("auto_night_mode_from_hour", 21),
                    LApplication.getPrefInt("auto_night_mode_from_min", 0), 1188);
        } else {
            LApplication.saveBoolean("alarm_set", false);
        }
    }

}
