package com.syratec.core.security.service;

import com.syratec.core.app.Session;
import com.syratec.core.security.service.auth.data.Token;

/**
 * Outcome of a login: the local session, or the token when another data center made the session.
 */
public class SessionInitResult {

	private Session session;
	private Token token;

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}
}
