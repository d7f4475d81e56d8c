/*
 * Turns a SQL string whose parameters are written as :[name] markers into JDBC-style SQL with '?'
 * placeholders, plus a 1-based map from each placeholder's position to its parameter name. A Query
 * is created only through its nested Builder: build copies the settings, runs parse to fill
 * executableSQL and indexedParamMap, freezes the parameter templates, and then classifies the
 * statement as Procedure, Parameterized or Simple. It also records whether the rewritten SQL
 * contains any PATTERNS token. Query exposes the result mostly read-only; only limit, read
 * preference, write concern and retry config can be changed after build.
 */
package com.syratec.core.db;

import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.LogLevel;
import com.syratec.core.db.data.ReadPreference;
import com.syratec.core.db.data.RetryConfig;
import com.syratec.core.db.data.WriteConcern;
import com.google.common.collect.ImmutableList;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    public static final String DOMAIN_ID = "#DOMAIN_ID";
    public static final String PARTITION_ID = "#PARTITION_ID";
    public static final String ACCOUNT_ID = "#ACCOUNT_ID";
    public static final String PARTITION_XXX = "#partition_XXX_";
    public static final String ACCOUNT_XXX = "#account_XXX_";
    /**
     * Tokens that executable SQL may contain; loadQueryExecutionType sets hasPatterns when any one
     * appears, matched case-sensitively as plain substrings.
     */
    public static final ImmutableList<String> PATTERNS = ImmutableList.of(DOMAIN_ID, PARTITION_ID, ACCOUNT_ID, PARTITION_XXX, ACCOUNT_XXX);

    private String name;
    private String sql;
    /**
     * Template per parameter name, unmodifiable; stays null when the builder had no templates, so
     * readers must check for null.
     */
    private Map<String, QueryParamTemplate> paramTemplate;
    private int limit;
    private ReadPreference readPreference;
    private WriteConcern writeConcern;
    private RetryConfig retryConfig;
    private EntityType entityType;
    /**
     * Maps each '?' in executableSQL, counted from 1 in order of appearance, to the name written
     * between :[ and ].
     */
    private Map<Integer, String> indexedParamMap;
    /**
     * Original sql with every :[name] replaced by '?' and every ';' removed.
     */
    private String executableSQL;
    private QueryExecutionType executionType;
    private boolean hasPatterns;
    private LogLevel logLevel = LogLevel.getDefault();

    /**
     * Private so that instances come only from Builder.build, which fills the parsed fields.
     */
    private Query() {
        this.limit = -1; // no limit
    }

    public String getName() {
        return name;
    }


    protected void setName(String name) {
        this.name = name;
    }

    public String getSql() {
        return sql;
    }

    public String getExecutableSQL() {return executableSQL;}

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public ReadPreference getReadPreference() {
        return readPreference;
    }

    public void setReadPreference(ReadPreference readPreference) {
        this.readPreference = readPreference;
    }

    public WriteConcern getWriteConcern()
    {
        return writeConcern;
    }

    public void setWriteConcern(WriteConcern writeConcern)
    {
        this.writeConcern = writeConcern;
    }

    public RetryConfig getRetryConfig()
    {
        return retryConfig;
    }

    public void setRetryConfig(RetryConfig retryConfig)
    {
        this.retryConfig = retryConfig;
    }

    public EntityType getEntityType()
    {
        return entityType;
    }

    protected void setEntityType(EntityType entityType)
    {
        this.entityType = entityType;
    }

    public Map<String, QueryParamTemplate> getParamTemplate() {
        return paramTemplate;
    }

    public int getParamType(String paramName)
    {
        // Returns 0 for a null name, a query without templates, or a name that has no template.
        return paramName != null && paramTemplate != null && paramTemplate.containsKey(paramName) ? paramTemplate.get(paramName).getType() : 0;
    }

    /**
     * build throws when parsing fails, so for a built query this is false only when the name is
     * null.
     */
    public boolean isValid() {
        return name != null && executableSQL != null;
    }

    public enum QueryExecutionType {
        Simple,
        Parameterized,
        Procedure
    }

    public Map<Integer, String> getIndexedParamMap() {
        return indexedParamMap;
    }

    public QueryExecutionType getExecutionType() {
        return executionType;
    }

    /**
     * Needs both templates and at least one :[...] marker; either alone counts as having no
     * parameters.
     */
    public boolean hasParams() {
        return paramTemplate != null && !paramTemplate.isEmpty() && indexedParamMap != null && !indexedParamMap.isEmpty();
    }

    public boolean hasPatterns() {
        return hasPatterns;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Collects settings and parameter templates; each build call parses sql again and returns a
     * new Query.
     */
    public static class Builder {

        private String name;
        private String sql;
        private int limit;
        private ReadPreference readPreference;
        private WriteConcern writeConcern;
        private RetryConfig retryConfig;
        private EntityType entityType;
        private Map<String, QueryParamTemplate> paramTemplate;
        private LogLevel logLevel = LogLevel.getDefault();

        /**
         * A parameter is written as ':' then '[' then its name then ']'.
         */
        private static final char PARAM_START = ':';
        private static final char PARAM_OPEN = '[';
        private static final char PARAM_CLOSE = ']';

        public Builder() {
            this.limit = -1; // no limit
        }

        public Builder(String name) {
            this.name = name;
            this.limit = -1; // no limit
        }

        public Query build() {
            final Query query = new Query();
            query.name = name;
            query.sql = sql;
            query.limit = limit;
            query.readPreference = readPreference;
            query.writeConcern = writeConcern;
            query.retryConfig = retryConfig;
            query.entityType = entityType;
            query.logLevel = logLevel;
            // Must run before loadQueryExecutionType, which reads executableSQL and
            // indexedParamMap.
            parse(query);
            // An empty or missing template map leaves query.paramTemplate null rather than empty;
            // the copy keeps later builder changes out of the built query.
            if(paramTemplate != null && !paramTemplate.isEmpty()){
                query.paramTemplate = Collections.unmodifiableMap(new HashMap<>(this.paramTemplate));
            }
            loadQueryExecutionType(query); //keep this at the end since it looked at other query properties
            return query;
        }

        /**
         * Single pass over the SQL. For example, "SELECT * FROM t WHERE id = :[id] AND x = :[x];"
         * gives "SELECT * FROM t WHERE id = ? AND x = ?" and {1=id, 2=x}.
         */
        private static void parse(final Query q) {
            try {
                final StringBuilder executableSQL = new StringBuilder();
                final Map<Integer, String> paramMap = new HashMap<>();
                // A null sql makes the StringReader constructor throw, which the catch below turns
                // into an ISQLException.
                try (final StringReader reader = new StringReader(q.sql)) {
                    int index = 0;
                    int startIndex = 0;
                    final StringBuilder buf = new StringBuilder();
                    // Starts at 1 to match JDBC parameter positions.
                    int paramIndex = 1;
                    char isOpen;
                    int data;
                    char c;
                    while ((data = reader.read()) != -1) {
                        index++;
                        c = (char) data;
                        // While inside a marker, every character but ']' goes into the name
                        // buffer, which happens before the ';' check below.
                        if (startIndex > 0 && c != PARAM_CLOSE)
                            buf.append(c);
                        // Semicolons never reach the executable SQL, wherever they appear.
                        if (c == ';')
                            continue;
                        if (c == PARAM_START) {
                            // Reads one character ahead; a ':' not followed by '[' is copied
                            // together with that character, so "::" and ":name" pass through
                            // unchanged.
                            isOpen = (char) reader.read();
                            index++;
                            if (isOpen == PARAM_OPEN) {
                                // startIndex serves only as an inside-a-marker flag; index is at
                                // least 2 here, so the flag is always positive.
                                startIndex = index;
                                executableSQL.append('?');
                                continue;
                            }
                            if(startIndex <= 0)
                                //append characters until the parameter encountered
                                executableSQL.append(c).append(isOpen);
                        }
                        else if(startIndex <= 0)
                            //append characters until the parameter encountered
                            executableSQL.append(c);
                        // The closing bracket ends the marker: the buffered name gets the next
                        // position and the flag resets.
                        if (startIndex > 0 && c == PARAM_CLOSE) {
                            paramMap.put(paramIndex++, buf.toString());
                            buf.delete(0, buf.length());
                            startIndex = 0;
                            continue;
                        }
                    }
                    q.executableSQL = executableSQL.toString();
                    // Unmodifiable copy; a query without markers gets an empty map, not null.
                    q.indexedParamMap = Collections.unmodifiableMap(new HashMap<>(paramMap));
                }
            } catch (Exception e) {
                // Only the message is kept; the original exception is not attached.
                throw new ISQLException(e.getMessage());
            }
        }

        /**
         * Returns early when nothing was parsed, leaving executionType null.
         */
        private static void loadQueryExecutionType(final Query q) {
            if(q == null || q.executableSQL == null)
                return;
            // Upper-casing and trimming make the test ignore case and surrounding whitespace, so "
            // call p(?)" counts as a Procedure.
            final String sql = q.executableSQL.toUpperCase().trim();
            if(sql.startsWith("{CALL") || sql.startsWith("CALL")) {
                q.executionType = Query.QueryExecutionType.Procedure;
            } else if(q.hasParams()) {
                q.executionType = Query.QueryExecutionType.Parameterized;
            } else {
                q.executionType = Query.QueryExecutionType.Simple;
            }
            // Checks the rewritten SQL in its original case, so "#domain_id" would not match
            // DOMAIN_ID.
            q.hasPatterns = Query.PATTERNS.stream().anyMatch(q.executableSQL::contains);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder sql(final String sql) {
            this.sql = sql;
            return this;
        }

        /**
         * A null name is ignored, so no template is added.
         */
        public Builder addParamTemplate(final String name, final int type) {
            if(null == name){
                return this;
            }
            return addParamTemplate(new QueryParamTemplate(name, type));
        }

        public Builder addParamTemplate(final QueryParamTemplate param) {
            if(null == param){
                return this;
            }
            if(null == this.paramTemplate){
                this.paramTemplate = new HashMap<>();
            }
            // A later template with the same name replaces the earlier one.
            this.paramTemplate.put(param.getName(), param);
            return this;
        }

        public Builder paramTemplate(final Map<String, QueryParamTemplate> paramTemplate) {
            // Keeps the caller's map itself, so later addParamTemplate calls put into that map;
            // build copies it.
            this.paramTemplate = paramTemplate;
            return this;
        }

        /**
         * A null or empty list changes nothing; otherwise each entry goes through
         * addParamTemplate, so null entries are skipped.
         */
        public Builder paramTemplates(final List<QueryParamTemplate> paramTemplates) {
            if(paramTemplates == null || paramTemplates.isEmpty())
                return this;
            for(final QueryParamTemplate template: paramTemplates)
                addParamTemplate(template);
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder readPreference(ReadPreference readPreference) {
            this.readPreference = readPreference;
            return this;
        }

        public Builder writeConcern(WriteConcern writeConcern)
        {
            this.writeConcern = writeConcern;
            return this;
        }

        public Builder retryConfig(RetryConfig retryConfig)
        {
            this.retryConfig = retryConfig;
            return this;
        }

        public Builder entityType(EntityType entityType)
        {
            this.entityType = entityType;
            return this;
        }

        public Builder logLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }
    }

    @Override
    public String toString() {
        // Shows the SQL as given, with :[name] markers and semicolons, not the executable form.
        return new StringBuilder("[name:").append(name).append(" sql:").append(sql).append("]").toString();
    }
}
