/*
 * Carries the username and password of a password login as a serializable JAXB bean, which can be
 * built through the setters or the two-argument constructor, and whose string form leaves out the
 * password.
 */
package com.syratec.core.security.service.auth.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Username and password of a password login.
 */
@XmlRootElement
public class PasswordCredentials implements Serializable {

	private static final long serialVersionUID = 1001L;
	private String username;
	private String password;

	/**
	 * JAXB needs this no-argument constructor to create the object before it sets the fields
	 * through the setters.
	 */
	public PasswordCredentials() {
	}

	public PasswordCredentials(final String username, final String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		// Auth.toString prints the credentials: the password is never printed.
		return "PasswordCredentials username " + username;
	}
}
