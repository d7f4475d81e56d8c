/*
 * Mutable holder for one domain's SAML single sign-on settings, filled through setters and read
 * through getters, with no validation, so any field may be null. FederationHandler uses issuerURL
 * as the IDP entity id and passes nameIdFormat on to the authentication request. toString prints
 * every field but replaces the certificate text with its length or a blank marker, so printing the
 * object never includes the certificate body.
 */
package com.syratec.core.security.service.saml;

import org.apache.commons.lang.StringUtils;

public class DomainSSOSettings {
    /**
     * Also serves as the IDP entity id during metadata lookups, and a blank value is treated as
     * SSO not being configured.
     */
    private String issuerURL;
    private String name;
    private Long domainId;
    /**
     * Kept as a raw string and never parsed or checked in this class.
     */
    private String validUntil;
    private String x509Certificate;
    private String postBindingURL;
    private String redirectBindingURL;
    private String nameIdFormat;

    public String getIssuerURL() {
        return issuerURL;
    }

    public String getName() {
        return name;
    }

    public Long getDomainId() {
        return domainId;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public String getX509Certificate() {
        return x509Certificate;
    }

    public String getPostBindingURL() {
        return postBindingURL;
    }

    public String getRedirectBindingURL() {
        return redirectBindingURL;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public void setIssuerURL(String issuerURL) {
        this.issuerURL = issuerURL;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public void setX509Certificate(String x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    public void setPostBindingURL(String postBindingURL) {
        this.postBindingURL = postBindingURL;
    }

    public void setRedirectBindingURL(String redirectBindingURL) {
        this.redirectBindingURL = redirectBindingURL;
    }

    public void setNameIdFormat(String nameIdFormat) {
        this.nameIdFormat = nameIdFormat;
    }

    @Override
    public String toString() {
        // A certificate of 1200 characters prints as " size(1200)". A null, empty or
        // whitespace-only certificate prints as "is blank ".
        String cert = StringUtils.isBlank(x509Certificate) ? "is blank " : " size(" + x509Certificate.length() + ")";

        return "DomainSSOSettings{" +
                "issuerURL='" + issuerURL + '\'' +
                ", name='" + name + '\'' +
                ", domainId='" + domainId + '\'' +
                ", validUntil='" + validUntil + '\'' +
                ", x509Certificate='" + cert + '\'' +
                ", postBindingURL='" + postBindingURL + '\'' +
                ", redirectBindingURL='" + redirectBindingURL + '\'' +
                ", nameIdFormat='" + nameIdFormat + '\'' +
                '}';
    }
}
