package in.midevik.journal.adapter.a;

/**
 * Immutable holder for an id, a display title and a pinned flag, all fixed at construction.
 */
public class FontOption {
    private int rowId;
    private String title;
    private boolean pinned;

    public FontOption(int rowId, String title, boolean pinned) {
        this.rowId = rowId;
        this.title = title;
        this.pinned = pinned;
    }

    public int getLineGap() {
        return rowId;
    }

    public boolean isAsset() {
        return pinned;
    }

    public String getFontName() {
        return title;
    }
}
