package styled.toast.lib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Toast;

/**
 * Replacement of the styled-toast library, which no registry serves: a plain Toast whose
 * background is tinted by kind (alert amber, info blue, error red, notice green). The icon
 * flag is taken and not drawn.
 */
public class ToastHelper {

    private static Toast make(Context context, CharSequence message, int duration, int colour) {
        Toast toast = Toast.makeText(context, message, duration);
        View view = toast.getView();
        if (view != null && view.getBackground() != null) {
            view.getBackground().setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
        return toast;
    }

    public static Toast makeAlert(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFFF57C00);
    }

    public static Toast makeAlert(Context context, CharSequence message, int duration, boolean withIcon) {
        return makeAlert(context, message, duration);
    }

    public static Toast makeInfo(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFF1976D2);
    }

    public static Toast makeError(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFFD32F2F);
    }

    public static Toast makeNotice(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFF388E3C);
    }

    public static Toast makeNotice(Context context, CharSequence message, int duration, boolean withIcon) {
        return makeNotice(context, message, duration);
    }
}
