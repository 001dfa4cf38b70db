package in.midevik.journal.e;

/**
 * Immutable labelled range; the constructor does not check that start <= end.
 */
public class DateHeader {
    public final int start;
    public final int end;
    public final String label;

    public DateHeader(int start, int end, String label) {
        this.start = start;
        this.end = end;
        this.label = label;
    }

}
