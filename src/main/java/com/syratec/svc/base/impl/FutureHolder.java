package com.syratec.svc.base.impl;

import com.syratec.svc.base.interfaces.ICallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * FutureHolder Class : Holds the Futures for the calls made to the Endpoint for
 * asynchronous method calls
 *
 */

public class FutureHolder {
	private static final Logger logger = Logger.getLogger(FutureHolder.class
			.getName());

	/**
	 * A message id stays in futureIds after removeFuture drops its map entry. The cleaner removes
	 * the id once it finds no entry.
	 */
	protected Map<String, WaitingFuture> futureMap = Collections
			.synchronizedMap(new HashMap<String, WaitingFuture>());

	private List<String> futureIds = Collections
			.synchronizedList(new ArrayList<String>());
	/**
	 * Used only by the two-argument createFuture. Changing it affects futures created afterwards,
	 * not existing ones.
	 */
	private long responseTimeOut = 60 * 1000L;
	private Thread futureCleanerThread;

	/**
	 * Constructor for FutureHolder 
	 */
	public FutureHolder() {
		// Each holder starts its own daemon cleaner thread, which runs until interrupted.
		startExpiryHandlerThread();
	}

	/**
	 * Creates a new Future and adds it to the Future Holder
	 * 
	 * @param messageId
	 * @param callBack
	 * @param responseTimeOut
	 * @return Future
	 */
	public Future createFuture(String messageId, ICallback callBack,
			long responseTimeOut) {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating future for message with id [" + messageId
					+ "]");
		}
		// If a future already exists for this id, it is returned as is, and the given callBack and
		// timeout are ignored.
		WaitingFuture futureObject = null;
		synchronized (futureMap) {
		futureObject = futureMap.get(messageId);
		if (futureObject == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Future not found. Creating new future with id ["
						+ messageId + "]");
			}
			futureObject = new WaitingFuture(messageId, callBack,
					responseTimeOut, this);
			futureMap.put(messageId, futureObject);
			futureIds.add(messageId);
		}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Future Map = " + futureMap);
		}
		return futureObject;
	}

	/**
	 * Method used to create Future object with call back
	 * 
	 * @param messageId
	 * @param callBack
	 * @return Future
	 */
	public Future createFuture(String messageId, ICallback callBack) {
		return createFuture(messageId, callBack, responseTimeOut);
	}

	/**
	 * gets the Future object from the Future Map
	 * 
	 * @param messageId
	 * @return WaitingFuture
	 */
	public WaitingFuture getFuture(String messageId) {
		return futureMap.get(messageId);
	}

	/**
	 * Removes the Future from the Future Map using messageId
	 * 
	 * @param messageId
	 */
	public void removeFuture(String messageId) {
		futureMap.remove(messageId);
	}

	/**
	 * set's the response timeout using the responseTimeOut (in millis)
	 * 
	 * @param responseTimeOut
	 */
	public void setResponseTimeOut(long responseTimeOut) {
		this.responseTimeOut = responseTimeOut;
	}

	/**
	 * Start's the thread responsible for clearing all expired Futures
	 */
	public void startExpiryHandlerThread() {
		futureCleanerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				logger.debug("Starting the expiry handler thread for the Future Holder ");
				while (true) {
					// Iterate over a copy so removals during the pass cannot disturb the
					// iteration.
					List<String> tempFutureIds = new ArrayList<String>(
							FutureHolder.this.futureIds);
					try {
						for (String futureId : tempFutureIds) {
							WaitingFuture future = FutureHolder.this.futureMap
									.get(futureId);
							if (future != null) {
								// This may flip the state to EXPIRED, which isDone then counts as
								// done, so expired futures leave the holder in the same pass.
								future.checkExpired();
								if (future.isDone()) {
									logger.debug("Removing expired Future id = ["
											+ future.getFutureId()
											+ "] State == ["
											+ future.getState() + "]");
									FutureHolder.this.futureMap
											.remove(futureId);
									FutureHolder.this.futureIds
											.remove(futureId);
								}
								// The callback runs after removal and only on the pass that
								// removed the future, so it fires once per expiry.
								if (future.getState() == WaitingFuture.EXPIRED) {
									future.invokeCallBack();
								}
							} else {
								FutureHolder.this.futureIds.remove(futureId);
							}
						}
					} catch (Exception e) {
						logger
								.error("Error in future cleaner thread. Error = ["
										+ e + "]");
					}
					try {
						// Expiry is detected up to one sleep late. For example, a 60000 ms timeout
						// fires somewhere between about 60 and 65 seconds. An interrupt ends
						// the thread.
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		this.futureCleanerThread.setName(getClass().getCanonicalName());
		this.futureCleanerThread.setDaemon(true);
		this.futureCleanerThread.start();
	}

}
