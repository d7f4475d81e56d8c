/*
 * Creates an IAclServiceInvoker for a tenant id, since the invoker's own listing call takes no id.
 */
package com.syratec.svc.base.acl.interfaces;

public interface IAclServiceInvokerFactory {

    IAclServiceInvoker create(Long tenantId);
}
