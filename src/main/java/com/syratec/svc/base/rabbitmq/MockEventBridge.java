/*
 * No-op IEventBridge: both publish methods accept any arguments, including null, and discard them.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.svc.base.context.EventContext;

public class MockEventBridge implements IEventBridge {

	@Override
	public void publishStats(EventContext eventContext, Object statsObject) {
	}

	@Override
	public void publish(String userRole, EventContext ctx, Object event) {
	}

}
