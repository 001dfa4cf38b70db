package in.midevik.journal.adapter.a;

/**
 * Immutable pair of an emoji's drawable resource id and its name; neither changes after construction.
 */
public class EmojiEntry {
    private int resId;
    private String name;

    public EmojiEntry(int resId, String name) {
        this.resId = resId;
        this.name = name;
    }

    public int getResId() {
        return resId;
    }

    public String getName() {
        return name;
    }
}
