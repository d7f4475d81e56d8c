/*
 * Holds the current thread's organisation id and core host id in a thread-local holder created on
 * first use. getOrgId throws F9RuntimeException when no org id is set, while the optional getters
 * return empty. clearContext nulls both ids but keeps the thread's holder object.
 */
package com.syratec.core.app;

import com.syratec.core.excp.F9RuntimeException;

import java.util.Optional;

public final class OrgContext {

    private static final ThreadLocal<Context> holder = ThreadLocal.withInitial(() -> new Context());

    private OrgContext() {
    }

    public static Optional<Long> getOptionalOrgId() {
        return Optional.ofNullable(holder.get().getOrgId());
    }

    public static long getOrgId() {
        return getOptionalOrgId().orElseThrow(() -> new F9RuntimeException());
    }

    public static Optional<Long> getOptionalCoreHostId() {
        return Optional.ofNullable(holder.get().getCoreHostId());
    }

    /**
     * Passing null clears only the org id and leaves the core host id in place.
     */
    public static void setContext(Long orgId) {
        holder.get().setOrgId(orgId);
    }

    public static void setCoreHostId(Long coreHostId) {
        holder.get().setCoreHostId(coreHostId);
    }

    public static void clearContext() {
        holder.get().clear();
    }

    private static class Context {
        private Long orgId;
        private Long coreHostId;

        Long getOrgId() {
            return orgId;
        }

        void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        Long getCoreHostId() {
            return coreHostId;
        }

        void setCoreHostId(Long coreHostId) {
            this.coreHostId = coreHostId;
        }

        void clear() {
            this.orgId = null;
            this.coreHostId = null;
        }
    }
}
