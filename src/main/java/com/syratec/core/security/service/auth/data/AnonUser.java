package com.syratec.core.security.service.auth.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Anonymous (chat) user: only the SCC tenant it chats with is known.
 */
@XmlRootElement
public class AnonUser implements Serializable {

	private static final long serialVersionUID = 1001L;
	private String tenantName;

	@SuppressWarnings("unused")
	private AnonUser() {
		// for JAXB
	}

	public AnonUser(final String tenantName) {
		this.tenantName = tenantName;
	}

	public String getTenantName() {
		return tenantName;
	}

	@Override
	public String toString() {
		return "AnonUser tenantName " + tenantName;
	}
}
