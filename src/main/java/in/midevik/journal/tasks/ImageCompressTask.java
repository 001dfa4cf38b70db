package in.midevik.journal.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import in.midevik.journal.util.LApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Copies images into the app's image directory, compresses them to at most 1440 pixels on the
 * longest side, and returns their new paths through the callback.
 */
public class ImageCompressTask extends AsyncTask<Void, Void, Void> {
    //Source path of the images
    private String sourcePath;
    //URI's of the source images
    private ArrayList<Uri> uris;
    //Array of compressed images
    private ArrayList<String> compressedPaths;
    //Callback for notifying the compression task's state
    private final Callback callback;
    //Compression mode
    private final int mode;

    /**
     * Constructor for compressing a single image file.
     *
     * @param imageSrc Source path of the image
     * @param mode     Compression mode; 111 compresses the image at the source path
     * @param listener Callback for notifying the compression state
     */
    public ImageCompressTask(String imageSrc, int mode, Callback listener) {
        //Decides which source is compressed
        this.mode = mode;
        //Set the source path for the image file
        sourcePath = imageSrc;
        //Listener for the callback mechanism
        callback = listener;
    }

    /**
     * Constructor for compressing images given by content URIs.
     *
     * @param imageUris URI's of the images to be added to the journal
     * @param mode      Compression mode
     * @param listener  Callback for notifying the compression state
     */
    public ImageCompressTask(ArrayList<Uri> imageUris, int mode, Callback listener) {
        // With any mode other than 111 the URI list is used; with mode 111 it is null and the
        // single source path is used instead.
        this.mode = mode;
        //The URI's of the images
        uris = imageUris;
        // The callback may be called from the worker thread through onError, as well as from the
        // UI thread.
        callback = listener;
    }

    /**
     * Calculates what should be the sample size to reduce the image file size in order not to
     * exhaust memory.
     *
     * @param options   Contains properties of the target image file to be compressed
     * @param reqWidth  Required width for the compressed image
     * @param reqHeight Required height for the compressed image
     * @return Ideal sample size when compressing this image
     */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        //Calculated sample size
        int inSampleSize;

        //Height of the image
        int height = options.outHeight;
        //Width of the image
        int width = options.outWidth;

        //If the height and width is greater than that of the required
        if (height > reqHeight || width > reqWidth) {
            //Height ratio
            int heightRatio = Math.round((float) height / (float) reqHeight);
            //Width ratio
            int widthRatio = Math.round((float) width / (float) reqWidth);

            //Use the smaller of the two ratios
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        } else {
            // Images already within the target size are decoded at full size.
            inSampleSize = 1;
        }

        // The int product is computed before it is widened to float, so a very large image could
        // overflow.
        final float totalPixels = width * height;

        // The cap is twice the target pixel count. For example, a 1440x1080 target gives a cap of
        // 3,110,400 pixels, so a 4000x3000 image (12,000,000 pixels) needs a sample size of 2,
        // since 12,000,000 / 4 = 3,000,000.
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Keeps raising the sample size until the decoded pixel count is at or under the cap; a
        // zero-sized target makes the cap 0, and then the loop never ends.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            // The decoder may round this up to a power of two, so the real decoded size can be
            // smaller than this calculation assumes.
            inSampleSize++;
        }

        //Return what should be the sample size for the compression
        return inSampleSize;
    }


    /**
     * We check the size of the uncompressed file against allowed maximum and only if the file size
     * is above an allowed maximum should it be compressed.
     *
     * @param imageFile File whose size will be evaluated
     * @return Size of the file in kilo bytes
     */
    private int sizeInKb(File imageFile) {
        // Whole kilobytes, rounded down; for example, 123,000 bytes gives 120.
        return Integer.parseInt(String.valueOf(imageFile.length() / 1024));
    }

    /**
     * The source image is in memory and it is used to be re-drawn, re-scaled into a new bitmap
     *
     * @param sourcePath      Source path of the source image
     * @param destinationPath Path to where the compressed image will be written to
     */
    private void compressImage(String sourcePath, String destinationPath) {
        //Prepare tools to scale the image down
        BitmapFactory.Options options = new BitmapFactory.Options();
        //We are only interested in the dimensions of the image, without actually loading the image.
        //This is where the memory saving happens (reducing the dimensions of the bitmap and its
        //allocated memory)
        options.inJustDecodeBounds = true;
        //Only the bounds of the source image are decoded here
        Bitmap sourceImage = BitmapFactory.decodeFile(sourcePath, options);

        //Height of the target image
        int targetHeight;
        //Width of the target image
        int targetWidth;

        //Get the height of the source image
        int HEIGHT = options.outHeight;
        //Get the width of the source image
        int WIDTH = options.outWidth;

        //The aspect ratio computed by dividing width by the height
        float ratio = (float) WIDTH / (float) HEIGHT;

        //Longest side allowed for the compressed image
        final int max = 1440;

        // Only images with a side longer than 1440 are scaled down.
        if (HEIGHT > max || WIDTH > max) {

            // The longer side becomes 1440 and the other is scaled in proportion. For example,
            // 3000x4000 gives a target of 1080x1440.
            targetHeight = max;
            // For a square image the ratio is exactly 1, so both sides stay at 1440.
            targetWidth = max;

            //The picture is in PORTRAIT mode
            if (ratio < 1) {
                // Worked as a float and then truncated toward zero.
                targetWidth = (int) (targetHeight / (float) HEIGHT * WIDTH);
            } else if (ratio > 1) {
                //The picture is in LANDSCAPE mode
                targetHeight = (int) (targetWidth / (float) WIDTH * HEIGHT);
            }
        } else {
            // The image keeps its original size, but it is still decoded, redrawn and re-encoded
            // as JPEG.
            targetHeight = HEIGHT;
            targetWidth = WIDTH;
        }

        //Calculate what should be the sample size of the image.
        options.inSampleSize = calculateSampleSize(options, targetWidth, targetHeight);

        //Load the image itself this time, sampled down to use less memory
        options.inJustDecodeBounds = false;
        // These purgeable and input-sharing flags are deprecated and are ignored on newer
        // platforms.
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 16 KB scratch buffer for decoding.
        options.inTempStorage = new byte[16 * 1024];

        // If the decode runs out of memory, the error is reported and nothing is written.
        try {
            //Re-load the bitmap with minimal size
            sourceImage = BitmapFactory.decodeFile(sourcePath, options);
        } catch (OutOfMemoryError oomError) {
            oomError.printStackTrace();
            callback.onError();
            return;
        }

        //The destination bitmap. This will be used to write the new compressed image
        Bitmap destinationImage = null;
        //Width of the destination image
        int destinationWidth;
        //Height of the destination image
        int destinationHeight;
        // If allocating the ARGB_8888 bitmap fails, the error is reported and nothing is written.
        try {
            //Have the destination dimensions set
            destinationWidth = targetWidth;
            // ARGB_8888 uses 4 bytes per pixel, so a 1440x1080 bitmap needs about 6.2 MB.
            destinationHeight = targetHeight;
            //Set the bitmap for writing to
            destinationImage = Bitmap.createBitmap(destinationWidth,
                    destinationHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError oomError) {
            oomError.printStackTrace();
            callback.onError();
            return;
        }

        //Scaling factor for the image width
        float scaleX = (float) targetWidth / (float) options.outWidth;
        //Scaling factor for the image height
        float scaleY = (float) targetHeight / (float) options.outHeight;
        //Pixel position of the pivot point around which the image will be scaled
        float pivotX = (float) targetWidth / 2f;
        //Pixel position of the pivot point around which the image will be scaled
        float pivotY = (float) targetHeight / 2f;

        //Matrix used in the transformation of the image
        Matrix matrix = new Matrix();
        //Scale the image with the given scaling factors around the pivot point
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);

        //A canvas is used to re-draw the image according to the given matrix
        Canvas canvas = new Canvas(destinationImage);
        //Initialize the canvas' matrix with the given matrix
        canvas.setMatrix(matrix);

        //Draw the image to the canvas
        canvas.drawBitmap(sourceImage, pivotX - sourceImage.getWidth() / 2,
                pivotY - sourceImage.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Any orientation value other than 3, 6 or 8 leaves the identity matrix, so the image is
        // copied without rotation.
        try {
            //Read the orientation information from the source file
            ExifInterface exif = new ExifInterface(sourcePath);
            // The default 0 is used when the file has no orientation tag.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            //Rotation to apply according to the orientation
            Matrix rotatedMatrix = new Matrix();
            // The image is rotated after scaling, so a 90 or 270 degree rotation swaps the
            // output's width and height.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                // Orientation 6 needs a 90 degree turn to display upright.
                rotatedMatrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                // Orientation 3 needs a 180 degree turn.
                rotatedMatrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // Orientation 8 needs a 270 degree turn.
                rotatedMatrix.postRotate(270);
            }
            //Rotate the scaled image
            destinationImage = Bitmap.createBitmap(destinationImage, 0, 0, destinationImage.getWidth(),
                    destinationImage.getHeight(), rotatedMatrix, true);
        } catch (IOException ioException) {
            // The task goes on after reporting the error and still writes the unrotated image.
            callback.onError();
        }
        // The stream is not closed when compress or flush throws.
        try {
            //The destination image file
            File outFile = new File(destinationPath);
            //Use a stream to write the bitmap to the specified path
            FileOutputStream fileOutputStream = new FileOutputStream(outFile.getPath());
            // Writes JPEG at quality 85.
            destinationImage.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            // Flush before close so that all encoded bytes reach the file.
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException ioException) {
            // The partly written file is removed, so compressAll can tell the compression failed.
            new File(destinationPath).delete();
            callback.onError();
        }
    }

    /**
     * Copies and compresses the chosen images into the images folder
     */
    protected Void compressAll(Void... voids) {
        // One 1 KB buffer is reused for every URI copy.
        byte[] inputData = new byte[1024];
        //Folder where the images are stored (string resource 2131624091)
        final File dir = new File(Environment.getExternalStorageDirectory(),
                LApplication.getAppContext()
                        .getResources().getString(2131624091));

        // The result of mkdirs is ignored; if it fails, writing the files below fails.
        if (!dir.exists()) {
            // Creates any missing parent folders as well.
            dir.mkdirs();
        }

        //Mode 111 compresses the single image at the source path
        if (mode == 111) {
            // With mode 111, the original file is deleted once its compressed copy is written.
            File sourceImage = new File(sourcePath);
            // Names use the time in milliseconds, so two images handled within the same
            // millisecond would get the same name.
            String name = dir.getPath() + "/" + "db_"
                    + Calendar.getInstance().getTimeInMillis() + ".jpeg";
            // Runs synchronously, and any error inside it goes through callback.onError.
            compressImage(sourcePath, name);
            // A failed compression leaves no copy; the original then stays and no path is returned
            if (new File(name).exists()) {
                //Delete the original to prevent duplication
                sourceImage.delete();
                //This will be one of the compressed images
                compressedPaths.add(name);
            }
        } else {
            //Images given by URIs
            for (Uri uri : uris) {
                // An error skips only this URI; the loop goes on with the next one.
                try {
                    //Original image stream
                    InputStream inputStream = LApplication.getAppContext()
                            .getContentResolver().openInputStream(uri);
                    //Copy the image to a temporary file
                    File dst = new File(dir.getPath() + "/ _temp.jpeg");
                    // Both streams are closed once the copy is done.
                    OutputStream outputStream = new FileOutputStream(dst);

                    //Read dataBytes from the original inputStream and write them to the temporary
                    int length;
                    // Stops on a read of 0 or -1.
                    while ((length = inputStream.read(inputData)) > 0) {
                        // Copies only the bytes that were read; Math.max guards against a negative
                        // length.
                        outputStream.write(Arrays.copyOfRange(inputData, 0, Math.max(0, length)));
                    }
                    inputStream.close();
                    outputStream.close();
                    // Every URI writes to the same temporary file, so it must be renamed or
                    // deleted before the next URI is handled.
                    String name = dir.getPath() + "/" + "db_"
                            + Calendar.getInstance().getTimeInMillis() + ".jpeg";
                    // Images of 120 KB or less skip scaling and keep their original bytes and
                    // orientation.
                    if (sizeInKb(dst) > 120) { //Only images larger than 120 KB are compressed
                        // Compression reads the temporary file, and the temporary file is deleted
                        // only after that.
                        compressImage(dst.getPath(), name);
                        dst.delete();
                    } else {
                        //Just change the name of the file
                        dst.renameTo(new File(name));
                    }
                    //This will be one of the compressed images, unless its compression failed
                    if (new File(name).exists()) {
                        compressedPaths.add(name);
                    }
                } catch (Exception exception) {
                    // Called on the worker thread.
                    callback.onError();
                }
            }
        }
        // The real result is passed through the compressedPaths field, which onPreExecute sets up.
        return null;
    }

    /**
     * Runs on the worker thread after onPreExecute has created compressedPaths.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        // This delegates directly, so compressAll also runs on the worker thread.
        return compressAll(voids);
    }

    /**
     * Will notify the work back to the calling listener
     *
     * @param result Not used but required for the task implementation
     */
    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread; paths whose compression failed are not in the list.
        callback.onCompressed(compressedPaths);
    }

    /**
     * Will call the start listener in order to notify the calling method
     */
    @Override
    protected void onPreExecute() {
        //Initialize the compressed files array list
        compressedPaths = new ArrayList<>();
        //The task is notified that it has started
        callback.onCompressStart();
    }

    /**
     * A callback interface that can be implemented in order to be notified of various stages of the
     * image compression operation
     */
    public interface Callback {
        /**
         * Receives the output paths in processing order.
         */
        void onCompressed(ArrayList<String> paths);

        /**
         * Can be called more than once in a run, and from the worker thread.
         */
        void onError();

        /**
         * Called on the UI thread before any work begins.
         */
        void onCompressStart();
    }
}
