package in.midevik.journal.util;

import android.widget.Toast;

/**
 * Long toasts for resource ids, short toasts for raw text.
 */
public class ToastHelper
{
    public static void showToast(int resId)
    {
        a.a.a.b.a(LApplication.getAppContext(), LApplication.getAppContext().getString(resId), Toast.LENGTH_LONG).show();
    }

    public static void showToast(String text)
    {
        a.a.a.b.c(LApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }
}
