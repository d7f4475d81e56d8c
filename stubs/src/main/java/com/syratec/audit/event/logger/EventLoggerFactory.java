/*
 * Stand-in for the in-house audit library (com.syratec.audit), which was never shipped with these
 * parts: makes the EventLogger of a data center. The Kafka settings (bootstrap servers, FDS
 * cluster) are only logged, since the stand-in EventLogger writes to the log.
 */
package com.syratec.audit.event.logger;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventLoggerFactory {

    private static final Logger LOG = LogManager.getLogger(EventLoggerFactory.class);

    public EventLogger createLogger(Long dataCenterId, String hostName, Map<String, Object> config, Map<String, Object> fdsConfig) {
        LOG.info("createLogger dataCenterId={} host={} config={} fdsConfig={}", dataCenterId, hostName, config, fdsConfig);
        return new EventLogger(dataCenterId, hostName);
    }
}
