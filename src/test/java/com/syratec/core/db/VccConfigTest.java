/*
 * Checks lookup of properties scoped to a domain. The test database gets one vcc_config override
 * for domain 4242, and the EntityUtil bean gets a global value under the same name. The test then
 * swaps the thread's session between domains to see which value getDomainProperty returns. The
 * session is cleared after each test, so later code on the thread does not inherit a domain.
 */
package com.syratec.core.db;

import static org.junit.Assert.assertEquals;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.data.UserPrincipalBuilder;
import com.syratec.test.TestDatabase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A vcc_config row "<property>_domain-id-<domainId>" overrides the application's setting for
 * that domain only, as EntityUtil.getDomainProperty reads it for the session's domain.
 */
public class VccConfigTest {

    private static XmlWebApplicationContext context;
    private static EntityUtil entityUtil;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.loadSchema();
        // Removing every test.greeting row first leaves only the domain 4242 row inserted next,
        // even after earlier runs.
        TestDatabase.execute("DELETE FROM vcc_config WHERE property_name LIKE ?", "test.greeting%");
        TestDatabase.execute("INSERT INTO vcc_config (property_name, property_value) VALUES (?, ?)",
                "test.greeting_domain-id-4242", "domain value");
        context = FrameworkTestContext.load();
        entityUtil = (EntityUtil) context.getBean("entityUtil");
        // This is set after the context loads. It is the value that domain 4343, which has no row,
        // is expected to get.
        entityUtil.setProperty("test.greeting", "global value");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @After
    public void clearSession() {
        SessionHolder.setSession(null);
    }

    @Test
    public void domainRowOverridesTheSettingForItsDomainOnly() {
        SessionHolder.setSession(sessionOfDomain(4242));
        assertEquals("domain value", entityUtil.getDomainProperty("test.greeting", "default"));
        SessionHolder.setSession(sessionOfDomain(4343));
        assertEquals("global value", entityUtil.getDomainProperty("test.greeting", "default"));
        // test.unset has neither a vcc_config row nor a setting, so the supplied default comes
        // back.
        assertEquals("default", entityUtil.getDomainProperty("test.unset", "default"));
    }

    /**
     * The given number becomes both the org id and, as a string, the domain id. The token text
     * differs per domain.
     */
    private static Session sessionOfDomain(long domainId) {
        UserPrincipal user = new UserPrincipalBuilder().build();
        user.setOrgId(domainId);
        user.setDomainId(String.valueOf(domainId));
        Session session = Session.SessionBuilder.build("token-" + domainId);
        session.setUserPrincipal(user);
        return session;
    }
}
