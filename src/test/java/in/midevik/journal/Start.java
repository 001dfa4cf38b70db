/*
 * Runs the app's launcher screen under Robolectric with native graphics and prints it out. Every
 * visible, non-empty text on the screen goes to standard output, then the whole window is drawn
 * into a bitmap and written as a PNG. The launcher class comes from the package manager's launch
 * intent, so the test follows whatever activity the manifest declares as the launcher.
 */
package in.midevik.journal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the manifest's launcher activity, prints the texts on its
 * screen and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is built from the manifest's launcher entry; its component carries the
        // class name loaded on the next lines.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        ShadowLooper.idleMainLooper(); // the first start recreates the screen once
        Activity activity = controller.get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName() + ": " + activity.getTitle());
        printTexts(screen);

        // The bitmap takes the size of the decor view after setup, so the window must already be
        // laid out; Bitmap.createBitmap rejects a width or height of zero.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. A view that is INVISIBLE or GONE is skipped together with
     * its whole subtree. Buttons and edit fields are TextViews as well, so their labels and
     * contents are printed too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
