/*
 * Checks the caching rules of four settings lookups taken from a lazily loaded Spring context:
 * partition and company ids per org, parsed domain settings, account extents, and tenant names.
 * The class setup seeds orgs, an extents row and a tenant. Each test reads a value, then changes
 * or deletes the row with plain SQL, bypassing the caches, and asserts whether the next read still
 * returns the old value. A changed row reaches a cache only through its invalidate call. The
 * exception is a lookup that failed: it is tried against the database again.
 */
package com.syratec.core.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syratec.core.cache.TenantSettingsCache;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.data.DomainSettings;
import com.syratec.test.TestDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The settings caches of the security area as the Spring context joins them: values come from
 * MariaDB and a later change of the row is seen only as each cache's rule says. Orgs 97101..97103,
 * account 97104 and tenant 97151 are made here.
 */
public class SettingsCachesTest {

    /**
     * Settings XML for org 97103: reason codes on, an inactivity limit of 1800, and a default time
     * zone. Each value is read back by the domain settings test.
     */
    private static final String SETTINGS = "<domainConfig><reasonCodesEnabled>true</reasonCodesEnabled>"
            + "<webMaxInactiveTime>1800</webMaxInactiveTime><defaultTimeZone>America/Los_Angeles</defaultTimeZone></domainConfig>";

    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.loadSchema();
        // The range covers 97101 to 97104, including 97102, which the first test inserts itself
        // and which would otherwise clash on a rerun.
        TestDatabase.execute("DELETE FROM domains WHERE id BETWEEN ? AND ?", 97101, 97104);
        TestDatabase.execute("DELETE FROM tenant_features WHERE domain_id BETWEEN ? AND ?", 97101, 97104);
        TestDatabase.execute("DELETE FROM tenants WHERE id = ?", 97151);
        TestDatabase.execute("DELETE FROM account_extents WHERE account_id = ?", 97104);
        // An extents row with five SMS agents and no country code in the insert; the provider's
        // default "1" shows up in the extents test.
        TestDatabase.execute("INSERT INTO account_extents (account_id, max_sms_agents) VALUES (?, ?)", 97104, 5);
        // 97101 has partition 97111 and company 97121. 97102 is left out here so that its first
        // lookups fail.
        TestDatabase.execute("INSERT INTO domains (id, name, partition_id, company_id) VALUES (?, ?, ?, ?)", 97101, "org97101", 97111, 97121);
        // 97103 gets the settings XML and the gateway column set to 1, but no feature row until
        // its test adds one.
        TestDatabase.execute("INSERT INTO domains (id, name, domain_settings, sales_force_gateway_enabled) VALUES (?, ?, ?, ?)",
                97103, "org97103", SETTINGS, 1);
        TestDatabase.execute("INSERT INTO tenants (id, name) VALUES (?, ?)", 97151, "tenant97151");
        context = FrameworkTestContext.loadLazy("security-test-context.xml");
    }

    @AfterClass
    public static void tearDown() {
        if (context != null) {
            context.close();
        }
    }

    @Test
    public void partitionAndCompanyIdsStayCachedUntilInvalidatedAndMissesAreNotCached() throws Exception {
        PartitionIdCache partitions = context.getBean("partitionIdCache", PartitionIdCache.class);
        CompanyIdCache companies = context.getBean("companyIdCache", CompanyIdCache.class);
        // The partition id comes back as a String and the company id as a Long, for the same org
        // row.
        assertEquals("97111", partitions.getPartitionId(97101L));
        assertEquals(Long.valueOf(97121L), companies.getCompanyId(97101L));

        // The row changes underneath both caches, and the reads that follow still return the old
        // ids. Only the partition cache is then invalidated, so only it picks up 97112.
        TestDatabase.execute("UPDATE domains SET partition_id = ?, company_id = ? WHERE id = ?", 97112, 97122, 97101);
        assertEquals("97111", partitions.getPartitionId(97101L));
        assertEquals(Long.valueOf(97121L), companies.getCompanyId(97101L));
        partitions.invalidate(97101L);
        assertEquals("97112", partitions.getPartitionId(97101L));

        // Lookups of an org with no row must fail with the same message from both caches. The
        // insert afterwards then succeeds on the next read, which shows a failed lookup is not
        // remembered.
        for (Runnable unknown : new Runnable[] {() -> partitions.getPartitionId(97102L), () -> companies.getCompanyId(97102L)}) {
            try {
                unknown.run();
                fail("an org without a row has no ids");
            } catch (F9RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("orgId: 97102 was not found"));
            }
        }
        TestDatabase.execute("INSERT INTO domains (id, name, partition_id, company_id) VALUES (?, ?, ?, ?)", 97102, "org97102", 97113, 97123);
        assertEquals("97113", partitions.getPartitionId(97102L));
        assertEquals(Long.valueOf(97123L), companies.getCompanyId(97102L));
    }

    @Test
    public void domainSettingsAreReadFromTheSettingsXmlAndReloadedOnlyAfterInvalidation() throws Exception {
        DomainSettingsProvider provider = context.getBean("domainSettingsProvider", DomainSettingsProvider.class);
        DomainSettings settings = provider.getDomainSettings(97103L);
        assertTrue(settings.isReasonCodesEnabled());
        assertEquals(1800L, settings.getMaxInactiveTime());
        assertEquals("America/Los_Angeles", settings.getDefaultTimeZone());
        // the gateway flag counts only for an org with the external routing feature
        assertFalse(settings.isSalesForceGatewayEnabled());

        // The feature row and the emptied XML both arrive after the first read, and the cached
        // settings still report reason codes on.
        TestDatabase.execute("INSERT INTO tenant_features (domain_id, feature_id, value) VALUES (?, ?, ?)", 97103, 1, 1);
        TestDatabase.execute("UPDATE domains SET domain_settings = ? WHERE id = ?", "<domainConfig/>", 97103);
        assertTrue(provider.getDomainSettings(97103L).isReasonCodesEnabled());

        provider.invalidateDomainSettings(97103L);
        settings = provider.getDomainSettings(97103L);
        // After invalidation, the empty <domainConfig/> gives reason codes off, and the gateway
        // column now counts because the feature row exists.
        assertFalse(settings.isReasonCodesEnabled());
        assertTrue(settings.isSalesForceGatewayEnabled());
    }

    @Test
    public void accountExtentsDefaultTheCountryCodeAndOutliveTheirRowUntilInvalidated() throws Exception {
        DomainSettingsProvider provider = context.getBean("domainSettingsProvider", DomainSettingsProvider.class);
        ExtentsData extents = provider.getExtentsByAccountId(97104L);
        assertEquals(5L, extents.getMaxSmsAgents());
        assertEquals("1", extents.getCountryCode());

        // After the row is deleted, the cached extents are still served. After invalidation, the
        // lookup returns null instead of throwing, unlike the id caches do for a missing org.
        TestDatabase.execute("DELETE FROM account_extents WHERE account_id = ?", 97104);
        assertEquals(5L, provider.getExtentsByAccountId(97104L).getMaxSmsAgents());
        provider.invalidateExtentsForAccount(97104L);
        assertNull(provider.getExtentsByAccountId(97104L));
    }

    @Test
    public void tenantNameIsReadOnceFromTheTenantsTable() throws Exception {
        TenantSettingsCache tenants = context.getBean("tenantSettingsCache", TenantSettingsCache.class);
        assertEquals("tenant97151", tenants.getTenantName(97151L));
        // No invalidation is called, and the rename must not show on the second read.
        TestDatabase.execute("UPDATE tenants SET name = ? WHERE id = ?", "renamed97151", 97151);
        assertEquals("tenant97151", tenants.getTenantName(97151L));
    }
}
