/*
 * Event with no fields; its type alone carries the signal.
 */
package in.midevik.journal.c;

public class PermissionGrantedEvent {
}
