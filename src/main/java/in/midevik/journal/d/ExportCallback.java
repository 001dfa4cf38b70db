package in.midevik.journal.d;

/**
 * Single-method callback passing an exported file's path and an int type; no type values are defined here.
 */
public interface ExportCallback {
    void onExported(String filePath, int type);
}
