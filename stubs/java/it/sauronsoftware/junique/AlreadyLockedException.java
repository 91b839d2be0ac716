// Replaces the lock exception of the JUnique single-instance library (not served by any registry), written from its caller.
package it.sauronsoftware.junique;

/** Thrown when another process already holds the lock of an id. */
public class AlreadyLockedException extends Exception {
    public AlreadyLockedException(String id) {
        super("Lock already held: " + id);
    }
}
