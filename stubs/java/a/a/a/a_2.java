// Replaces the lock exception of the JUnique single-instance library (not served by any registry), written from its caller.
package a.a.a;

/** Thrown when another process already holds the lock of an id. */
public class a_2 extends Exception {
    public a_2(String id) {
        super("Lock already held: " + id);
    }
}
