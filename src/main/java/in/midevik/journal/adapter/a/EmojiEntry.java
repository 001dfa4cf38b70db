package in.midevik.journal.adapter.a;

/**
 * Immutable pair of a numeric label id and its text; neither changes after construction.
 */
public class EmojiEntry {
    private int labelId;
    private String labelText;

    public EmojiEntry(int labelId, String labelText) {
        this.labelId = labelId;
        this.labelText = labelText;
    }

    public int getResId() {
        return labelId;
    }

    public String getName() {
        return labelText;
    }
}
