/*
 * Wraps each method annotated with @Synchronize. It builds the lock and its key from the
 * annotation and the current org and session, acquires the lock, and records the key in
 * ExecutionContext while the method runs. Afterwards it releases both the lock and the record. The
 * lock and the key come from the same inputs through SynchronizeManager, so the recorded name
 * matches the locked key.
 */
package com.syratec.core.throttle.concurrency;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.OrgContext;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.LockUtils;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * This aspect is responsible for support of @Synchronize annotation.
 */
@Aspect
public class SynchronizedAspect {
	private static final Logger logger = LogManager.getLogger(SynchronizedAspect.class.getName());

	@Resource(name = "synchronizeManager")
	private SynchronizeManager synchronizeManager;

	@Around("@annotation(synchronize)")
	public Object synchronize(final ProceedingJoinPoint invocation, final Synchronize synchronize) throws Throwable {
		logger.entry("synchronize", invocation, synchronize);

		final IF9Lock lock = getLock(synchronize);
		final String lockName = getLockName(synchronize);

		// If lockOrThrow throws, the name has not been recorded yet, so there is nothing to undo.
		LockUtils.lockOrThrow(lock);
		ExecutionContext.addLock(lockName);
		try {
			return invocation.proceed();
		} finally {
			// The nested finally removes the lock name from ExecutionContext even when unlock
			// throws.
			try {
				lock.unlock();
			} finally {
				ExecutionContext.removeLock(lockName);
			}
		}
	}

	private IF9Lock getLock(final Synchronize synchronize) {
		// Only USER locks need a session, so ORG locks work without a logged-in user.
		final String userId = synchronize.level() == ConcurrencyLevel.USER ? getUserId() : null;
		final String domainId = String.valueOf(OrgContext.getOrgId());

		// The default value is an empty string, which is blank, so the key is then just the org or
		// user id.
		String namespace = synchronize.value();
		if (namespace == null) {
			namespace = "null-namespace";
		}

		return synchronizeManager.getLock(synchronize.distributed(), synchronize.level(), userId, domainId, namespace);
	}
	
	private String getLockName(final Synchronize synchronize) {
		final String userId = synchronize.level() == ConcurrencyLevel.USER ? getUserId() : null;
		final String domainId = String.valueOf(OrgContext.getOrgId());

		String namespace = synchronize.value();
		if (namespace == null) {
			namespace = "null-namespace";
		}

		return SynchronizeManager.getKey(synchronize.level(), userId, domainId, namespace);
	}

	private String getUserId() {
	    // Without a session there is no user id, so a USER-level call fails with a 401
	    // F9RuntimeException before any lock is taken.
	    if (SessionHolder.getSession() == null) {
	        throw new F9RuntimeException(401L, "User is not logged in.");
        }
		return SessionHolder.getSession().getId();
	}
}
