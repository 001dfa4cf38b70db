/*
 * Tests the editor's photo strip with real JPEG files. Camera and gallery results are delivered
 * through Robolectric's activity-result shadow. MediaScanner answers the media-store call made for
 * a camera target. AsyncTasks run inline, so scaling and copying finish before each assertion. The
 * helpers share one flow: choose opens the attach dialog and returns the intent that was launched,
 * pick feeds a gallery result back, and paths reads the adapter's list, where a trailing "Add
 * more" entry appears when there is room. The tests check scaling with EXIF rotation, reordering
 * by dragging, deletion from disk, the cap of 25 images, and what gets saved to the row's images
 * column.
 */
package in.midevik.journal.ui.addentry;

import static in.midevik.journal.ui.addentry.ActivityRichTextTest.app;
import static in.midevik.journal.ui.addentry.ActivityRichTextTest.dialog;
import static in.midevik.journal.ui.addentry.ActivityRichTextTest.idle;
import static in.midevik.journal.ui.addentry.ActivityRichTextTest.laidOut;
import static in.midevik.journal.ui.addentry.ActivityRichTextTest.open;
import static in.midevik.journal.ui.addentry.ActivityRichTextTest.row;
import static in.midevik.journal.ui.addentry.ActivityRichTextTest.save;
import static in.midevik.journal.ui.addentry.ActivityRichTextTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

import in.midevik.journal.R;
import in.midevik.journal.adapter.ImageGridAdapter;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.util.LApplication;

/** Photos in the editor: camera and gallery results as Robolectric delivers them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRichTextPhotosTest {

    /**
     * Stands in for the system's media scanner, which the platform asks to index a camera's
     * file:// target for apps of this target SDK; it answers with the same file.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        // Nothing else is asked of it.
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // The copies land under external storage in Journal/Images, as the first test asserts, so
        // the permission has to be granted before the editor opens.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering under MediaStore.AUTHORITY routes the platform's media-store calls to
        // MediaScanner instead of a missing provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Every AsyncTask then runs synchronously on the calling thread, so the images are scaled
        // and copied by the time receiveResult and idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A JPEG of noise, so it is well over the 120 KB under which the task only renames. */
    static File jpeg(File file, int width, int height, int orientation) throws Exception {
        // Random pixels barely compress, so even a few hundred pixels square gives a large file.
        // The seed is the width, so each size always produces the same bytes.
        int[] pixels = new int[width * height];
        Random random = new Random(width);
        for (int i = 0; i < pixels.length; i++) {
            // OR-ing in 0xFF000000 makes every pixel fully opaque whatever the random int was.
            pixels[i] = 0xFF000000 | random.nextInt();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation is written as an EXIF tag after compressing, because Bitmap.compress
        // writes no orientation of its own.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    static Intent choose(Activity editor, int source) {
        // The attach menu item opens a source dialog; clicking the camera or gallery view in it
        // must start exactly one activity, which is returned.
        shadowOf(editor).clickMenuItem(R.id.action_attach);
        dialog().findViewById(source).performClick();
        return shadowOf(editor).getNextStartedActivity();
    }

    static void pick(Activity editor, Intent result, ClipData images) {
        // When images is null the intent keeps whatever setData gave it, which is how the tests
        // deliver a single picked image.
        result.setClipData(images);
        Intent gallery = choose(editor, R.id.gallery);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Both source dialogs are handled by the same choose call; the gallery's intent action is
        // checked before its result is delivered.
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, result);
        idle();
    }

    static Uri cached(String name, int width, int height) throws Exception {
        // Each cached file is a plain JPEG with normal orientation, so only its size can change
        // when the editor copies it.
        return Uri.fromFile(jpeg(new File(app().getCacheDir(), name), width, height, ExifInterface.ORIENTATION_NORMAL));
    }

    static RecyclerView strip(Activity editor) {
        return editor.findViewById(R.id.attachment_list);
    }

    static ArrayList<String> paths(Activity editor) {
        // This list is the adapter's own list, not a copy, which is why it can be compared with
        // assertSame against LApplication's history list.
        return ((ImageGridAdapter) strip(editor).getAdapter()).getPaths();
    }

    static int[] size(String path) {
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    @Test
    public void cameraAndGalleryImagesAreScaledShownReorderedDeletedAndSaved() throws Exception {
        ActivityRichText editor = open(1, -1);
        Intent camera = choose(editor, R.id.camera);
        // A cancelled camera result adds nothing, so the strip stays hidden.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.GONE, strip(editor).getVisibility());

        camera = choose(editor, R.id.camera);
        // The camera intent names its output file in EXTRA_OUTPUT. The test writes a 3000x2000
        // frame tagged ROTATE_90 there, just as a camera app would.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 3000, 2000, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        // Two items in one ClipData stand for a multi-select from the gallery.
        ClipData two = ClipData.newRawUri("", cached("big.jpg", 1000, 800));
        two.addItem(new ClipData.Item(cached("other.jpg", 900, 600)));
        pick(editor, new Intent(), two);

        ArrayList<String> paths = paths(editor);
        assertEquals(View.VISIBLE, strip(editor).getVisibility());
        // Three images, plus the "Add more" entry as the last item.
        assertEquals(4, paths.size());
        assertEquals("Add more", paths.get(3));
        // Once copied, the camera's own file is deleted.
        assertFalse(shot.exists());
        File folder = new File(Environment.getExternalStorageDirectory(), "Journal/Images");
        for (int i = 0; i < 3; i++) {
            assertEquals(folder, new File(paths.get(i)).getParentFile());
        }
        // The 3000x2000 frame turned 90 degrees is 2000x3000. Scaled down to 1440 high (a factor
        // of 0.48), it becomes 960x1440, so the width and height both reflect the rotation.
        assertEquals(960, size(paths.get(0))[0]);
        assertEquals(1440, size(paths.get(0))[1]);
        // The 1000x800 gallery picture keeps its width of 1000.
        assertEquals(1000, size(paths.get(1))[0]);

        RecyclerView list = laidOut(strip(editor));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        Intent viewer = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivityViewImage.class.getName(), viewer.getComponent().getClassName());
        // The viewer is told which photo was tapped; here it is the second one, index 1.
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertSame(paths, LApplication.getHistoryList());

        // The paths are captured before the drag, because the adapter list is reordered in place.
        String shotPath = paths.get(0), big = paths.get(1), other = paths.get(2);
        // a long press on the first photo, then a drag along the strip past the second
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // After ACTION_DOWN, idling for a second lets the long-press timeout pass, which starts
        // the drag before any move arrives.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Each move puts the finger one item width plus 12 px to the right, past the centre of
            // the second photo, so the first two photos swap: big comes first, then the camera
            // shot.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + first.getWidth() + 12, y, 0));
        }
        idle();
        // After the swap, position 2 still holds "other"; the delete asks for confirmation, given
        // by the positive button.
        laidOut(list).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.delete_button).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(other).exists());
        title(editor).setText("Photos");
        save(editor);
        // The images column keeps only file names, comma-joined in the strip's new order; the
        // deleted photo is gone and "Add more" is never saved.
        assertEquals(new File(big).getName() + "," + new File(shotPath).getName(), row(1).images);
    }

    @Test
    public void anOlderEntryKeepsItsTextWhenAPhotoIsRemovedAndWhenStarred() throws Exception {
        // a row from before the upgrade: no plain text, no version
        new NotesDatabase(app()).getWritableDatabase().execSQL("INSERT INTO table_notes_midevik"
                + " (year, month, date, hour, min, date_time, description, starred) VALUES (2015, 0, 2, 10, 5, 0, 'Old days', 0)");
        // The raw insert is the first row of a fresh database, so it gets id 1; entry_action 2
        // opens it for editing.
        ActivityRichText editor = open(2, 1);
        pick(editor, new Intent().setData(cached("old.jpg", 500, 400)), null);
        laidOut(strip(editor)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The old row has its words only in description. Both after the photo is removed and after
        // the star is toggled, getEntryText must still return them.
        assertEquals("Old days", new NotesDatabase(app()).getEntryText(1));
        shadowOf(editor).clickMenuItem(R.id.action_star);
        assertEquals("Old days", new NotesDatabase(app()).getEntryText(1));
    }

    @Test
    public void theStripTakesAtMostTwentyFiveImages() throws Exception {
        // This builds 24 names, p0.jpeg to p23.jpeg, so only one slot is left below the cap of 25.
        StringBuilder names = new StringBuilder("p0.jpeg");
        for (int i = 1; i < 24; i++) {
            names.append(",p").append(i).append(".jpeg");
        }
        int id = (int) new NotesDatabase(app()).insertEntry(new EntryRecord(2021, 0, 1, 9, 0, "January", "Friday", 0L,
                "", "Many<br />", 0, 0, "Many", "Many", 0, "", names.toString(), 2, ""));
        ActivityRichText editor = open(2, id);
        // 24 images plus "Add more" make 25 items.
        assertEquals(25, paths(editor).size());
        ClipData two = ClipData.newRawUri("", cached("one.jpg", 500, 400));
        two.addItem(new ClipData.Item(cached("two.jpg", 500, 400)));
        // Of the two picked images only one fits: 24 + 1 = 25. The other is refused with a toast,
        // and the "Add more" entry drops out because the strip is full.
        pick(editor, new Intent(), two);
        assertEquals("No more images can be attached", ShadowToast.getTextOfLatestToast());
        assertEquals(25, paths(editor).size());
        assertFalse(paths(editor).contains("Add more"));
        save(editor);
        // All 25 names, including the newly copied one, reach the images column.
        assertEquals(25, row(id).images.split(",").length);
    }

    @Test
    public void aSecondConfirmedDeleteOfTheSameImageRemovesNothingMore() throws Exception {
        ActivityRichText editor = open(1, -1);
        pick(editor, new Intent().setData(cached("only.jpg", 500, 400)), null);
        View delete = laidOut(strip(editor)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button);
        // Two confirmation dialogs are opened for the same photo before either is answered.
        // Confirming both must remove it once and leave an empty, hidden strip.
        delete.performClick();
        AlertDialog first = dialog();
        delete.performClick();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(paths(editor).isEmpty());
        assertEquals(View.GONE, strip(editor).getVisibility());
    }

    @Test
    public void backOnANewEntryWithOnlyImagesAsksBeforeDroppingThem() throws Exception {
        ActivityRichText editor = open(1, -1);
        pick(editor, new Intent().setData(cached("only.jpg", 500, 400)), null);
        File image = new File(paths(editor).get(0));
        // A new entry with no text but an image is not dropped silently. Back shows a dialog whose
        // positive button reads "Discard".
        editor.onBackPressed();
        AlertDialog ask = dialog();
        assertEquals("Discard", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Declining keeps the editor open and the copied file on disk.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(editor.isFinishing());
        assertTrue(image.exists());
        editor.onBackPressed();
        // Discarding finishes the editor, deletes the copied file and inserts no row.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertFalse(image.exists());
        assertEquals(0, new NotesDatabase(app()).countEntries());
    }
}
