package com.syratec.test;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Test helper: a servlet context in embedded Jetty on a free port of this machine.
 */
public final class TestWebapp {

    private final Server server = new Server(0);
    private final ServletContextHandler handler;
    /** http://127.0.0.1:{port}{context path} */
    public final String base;

    public TestWebapp(ServletContextHandler handler) throws Exception {
        this.handler = handler;
        server.setHandler(handler);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + handler.getContextPath();
    }

    /** the webapp from its web.xml, under /appsvcs */
    public static TestWebapp start() throws Exception {
        WebAppContext webapp = new WebAppContext("002_service/src/main/webapp", "/appsvcs");
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        return new TestWebapp(webapp);
    }

    /** the root Spring context of the started webapp */
    public WebApplicationContext spring() {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(handler.getServletContext());
    }

    public void stop() throws Exception {
        server.stop();
    }
}
