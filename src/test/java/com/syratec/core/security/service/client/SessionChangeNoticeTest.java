/*
 * Wires both ends of a session-change notice in one process. The setup seeds an org with one
 * active web agent, loads a lazy Spring context, initializes the listener client by hand, and
 * builds a broker queue on the client's exchange whose processor writes each notice into a
 * blocking queue. The single test logs the agent in, binds the session, reloads its permissions
 * twice, and reads the blocking queue with timeouts. Nothing may arrive after the unchanged
 * reload, and the single permissions notice after the web flag is cleared must name exactly the
 * two lost permissions.
 */
package com.syratec.core.security.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.data.PermissionEnum;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.Auth;
import com.syratec.core.security.service.auth.data.PasswordCredentials;
import com.syratec.core.security.service.auth.data.Policy;
import com.syratec.core.security.service.interfaces.ISessionChangeListener;
import com.syratec.core.security.service.rabbitmq.SessionChangeListenerRabbitMQImpl;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.rabbitmq.RabbitMQConnectionFactory;
import com.syratec.svc.base.rabbitmq.RabbitMQListener;
import com.syratec.svc.base.rabbitmq.RabbitMQListenerFactory;
import com.syratec.svc.base.rabbitmq.RabbitMQListenerType;
import com.syratec.svc.base.rabbitmq.RabbitMQQueueConfiguration;
import com.syratec.svc.base.rabbitmq.RoutingKey;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.syratec.test.TestDatabase;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A session looked up, its permissions reloaded and saved through the security service; the
 * change goes through the listener client over the broker (routed by org) to the listener side's
 * processor. Org 97001 and its agent are made here.
 */
public class SessionChangeNoticeTest {

    /**
     * Org id, also used to build the routing key of the listener queue.
     */
    private static final long ORG = 97001L;
    private static final long USER = 97011L;

    private static ClassPathXmlApplicationContext context;
    private static ISecurityService securityService;
    private static RabbitMQListener listenerSide;
    /**
     * Filled by the processor's callbacks and polled by the test with timeouts. It is static so
     * the anonymous listener built in setUp can reach it.
     */
    private static final BlockingQueue<String> notices = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.loadSchema();
        // Removes rows from an earlier run, children before the domain, so the fixed ids can be
        // inserted again.
        TestDatabase.execute("DELETE FROM user_roles WHERE user_id = ?", USER);
        TestDatabase.execute("DELETE FROM users WHERE domain_id = ?", ORG);
        TestDatabase.execute("DELETE FROM domains WHERE id = ?", ORG);
        TestDatabase.execute("INSERT INTO domains (id, name, partition_id, company_id, farm_id) VALUES (?, ?, ?, ?, ?)", ORG, "org97001", 97001, 0, 1);
        // active user (vcc flag bit 15), web agent (flags3 bit 22)
        TestDatabase.execute("INSERT INTO users (id, domain_id, username, password, first_name, last_name, vcc_flags, vcc_flags2, vcc_flags3,"
                + " vcc_flags4) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", USER, ORG, "agent@org97001", TestDatabase.passwordHash("secret"),
                "Ann", "Doe", 1L << 15, 0, 1L << 22, 0);
        TestDatabase.execute("INSERT INTO user_roles (user_id, name) VALUES (?, ?)", USER, "Agent");

        context = FrameworkTestContext.loadLazy("session-change-test-context.xml");
        securityService = context.getBean("securityService", ISecurityService.class);
        // as on context refresh: the client takes the broker invoker of security-context.xml
        ((IBeanInitProcessor) context.getBean("sessionChangeListenerClientImpl")).initialize();

        // the listener side: the project's processor on a queue bound to the client's exchange for this org
        SessionChangeListenerRabbitMQImpl processor = new SessionChangeListenerRabbitMQImpl();
        processor.setSerializer(context.getBean("kryoSerializer", KryoSerializer.class));
        // Each callback turns a notice into one string, and the test compares the permissions
        // string whole, including the set's printed order.
        processor.setService(new ISessionChangeListener() {
            public void onPermissionsUpdated(Long domainId, Long userId, Set<PermissionEnum> diff) {
                notices.add("permissions " + domainId + "/" + userId + " " + diff);
            }

            public void onChannelsUpdated(Long domainId, Long userId) {
                notices.add("channels " + domainId + "/" + userId);
            }
        });
        // An auto-delete queue with its own name, bound to the exchange the client sends on, so
        // the broker drops it once the listener is gone.
        RabbitMQQueueConfiguration queue = new RabbitMQQueueConfiguration();
        queue.setQueueName("noticeTest.sessionChangeListener");
        queue.setExchangeName("sessionChangeListenerservicereq");
        queue.setAutoDeleteQueue(true);
        queue.setListenerType(RabbitMQListenerType.SERVICE);
        // The routing key is built from ORG, so only notices routed for this org reach this queue.
        listenerSide = context.getBean(RabbitMQListenerFactory.class).create(context.getBean("rabbitMQConnectionFactory", RabbitMQConnectionFactory.class),
                processor, queue, 2, RoutingKey.buildRouitingKey(ORG), true);
    }

    @AfterClass
    public static void tearDown() {
        // Clears the thread state the test left bound, then closes the listener before the context
        // whose connection factory it was created from.
        SessionHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
        if (listenerSide != null) {
            listenerSide.close();
        }
        if (context != null) {
            context.close();
        }
    }

    @Test
    public void savedPermissionChangeReachesTheListenerSideAndUnchangedSaveSendsNothing() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The login writes to the current response, so a mock request and response are bound
        // first, as in SecurityServiceTest.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));
        SecurityUtil.setCurrentHttpServletResponse(response);
        Auth auth = new Auth(new PasswordCredentials("agent@org97001", "secret"));
        auth.setPolicy(Policy.ForceIn);
        String tokenId = securityService.createSession(auth).getTokenId();
        // Cleared so that the first lookup below has to come from the store.
        SessionHolder.clearContext();

        // lookup: from the store, then the bound session itself
        Session session = securityService.getSession(tokenId);
        assertNotNull(session);
        SessionHolder.setSession(session);
        assertSame(session, securityService.getSession(tokenId));

        // reload with nothing changed: saved, no notice
        securityService.updateCurrentUserPermission();
        // Waits two seconds; a notice within that time would mean an unchanged save was reported.
        assertNull(notices.poll(2, TimeUnit.SECONDS));

        // the agent loses the web flag (150): the saved session differs in the two permissions it grants
        TestDatabase.execute("UPDATE users SET vcc_flags3 = ? WHERE id = ?", 0, USER);
        securityService.updateCurrentUserPermission();
        // Allows up to fifteen seconds for the broker round trip. The notice carries the org and
        // user ids and the set of permissions that changed.
        assertEquals("permissions " + ORG + "/" + USER + " [CAN_RUN_WEB_CLIENT, CAN_RUN_WEB_AGENT]", notices.poll(15, TimeUnit.SECONDS));
        SessionHolder.clearContext();
        // After clearing the thread, the stored session must already lack the permission, which
        // shows the reload was saved and not only applied to the bound object.
        assertFalse(securityService.getSession(tokenId).getUser().hasPermission(PermissionEnum.CAN_RUN_WEB_AGENT));
    }
}
