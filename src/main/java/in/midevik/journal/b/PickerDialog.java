/*
 * Shows a font picker as an AlertDialog with a RecyclerView, themed light or dark from
 * LApplication.getLightDark(). The dialog passes itself to FontAdapter as the listener, so a pick
 * comes back through onFontSelected, which closes the dialog and forwards the index to the
 * caller's listener. Call withSelection before show(), because the selection is only read when the
 * adapter is built.
 */
package in.midevik.journal.b;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.midevik.journal.R;
import in.midevik.journal.adapter.FontAdapter;
import in.midevik.journal.util.LApplication;

/**
 * Receives the adapter's pick itself so that it can close the dialog before passing the font index on
 * to the caller's listener.
 */
public class PickerDialog implements FontSelectionListener {

    private Activity activity;
    private FontSelectionListener listener;
    private androidx.appcompat.app.AlertDialog dialog;
    /**
     * Stays 0 until withSelection sets it, and is read only in show(), so setting it after show()
     * has no effect on the open dialog.
     */
    private int selection;


    public PickerDialog(Activity activity, FontSelectionListener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    public void show() {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.model_picker_dialog, null);
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder;
        // Only a value of exactly 1 picks the light style; any other value falls through to the
        // dark one.
        if (1 == LApplication.getLightDark())
            dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.ThermalDialogs_Light);
        else
            dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.ThermalDialogs_Dark);
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();

        FontAdapter adapter = new FontAdapter(this, activity, selection);
        RecyclerView recyclerView = dialogView.findViewById(R.id.color_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        dialog.show();
    }

    @Override
    public void onFontSelected(int fontIndex) {
        // dialog is assigned only in show(), so this callback must not arrive before show() has
        // run.
        dialog.dismiss();
        listener.onFontSelected(fontIndex);
    }

    public PickerDialog withSelection(int selection) {
        this.selection = selection;
        return this;
    }
}
