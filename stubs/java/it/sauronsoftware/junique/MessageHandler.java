// Replaces the message handler interface of the JUnique single-instance library (not served by any registry),
// written from its caller BringToFrontHandler.
package it.sauronsoftware.junique;

/** Answers a message that a second start of the program sends to the running one. */
public interface MessageHandler {
    String handle();
}
