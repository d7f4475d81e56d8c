/*
 * Creates RabbitMQListener instances by asking the Spring application context for the bean named
 * rabbitMQListener with explicit constructor arguments. Spring must call setApplicationContext
 * before any create method runs; until then the context field is null and every create call throws
 * a NullPointerException. The overloads pass arrays of six, ten and nine arguments, so the bean
 * definition needs a constructor matching each length used.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.svc.base.counter.RmqMessagesStatisticService;

import java.util.concurrent.ExecutorService;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RabbitMQListenerFactory implements ApplicationContextAware {

	private static final int TASK_EXECUTOR_THREAD_COUNT = 20;
	private static final String ROUTING_KEY = "";
	private static final boolean AUTO_ACK = true;
	private static final String RABBITMQLISTENER_BEAN = "rabbitMQListener";

	private ApplicationContext applicationContext;

	public RabbitMQListener create(RabbitMQConnectionFactory factory, IRabbitMQProcessor service, RabbitMQQueueConfiguration queueConfiguration) {

		// Fills in defaults: 20 executor threads, an empty routing key and automatic
		// acknowledgement.
		return create(factory, service, queueConfiguration, TASK_EXECUTOR_THREAD_COUNT, ROUTING_KEY, AUTO_ACK);
	}

	public RabbitMQListener create(RabbitMQConnectionFactory factory, IRabbitMQProcessor service,
								   RabbitMQQueueConfiguration queueConfiguration, int taskExecutorThreadCount, String routingkey,
								   boolean autoAck) {
		Object[] args = {
			factory, service, queueConfiguration, taskExecutorThreadCount, routingkey, autoAck
		};

		return (RabbitMQListener) applicationContext.getBean(RABBITMQLISTENER_BEAN, args);
	}

    public RabbitMQListener create(RabbitMQConnectionFactory factory, IRabbitMQProcessor service,
					   RabbitMQQueueConfiguration queueConfiguration, int taskExecutorThreadCount, String routingkey,
					   boolean autoAck, ExecutorService ownService, IConsumerTaskFactory taskFactory,
									   RmqMessagesStatisticService counter
    ) {
        // Passes true as the seventh argument where createNoSession passes false, followed by the
        // caller's executor, task factory and statistics counter.
        Object[] args = {
			factory, service, queueConfiguration, taskExecutorThreadCount, routingkey, autoAck, true, ownService, taskFactory, counter
        };

        return (RabbitMQListener) applicationContext.getBean(RABBITMQLISTENER_BEAN, args);
    }

	public RabbitMQListener createNoSession(RabbitMQConnectionFactory factory, IRabbitMQProcessor service,
											  RabbitMQQueueConfiguration queueConfiguration, int taskExecutorThreadCount, String routingkey,
											  boolean autoAck) {

		// Passes false as the seventh argument and null for the executor and task factory, giving
		// nine arguments with no counter where the session overload gives ten.
		Object[] args = {
			factory, service, queueConfiguration, taskExecutorThreadCount, routingkey, autoAck, false, null, null
		};

		return (RabbitMQListener) applicationContext.getBean(RABBITMQLISTENER_BEAN, args);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
}
