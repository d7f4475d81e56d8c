/*
 * Loads whitelisted origins from the database into the two shared stores that OriginChecker reads.
 * init hands loadWhitelist to a task scheduler with a trigger whose delay comes from a property, 5
 * minutes by default. Each row with a non-blank origin is put under its domain key and into the
 * all-origins store. Loading only adds entries; nothing is removed from either store here.
 */
package com.syratec.core.security;

import com.syratec.core.concurrent.PropertyAwareDelayTrigger;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.data.IDataStore;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.RowData;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.scheduling.TaskScheduler;

public class OriginWhitelistLoader {

    private static final ILogger LOG = Log4jLogger.build(OriginWhitelistLoader.class);

    public static final String PROP_SCHEDULED_DELAY = "freedom.origin_whitelist_loader.update_delay";
    /**
     * 5 minutes, i.e. 300000 ms.
     */
    private static final long DEFAULT_DELAY = TimeUnit.MINUTES.toMillis(5);

    @Resource(name = "originWhitelistLoader_loadWhiteList")
    private Query loadWhitelistQuery;

    @Resource(name = "corsFilterOriginsStore")
    private IComboKeyDataStore corsOrigins;

    @Resource(name = "corsFilterAllOriginsStore")
    private IDataStore corsAllOrigins;

    @Resource(name = "entityUtil")
    private EntityUtil entityUtil;

    @Resource(name = "sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;

    @Resource(name = "originWhitelistLoader_scheduler")
    private TaskScheduler scheduler;

    @PostConstruct
    public void init() {
        LOG.debug("init()");

        // Nothing is loaded synchronously here; every load runs as a scheduled task.
        scheduler.schedule(this::loadWhitelist, new PropertyAwareDelayTrigger(entityUtil, PROP_SCHEDULED_DELAY, DEFAULT_DELAY));
        LOG.info("scheduled config update");
    }

    public void loadWhitelist() {
        LOG.debug("loadWhitelist()");
        LOG.info("loading white list");
        long start = System.currentTimeMillis();
        try {
            // The callback runs once per result row.
            sqlDataEntity.select(loadWhitelistQuery, Collections.emptyMap(), (RowData data) -> {
                long domainId = data.getLong("domain_fk");
                String origin = data.getString("origin");

                if (StringUtils.isNotBlank(origin)) {
                    // Lowercased because OriginChecker also lowercases before every lookup, making
                    // matches case-insensitive.
                    origin = origin.toLowerCase();
                    // A positive domain_fk is keyed by its decimal string, e.g. 42 becomes "42"; 0
                    // or less is keyed by the wildcard and allowed for every domain.
                    corsOrigins.put(origin, domainId > 0 ? String.valueOf(domainId) : OriginChecker.ORG_WILDCARD, OriginChecker.ORIGIN_ENABLED_MARKER);
                    corsAllOrigins.put(origin, OriginChecker.ORIGIN_ENABLED_MARKER);
                }
            });
        } catch (Exception e) {
            // Rows stored before a failure stay in the stores.
            LOG.error("Failed to load whitelist", new Object[]{e});
        } finally {
            LOG.info("loading white list finished in {} ms", (System.currentTimeMillis() - start));
        }
    }
}
