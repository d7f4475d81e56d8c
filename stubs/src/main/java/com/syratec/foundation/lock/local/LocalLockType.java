/*
 * Stand-in for the in-house foundation library (com.syratec.foundation): what a local lock
 * guards. Locks of different types never share a lock, even under the same name.
 */
package com.syratec.foundation.lock.local;

public enum LocalLockType {
    GENERIC,
    CREATE_MESSAGE_LISTENER,
    CREATE_BROADCAST_MESSAGE_LISTENER,
    REGISTER_WEBSOCKET_SESSION
}
