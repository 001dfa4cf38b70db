package in.midevik.journal.c;

/**
 * Event carrying one flag fixed at construction, read through isEnabled().
 */
public class DoubleTapEvent {

    private boolean enabled;

    public DoubleTapEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
