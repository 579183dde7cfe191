/*
 * Stand-in for the GeTui push SDK (not served by any registry), holding only the members this app calls,
 * written from the app's callers.
 */
package com.igexin.sdk.message;

/** The receipt of a push command. */
public class GTCmdMessage {
    /**
     * No fields are held; the SDK's class carries the command's data.
     */
    @Override
    public String toString() {
        return "GTCmdMessage{}";
    }
}
