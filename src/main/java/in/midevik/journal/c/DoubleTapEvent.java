package in.midevik.journal.c;

/**
 * Event carrying one flag fixed at construction, read through isDoubleTap().
 */
public class DoubleTapEvent {

    private boolean doubleTap;

    public DoubleTapEvent(boolean doubleTap) {
        this.doubleTap = doubleTap;
    }

    public boolean isDoubleTap() {
        return doubleTap;
    }
}
