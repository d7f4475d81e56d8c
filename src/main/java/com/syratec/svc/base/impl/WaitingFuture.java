package com.syratec.svc.base.impl;

import com.syratec.svc.base.interfaces.ICallback;

import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Implements the Future Interface
 *
 */
public final class WaitingFuture implements Future<Object> {
	private static final Logger logger = Logger.getLogger(WaitingFuture.class
			.getName());

	/**
	 * isDone treats RAN, CANCELLED and EXPIRED as terminal. Only WAITING is pending.
	 */
	public static final int WAITING = 1;
	public static final int RAN = 2;
	public static final int CANCELLED = 4;
	public static final int EXPIRED = 5;

	private volatile int state;

	private String futureId;

	private Object result;

	private long waitTimeOut;

	private ICallback callBack;
	private Throwable exception;
	private Object lock = new Object();
	/**
	 * Expiry is measured from construction. setTimestamp moves the starting point.
	 */
	private long timestamp = System.currentTimeMillis();
	private CountDownLatch latch = new CountDownLatch(1);
	private FutureHolder futureHolder;

	/**
	 * Constructor for WaitingFuture
	 * 
	 * @param futureId
	 * @param waitTimeOut
	 */
	public WaitingFuture(String futureId, long waitTimeOut) {
		this.futureId = futureId;
		this.waitTimeOut = waitTimeOut;
		state = WAITING;
	}

	/**
	 * Constructor for WaitingFuture
	 * 
	 * @param futureId
	 * @param callBack
	 * @param waitTimeOut
	 * @param futureHolder
	 */
	public WaitingFuture(String futureId, ICallback callBack, long waitTimeOut,
			FutureHolder futureHolder) {
		this.futureId = futureId;
		this.waitTimeOut = waitTimeOut;
		this.state = WAITING;
		this.callBack = callBack;
		this.futureHolder = futureHolder;
	}

	/**
	 * Constructor for WaitingFuture
	 * 
	 * @param futureId
	 * @param callBack
	 * @param waitTimeOut
	 */
	public WaitingFuture(String futureId, ICallback callBack, long waitTimeOut) {
		this.futureId = futureId;
		this.waitTimeOut = waitTimeOut;
		this.state = WAITING;
		this.callBack = callBack;
	}

	/**
	 * Constructor for WaitingFuture
	 */
	public WaitingFuture() {
		futureId = UUID.randomUUID().toString();
		waitTimeOut = 60 * 1000L;
		state = WAITING;
	}

	/**
	 * gets the results object that was set on the Future
	 * 
	 * @return Object
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * sets the result Object on the Future
	 * 
	 * @param result
	 */
	public void setResult(Object result) {
		if (logger.isDebugEnabled()) {
			logger.debug("FutureHolder setResult....start");
		}
		boolean ended;
		synchronized (lock) {
			ended = state != WAITING;
			if (!ended) {
				state = RAN;
			}
		}
		if (ended) {
			if (this.futureHolder != null) {
				this.futureHolder.removeFuture(futureId);
			}
			return;
		}
		// Exception results are stored apart, so get() rethrows them instead of returning them. A
		// Throwable that is not an Exception is returned as a plain result.
		if (result instanceof Exception) {
			exception = (Exception) result;
		} else {
			this.result = result;
		}
		if (this.futureHolder != null) {
			this.futureHolder.removeFuture(futureId);
		}
		// release comes last so that a thread woken in get() already sees the result or exception.
		invokeCallBack();
		release();
		if (logger.isDebugEnabled()) {
			logger.debug("FutureHolder setResult....end");
		}
	}

	/**
	 * signals waiting thread to unblock and proceed further
	 */
	public void release() {
		latch.countDown();
	}

	/**
	 * gets the Future id of the waiting Future
	 * 
	 * @return String
	 */
	public String getFutureId() {
		return futureId;
	}

	/**
	 * sets the Future id on the Future object
	 * 
	 * @param futureId
	 */
	public void setFutureId(String futureId) {
		this.futureId = futureId;
	}

	/**
	 * gets the wait time of the Future
	 * 
	 * @return long
	 */
	public long getWaitTimeOut() {
		return waitTimeOut;
	}

	/**
	 * set's the wait time of the Future
	 * 
	 * @param waitTimeOut
	 */
	public void setWaitTimeOut(long waitTimeOut) {
		this.waitTimeOut = waitTimeOut;
	}

	/**
	 * cancels the WaitingFuture for an intermediate call, stops waiting for the
	 * result
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The state is set under lock, before any waiter is woken. A thread blocked in get() is woken only when
		// mayInterruptIfRunning is true, and then gets CancellationException.
		synchronized (lock) {
			if (this.state != WAITING) {
				return false;
			}
			this.state = CANCELLED;
		}
		if (mayInterruptIfRunning) {
			release();
		}
		return true;
	}

	/**
	 * states returns true if the WaitingFuture is cancelled
	 */
	@Override
	public boolean isCancelled() {
		return this.state == CANCELLED;
	}

	/**
	 * Checks if the WaitingFuture is done
	 */
	@Override
	public boolean isDone() {
		if ((this.state == RAN)
				|| (this.state == CANCELLED) || (this.state == EXPIRED))
			return true;
		else {
			return false;
		}
	}

	/**
	 * Gets the result object from the WaitingFuture
	 */
	@Override
	public Object get() throws InterruptedException, ExecutionException {
		boolean isDebugEnabled = logger.isDebugEnabled();
		if (isDebugEnabled)
			logger.debug("FutureHolder get ... start");
		Object result = null;
		try {
			result = get(this.waitTimeOut, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// The no-argument get reports a timeout as ExecutionException wrapping the
			// TimeoutException.
			throw new ExecutionException(e);
		}
		if (isDebugEnabled)
			logger.debug("FutureHolder get ... end");
		return result;
	}

	/**
	 * gets the result object from the WaitingFuture using timeout and unit on
	 * the timeout value
	 * 
	 * @param timeout
	 * @param unit
	 * @return Object
	 */
	@Override
	public Object get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		boolean isInfoEnabled = logger.isInfoEnabled();
		if (isInfoEnabled) {
			logger.info("FutureHolder is waiting for results to arrive");
		}
		synchronized (lock) {
			// A future already expired by the cleaner fails immediately, without waiting.
			if (this.state == EXPIRED) {
				throw new TimeoutException("The call to the service timed out");
			}
		}
		boolean latchSuccess = latch.await(timeout, unit);
		// A latch released by checkExpired also lands here, because the state is EXPIRED even
		// though await succeeded.
		if (!latchSuccess || this.state == EXPIRED) {
			this.state = EXPIRED;
			if (futureHolder != null) {
				futureHolder.removeFuture(futureId);
			}
			throw new TimeoutException("The call to the service timed out");
		}
		if (this.state == CANCELLED) {
			throw new CancellationException();
		}
		if (isInfoEnabled)
			logger.info("FutureHolder received notify, results arrived [" + result + "]");
		// Runtime exceptions are thrown unwrapped. Checked ones are wrapped in ExecutionException.
		if ((exception != null) && (exception instanceof RuntimeException)){
			throw (RuntimeException)exception;
		}else if(exception != null){
			throw new ExecutionException(exception);
		} else {
			return result;
		}
	}

	/**
	 * Checks if the WaitingFuture state is ran or cancelled
	 * 
	 * @param state
	 * @return boolean
	 */
	private boolean ranOrCancelled(int state) {
		return state == RAN || state == CANCELLED;
	}

	/**
	 * Invokes the registered call back, if any
	 */
	public void invokeCallBack() {
		if (callBack != null) {
			logger.debug("Calling call back for message with id = ["
					+ futureId + "]");
			try {
				callBack.call();
			} catch (Exception e) {
				logger
						.error("Error while invoking callBack on future with id = ["
								+ futureId + "]. Error =[" + e + "]");
			}
		}
	}

	/**
	 * Gets the timestamp of the current Future
	 * 
	 * @return long
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets the current timestamp to the future
	 * 
	 * @param timestamp
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Check if Future is expired
	 * 
	 * @return boolean
	 */
	public boolean checkExpired() {
		if (this.state == EXPIRED) {
			return true;
		}
		// Example: with waitTimeOut 60000 and timestamp 61000 ms ago, elapsed 61000 exceeds the
		// timeout, so the future expires.
		long timeElapsed = System.currentTimeMillis() - timestamp;
		logger.debug("Time elapsed for message with id=[" + futureId + "] is ["
				+ timeElapsed + "] and timeOut = [" + waitTimeOut + "]");
		if (timeElapsed > waitTimeOut) {
			logger.debug("Waiting Future Id = [" + futureId
					+ " Expired. Timelapsed = [" + timeElapsed + "]");
			synchronized (lock) {
				// Under lock, a future that already RAN or was CANCELLED keeps its state and is
				// not reported as expired.
				if (ranOrCancelled(state)) {
					return false;
				}
				this.state = EXPIRED;
				// Wakes any thread blocked in get(), which then sees EXPIRED and throws
				// TimeoutException.
				release();
			}
			return true;
		}
		return false;
	}

	/**
	 * gets the current state 
	 * @return int
	 */
	
	public int getState() {
		return this.state;
	}
}
