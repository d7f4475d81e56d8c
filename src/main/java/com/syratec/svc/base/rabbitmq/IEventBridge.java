package com.syratec.svc.base.rabbitmq;

import com.syratec.svc.base.context.EventContext;

/**
 * Target for published events and stats. MockEventBridge implements both calls as no-ops.
 */
public interface IEventBridge {
	/**
	 * Publish the stats.
	 *
	 * @param context current context
	 * @param event event object
	 */
	void publishStats(EventContext context, Object event);

	/**
	 * Publish the object to proper channels
	 *
	 * @param userRole role of user (NULL if no role)
	 * @param context context or user
	 * @param event event object
	 */
	void publish(String userRole, EventContext context, Object event);

}
