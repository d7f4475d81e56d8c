/*
 * Copies a fixed set of configuration properties, plus any perflogger.* entries, from the
 * vcc_config table into EntityUtil's property cache. init builds the query once and schedules
 * repeated reloads through a trigger that is given entityUtil, the delay property's name and a
 * five-minute default. It then loads once immediately. Each load stores ordinary rows under their
 * database name and again under a lower-cased name, while rows of the two append-style properties
 * are joined in ID order and stored only under the lower-cased name. Errors during a load are
 * logged and swallowed.
 */
package com.syratec.core.app;

import com.syratec.core.concurrent.PropertyAwareDelayTrigger;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.db.IRowProcessor;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.QueryFactory;
import com.syratec.core.db.RowData;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.ReadPreference;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.scheduling.TaskScheduler;

public class DatabaseConfigAccessor {
    private static final ILogger LOG = Log4jLogger.build(DatabaseConfigAccessor.class);
    private static String PROP_SCHEDULE_DELAY = "freedom.db_config_accessor.update_delay";
    private static long DEFAULT_DELAY = TimeUnit.MINUTES.toMillis(5);

    private Query loadVccConfigQuery;

    @Resource(name = "entityUtil")
    private EntityUtil entityUtil;

    @Resource(name = "databaseConfigAccessor_scheduler")
    private TaskScheduler scheduler;

    @Resource(name = "sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;

    /**
     * Holds the lower-cased names of properties whose rows are joined instead of overwritten.
     * getWatchedProperties fills it as a side effect, so it stays empty until createQuery has run.
     */
    private Set<String> databaseConfigAccessorWatchedAppendProperties = new HashSet<>();

    @PostConstruct
    public void init() {
        LOG.trace("init()");
        // This must happen before the first updateConfig, because building the query also fills
        // the append-property set.
        loadVccConfigQuery = createQuery();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                updateConfig();
            }
        }, new PropertyAwareDelayTrigger(entityUtil, PROP_SCHEDULE_DELAY, DEFAULT_DELAY));
        LOG.info("scheduled config update");
        // This direct call runs synchronously, so the cache is filled before init returns.
        updateConfig();
    }

    public void updateConfig() {
        LOG.trace("updateConfig()");
        long start = System.currentTimeMillis();
        try {

            // use temp properties bucket
            Map<String, StringBuilder> tempAppendProperties = new HashMap<>();

            sqlDataEntity.select(loadVccConfigQuery, Collections.emptyMap(), new IRowProcessor() {
                @Override
                public void process(RowData data) {
                    String name = data.getString("property_name"); // as in the database
                    String lowerName = name.toLowerCase();
                    String value = data.getString("property_value");

                    // Matching uses the lower-cased name, and ORDER BY ID fixes the join order:
                    // rows with IDs 3 and 7 holding "a,b" and ",c" end as "a,b,c".
                    if (databaseConfigAccessorWatchedAppendProperties.contains(lowerName)) {
                        // accumulate appended properties first
                        StringBuilder val = null;
                        if (tempAppendProperties.containsKey(lowerName)) {
                            val = tempAppendProperties.get(lowerName);
                        } else {
                            val = new StringBuilder();
                            tempAppendProperties.put(lowerName, val);
                        }
                        val.append(value);
                    } else {
                        // The comparison uses the name as spelled in the database, so the info
                        // line is logged only for a real change.
                        String oldValue = entityUtil.getProperty(name);
                        // store only if no such value in cache or it has changed
                        if (null == oldValue || !oldValue.equals(value)) {
                            entityUtil.setProperty(name, value);
                            LOG.info("Updated property [{}] from [{}] to [{}]", name, oldValue, value);
                        }

                        // The lower-cased key is written on every load, changed or not, so lookups
                        // by lower-case name also work; for a name that is already lower case this
                        // repeats the write above.
                        entityUtil.setProperty(lowerName, value);
                    }

                }
            });

            // flush the appended properties
            for (Map.Entry<String, StringBuilder> entry : tempAppendProperties.entrySet()) {
                String value = entry.getValue().toString();
                entityUtil.setProperty(entry.getKey(), value);
                LOG.debug("Updated property {} with value '{}'", entry.getKey(), value);
            }
        } catch (Exception e) {
            LOG.error("Failed to load vcc configuration: ", e);
        }
        LOG.debug("updateConfig finished in {} ms", System.currentTimeMillis() - start);
    }

    /**
     * Returns the exact names placed in the SQL IN list, and also registers the two append-style
     * properties.
     */
    private Set<String> getWatchedProperties() {
        LOG.debug("getWatchedProperties()");
        Set<String> watchedProperties = new HashSet<>();
        watchedProperties.add(PROP_SCHEDULE_DELAY);
        watchedProperties.add("freedom.origin_whitelist_loader.update_delay");
        watchedProperties.add("freedom.security.origin_check.bypass_options");
        watchedProperties.add("freedom.security.origin_check.strict");
        watchedProperties.add("freedom.security.host_check.enable");

        watchedProperties.add("freedom.datasourceFactory.configCache.ttl");
        watchedProperties.add("freedom.datasourceFactory.updateLockTimeoutMinutes");
        watchedProperties.add("freedom.stats.storage.type.inmem");
        watchedProperties.add("vcc.dataSource.charEncoding");
        watchedProperties.add("freedom.websocket.session.expiration_timeout");
        watchedProperties.add("fdm.ws.batch.enabled.events");
        watchedProperties.add("fdm.ws.batch.duration.seconds");
        watchedProperties.add("fdm.ws.batch.events.merge.update.remove");
        watchedProperties.add("fdm.ws.batch.events.max.delay.ms");
        watchedProperties.add("anon.login.policy");
        watchedProperties.add("five9.third-party.domain.logging-project.enabled");
        watchedProperties.add("logging-project.cache.ttl.seconds");
        watchedProperties.add("freedom.datasource_provider.retry_failed_timeout_ms");
        watchedProperties.add("five9.webhook.base_urls");
        watchedProperties.add("five9.messaging.payload_schema_location");
        watchedProperties.add("five9.messaging.payload_schema_reload_interval");
        watchedProperties.add("fdm.mgmt.service.enabled");

        // we cant just watch this property in database - we need to accumulate its pieces
        databaseConfigAccessorWatchedAppendProperties.add("fdm.ws.batch.enabled.events");
        databaseConfigAccessorWatchedAppendProperties.add("fdm.ws.batch.events.merge.update.remove");

        return LOG.debugExit("getWatchedProperties returns '<>'", watchedProperties);
    }

    // warning: config table has property_name and property_value fields
    private Query createQuery() {
        LOG.debug("createQuery()");
        // Builds a query such as select property_name, property_value from vcc_config where
        // property_name in ('a', 'b') or property_name like 'perflogger.%' ORDER BY ID. Joining
        // with "', '" puts quotes between the names, and the literal parts supply the outer ones.
        String sql = new StringBuilder().append("select property_name, property_value from vcc_config where property_name in ('")
                .append(StringUtils.join(getWatchedProperties(), "', '"))
                .append("') or property_name like '").append("perflogger").append(".%' ORDER BY ID").toString();

        LOG.trace("Get VCC config SQL: {}", sql);
        QueryFactory queryFactory = new QueryFactory();
        queryFactory.setEntityType(EntityType.VCC_MAIN_CUST_REPLICA);
        queryFactory.setName("DatabaseConfigAccessor_getPropertiesQuery");
        queryFactory.setSql(sql);
        queryFactory.setReadPreference(ReadPreference.PRIMARY_PREFERRED);
        try {
            return LOG.debugExit("createQuery returns '<>'", queryFactory.getObject());
        } catch (Exception ex) {
            // Failures are wrapped with code 500L and rethrown, so init fails before anything is
            // scheduled.
            throw new F9RuntimeException(500L, ex);
        }
    }

}
