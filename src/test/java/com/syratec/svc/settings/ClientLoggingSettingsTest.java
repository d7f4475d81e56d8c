package com.syratec.svc.settings;

import static org.junit.Assert.assertEquals;

import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.svc.base.mgmt.event.Event;
import com.syratec.svc.base.mgmt.event.IConfigurationListener;
import com.syratec.test.TestDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The third-party client-logging level and logging project of a user, resolved from the
 * global, domain and user settings in MariaDB and kept in the settings cache.
 */
public class ClientLoggingSettingsTest {

    private static ClassPathXmlApplicationContext context;
    private static ClientSettingsServiceHelper helper;

    @BeforeClass
    public static void load() throws Exception {
        TestDatabase.execute("DELETE FROM vcc_config WHERE property_name = ?", "five9.third-party.client-logging.enabled");
        TestDatabase.execute("INSERT INTO vcc_config (property_name, property_value) VALUES (?, ?)", "five9.third-party.client-logging.enabled", "true");
        TestDatabase.execute("REPLACE INTO domain_client_logging (domain_id, third_party_logging) VALUES (?, ?)", 4401, "0");
        TestDatabase.execute("REPLACE INTO user_client_logging (user_id, third_party_logging) VALUES (?, ?), (?, ?)", 44011, "2", 44012, "1");
        TestDatabase.execute("REPLACE INTO third_party_logging_projects (id, domain_id, client_proxy_url) VALUES (?, ?, ?), (?, ?, ?)",
                4400, null, "https://global.test/log", 4401, 4401, "https://d4401.test/log");
        // the program's area files (lazy), as the management events reach the settings listener
        context = FrameworkTestContext.loadLazy("mgmt-events-test-context.xml");
        helper = (ClientSettingsServiceHelper) context.getBean("clientSettingsServiceHelper");
        helper.initialize();
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    @Test
    public void userTraceOverridesDisabledDomainAndGetsTheDomainsProject() {
        assertEquals("TRACE", helper.getLogLevelSettings("4401", "44011").get("third_party_logging"));
        assertEquals("https://d4401.test/log", helper.getThirdPartyClientLoggingUrl("4401", "44011", true));
        // an org without a project of its own uses the global one
        assertEquals("https://global.test/log", helper.getThirdPartyClientLoggingUrl("4402", "44011", true));
    }

    @Test
    public void disabledDomainWinsOverUserEnabledUntilTheDomainChanges() {
        assertEquals("DISABLED", helper.getThirdPartyClientLoggingFlag("4401", "44012"));
        assertEquals("", helper.getThirdPartyClientLoggingUrl("4401", "44012", true));

        // the domain's change event updates the cache; the DB is not read again
        IConfigurationListener listener = (IConfigurationListener) context.getBean("clientSettingsEventListener");
        listener.onConfigurationChanged(domainLogLevelEvent("0", "1"));
        assertEquals("ENABLED", helper.getThirdPartyClientLoggingFlag("4401", "44012"));
        listener.onConfigurationChanged(domainLogLevelEvent("1", "0"));
        assertEquals("DISABLED", helper.getThirdPartyClientLoggingFlag("4401", "44012"));
    }

    private static Event domainLogLevelEvent(String oldValue, String newValue) {
        Event event = new Event("domain", "update", "4401");
        event.addField("clientLogLevel", oldValue, newValue);
        return event;
    }
}
