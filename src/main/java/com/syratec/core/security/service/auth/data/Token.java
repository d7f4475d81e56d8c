/*
 * Carries the result of an authentication: token id, session id, org id, user id, metadata and a
 * map of string context entries. The full constructor first puts the password expiry days and the
 * farm id into the context, then merges the caller's non-null entries over them. Equality and
 * hashing use tokenId, orgId, userId, context and metadata, but not sessionId. hasMatch compares
 * tokenId alone, and hasValidData checks only that tokenId is present.
 */
package com.syratec.core.security.service.auth.data;

import com.syratec.logging.ILogger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.ser.std.ToStringSerializer;

@XmlRootElement
public class Token implements Serializable {

    private static final ILogger LOG = ILogger.STUB_LOGGER;

    /**
     * This is the context key under which the constructor stores the expiry day count as a decimal
     * string.
     */
    public static final String PWD_EXPIRY_DAYS = "pwdExpiryDays";

    private String tokenId;
    private String sessionId;
    /**
     * Jackson writes orgId through toString, so it appears in JSON as a string: 42 becomes "42".
     */
    @JsonSerialize(using=ToStringSerializer.class)
    private long orgId;
    private String userId;
    /**
     * Starts as an empty map, so addContext works straight after the no-arg constructor. After
     * setContext(null), addContext throws a NullPointerException.
     */
    private Map<String,String> context = new HashMap<>();
    private Metadata metadata;

    public Token() { }

    /**
     * metadata and context must be non-null, because metadata.getFarmId() and context.values() are
     * called without a check.
     */
    public Token(String tokenId, long orgId, String userId, String sessionId, Long pwdExpiryDays, Metadata metadata, Map<String, String> context) {
        this.tokenId = tokenId;
        this.sessionId = sessionId;
        this.orgId = orgId;
        this.userId = userId;
        this.metadata = metadata;

        if (pwdExpiryDays != null) {
            // For example, 30L is stored as "30".
            addContext(PWD_EXPIRY_DAYS, String.valueOf(pwdExpiryDays));
        }

        addContext("farmId", String.valueOf(metadata.getFarmId()));

        // null values are dropped from the given map before merging
        context.values().removeIf(Objects::isNull);
        // The merge runs after the two computed entries, so a caller key "farmId" or
        // "pwdExpiryDays" replaces them. The null removal above works on the caller's own map
        // object.
        context.forEach(this::addContext);
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Whitespace such as " " still counts as valid, since only null and empty are rejected.
     */
    public boolean hasValidData() {
        if (this.tokenId == null || this.tokenId.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Two tokens whose ids are both null never match here, although equals treats two null ids as
     * equal.
     */
    public boolean hasMatch(Token otherToken) {
        if (otherToken == null) {
            return false;
        }
        if (this.tokenId == null || otherToken.getTokenId() == null) {
            return false;
        }
        if (!this.tokenId.equals(otherToken.getTokenId())) {
            return false;
        }
        return true;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Map<String, String> getContext() {
        return context;
    }

    public void setContext(Map<String, String> context) {
        this.context = context;
    }

    public void addContext(String key, String value) {
        // An existing key is overwritten by the new value.
        this.context.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Token token = (Token) o;
        return Objects.equals(tokenId, token.tokenId) &&
                Objects.equals(orgId, token.orgId) &&
                Objects.equals(userId, token.userId) &&
                Objects.equals(context, token.context) &&
                Objects.equals(metadata, token.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tokenId, orgId, userId, context, metadata);
    }

    @Override
    public String toString() {
        // Only orgId and metadata are printed; tokenId, userId and context are left out.
        return "Token{" +
                "orgId=" + orgId +
                ", metadata=" + metadata +
                '}';
    }
}
