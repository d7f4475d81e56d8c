package com.syratec.core.status;

import static org.junit.Assert.assertEquals;

import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.lifecycle.ILifeCycleManager;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The load balancer's status probe (the REST class behind /server/status, through its client to the
 * status service) answers "1" while the app is started and Aerospike and the VCC message bus are connected,
 * and "0" when one of them is down.
 */
public class ServerStatusTest {

    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void start() {
        context = FrameworkTestContext.load();
        ((IBeanInitProcessor) context.getBean("serverStatusServiceClientImpl")).initialize();
        ((ILifeCycleManager) context.getBean("lifeCycleManager")).appStarted(System.currentTimeMillis());
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void statusFollowsTheConnectionFlags() {
        IServerStatusService rest = (IServerStatusService) context.getBean("serverStatusServiceRestExtImpl");
        IServerStatusService status = (IServerStatusService) context.getBean("serverStatusServiceImpl");

        status.setVCCRabbitMQConnected(true);
        assertEquals("1", rest.getStatus());

        status.setVCCRabbitMQConnected(false);
        assertEquals("0", rest.getStatus());
    }
}
