// A small working replacement of the file picker library (no registry serves it), written from the app's calls; not its code.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

/**
 * Builder that opens {@link FilePickerActivity} for a result. The chosen file's absolute path
 * comes back in the extra {@link FilePickerActivity#RESULT_FILE_PATH}.
 */
public class MaterialFilePicker {
    private Activity activity;
    private int requestCode;
    private boolean showHidden;
    private CharSequence title;
    private String path;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Whether files and folders whose names start with a dot are listed. */
    public MaterialFilePicker withHiddenFiles(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    public MaterialFilePicker withTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    /** The folder the picker opens in. */
    public MaterialFilePicker withPath(String path) {
        this.path = path;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.ARG_START_PATH, path);
        intent.putExtra(FilePickerActivity.ARG_SHOW_HIDDEN, showHidden);
        intent.putExtra(FilePickerActivity.ARG_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }
}
