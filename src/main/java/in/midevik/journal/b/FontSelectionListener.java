package in.midevik.journal.b;

/**
 * Receives the index of the chosen font in TextStyle.fontFaces; PickerDialog both implements and forwards it.
 */
public interface FontSelectionListener {
    void onFontSelected(int fontIndex);
}
