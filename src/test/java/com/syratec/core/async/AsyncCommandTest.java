/*
 * Runs commands through the asyncExecutor bean. One command reports completion through a handler
 * that counts down a latch in onComplete. The other sleeps well past its timeout and must be
 * interrupted when cleanupLongRunningTasks is called for its org. sessionOfOrg builds the session
 * each command carries, with the org id and the domain id set from the same number.
 */
package com.syratec.core.async;

import static org.junit.Assert.assertTrue;

import com.syratec.core.app.Session;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.data.UserPrincipalBuilder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Commands run on the org's pool of the asyncExecutor bean; one running past its timeout is
 * interrupted by the executor's cleanup of long-running commands.
 */
public class AsyncCommandTest {

    private static XmlWebApplicationContext context;
    private static AsyncExecutor executor;

    @BeforeClass
    public static void start() {
        context = FrameworkTestContext.load();
        executor = (AsyncExecutor) context.getBean("asyncExecutor");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void commandRunsAndReportsCompletion() throws Exception {
        // The command completes on a pool thread, so the latch is how the test waits for
        // onComplete.
        CountDownLatch completed = new CountDownLatch(1);
        executor.execute(new AsyncCommand(sessionOfOrg(76), 5, new IAsyncCommandCallbackHandler() {
            @Override
            public void onComplete(AsyncCommand command) {
                completed.countDown();
            }

            @Override
            public void onError(AsyncCommand command, boolean retryable, Throwable cause) {
            }
        }) {
            @Override
            public void execute() {
            }
        });
        // If onComplete is not called within five seconds, await returns false and the test fails.
        assertTrue(completed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void commandPastItsTimeoutIsInterrupted() throws Exception {
        CountDownLatch interrupted = new CountDownLatch(1);
        // No callback handler is given, as this test checks only the interruption.
        AsyncCommand slow = new AsyncCommand(sessionOfOrg(77), 1, null) {
            @Override
            public void execute() {
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    // The countdown sits only in the catch, so the latch opens only when the sleep
                    // is interrupted and not when it runs out.
                    interrupted.countDown();
                }
            }
        };
        executor.execute(slow);
        // Waiting 2100 ms before cleanup lets the command run past the timeout of 1 that it was
        // built with.
        Thread.sleep(2100);
        // "77" is org 77 as a string, and sessionOfOrg set both the org id and the domain id of
        // this command's session to that number.
        executor.cleanupLongRunningTasks("77");
        assertTrue(interrupted.await(2, TimeUnit.SECONDS));
        // Besides the thread being interrupted, the command itself must report that it was
        // interrupted.
        assertTrue(slow.isInterrupted());
    }

    private static Session sessionOfOrg(long orgId) {
        // The org id and the domain id are set from one number, the domain id as its decimal
        // string, so 77 gives "77".
        UserPrincipal user = new UserPrincipalBuilder().build();
        user.setOrgId(orgId);
        user.setDomainId(String.valueOf(orgId));
        Session session = Session.SessionBuilder.build("token-" + orgId);
        session.setUserPrincipal(user);
        return session;
    }
}
