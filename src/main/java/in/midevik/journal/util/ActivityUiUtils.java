/*
 * Two static helpers that style an Activity's window, one from its theme and one from the default
 * SharedPreferences. applyTaskDescription runs only on API 21 and later: it builds the task
 * description shown in the recents screen from the theme's colorPrimary and a decoded drawable.
 * applyHideUi sets FLAG_SECURE when the "hide_ui" preference is true. FLAG_SECURE keeps the window
 * out of screenshots and non-secure displays.
 */
package in.midevik.journal.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.WindowManager;

import in.midevik.journal.R;

public class ActivityUiUtils {

    public static void applyTaskDescription(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = activity.getTheme();
            // Passing true for resolveRefs follows attribute references, so typedValue.data holds
            // the final color int rather than a reference id.
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
            final int colorPrimary = typedValue.data;
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), 2131230843);
            // A null label leaves the task labelled with the activity's own label.
            activity.setTaskDescription(new ActivityManager.TaskDescription(null,
                    icon, colorPrimary));
            icon.recycle();
        }
    }

    public static void applyHideUi(Activity activity) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preference defaults to false, so the flag is only set after the user turns it on.
        boolean hideUI = sharedPref.getBoolean("hide_ui", false);
        if (hideUI) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
