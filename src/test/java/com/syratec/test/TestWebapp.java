package com.syratec.test;

import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.Auth;
import com.syratec.core.security.service.auth.data.PasswordCredentials;
import com.syratec.core.security.service.auth.data.Policy;
import com.syratec.core.security.util.SecurityUtil;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Test helper: a servlet context in embedded Jetty on a free port of this machine.
 */
public final class TestWebapp {

    private static final HttpClient http = HttpClient.newHttpClient();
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
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/appsvcs");
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        return new TestWebapp(webapp);
    }

    /** the root Spring context of the started webapp */
    public WebApplicationContext spring() {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(handler.getServletContext());
    }

    /** Logs the user in through the webapp's security service (ending an earlier session of it); returns the token id. */
    public String login(String username, String password) throws Exception {
        Auth auth = new Auth(new PasswordCredentials(username, password));
        auth.setPolicy(Policy.ForceIn);
        return inRequest(() -> spring().getBean("securityService", ISecurityService.class).createSession(auth).getTokenId());
    }

    /** Runs the call as a request would: logins and logouts set their cookies on the request they answer. */
    public static <T> T inRequest(Callable<T> call) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));
        SecurityUtil.setCurrentHttpServletResponse(response);
        try {
            return call.call();
        } finally {
            SessionHolder.clearContext();
            RequestContextHolder.resetRequestAttributes();
        }
    }

    /** Sends the request, with the token as its bearer when there is one; the body as text. */
    public static HttpResponse<String> send(HttpRequest.Builder req, String token) throws Exception {
        if (token != null) {
            req.header("Authorization", "Bearer " + token);
        }
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    public void stop() throws Exception {
        server.stop();
    }
}
