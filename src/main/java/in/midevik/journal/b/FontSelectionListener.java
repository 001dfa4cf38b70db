package in.midevik.journal.b;

/**
 * Receives the rowId of the chosen option; PickerDialog both implements and forwards it.
 */
public interface FontSelectionListener {
    void onFontSelected(int rowId);
}
