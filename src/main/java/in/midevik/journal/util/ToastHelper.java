/*
 * Shows toasts with the styled toast library using the application context: resource ids as long
 * alert toasts, plain text as short notice toasts.
 */
package in.midevik.journal.util;

import android.widget.Toast;

public class ToastHelper
{
    public static void showToast(int resId)
    {
        styled.toast.lib.ToastHelper.makeAlert(LApplication.getAppContext(), LApplication.getAppContext().getString(resId), Toast.LENGTH_LONG).show();
    }

    public static void showToast(String text)
    {
        styled.toast.lib.ToastHelper.makeNotice(LApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }
}
