/*
 * Runs one unit of background work as a Runnable: a subclass supplies execute(), and run() puts
 * the command's captured session into SessionHolder, calls execute, reports success or failure to
 * the optional callback handler, then restores the previous session. An executor records the
 * worker thread through setExecutingThread and may call interrupt() from another thread. stateLock
 * orders the final completed write in run against interrupt's check. When run or interrupt ends,
 * clearCommand drops the session, error, callback and context, so getOrgId, getUser and getError
 * return null afterwards. The retry counter and the age checks let a scheduler decide whether to
 * resubmit or evict the command.
 */
package com.syratec.core.async;

import com.syratec.core.app.Clock;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.svc.base.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AsyncCommand implements Runnable {
	
	private static final Logger logger = LogManager.getLogger(AsyncCommand.class);

	public static final int DEFAULT_TIMEOUT_SECS = 5;
	
	private Session session;
	/**
	 * Set when the object is built, so age counts time spent queued as well as time spent running.
	 */
	public final long createdEpocSeconds = Utils.nowEpochSeconds();
	/**
	 * Volatile because cleanup threads read it without holding stateLock.
	 */
	private volatile boolean completed;
	private boolean interrupted;
	private Throwable error;
	private int timeoutInSeconds;
	private volatile Thread executingThread;
	private final Object stateLock = new Object();
	private boolean rejected;
	private IAsyncCommandCallbackHandler callbackHandler;
	/**
	 * A random UUID that serves as the key in the executor's running map and as the toString
	 * value.
	 */
	private final String taskId = UUID.randomUUID().toString();
	private long timeTaken;
	private final AtomicInteger retryCount = new AtomicInteger(0);
	private Map<String,Object> context = null; 
	private AsyncCommandType type = AsyncCommandType.GENERIC;
	
	public AsyncCommand(){
		this(null);
	}
	
	public AsyncCommand(final IAsyncCommandCallbackHandler callbackHandler) {
		// Takes the session of the constructing thread, so a pool thread later runs the work under
		// the caller's session, with a 5 second timeout.
		this(SessionHolder.getSession(), DEFAULT_TIMEOUT_SECS, callbackHandler);
	}
	
	public AsyncCommand(final Session session, final int timeoutInSeconds, final IAsyncCommandCallbackHandler callbackHandler){
		logger.entry("AsyncCommand", session, Integer.valueOf(timeoutInSeconds), taskId, callbackHandler);
		this.session = session;
		this.timeoutInSeconds = timeoutInSeconds;
		this.callbackHandler = callbackHandler;
	}
	
	public AsyncCommand(final Session session, final int timeoutInSeconds, final IAsyncCommandCallbackHandler callbackHandler, final AsyncCommandType type){
		this(session, timeoutInSeconds, callbackHandler);
		// A null type passed here is turned into GENERIC later by getType.
		this.type = type;
	}
	
	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}
	
	public boolean isCompleted() {
		return completed;
	}


	public Throwable getError() {
		return error;
	}

	/**
	 * onError fires only for a non-null error when a handler is set, and receives the rejected
	 * flag. completed becomes true even when error is null.
	 */
	public void setError(final Throwable error) {
		this.error = error;
		if(this.error != null && callbackHandler != null){
			callbackHandler.onError(this, rejected, error);
		}
		completed = true;
	}
	
	/**
	 * Checks if there was an error
	 */
	public boolean hasError(){
		return error != null;
	}

	// check to determine if the command has been running for longer than normal
	public boolean isAgeOlderThan(int ageInSeconds){
		// Example: created at 100, now 106, ageInSeconds 5 gives 6 > 5, which is true. An age of
		// exactly 5 gives false.
		return Utils.nowEpochSeconds() - createdEpocSeconds > ageInSeconds;
	}
	
	// check to determine if the command has been running for longer than timeout defined
	public boolean isLongRunningThanTimeout(){
		return isAgeOlderThan(this.timeoutInSeconds);
	}	
	
	// check to see if retries are exhausted
	public boolean canRetry(){
		// The executor's rejection handler increments before it checks. Counts 1 to 3 resubmit,
		// and on the fourth rejection the count reaches 4 and the command gives up.
		return retryCount.get() < 4; // up to 3 retries
	}

	@Override
	public void run() {
		logger.entry("AsyncCommand.run", taskId);
		long startTime = Clock.systemClock().read();
		// The previous session is saved so the pool thread does not keep this command's session
		// for the next task.
		Session prevSession = SessionHolder.getSession();
		SessionHolder.setSession(this.session);
		try {
			execute();
			// Reached only if execute returns normally. If onComplete throws, the catch routes
			// that throwable to setError, so onError can follow onComplete.
			if(callbackHandler != null){
				callbackHandler.onComplete(this);
			}
		} catch (Throwable t) {
			setError(t);
			logger.catching(t);
		} finally {
			// Measured in whatever units Clock.read returns.
			timeTaken = Clock.systemClock().read() - startTime;
			try{
				LoggerContextInjector.clearContext();
				SessionHolder.setSession(prevSession);
				// Written under stateLock, so interrupt() either sees completed and returns, or
				// interrupts the thread before this point.
				synchronized(stateLock){
					completed = true;
				}
				if(logger.isTraceEnabled()){
					logger.exit("AsyncCommand.run taskId:"+taskId+" completed:"+completed+" hasError:"+(error!=null)+" timeTaken:"+timeTaken);
				}
			}finally{
				// Placed in an inner finally so references are dropped even if the logging or the
				// session restore throws.
				clearCommand();
			}
		}
		
	}
	
	public void clearCommand(){
		// cleanup
		session = null;
		error = null;
		executingThread = null;;
		callbackHandler = null;;
		clearContext();
	}

	public abstract void execute();

	/**
	 * Attempts to interrupt the execution
	 */
	public void interrupt(){
		// Reads the thread outside the lock for logging only.
		logger.entry("AsyncCommand.interrupt", taskId, getExecutingThread(), getOrgId());
		synchronized(stateLock){
			final Thread thread = getExecutingThread();
			// Does nothing if the command has finished or has not started yet. The executing
			// thread is set only when a worker picks the command up.
			if(completed || thread == null){
				return;
			}
			try {
				interrupted = true;
				// Only sets the thread's interrupt status. execute keeps running unless it reacts
				// to that status.
				thread.interrupt();
			}catch(Throwable t){
				logger.catching(t);
			} finally{
				// References are dropped at once, while execute may still be running on the other
				// thread.
				clearCommand();
			}
		}
	}

	/**
	 * The timeout value in seconds
	 */
	public int getTimeoutInSeconds() {
		return timeoutInSeconds;
	}
	
	public void setTimeoutInSeconds(int timeoutInSeconds) {
		this.timeoutInSeconds = timeoutInSeconds;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	@Override
	public String toString() {
		return taskId;
	}

	public boolean isRejected() {
		return rejected;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}
	
	public void setRejectedError(final Throwable t){
		// rejected is set first so setError passes rejected=true to onError.
		this.rejected = true;
		setError(t);
	}

	public Thread getExecutingThread() {
		return executingThread;
	}

	public void setExecutingThread(Thread executingThread) {
		this.executingThread = executingThread;
	}

	public String getId(){
		return taskId;
	}
	
	public boolean match(final String orgId){
		// StringUtils.equals treats two nulls as equal, so a cleared command with no session
		// matches only a null orgId.
		return StringUtils.equals(orgId, getOrgId());
	}

	public String getOrgId() {
		return session != null ? String.valueOf(session.getOrgId()) : null;
	}

	public UserPrincipal getUser() {
		return session != null ? session.getUser() : null;
	}

	public IAsyncCommandCallbackHandler getCallbackHandler() {
		return callbackHandler;
	}

	public void setCallbackHandler(IAsyncCommandCallbackHandler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	public int incrementRetryCount(){
		return retryCount.incrementAndGet();
	}
	
	public void setContext(String key, Object value){
		if(context == null){
			context = new HashMap<>(3);
		}
		context.put(key, value);
	}
	
	public Object getContext(String key){
		// Returns null both for an absent key and for a key stored with a null value.
		return (context != null && context.containsKey(key)) ? context.get(key) : null;
	}
	
	public void clearContext(){
		if(context != null){
			context.clear();
			context = null;
		}
	}

	public AsyncCommandType getType() {
		if(type == null){
			type = AsyncCommandType.GENERIC;
		}
		return type;
	}

	public void setType(AsyncCommandType type) {
		this.type = type;
	}
	
}
