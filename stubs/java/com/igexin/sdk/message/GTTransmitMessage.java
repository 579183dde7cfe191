/*
 * Stand-in for the GeTui push SDK (not served by any registry), holding only the members this app calls,
 * written from the app's callers.
 */
package com.igexin.sdk.message;

/** A pass-through message. */
public class GTTransmitMessage {
    /**
     * No fields are held; the SDK's class carries the message payload.
     */
    @Override
    public String toString() {
        return "GTTransmitMessage{}";
    }
}
