/*
 * Checks that counter changes made through ServerStatCounterMgr show up in the JSON read from its
 * MBean in the platform MBean server. The scheduler interval is set to 1 second before the context
 * loads, so published values lag the counts by up to about a second. Reads therefore go through
 * awaitCounter, which polls until the expected text appears or about ten seconds pass.
 */
package com.syratec.core.serverstat;

import static org.junit.Assert.assertTrue;

import com.syratec.core.lifecycle.FrameworkTestContext;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The server counters are published in the platform MBean server under the cluster role's
 * name, and the published values follow what the code counts.
 */
public class ServerCountersJmxTest {

    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void load() {
        System.setProperty("ServerStatCounterMgr.schedulerRunIntervalSecs", "1");
        context = FrameworkTestContext.load();
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    @Test
    public void countedValuesReachTheMBean() throws Exception {
        ServerStatCounterMgr mgr = (ServerStatCounterMgr) context.getBean("serverStatCounterMgr");
        // initialize runs by hand before counting. The two increments make LOGIN_SUCCESS 2, and
        // the later decrement brings it to 1.
        mgr.initialize();
        mgr.incrementCounter(ServerCounterConstant.LOGIN_SUCCESS);
        mgr.incrementCounter(ServerCounterConstant.LOGIN_SUCCESS);
        mgr.setCounter(ServerCounterConstant.SERVER_WEBSOCKETS, 7);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // farm.clusterRole=api in appsvcs.properties
        ObjectName name = new ObjectName("com.syratec.core.server.monitor:type=basic,name=apiMonitor");
        assertTrue(server.isRegistered(name));
        String login = awaitCounter(server, name, ServerCounterConstant.LOGIN_SUCCESS, "\"count\":2");
        assertTrue(login, login.contains("\"count\":2"));

        mgr.decrement(ServerCounterConstant.LOGIN_SUCCESS);
        String after = awaitCounter(server, name, ServerCounterConstant.LOGIN_SUCCESS, "\"count\":1");
        assertTrue(after, after.contains("\"count\":1"));
        // CountersJSON holds every counter at once, so the websocket value set to 7 is checked
        // there rather than read by name.
        String all = (String) server.getAttribute(name, "CountersJSON");
        assertTrue(all, all.contains(ServerCounterConstant.SERVER_WEBSOCKETS) && all.contains("\"count\":7"));
    }

    /** The scheduler publishes once a second; waits up to 10 s for the expected text. */
    private static String awaitCounter(MBeanServer server, ObjectName name, String counter, String expected) throws Exception {
        String json = null;
        // 100 tries of 100 ms each bound the wait to about 10 s. The last JSON read is returned
        // even on timeout, so the caller's assertion message shows what was actually published.
        for (int i = 0; i < 100; i++) {
            json = (String) server.invoke(name, "getCounterJSON", new Object[]{counter}, new String[]{String.class.getName()});
            if (json != null && json.contains(expected)) {
                break;
            }
            Thread.sleep(100);
        }
        return json;
    }
}
