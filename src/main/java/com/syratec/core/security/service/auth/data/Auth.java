/*
 * Holds the inputs of one authentication request: password credentials, org, policy, app key, SSO
 * token and a cross-DC flag. It is a JAXB root element and Serializable, so the no-arg constructor
 * and getter/setter pairs let a binder build and fill it. The other two constructors set
 * credentials, or credentials and org. Every remaining field is set only through its setter.
 */
package com.syratec.core.security.service.auth.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container class for generic authentication.
 *
 */
@XmlRootElement
public class Auth implements Serializable {
	/**
	 * A fixed serialVersionUID lets stored instances still deserialize after recompiling, as long
	 * as the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1001L;
	private PasswordCredentials passwordCredentials;
    private Org org;
    private Policy policy;
    private String appKey = null;
    private String ssoToken;
    /**
     * Starts false; only setCrossDCRequest changes it.
     */
    private boolean crossDCRequest = false;

    /**
     * JAXB needs a public no-arg constructor to create the object when unmarshalling.
     */
    public Auth() {
    }

    public Auth(final PasswordCredentials passwordCredentials) {
        setPasswordCredentials(passwordCredentials);
    }

    public Auth(final PasswordCredentials passwordCredentials, final Org org) {
        setPasswordCredentials(passwordCredentials);
        setOrg(org);
    }

    public PasswordCredentials getPasswordCredentials() {
        return passwordCredentials;
    }

    public void setPasswordCredentials(final PasswordCredentials passwordCredentials) {
        this.passwordCredentials = passwordCredentials;
    }

    public Org getOrg() {
        return org;
    }

    public void setOrg(final Org org) {
        this.org = org;
    }

    /**
     * @return the policy
     */
    public Policy getPolicy() {
        return policy;
    }

    /**
     * @param policy policy to set
     */
    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    /**
     * @param ssoToken token to set
     */
    public void setSsoToken(final String ssoToken) {
        this.ssoToken = ssoToken;
    }

    /**
     * @return the sso token
     */
    public String getSsoToken() {
        return ssoToken;
    }

	public boolean isCrossDCRequest() {
		return crossDCRequest;
	}

	public void setCrossDCRequest(boolean crossDCRequest) {
		this.crossDCRequest = crossDCRequest;
	}
	
    @Override
    public String toString() {
        // Each null field is replaced by a placeholder label. The SSO token is written only as
        // "-not null-" or "-null-", so its value never appears. The app key is printed as it is,
        // and the flag prints as true or false.
        StringBuilder buf = new StringBuilder("Auth ");
        buf.append(passwordCredentials != null ? passwordCredentials : "Empty passwordCredentials")
        .append(" ")
        .append(org != null ? org : " Empty org")
        .append(" ")
        .append(policy != null ? policy : " Empty policy")
        .append(" ssoToken ")
        .append(ssoToken != null ? "-not null-" : "-null-")
        .append(" ")
        .append(appKey != null ? appKey : " Empty app key")
        .append(" ")
        .append(crossDCRequest);
 
        return buf.toString();
    }

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
