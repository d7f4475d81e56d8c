/*
 * Spring FactoryBean that assembles a Query from bean properties, optionally building on a
 * parentQuery. getObject merges the parent's original SQL, templates, read preference and entity
 * type with this factory's values and hands the result to Query.Builder. The parent's SQL is
 * parsed again, so placeholder positions are renumbered across the combined statement.
 */
package com.syratec.core.db;

import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.LogLevel;
import com.syratec.core.db.data.ReadPreference;
import com.syratec.core.db.data.RetryConfig;
import com.syratec.core.db.data.WriteConcern;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.FactoryBean;

public class QueryFactory implements FactoryBean<Query> {

    private String name;
    private String sql;
    private int limit;
    private ReadPreference readPreference;
    private WriteConcern writeConcern;
    private RetryConfig retryConfig;
    private EntityType entityType;
    private List<QueryParamTemplate> paramTemplates;
    private LogLevel logLevel = LogLevel.getDefault();
    /**
     * Optional base query whose SQL, templates, read preference and entity type are merged in by
     * getObject.
     */
    private Query parentQuery;

    public QueryFactory() {
        this.limit = -1; // no limit
    }

    @Override
    public Query getObject() throws Exception {
        String resultedSql = this.sql;
        List<QueryParamTemplate> resultedParamTemplates = this.paramTemplates;
        ReadPreference resultedReadPreference = this.readPreference;
        EntityType resultedEntityType = this.entityType;
        if (parentQuery != null) {
            if (parentQuery.getSql() != null) {
                // The child text is appended after a space, so parent "SELECT a FROM t" and child
                // "WHERE a = :[a]" give "SELECT a FROM t WHERE a = :[a]".
                resultedSql = sql == null ? parentQuery.getSql() : parentQuery.getSql() + ' ' + sql;
            }
            if (parentQuery.getParamTemplate() != null) {
                // Parent templates come first and this factory's after them, so a child template
                // with the same name replaces the parent's in the builder.
                resultedParamTemplates = new ArrayList<>(parentQuery.getParamTemplate().values());
                if (paramTemplates != null) {
                    resultedParamTemplates.addAll(paramTemplates);
                }
            }
            // A non-null read preference or entity type on the parent takes precedence over the
            // one set on this factory.
            if (parentQuery.getReadPreference() != null) {
                resultedReadPreference = parentQuery.getReadPreference();
            }
            if (parentQuery.getEntityType() != null) {
                resultedEntityType = parentQuery.getEntityType();
            }
        }
        // Name, limit, write concern, retry config and log level always come from this factory,
        // never from the parent.
        return new Query.Builder()
                .name(this.name)
                .sql(resultedSql)
                .limit(this.limit)
                .readPreference(resultedReadPreference)
                .writeConcern(this.writeConcern)
                .retryConfig(this.retryConfig)
                .entityType(resultedEntityType)
                .paramTemplates(resultedParamTemplates)
                .logLevel(this.logLevel)
                .build();
    }

    @Override
    public Class<? extends Query> getObjectType() {
        return Query.class;
    }

    @Override
    public boolean isSingleton() {
        // Tells Spring to create one Query and reuse it for every lookup.
        return true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setReadPreference(ReadPreference readPreference) {
        this.readPreference = readPreference;
    }

    public void setWriteConcern(WriteConcern writeConcern) {
        this.writeConcern = writeConcern;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public void setParamTemplates(List<QueryParamTemplate> paramTemplates) {
        this.paramTemplates = paramTemplates;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setParentQuery(Query parentQuery) {
        this.parentQuery = parentQuery;
    }
}
