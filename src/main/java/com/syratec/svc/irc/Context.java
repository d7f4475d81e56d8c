/*
 * Bundles the executor, channel and serializer that the messaging classes share, and makes all
 * publishing go through one lock object.
 */
package com.syratec.svc.irc;

import com.syratec.svc.base.serialize.ISerializer;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.concurrent.Executor;

public class Context {
	
	private Object syncObject;
	public Executor executor;
	public Channel channel;
	public ISerializer serializer;
	
	public Context(Executor executor, Channel channel, ISerializer serializer,Object syncObject) {
		this.syncObject = syncObject;
		this.executor = executor;
		this.channel = channel;
		this.serializer = serializer;
	}
	
	public void publish(String exchange, String routingKey, AMQP.BasicProperties props, byte[] body) throws IOException {
		// Publishing inside syncObject stops threads that share the channel from interleaving
		// basicPublish calls; this only holds if every publisher on the channel uses the same lock
		// object.
		synchronized(syncObject) {
			channel.basicPublish(exchange, routingKey, props, body);
		}
	}

}
