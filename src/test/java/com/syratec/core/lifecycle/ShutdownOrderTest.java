package com.syratec.core.lifecycle;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * On shutdown the lifecycle manager reports STOPPED and then runs every shutdown listener bean in
 * ascending priority order; a listener that fails doesn't stop the ones after it.
 */
public class ShutdownOrderTest {

    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Test
    public void shutdownListenersRunInAscendingPriority() {
        XmlWebApplicationContext context = FrameworkTestContext.load("classpath:lifecycle-test-context.xml");
        try {
            ILifeCycleManager lifeCycleManager = (ILifeCycleManager) context.getBean("lifeCycleManager");
            lifeCycleManager.appStarted(System.currentTimeMillis());
            assertEquals(AppState.STARTED, lifeCycleManager.getAppState());

            lifeCycleManager.shutdown(System.currentTimeMillis());

            assertEquals(AppState.STOPPED, lifeCycleManager.getAppState());
            assertEquals(List.of("late:-3", "failing:1", "early:5"), calls);
        } finally {
            context.close();
            // shutdown stops log4j last; start it again for the tests that run after this one
            ((LoggerContext) LogManager.getContext()).start();
        }
    }

    /** A shutdown listener bean that records its call; "failing" throws after recording. */
    public static class RecordingListener implements IShutdownListener {
        private final String name;
        private final int priority;

        public RecordingListener(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public boolean isSynchronous() {
            return true;
        }

        @Override
        public void onShutdown(long timestamp) {
            calls.add(name + ":" + priority);
            if (name.equals("failing")) {
                throw new IllegalStateException("listener failure");
            }
        }
    }
}
