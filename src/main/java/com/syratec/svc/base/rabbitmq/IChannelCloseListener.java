/*
 * Single callback asking an implementer to recreate a channel when an exchange is missing.
 */
package com.syratec.svc.base.rabbitmq;

public interface IChannelCloseListener {

	void recreateChannelWhenExchangeNotFound();

}
