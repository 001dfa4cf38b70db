package in.midevik.journal.e;

/**
 * Immutable month header: the year, the zero-based month and the month's name.
 */
public class DateHeader {
    public final int year;
    public final int month;
    public final String monthName;

    public DateHeader(int year, int month, String monthName) {
        this.year = year;
        this.month = month;
        this.monthName = monthName;
    }

}
