package com.syratec.svc.base.rabbitmq;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A waiter blocks on the isDone condition until another thread calls set or cancel.
 */
public class RabbitMQFutureHolder<T> implements Future<T> {

	T response = null;
	boolean isCompleted = false;
	boolean isTimedOut = false;
	boolean isCancelled = false;
	final Lock lock = new ReentrantLock();
	final Condition isDone = lock.newCondition();

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#cancel(boolean)
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Returns false once completed. Otherwise it overwrites the response with null and
		// clears the completed flag.
		lock.lock();
		try {
			if(isCompleted)
				return false;
			isCancelled = true;
			set(null, false);
			return true;
		}finally{
			lock.unlock();
		}
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#isCancelled()
	 */
	@Override
	public boolean isCancelled() {
		lock.lock();
		try {
			return isCancelled;
		}finally{
			lock.unlock();
		}
	}
	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#isDone()
	 */
	@Override
	public boolean isDone() {
		lock.lock();
		try {
			return !(response == null) || isCancelled;
		}finally{
			lock.unlock();
		}
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#get()
	 */
	@Override
	public synchronized T get() throws InterruptedException, ExecutionException {
		lock.lock();
		try {
			if(!isCompleted && !isCancelled && response == null)
				isDone.await();
			return response;
		}finally{
			lock.unlock();
		}
	}

	/**
	 * 
	 * @param tries thread waits for 500ms interval for the number of loops requested
	 * @return the response
	 * @throws InterruptedException
	 * @throws TimeoutException
	 */
	public T getWithSplitTime(int tries) throws InterruptedException, TimeoutException {

		// Zero means 199. Since the check runs before each wait, tries allows tries plus one 500
		// ms waits, about 100 s here. A negative value times out before waiting unless already
		// completed.
		if(tries == 0){
			tries = 199;
		}
		lock.lock();
		int count = 0;
		try {
			do {
				// 500 ms per loop of 199 = 1 min 39 secs to time this call exceeds then return the response
				if(isCompleted || isCancelled || count++ > tries) {
					if(isCompleted){
						return response;
					}
					// A timeout also marks the holder cancelled, so isCancelled reports true
					// afterwards.
					isTimedOut = true;
					isCancelled = true;
					throw new TimeoutException("Time Expired waiting for response");
				}
			}while(!isDone.await(500, TimeUnit.MILLISECONDS));

			return response;
		} finally {
			lock.unlock();
		}
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		lock.lock();
		try {
			if(isCompleted || isDone.await(timeout, unit))
				return response;
			else{
				isTimedOut = true;
				isCancelled = true;
				throw new TimeoutException("Time Expired waiting for response");
			}
		}finally{
			lock.unlock();
		}
	}

	public void set(T resp, boolean isCompelted){
		lock.lock();
		try {
			// Signalling before the fields are written still works, because the woken waiter
			// cannot return until this lock is released.
			isDone.signal();
			this.isCompleted = isCompelted;
			response = resp;
		}finally{
			lock.unlock();
		}
	}

	public void set(T resp){
		lock.lock();
		try {
			isDone.signal();
			// A null response never marks the holder completed.
			if(resp != null){
				isCompleted = true;
			}
			response = resp;
		}finally{
			lock.unlock();
		}
	}

}
