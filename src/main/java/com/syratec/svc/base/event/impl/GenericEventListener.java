/*
 * Hands each dispatched message to an executor so an IEventHandler runs it on a worker thread,
 * carrying over the caller's thread-bound Session and Spring SecurityContext. dispatch captures
 * both on the calling thread, the worker installs them through setSessionAndContext and then
 * invokes the handler, and the worker's holders are cleared afterwards whatever the outcome. When
 * neither thread has an authentication, the worker authenticates from the message's user_name
 * context parameter through the user detail service. The executor, handler and user detail service
 * must be set before dispatch is called, and onShutdown stops the executor.
 */
package com.syratec.svc.base.event.impl;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.IShutdownListener;
import com.syratec.core.security.service.IUserDetailService;
import com.syratec.svc.base.event.interfaces.IEventHandler;
import com.syratec.svc.base.event.interfaces.IEventListener;
import com.syratec.svc.base.interfaces.IMessage;

import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

 public class GenericEventListener implements  IEventListener, IShutdownListener {

    private static final Logger logger = Logger.getLogger(GenericEventListener.class);
    private IEventHandler eventHandler;
    private ExecutorService executorService;
    private IUserDetailService userDetailsService;

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }
    public IUserDetailService getUserDetailsService() {
        return userDetailsService;
    }

    @Resource
    public void setUserDetailsService(IUserDetailService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @NotNull
    public void setEventHandler(IEventHandler handler){
        this.eventHandler = handler;
    }

    public IEventHandler getEventHandler(){
        return this.eventHandler;
    }
    /**
     * This method is used to do any processing before event is pushed to the worker thread
     * @param message event object
     */
    public void preProcessMessage(IMessage message){}
    /**
     * Fills in only what the worker thread lacks, so an authentication or session already present
     * on the current thread is left alone. Authentication comes first from the captured context,
     * and otherwise from the user_name parameter. A missing name throws, the worker in dispatch
     * catches and logs it, and the handler is then not called.
     */
    protected void setSessionAndContext(IMessage message, Session session, SecurityContext context) {
        Session newSession = SessionHolder.getSession();


        SecurityContext newContext = SecurityContextHolder.getContext();
        if ( newContext.getAuthentication() == null) {
            if ( context.getAuthentication() != null) {
                SecurityContextHolder.setContext(context);
            } else {
                // The parameter must be a String. The loaded user's authorities become the token's
                // authorities, and the token's credentials are null.
                String username = (String) message.getContext().getContextParam("user_name");
                if (username == null) {
                    throw new F9RuntimeException("Cannot Authenticate the message invocation." + message);
                }
                UserDetails userDetails =
                        userDetailsService.loadUserByUsername(username);
                UsernamePasswordAuthenticationToken  authenticatedToken = new UsernamePasswordAuthenticationToken(userDetails,null, userDetails.getAuthorities());
                authenticatedToken.setDetails(userDetails);
                SecurityContextHolder.getContext().setAuthentication(authenticatedToken);
            }
        }
        // The captured session is installed as a clone; without one, a new session from
        // Session.SessionBuilder is used.
        if (newSession == null) {
            if (session!=null)
                SessionHolder.setSession(session.clone());
            else
                SessionHolder.setSession(Session.SessionBuilder.build());
        }
    }
    /**
     * Asynchronous dispatch of the message(events).
     *
     * @param message event Object
     */
    @Override
    public final void dispatch(final IMessage message) {
        // Runs on the calling thread before the hand-off. Subclasses change behaviour here or in
        // setSessionAndContext, since dispatch itself is final.
        preProcessMessage(message);
        // Both holders are thread-bound, so they must be read here on the caller's thread; the
        // worker thread cannot see them otherwise.
        final Session session = SessionHolder.getSession();
        final SecurityContext context = SecurityContextHolder.getContext();
        this.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.debug ( "Thread[" + Thread.currentThread().getId() + "]");
                    setSessionAndContext(message, session, context);
                    eventHandler.onEvent(message);
                }
                catch(Exception e){
                    // Exceptions from authentication or from the handler are logged here and not
                    // rethrown to the executor.
                    logger.error("Exception occurred[" + e.getLocalizedMessage() + "]", e);
                }finally{
                    // Clearing both holders keeps a pooled thread from carrying this event's
                    // session or identity into the next task it runs.
                    SessionHolder.clearContext();
                    SecurityContextHolder.clearContext();
                }
            }
        });
    }

    /**
     * Used to define order of the execution of event.
     *
     * @return priority
     */
    @Override
    public int getPriority() {
        return 0;
    }
    /**
     * When event is executed on the same thread
     *
     * @return false
     */
    @Override
    public boolean isSynchronous() {
        // Reports asynchronous delivery, which matches the executor hand-off in dispatch.
        return false;
    }

    @Override
    public void onShutdown(long timestamp) {
        // With no executor configured there is nothing to stop. shutdownNow interrupts running
        // tasks and discards queued events.
        if ( executorService == null) return;
        this.executorService.shutdownNow();
    }
}
