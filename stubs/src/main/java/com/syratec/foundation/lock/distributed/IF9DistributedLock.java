/*
 * Stand-in for the in-house foundation library (com.syratec.foundation): a lock shared by every
 * member of the grid.
 */
package com.syratec.foundation.lock.distributed;

import com.syratec.foundation.lock.IF9Lock;

import java.util.concurrent.TimeUnit;

public interface IF9DistributedLock extends IF9Lock {

    boolean tryLock(long time, TimeUnit unit) throws InterruptedException;
}
