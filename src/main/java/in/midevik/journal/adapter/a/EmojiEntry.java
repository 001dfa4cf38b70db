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

    public int getLabelId() {
        return labelId;
    }

    public String getLabelText() {
        return labelText;
    }
}
