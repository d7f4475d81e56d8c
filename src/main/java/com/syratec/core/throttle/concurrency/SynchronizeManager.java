/*
 * Turns an org or user id plus an optional namespace into a lock key, then fetches the lock from
 * either the distributed or the local factory, both set by injection. getKey is static and shared
 * with the aspect, so recorded lock names match the keys used here. The distributed path fails
 * with F9RuntimeException when no distributed factory was set. The local methods use the local
 * factory directly. Each path rejects a null id at the chosen level.
 */
package com.syratec.core.throttle.concurrency;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.distributed.IDistributedLockFactory;
import com.syratec.foundation.lock.local.ILocalLockFactory;
import com.syratec.foundation.lock.local.LocalLockType;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.google.common.base.Preconditions;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Required;

public class SynchronizeManager {
    @Resource
    @Required
    public void setDistributedLockFactory(final IDistributedLockFactory distributedLockFactory) {
        logger.info("setDistributedLockFactory: {}", distributedLockFactory);
        this.distributedLockFactory = distributedLockFactory;
    }

    @Resource
    public void setLocalLockFactory(final ILocalLockFactory localLockFactory) {
        logger.info("setLocalLockFactory: {}", localLockFactory);
        this.localLockFactory = localLockFactory;
    }

    /**
     * ORG keys on domainId and USER keys on userId; the other id is ignored and may be null.
     */
    public static String getKey(final ConcurrencyLevel level, final String userId, final String domainId, final String namespace) {
        switch (level) {
            case ORG:
                return getKey(domainId, namespace);
            case USER:
                return getKey(userId, namespace);
            default:
                throw new IllegalArgumentException("Unknown level:" + level);
        }
    }

    /**
     * A null id raises NullPointerException, and a blank namespace leaves the id alone. For
     * example, ("u7", "cart") gives "u7.cart", while ("u7", "  ") gives "u7".
     */
    private static String getKey(final String id, final String namespace) {
        Preconditions.checkNotNull(id, "Lock id mustn't be null.");
        return StringUtils.isNotBlank(namespace) ? id + '.' + namespace : id;
    }

    private static final ILogger logger = Log4jLogger.build(SynchronizeManager.class);

    private IDistributedLockFactory distributedLockFactory;
    private ILocalLockFactory localLockFactory;

    /**
     * Local locks fetched through this method are always of type GENERIC.
     */
    public IF9Lock getLock(final boolean distributed, final ConcurrencyLevel level, final String userId, final String domainId, final String namespace) {
        return distributed ? getDistributedLock(level, userId, domainId, namespace)
                : getLocalLock(level, userId, domainId, namespace, LocalLockType.GENERIC);
    }

    /**
     * Returns a local lock of the given type for the org and namespace.
     */
    public IF9Lock getOrgLocalLock(Object domainId, final String namespace, LocalLockType lockType) {
        // String.valueOf turns a null domainId into "null", so the null check in getKey never
        // fires on this path.
        final String key = getKey(ConcurrencyLevel.ORG, null, String.valueOf(domainId), namespace);
        return localLockFactory.getLock(key, lockType);
    }

    /**
     * Returns a local lock of the given type for the user and namespace.
     */
    public IF9Lock getUserLocalLock(final String userId, final String namespace, LocalLockType lockType) {
        final String key = getKey(ConcurrencyLevel.USER, userId, null, namespace);
        return localLockFactory.getLock(key, lockType);
    }

    public IF9Lock getDistributedLock(final ConcurrencyLevel level, final String userId, final String domainId, final String namespace) {
        if (distributedLockFactory == null) {
            // Checked before the key is built, so a host without distributed locks fails even when
            // the ids are valid.
            throw new F9RuntimeException(new UnsupportedOperationException("The current host doesn't have distributed locks"));
        }

        final String key = getKey(level, userId, domainId, namespace);
        // The factory's lock is passed through infoUnitary together with the arguments, and its
        // return value is what callers receive.
        return logger.infoUnitary("getDistributedLock(level='<>', userId='<>', domainId='<>', namespace='<>') returns '[]'", distributedLockFactory.getF9Lock(key),
                level, userId, domainId, namespace, null);
    }

    public IF9Lock getDistributedOrgLock(final String domainId, final String namespace) {
        return getDistributedLock(ConcurrencyLevel.ORG, null, domainId, namespace);
    }

    public IF9Lock getDistributedUserLock(final String userId, final String namespace) {
        return getDistributedLock(ConcurrencyLevel.USER, userId, null, namespace);
    }

    public IF9Lock getLocalLock(final ConcurrencyLevel level, final String userId, final String domainId, final String namespace, LocalLockType lockType) {
        final String key = getKey(level, userId, domainId, namespace);
        return logger.infoUnitary("getLocalLock(level='<>', userId='<>', domainId='<>', namespace='<>', lockType='<>') returns '[]'", localLockFactory.getLock(key, lockType),
                level, userId, domainId, namespace, lockType, null);
    }
}
