/*
 * Stand-in for the QQ open SDK (not served by any registry), holding only the members this app calls,
 * written from the app's callers.
 */
package com.tencent.tauth;

/** Why a QQ call failed. */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
