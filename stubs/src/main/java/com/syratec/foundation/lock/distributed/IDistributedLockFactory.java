/*
 * Stand-in for the in-house foundation library (com.syratec.foundation): hands out grid-wide
 * locks by name.
 */
package com.syratec.foundation.lock.distributed;

public interface IDistributedLockFactory {

    IF9DistributedLock getF9Lock(String name);
}
