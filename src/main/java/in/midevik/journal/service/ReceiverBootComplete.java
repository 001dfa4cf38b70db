package in.midevik.journal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.Logger;

/* onReceive re-schedules the app's alarm when the boot broadcast arrives,
  provided auto notification is enabled.
 */
public class ReceiverBootComplete extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("========", "booot complete");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // No alarm survives a reboot, so the one marked as set before it is gone.
        LApplication.saveBoolean("alarm_set", false);
        // Auto notification counts as on when the preference has never been stored.
        if (pref.getBoolean("auto_notify_check", true)) {
            // The cancel first clears any pending alarm with the same 1188 request code.
            LApplication.cancelAlarm(context, 1188);
            // This uses the night-mode start time, as ActivityMain and ReceiverNotifyWrite do.
            LApplication.setAlarm(context,
                    LApplication.getPrefInt("auto_night_mode_from_hour", 21),
                    LApplication.getPrefInt("auto_night_mode_from_min", 0), 1188);
            LApplication.saveBoolean("alarm_set",true);
        }
    }



}
