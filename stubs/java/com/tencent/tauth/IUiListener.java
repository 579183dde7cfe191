/*
 * Stand-in for the QQ open SDK (not served by any registry), holding only the members this app calls,
 * written from the app's callers.
 */
package com.tencent.tauth;

/** Receives the outcome of a QQ share. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
