package in.midevik.journal.e;

/**
 * Only position, offset, depth, pinned and bucket can change after construction; all other public
 * fields are final.
 */
public class Entry {
    public int position;
    public final int endPosition;
    public final int format;
    public int offset;
    public int depth;
    /**
     * Not a constructor argument, so it stays 0 until setTimestamp is called.
     */
    private long timestamp;
    public final String hint;
    public final String cue;
    public boolean pinned;
    public int bucket;
    public final String icon;
    public final int level;
    public final boolean locked;
    public final String kind;
    public final int mode;
    public final String owner;

    /**
     * hint comes third here although it is declared after format, so watch the argument order.
     */
    public Entry(int position, int endPosition, String hint, int format, int offset, int depth, String cue, boolean pinned, int bucket, String icon, int level, boolean locked, String kind, int mode, String owner) {
        this.position = position;
        this.endPosition = endPosition;
        this.format = format;
        this.offset = offset;
        this.depth = depth;
        this.hint = hint;
        this.cue = cue;
        this.pinned = pinned;
        this.bucket = bucket;
        this.icon = icon;
        this.level = level;
        this.locked = locked;
        this.kind = kind;
        this.mode = mode;
        this.owner = owner;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
