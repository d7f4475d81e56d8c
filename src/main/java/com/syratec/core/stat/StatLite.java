/*
 * Holds one stat bucket as values set by the constructor, which Jackson also uses to build the
 * object from JSON by property name; there are no setters. Each of the nine fields is marked
 * searchable for the data store and has a getter, and toCSVString writes all nine as one line in
 * the same order.
 */
package com.syratec.core.stat;

import com.syratec.core.data.DataStoreSearchable;
import com.syratec.core.data.DataStoreSearchableField;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Persisted form of one stat bucket: the interval start, where it was measured and its totals.
 */
@XmlRootElement
@DataStoreSearchable
public class StatLite {
    @DataStoreSearchableField
    protected long timestamp;
    @DataStoreSearchableField
    protected String serverId;
    @DataStoreSearchableField
    protected String metric;
    /**
     * The only boxed numeric field, so it alone among the numbers can be null; the other numeric
     * fields always hold a value.
     */
    @DataStoreSearchableField
    protected Long orgId;
    @DataStoreSearchableField
    protected String userId;
    @DataStoreSearchableField
    protected long count;
    @DataStoreSearchableField
    protected long totalDuration;
    @DataStoreSearchableField
    protected long minDuration;
    @DataStoreSearchableField
    protected long maxDuration;

    /**
     * Each parameter is bound to the JSON property named in its annotation, and these names match
     * the getter names, so JSON written from the getters reads back through this constructor.
     */
    @JsonCreator
    public StatLite(@JsonProperty("timestamp") long timestamp, @JsonProperty("serverId") String serverId,
                    @JsonProperty("metric") String metric, @JsonProperty("orgId") Long orgId,
                    @JsonProperty("userId") String userId, @JsonProperty("count") long count,
                    @JsonProperty("totalDuration") long totalDuration, @JsonProperty("minDuration") long minDuration,
                    @JsonProperty("maxDuration") long maxDuration) {
        this.timestamp = timestamp;
        this.serverId = serverId;
        this.metric = metric;
        this.orgId = orgId;
        this.userId = userId;
        this.count = count;
        this.totalDuration = totalDuration;
        this.minDuration = minDuration;
        this.maxDuration = maxDuration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getServerId() {
        return serverId;
    }

    public String getMetric() {
        return metric;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCount() {
        return count;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public long getMinDuration() {
        return minDuration;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    /**
     * The fields in declaration order, comma separated; nulls are written as empty values.
     */
    public String toCSVString() {
        // For example, timestamp 1000, serverId "s1", metric null, orgId 5, userId null, count 2
        // and durations 30, 10 and 20 give 1000,s1,,5,,2,30,10,20.
        return new StringBuilder().append(timestamp).append(',').append(serverId == null ? "" : serverId)
                .append(',').append(metric == null ? "" : metric).append(',').append(orgId == null ? "" : orgId)
                .append(',').append(userId == null ? "" : userId).append(',').append(count)
                .append(',').append(totalDuration).append(',').append(minDuration).append(',').append(maxDuration)
                .toString();
    }
}
