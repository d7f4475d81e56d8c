/*
 * Adds nothing to the base invocation data.
 */
package com.syratec.svc.base.context;

public class SubscriptionContext extends AbstractInvocationContext {

}
