/*
 * Keeps RabbitMQ channels passed to addChannel and retries closing them on a single-thread
 * scheduled executor every ten minutes, starting ten minutes after init. Each channel is wrapped
 * with an attempt counter and leaves the queue once close succeeds or after REMOVING_TRIGGER
 * attempts. The concurrent queue lets addChannel run from other threads while a cleaning round
 * iterates.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.async.IAsyncMonitor;
import com.rabbitmq.client.Channel;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RabbitMQCleaner {

    private static final Logger LOG = LogManager.getLogger(RabbitMQCleaner.class.getName());
    /**
     * With 2, a channel whose close keeps failing stays for at most two cleaning rounds.
     */
    private static final int REMOVING_TRIGGER = 2;

    @Resource(name = "asyncMonitor")
    private IAsyncMonitor asyncMonitor;
    private ScheduledExecutorService executor;

    private ConcurrentLinkedQueue<ChannelInfo> channels = new ConcurrentLinkedQueue<>();

    @PostConstruct
    protected void init() {
        // Requires asyncMonitor to be injected already, and one thread means rounds never overlap.
        executor = asyncMonitor.createScheduledExecutorService(1, "RMQ-Cleaner");
        executor.scheduleWithFixedDelay(this::clean, 10, 10, TimeUnit.MINUTES);
    }

    public void addChannel(Channel channel) {
        channels.add(new ChannelInfo(channel));
    }

    private void removeChannel(ChannelInfo channelInfo) {
        boolean removed = false;
        try {
            // count the attempt, so a channel that keeps failing to close is dropped after REMOVING_TRIGGER tries
            channelInfo.increment();
            channelInfo.getChannel().close();
            removed = true;
        } catch (Exception e) {
            LOG.info("error {} during re-closing channel {}",
                    e.getMessage(), RabbitMQListenerUtils.getChannelInfo(channelInfo.getChannel()), e);
        } finally {
            // For example, a first failure leaves times at 1 and the channel is kept, while a
            // second failure reaches 2 and it is removed.
            if (removed || channelInfo.getTimes() >= REMOVING_TRIGGER) {
                channels.remove(channelInfo);
            }
        }
    }

    private void clean() {
        try {
            LOG.info("clean");
            // The queue's iterator is weakly consistent, so removal inside the loop and concurrent
            // adds do not throw.
            for (ChannelInfo channelInfo : channels) {
                removeChannel(channelInfo);
            }
        } catch (Exception e) {
            // Catching here stops an exception from cancelling later scheduleWithFixedDelay runs.
            LOG.catching(e);
        }
    }

    static class ChannelInfo {

        private Channel channel;
        private AtomicInteger times;

        ChannelInfo(Channel channel) {
            this.channel = channel;
            this.times = new AtomicInteger(0);
        }

        public void increment() {
            times.incrementAndGet();
        }

        public Channel getChannel() {
            return channel;
        }

        public int getTimes() {
            return times.get();
        }
    }


}
