/*
 * Stand-in for the in-house foundation library (com.syratec.foundation), which was never shipped
 * with these parts: builds the lock factories. Distributed locks are Hazelcast locks of the farm
 * manager's grid member; local locks are java.util.concurrent ReentrantLocks of this JVM. A lock
 * waits at most LOCK_WAIT_SECONDS in lock(). Each factory hands its shutdown action to the given
 * runner: the distributed one leaves the grid (so the other members get this member's locks), the
 * local one forgets its locks.
 */
package com.syratec.foundation.lock;

import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.farm_manager.farm.ClusterRole;
import com.syratec.foundation.lock.distributed.IDistributedLockFactory;
import com.syratec.foundation.lock.distributed.IF9DistributedLock;
import com.syratec.foundation.lock.local.ILocalLockFactory;
import com.syratec.foundation.lock.local.LocalLockType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FactoryProvider {

    private static final Logger LOG = LogManager.getLogger(FactoryProvider.class);

    static final long LOCK_WAIT_SECONDS = 60;

    private final F9CoreFarmManager farmManager;

    public FactoryProvider(F9CoreFarmManager farmManager) {
        this.farmManager = farmManager;
    }

    public IDistributedLockFactory createDistributedLockFactory(Consumer<Runnable> shutdownRunner) {
        final HazelcastInstance grid = farmManager.getHazelcastInstance();
        shutdownRunner.accept(grid::shutdown);
        return name -> new DistributedLock(grid.getLock(name));
    }

    public ILocalLockFactory createLocalLockFactory(ClusterRole role, Consumer<Runnable> shutdownRunner) {
        LOG.info("createLocalLockFactory for cluster role {}", role);
        // Weak values: a lock nobody refers to any more (so nobody holds) is dropped.
        final LoadingCache<String, ReentrantLock> locks = CacheBuilder.newBuilder().weakValues()
                .build(CacheLoader.from(() -> new ReentrantLock()));
        shutdownRunner.accept(locks::invalidateAll);
        return (name, type) -> new LocalLock(type + ":" + name, locks.getUnchecked(type + ":" + name));
    }

    private static final class LocalLock implements IF9Lock {
        private final String name;
        private final ReentrantLock lock;

        LocalLock(String name, ReentrantLock lock) {
            this.name = name;
            this.lock = lock;
        }

        @Override
        public boolean lock() throws InterruptedException {
            return lock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS);
        }

        @Override
        public void unlock() {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        @Override
        public String toString() {
            return "LocalLock[" + name + "]";
        }
    }

    private static final class DistributedLock implements IF9DistributedLock {
        private final ILock lock;

        DistributedLock(ILock lock) {
            this.lock = lock;
        }

        @Override
        public boolean lock() throws InterruptedException {
            return tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS);
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return lock.tryLock(time, unit);
        }

        @Override
        public void unlock() {
            if (lock.isLockedByCurrentThread()) {
                lock.unlock();
            }
        }

        @Override
        public String toString() {
            return "DistributedLock[" + lock.getName() + "]";
        }
    }
}
