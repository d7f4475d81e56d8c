/*
 * Stand-in for the in-house contact-center library (com.syratec.cc), which was never shipped with
 * these parts: the settings of a domain, read from its settings XML. The stand-in reads one child
 * element of the root per setting, named like the getter without "get", e.g.
 *   <domainConfig>
 *     <reasonCodesEnabled>true</reasonCodesEnabled>
 *     <agentMiscConfig><dialpadBeforeConnection>true</dialpadBeforeConnection>
 *                      <showDialAttempts>false</showDialAttempts></agentMiscConfig>
 *     <webSessionExpirationEnabled>true</webSessionExpirationEnabled>
 *     <webMaxInactiveTime>1800</webMaxInactiveTime>
 *     <webWarnTimeBeforeExpiration>60</webWarnTimeBeforeExpiration>
 *     <clientAppType>WEB</clientAppType> <clientAppTypeOverload>false</clientAppTypeOverload>
 *     <supervisorAppType>BOTH</supervisorAppType> <supervisorAppTypeOverload>true</supervisorAppTypeOverload>
 *     <defaultTimeZone>America/Los_Angeles</defaultTimeZone>
 *   </domainConfig>
 * A missing flag is false, a missing number 0, a missing app type null, a missing time zone the
 * JVM's default one.
 */
package com.syratec.cc.utils;

import com.syratec.cc.interfaces.ClientAppType;
import com.syratec.cc.interfaces.agent.AgentMiscConfig;
import com.syratec.util.XMLConfig;

import java.util.TimeZone;

public class DomainConfig {

    private final XMLConfig xml;

    public DomainConfig(String domainSettingsXml) throws XMLConfig.XMLConfigException {
        this.xml = new XMLConfig(domainSettingsXml);
    }

    public boolean getReasonCodesEnabled() throws XMLConfig.XMLConfigException {
        return flag("reasonCodesEnabled");
    }

    public AgentMiscConfig getAgentMiscConfig() throws XMLConfig.XMLConfigException {
        return new AgentMiscConfig(flag("agentMiscConfig/dialpadBeforeConnection"), flag("agentMiscConfig/showDialAttempts"));
    }

    public boolean getWebSessionExpirationEnabled() throws XMLConfig.XMLConfigException {
        return flag("webSessionExpirationEnabled");
    }

    public long getWebMaxInactiveTime() throws XMLConfig.XMLConfigException {
        return number("webMaxInactiveTime");
    }

    public long getWebWarnTimeBeforeExpiration() throws XMLConfig.XMLConfigException {
        return number("webWarnTimeBeforeExpiration");
    }

    public ClientAppType getClientAppType() throws XMLConfig.XMLConfigException {
        return appType("clientAppType");
    }

    public boolean getClientAppTypeOverload() throws XMLConfig.XMLConfigException {
        return flag("clientAppTypeOverload");
    }

    public ClientAppType getSupervisorAppType() throws XMLConfig.XMLConfigException {
        return appType("supervisorAppType");
    }

    public boolean getSupervisorAppTypeOverload() throws XMLConfig.XMLConfigException {
        return flag("supervisorAppTypeOverload");
    }

    public TimeZone getDefaultTimeZone() throws XMLConfig.XMLConfigException {
        String id = value("defaultTimeZone");
        return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    private String value(String path) throws XMLConfig.XMLConfigException {
        String text = xml.getString("/*/" + path);
        return text == null || text.isEmpty() ? null : text;
    }

    private boolean flag(String path) throws XMLConfig.XMLConfigException {
        return Boolean.parseBoolean(value(path));
    }

    private long number(String path) throws XMLConfig.XMLConfigException {
        String text = value(path);
        return text == null ? 0L : Long.parseLong(text);
    }

    private ClientAppType appType(String path) throws XMLConfig.XMLConfigException {
        String text = value(path);
        return text == null ? null : ClientAppType.valueOf(text);
    }
}
