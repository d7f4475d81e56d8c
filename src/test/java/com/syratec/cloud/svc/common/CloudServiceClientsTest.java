/*
 * Checks that the ACL proxy clients cache gives out one UsersApi per distinct pair of auth and
 * service URIs. Orgs 95001 and 95002 share both addresses and must get the same instance, while
 * 95003 differs only in its service URI and must get its own. The domain rows are written before
 * the Spring context loads, and the context is closed once the class's tests are done.
 */
package com.syratec.cloud.svc.common;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.services.acl.api.rest.retrofit2.UsersApi;
import com.syratec.svc.base.acl.interfaces.IAclProxyClientsCache;
import com.syratec.test.TestDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Cloud service clients of a domain (the ACL proxy client is the program's one), kept per pair of the
 * domain's cloud addresses. Orgs 95001..95003 are made here.
 */
public class CloudServiceClientsTest {

    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void setUp() throws Exception {
        // no call is made: the clients are only built
        String url = "http://cloud95.test";
        // The delete lets the test run again on a database that still holds these ids from an
        // earlier run, where the insert below could otherwise collide with them.
        TestDatabase.execute("DELETE FROM domains WHERE id IN (?, ?, ?)", 95001, 95002, 95003);
        // All three rows have the same auth URI, and only 95003's service URI ends in /other,
        // which is the one difference the assertions depend on.
        TestDatabase.execute("INSERT INTO domains (id, name, company_id, cloud_auth_uri, cloud_service_uri) VALUES (?, ?, ?, ?, ?),"
                + " (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", 95001, "org95001", 0, url + "/auth", url + "/svc",
                95002, "org95002", 0, url + "/auth", url + "/svc", 95003, "org95003", 0, url + "/auth", url + "/other");
        context = FrameworkTestContext.loadLazy("security-test-context.xml");
    }

    @AfterClass
    public static void tearDown() {
        // The context stays null if setUp failed before loading it, and this guard keeps cleanup
        // from throwing a NullPointerException in that case.
        if (context != null) {
            context.close();
        }
    }

    @Test
    public void domainsWithTheSameCloudAddressesShareOneClient() {
        IAclProxyClientsCache clients = context.getBean("aclProxyClientsCache", IAclProxyClientsCache.class);
        UsersApi api = clients.getServiceClient(95001L);
        assertSame(api, clients.getServiceClient(95002L));
        // A different service URI alone is enough to make the cache build a separate client.
        assertNotSame(api, clients.getServiceClient(95003L));
    }
}
