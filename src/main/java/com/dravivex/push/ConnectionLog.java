/*
 * Push connection log whose close() does nothing, so callers can close it at any time and any
 * number of times.
 */
package com.dravivex.push;

/**
 * The push connection log; PushService logs nothing (its log() is empty), so there is nothing to release.
 */
public class ConnectionLog {

    public void close() {
    }
}
