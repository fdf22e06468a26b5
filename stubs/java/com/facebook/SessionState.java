/*
 * A stand-in for the Facebook SDK 3 enum com.facebook.SessionState: the states Session's
 * stand-in passes through.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED;

    public boolean isOpened() {
        return this == OPENED;
    }

    /**
     * The SDK also counts CLOSED as closed; that state does not exist here.
     */
    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED;
    }
}
