/*
 * Stand-in for the in-house foundation library (com.syratec.foundation): hands out locks of this
 * JVM by name and type.
 */
package com.syratec.foundation.lock.local;

import com.syratec.foundation.lock.IF9Lock;

public interface ILocalLockFactory {

    IF9Lock getLock(String name, LocalLockType type);
}
