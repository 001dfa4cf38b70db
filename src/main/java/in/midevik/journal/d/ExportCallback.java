package in.midevik.journal.d;

/**
 * Single-method callback passing a text and an int type; no type values are defined here.
 */
public interface ExportCallback {
    void onExported(String text, int type);
}
