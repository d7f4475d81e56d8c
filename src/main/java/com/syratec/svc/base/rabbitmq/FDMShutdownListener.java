/*
 * Logs a warning when a channel shuts down, naming the channel number, queue and a random id. The
 * id is set once per listener, so the creation line can be matched to the later shutdown line.
 */
package com.syratec.svc.base.rabbitmq;

import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FDMShutdownListener implements ShutdownListener
{
    private final static Logger logger = LogManager.getLogger(FDMShutdownListener.class.getName());

    public FDMShutdownListener(String queueName, int chNum)
    {
        this.queueName = queueName; 
        this.chNum = chNum;
        logger.info("FDMShutdownListener Created. channelNumber:{} id:{} queueName:{}",  chNum, id, queueName);
    }

    @Override
    public void shutdownCompleted(ShutdownSignalException cause)
    {
        logger.warn("Channel Shutdown Completed. channelNumber:{} id:{} queueName:{} {}",  chNum, id, queueName, detail(cause));
    }

	/**
	 * Gathers the reason, message, application-initiated flag, hard-error flag and underlying
	 * cause message into one string; a null cause gives an empty string.
	 */
	private String detail(ShutdownSignalException cause)
	{
		StringBuilder buf = new StringBuilder();
		if(cause != null)
		{
			buf.append(" Reason:").append(cause.getReason());
			buf.append(" Message:").append(cause.getLocalizedMessage());
			buf.append(" appInitiated:").append(cause.isInitiatedByApplication());
			buf.append(" hardError:").append(cause.isHardError());
			
			if(cause.getCause() != null)
				buf.append(" Cause:").append(cause.getCause().getMessage());
		}
		
		return buf.toString();
	}

    final String queueName;
    /**
     * A new random UUID for each listener instance, so that log lines can be told apart even when
     * channel numbers repeat.
     */
    final String id = UUID.randomUUID().toString();
    final int chNum;
}
